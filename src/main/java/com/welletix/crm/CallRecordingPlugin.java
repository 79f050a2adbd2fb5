/*
 * Lists audio files added to the device's shared audio collection inside a time window and uploads
 * one of them, chosen by content URI, to a caller-supplied URL, behind an audio-read permission.
 * status, ensurePermission and findCandidates read permission state through alias(), which picks
 * the alias for the running Android version. ensurePermission and its callback both finish through
 * status, so callers always receive a granted flag. findCandidates hands back content URIs that
 * upload can open directly, and no state is kept between calls.
 */
package com.welletix.crm;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Lists recently added audio files from the MediaStore and uploads a chosen
 * file to a given URL, and owns the audio-read permission it needs.
 */
@CapacitorPlugin(
    name = "CallRecording",
    permissions = {
        @Permission(alias = "audio13", strings = { "android.permission.READ_MEDIA_AUDIO" }),
        @Permission(alias = "audioLegacy", strings = { "android.permission.READ_EXTERNAL_STORAGE" })
    }
)
public class CallRecordingPlugin extends Plugin {

    /** Android 13+ scopes audio reads separately from the legacy storage perm. */
    private String alias() {
        // Both aliases are declared on the class, but only the one matching the running version is
        // ever checked or requested.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "audio13" : "audioLegacy";
    }

    // Resolves with a single granted boolean; ensurePermission and permissionDone also end here,
    // so every path returns the same shape.
    @PluginMethod
    public void status(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("granted", getPermissionState(alias()) == PermissionState.GRANTED);
        call.resolve(ret);
    }

    /** Requests the audio-read permission if missing. */
    @PluginMethod
    public void ensurePermission(PluginCall call) {
        if (getPermissionState(alias()) == PermissionState.GRANTED) {
            status(call);
            return;
        }
        // The callback name must match the @PermissionCallback method below; the call stays open
        // until the user answers the dialog.
        requestPermissionForAlias(alias(), call, "permissionDone");
    }

    // Reports the outcome through status instead of rejecting, so a denial resolves with granted
    // false.
    @PermissionCallback
    private void permissionDone(PluginCall call) {
        status(call);
    }

    /**
     * Returns up to five audio files added between `sinceMs` and `untilMs`,
     * newest first.
     */
    @PluginMethod
    public void findCandidates(PluginCall call) {
        Long sinceMs = call.getLong("sinceMs");
        Long untilMs = call.getLong("untilMs");
        if (sinceMs == null || untilMs == null) {
            call.reject("sinceMs and untilMs are required");
            return;
        }

        JSObject ret = new JSObject();
        JSArray candidates = new JSArray();
        // The array is attached before it is filled, so every resolved result has a candidates
        // key, left empty when no rows are read.
        ret.put("candidates", candidates);

        if (getPermissionState(alias()) != PermissionState.GRANTED) {
            ret.put("reason", "permission");
            call.resolve(ret);
            return;
        }

        Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] proj = new String[] {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.DATE_ADDED
        };
        // DATE_ADDED is in seconds, so divide ms by 1000.
        String selection = MediaStore.Audio.Media.DATE_ADDED + " >= ? AND "
            + MediaStore.Audio.Media.DATE_ADDED + " <= ?";
        // Worked example: sinceMs 12,000,999 becomes 12000 and untilMs 12,345,678 becomes 12345 +
        // 1 = 12346. Both bounds are inclusive, so the extra second keeps files added during the
        // final partial second of the window.
        String[] selArgs = new String[] {
            String.valueOf(sinceMs / 1000),
            String.valueOf(untilMs / 1000 + 1)
        };

        // Sorting by DATE_ADDED descending puts the newest rows first, so the five-row cap keeps
        // the most recent files. Try-with-resources closes the cursor on every exit.
        try (Cursor cursor = getContext().getContentResolver()
                .query(audioUri, proj, selection, selArgs,
                        MediaStore.Audio.Media.DATE_ADDED + " DESC")) {
            // When the query returns null, the result resolves with an empty list and no reason.
            if (cursor != null) {
                int count = 0;
                while (cursor.moveToNext() && count < 5) {
                    // Column indexes follow the order of proj.
                    long id = cursor.getLong(0);
                    String name = cursor.getString(1);
                    long size = cursor.getLong(2);
                    long addedSec = cursor.getLong(3);
                    // DATE_ADDED holds seconds, so the converted value always ends in 000 ms.
                    long addedMs = addedSec * 1000L;

                    // The row ID is appended to the same collection URI, giving the string that
                    // upload expects as uri.
                    Uri fileUri = ContentUris.withAppendedId(audioUri, id);
                    JSObject candidate = new JSObject();
                    candidate.put("uri", fileUri.toString());
                    candidate.put("displayName", name != null ? name : "");
                    candidate.put("sizeBytes", size);
                    candidate.put("dateAddedMs", addedMs);
                    candidates.put(candidate);
                    count++;
                }
            }
        } catch (SecurityException e) {
            // Resolves rather than rejects, keeping any candidates added before the exception.
            ret.put("reason", "permission");
        }

        call.resolve(ret);
    }

    /**
     * Reads the audio file at `uri` and streams its bytes to `uploadUrl` via
     * HTTP PUT with the given `mimeType` as Content-Type.
     */
    @PluginMethod
    public void upload(PluginCall call) {
        String uri = call.getString("uri");
        String uploadUrl = call.getString("uploadUrl");
        String mimeType = call.getString("mimeType");
        if (uri == null || uploadUrl == null || mimeType == null) {
            call.reject("uri, uploadUrl and mimeType are required");
            return;
        }

        // Declared outside the try so that finally can disconnect it on success, rejection and
        // exception alike. It stays null if the failure happens before openConnection.
        HttpURLConnection conn = null;
        try {
            // The input stream is closed by try-with-resources before finally disconnects the
            // connection.
            try (InputStream in = getContext().getContentResolver().openInputStream(Uri.parse(uri))) {
                if (in == null) {
                    call.reject("Could not open the recording file");
                    return;
                }
                URL url = new URL(uploadUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("PUT");
                conn.setRequestProperty("Content-Type", mimeType);
                // Output must be enabled before getOutputStream, or the PUT request cannot carry a
                // body.
                conn.setDoOutput(true);
                // Timeouts are 15 s to connect and 30 s for each read.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);

                // Counts the bytes actually copied and reports them as sizeBytes.
                long total = 0;
                try (OutputStream out = conn.getOutputStream()) {
                    byte[] buf = new byte[8192];
                    int read;
                    while ((read = in.read(buf)) != -1) {
                        out.write(buf, 0, read);
                        total += read;
                    }
                }

                // The output stream is already closed here, so the full body has been sent before
                // the status is read.
                int code = conn.getResponseCode();
                // Only 2xx codes resolve; any other status rejects with the code in the message.
                if (code >= 200 && code < 300) {
                    JSObject ret = new JSObject();
                    ret.put("success", true);
                    ret.put("sizeBytes", total);
                    call.resolve(ret);
                } else {
                    call.reject("Upload failed with status " + code);
                }
            }
        } catch (Exception e) {
            // A malformed URL, an unreadable file and network errors all end here as a rejection
            // carrying the exception message.
            call.reject("Upload failed: " + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
