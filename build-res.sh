#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that it copied to target/aar, puts their classes
# in target/classes, and links the app's, Capacitor's and the AARs' res with Debian's aapt into
# target/resources.ap_ and an R class for each library.
set -eu
cd "$(dirname "$0")"
gen=target/generated-sources/r
mkdir -p target/classes $gen
res=() packages=com.getcapacitor.android
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -q -o "$dir/classes.jar" -d target/classes
  [ -d "$dir/res" ] || continue
  # aapt 10 knows no <id> element, and its framework-res.apk has no android:lStar.
  find "$dir/res" -name '*.xml' -exec sed -i -E \
    -e 's/<id name=/<item type="id" name=/' -e '/<attr name="android:lStar"/d' -e 's/ android:lStar="[^"]*"//' {} +
  res+=(-S "$dir/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
  -S node_modules/@capacitor/android/capacitor/src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $gen --extra-packages "$packages" \
  -F target/resources.ap_
# The app's R class is the one in src/main/java.
rm $gen/com/welletix/crm/R.java
