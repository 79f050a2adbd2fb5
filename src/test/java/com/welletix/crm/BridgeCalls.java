/*
 * Test helper that starts MainActivity under Robolectric and drives its Capacitor plugins by
 * posting the same JSON message the web page would post to the "androidBridge" JavaScript
 * interface, then reading the answer the bridge evaluated back into the WebView. send and reply
 * work as a pair: send waits on the bridge's plugin thread until the call has run, and reply
 * drains the main looper before taking the last evaluated script and stripping its wrapper.
 * ensurePermissionGranting chains launch, send, a simulated user grant and reply. TableProvider
 * lets tests back a content authority with one in-memory SQLite table.
 */
package com.welletix.crm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowWebView;

/** Launches MainActivity and calls its plugins through Capacitor's bridge, as the web app does. */
final class BridgeCalls {

    private BridgeCalls() {}

    static MainActivity launch() {
        // A device has a WebView package; Capacitor's bridge checks its version.
        PackageInfo webView = new PackageInfo();
        // The WebView package must be set before setup(), because the bridge reads its version
        // while the activity is being created.
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts a plugin call and waits until the bridge's plugin thread has run it. */
    static void send(MainActivity activity, String plugin, String method, String options) throws Exception {
        // The message is built by concatenation, so plugin and method must not contain quotes and
        // options must already be JSON text. The callbackId is always "1", so only the latest
        // answer can be told apart.
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method
                + "\",\"callbackId\":\"1\",\"options\":" + options + "}");
        // A task queued on the bridge after the posted call runs only once the call's own work on
        // that thread is done, so the latch opening means the call has run.
        CountDownLatch ran = new CountDownLatch(1);
        activity.getBridge().execute(ran::countDown);
        // The await result is not checked, so after 60 seconds send returns anyway and reply reads
        // whatever script was evaluated last.
        ran.await(60, TimeUnit.SECONDS);
    }

    /** The last answer that the bridge sent to the page: {success, data} or {success, error}. */
    static JSONObject reply(MainActivity activity) throws Exception {
        // Idling the main looper runs any pending work there, so an answer handed to the UI thread
        // is evaluated before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        // Cuts the prefix and the final character, turning "window.Capacitor.fromNative({...})"
        // into "{...}".
        return new JSONObject(js.substring("window.Capacitor.fromNative(".length(), js.length() - 1));
    }

    static JSONObject call(MainActivity activity, String plugin, String method, String options) throws Exception {
        send(activity, plugin, method, options);
        return reply(activity);
    }

    static void grant(String permission) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
    }

    /** Asks for the permission through ensurePermission, grants it as the user would, and gives the answer. */
    static boolean ensurePermissionGranting(String plugin, String permission) throws Exception {
        MainActivity activity = launch();
        send(activity, plugin, "ensurePermission", "{}");
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only the first requested permission is checked, so a request for several must list the
        // expected one first.
        assertEquals(permission, request.requestedPermissions[0]);
        // The grant comes before the result callback so that a permission check made while
        // handling the result already sees it as granted.
        grant(permission);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] { PackageManager.PERMISSION_GRANTED });
        return reply(activity).getJSONObject("data").getBoolean("granted");
    }

    /** The device's content provider: a SQLite table that runs the query it is given. */
    abstract static class TableProvider extends ContentProvider {

        /**
         * Column definitions pasted verbatim into the CREATE TABLE statement for the table t.
         */
        private final String schema;
        private SQLiteDatabase db;

        TableProvider(String schema) {
            this.schema = schema;
        }

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database, so every provider instance starts with an
            // empty table.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE t (" + schema + ")");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The uri is ignored and table t is always queried, with no grouping; selection, args
            // and sort order are passed straight through.
            return db.query("t", projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the given uri; if the insert fails, db.insert returns
            // -1 and the uri ends in "-1".
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("t", null, values)));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Delete and update change nothing and report zero rows.
         */
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
