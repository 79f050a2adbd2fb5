/*
 * Tests the CallRecording plugin end to end through the bridge. A MediaProvider registered under
 * the MediaStore authority holds audio rows that findCandidates reads, and a local HttpServer
 * records each upload's method, Content-Type and body and answers with whatever status the test
 * has set. Tests add rows or temporary files first, then call the plugin and check both its answer
 * and the recorded requests. Each test gets a fresh provider and server, and tearDown stops the
 * server.
 */
package com.welletix.crm;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallRecordingPluginTest {

    private static final String READ_MEDIA_AUDIO = "android.permission.READ_MEDIA_AUDIO";
    /**
     * The window bounds are in milliseconds while date_added is stored in seconds, so SINCE_SEC is
     * used for rows; SINCE divides evenly, giving exactly 1765000000.
     */
    private static final long SINCE = 1765000000000L;
    private static final long SINCE_SEC = SINCE / 1000;
    private static final Uri AUDIO = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

    /** The device's media store. */
    public static class MediaProvider extends BridgeCalls.TableProvider {
        public MediaProvider() {
            super("_id INTEGER PRIMARY KEY, _display_name TEXT, _size INTEGER, date_added INTEGER");
        }
    }

    private MediaProvider media;
    private HttpServer server;
    /**
     * The server handler runs on its own threads while the test reads the list, hence a concurrent
     * list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Read on every request, so a test can change it before calling upload.
     */
    private int status = 200;

    @Before
    public void setUp() throws Exception {
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // Port 0 lets the system pick a free port, which upload reads back from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private long addAudio(String name, long size, long dateAddedSec) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Audio.Media.SIZE, size);
        values.put(MediaStore.Audio.Media.DATE_ADDED, dateAddedSec);
        // The row id is parsed from the uri that TableProvider.insert returns.
        return Long.parseLong(media.insert(AUDIO, values).getLastPathSegment());
    }

    private static JSONObject call(MainActivity activity, String method, String options) throws Exception {
        return BridgeCalls.call(activity, "CallRecording", method, options);
    }

    private static JSONArray candidates(MainActivity activity, long untilMs) throws Exception {
        return call(activity, "findCandidates", "{\"sinceMs\":" + SINCE + ",\"untilMs\":" + untilMs + "}")
            .getJSONObject("data").getJSONArray("candidates");
    }

    private JSONObject upload(String uri) throws Exception {
        // Each upload launches a new activity and targets the /rec path of the local server.
        return call(BridgeCalls.launch(), "upload", "{\"uri\":\"" + uri + "\",\"uploadUrl\":\"http://127.0.0.1:"
            + server.getAddress().getPort() + "/rec\",\"mimeType\":\"audio/mp4\"}");
    }

    private static String fileWith(String text) throws Exception {
        // The text is written in UTF-8, so "recorded audio" gives a 14-byte file, the sizeBytes
        // expected below.
        File file = File.createTempFile("call", ".m4a");
        Files.writeString(file.toPath(), text);
        return Uri.fromFile(file).toString();
    }

    @Test
    public void permissionIsAskedForAndAnswered() throws Exception {
        MainActivity activity = BridgeCalls.launch();
        assertFalse(call(activity, "status", "{}").getJSONObject("data").getBoolean("granted"));

        assertTrue(BridgeCalls.ensurePermissionGranting("CallRecording", READ_MEDIA_AUDIO));
    }

    @Test
    public void findCandidatesDescribesAudioAddedInTheWindow() throws Exception {
        BridgeCalls.grant(READ_MEDIA_AUDIO);
        // A row with no display name must come back as an empty string rather than be dropped.
        long id = addAudio(null, 3400, SINCE_SEC + 20);

        JSONArray found = candidates(BridgeCalls.launch(), SINCE + 30000);

        assertEquals(1, found.length());
        JSONObject file = found.getJSONObject(0);
        assertEquals(ContentUris.withAppendedId(AUDIO, id).toString(), file.getString("uri"));
        assertEquals("", file.getString("displayName"));
        assertEquals(3400, file.getLong("sizeBytes"));
        // date_added is multiplied by 1000: (SINCE_SEC + 20) seconds becomes SINCE + 20000 ms.
        assertEquals((SINCE_SEC + 20) * 1000, file.getLong("dateAddedMs"));
    }

    @Test
    public void findCandidatesKeepsTheWindowEdgesAndTheFiveNewest() throws Exception {
        BridgeCalls.grant(READ_MEDIA_AUDIO);
        MainActivity activity = BridgeCalls.launch();
        // untilMs / 1000 is SINCE_SEC + 60. "until" at +61 s is still kept and "after" at +62 s is
        // not, while "before", one second ahead of SINCE, is excluded and "since", exactly at
        // SINCE, is included.
        long untilMs = SINCE + 60500;
        addAudio("before", 1, SINCE_SEC - 1);
        addAudio("since", 1, SINCE_SEC);
        addAudio("until", 1, untilMs / 1000 + 1);
        addAudio("after", 1, untilMs / 1000 + 2);

        JSONArray edges = candidates(activity, untilMs);
        assertEquals(2, edges.length());
        // Results come newest first.
        assertEquals("until", edges.getJSONObject(0).getString("displayName"));
        assertEquals("since", edges.getJSONObject(1).getString("displayName"));

        // This leaves six rows in the window, so the cap of five drops the oldest ("since") and
        // middle1 becomes the last entry.
        for (int i = 1; i <= 4; i++) {
            addAudio("middle" + i, 1, SINCE_SEC + i);
        }
        JSONArray newest = candidates(activity, untilMs);
        assertEquals(5, newest.length());
        assertEquals("middle1", newest.getJSONObject(4).getString("displayName"));
    }

    @Test
    public void findCandidatesNeedsItsOptionsAndThePermission() throws Exception {
        MainActivity activity = BridgeCalls.launch();
        addAudio("rec.m4a", 1, SINCE_SEC);

        // No permission is granted here, so the plugin resolves with no candidates and reason
        // "permission" instead of rejecting.
        JSONObject denied = call(activity, "findCandidates", "{\"sinceMs\":" + SINCE + ",\"untilMs\":" + SINCE + "}")
            .getJSONObject("data");
        assertEquals(0, denied.getJSONArray("candidates").length());
        assertEquals("permission", denied.getString("reason"));

        // A missing untilMs is rejected with an error even though sinceMs is present.
        JSONObject missing = call(activity, "findCandidates", "{\"sinceMs\":" + SINCE + "}");
        assertEquals("sinceMs and untilMs are required", missing.getJSONObject("error").getString("message"));
    }

    @Test
    public void uploadPutsTheFileWithItsMimeType() throws Exception {
        JSONObject reply = upload(fileWith("recorded audio"));

        assertTrue(reply.getJSONObject("data").getBoolean("success"));
        assertEquals(14, reply.getJSONObject("data").getLong("sizeBytes"));
        assertEquals(List.of("PUT audio/mp4 recorded audio"), requests);
    }

    @Test
    public void uploadRejectsOnErrorAnswersUnreadableFilesAndMissingOptions() throws Exception {
        status = 500;
        // A failure status still means the request was sent, so exactly one request is recorded.
        assertEquals("Upload failed with status 500", upload(fileWith("audio")).getJSONObject("error").getString("message"));
        assertEquals(1, requests.size());

        // An unreadable uri is rejected before any request, so the count stays at one.
        JSONObject unreadable = upload("file:///no/such/recording.m4a");
        assertFalse(unreadable.getBoolean("success"));
        assertEquals(1, requests.size());

        // uploadUrl is left out, which must be rejected with the combined message.
        JSONObject missing = call(BridgeCalls.launch(), "upload", "{\"uri\":\"file:///x\",\"mimeType\":\"audio/mp4\"}");
        assertEquals("uri, uploadUrl and mimeType are required", missing.getJSONObject("error").getString("message"));
    }
}
