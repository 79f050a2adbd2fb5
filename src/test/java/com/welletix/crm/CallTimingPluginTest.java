/*
 * Tests the CallTiming plugin through the bridge against a CallLogProvider registered under the
 * call log authority. collect looks for the newest outgoing call to the given phone whose start is
 * no earlier than five seconds before sinceMs, comparing numbers by their digits only and
 * requiring at least ten. Missing options are rejected, while a missing permission or no match
 * resolves with found false, with a "permission" reason only in the first case.
 */
package com.welletix.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.provider.CallLog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallTimingPluginTest {

    private static final String READ_CALL_LOG = "android.permission.READ_CALL_LOG";
    private static final long SINCE = 1765000000000L;

    /** The device's call log. */
    public static class CallLogProvider extends BridgeCalls.TableProvider {
        public CallLogProvider() {
            // Only the columns the plugin reads are created; no _id column is defined.
            super("number TEXT, date INTEGER, duration INTEGER, type INTEGER");
        }
    }

    private CallLogProvider callLog;

    @Before
    public void setUp() {
        callLog = Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
    }

    private void addCall(String number, long date, long duration, int type) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.DURATION, duration);
        values.put(CallLog.Calls.TYPE, type);
        callLog.insert(CallLog.Calls.CONTENT_URI, values);
    }

    private static JSONObject collect(MainActivity activity, String options) throws Exception {
        return BridgeCalls.call(activity, "CallTiming", "collect", options);
    }

    /**
     * Sends phone and sinceMs and returns only the data part of the answer.
     */
    private static JSONObject collect(MainActivity activity, String phone, long sinceMs) throws Exception {
        return collect(activity, "{\"phone\":\"" + phone + "\",\"sinceMs\":" + sinceMs + "}").getJSONObject("data");
    }

    @Test
    public void permissionIsAskedForAndAnswered() throws Exception {
        MainActivity activity = BridgeCalls.launch();
        assertFalse(BridgeCalls.call(activity, "CallTiming", "status", "{}").getJSONObject("data").getBoolean("granted"));
        // The helper launches its own activity, but the grant applies to the whole application, so
        // the first activity sees it too.
        assertTrue(BridgeCalls.ensurePermissionGranting("CallTiming", READ_CALL_LOG));
        // Once granted, it answers at once.
        assertTrue(BridgeCalls.call(activity, "CallTiming", "ensurePermission", "{}").getJSONObject("data").getBoolean("granted"));
    }

    @Test
    public void collectGivesTheNewestOutgoingCallToTheNumber() throws Exception {
        BridgeCalls.grant(READ_CALL_LOG);
        // The first two numbers differ only in formatting and both match the query; the second
        // started later and wins, while the newest call overall goes to another number.
        addCall("5551234567", SINCE + 1000, 30, CallLog.Calls.OUTGOING_TYPE);
        addCall("+1 555-123-4567", SINCE + 9000, 42, CallLog.Calls.OUTGOING_TYPE);
        addCall("5559999999", SINCE + 20000, 7, CallLog.Calls.OUTGOING_TYPE);

        JSONObject found = collect(BridgeCalls.launch(), "+1 (555) 123-4567", SINCE);

        assertTrue(found.getBoolean("found"));
        assertEquals(SINCE + 9000, found.getLong("startedAtMs"));
        assertEquals(42, found.getLong("durationSec"));
    }

    @Test
    public void collectNeedsItsOptionsAndThePermission() throws Exception {
        MainActivity activity = BridgeCalls.launch();
        addCall("5551234567", SINCE, 30, CallLog.Calls.OUTGOING_TYPE);

        // Leaving out either option gives the same rejection.
        for (String options : new String[] { "{\"sinceMs\":" + SINCE + "}", "{\"phone\":\"5551234567\"}" }) {
            JSONObject reply = collect(activity, options);
            assertFalse(reply.getBoolean("success"));
            assertEquals("phone and sinceMs are required", reply.getJSONObject("error").getString("message"));
        }

        JSONObject denied = collect(activity, "5551234567", SINCE);
        assertFalse(denied.getBoolean("found"));
        assertEquals("permission", denied.getString("reason"));
    }

    @Test
    public void collectMatchesOutgoingCallsFromFiveSecondsBeforeOnTenDigits() throws Exception {
        BridgeCalls.grant(READ_CALL_LOG);
        MainActivity activity = BridgeCalls.launch();
        // 5001 ms before sinceMs is just outside the lead allowance, and the incoming call inside
        // the window is ignored for its type.
        addCall("5551234567", SINCE - 5001, 30, CallLog.Calls.OUTGOING_TYPE);
        addCall("5551234567", SINCE + 1000, 30, CallLog.Calls.INCOMING_TYPE);
        assertFalse(collect(activity, "5551234567", SINCE).getBoolean("found"));

        // Exactly 5000 ms before sinceMs is inside the window.
        addCall("5551234567", SINCE - 5000, 30, CallLog.Calls.OUTGOING_TYPE);
        assertEquals(SINCE - 5000, collect(activity, "5551234567", SINCE).getLong("startedAtMs"));

        // Under ten digits, even the same number does not match.
        addCall("1234567", SINCE, 30, CallLog.Calls.OUTGOING_TYPE);
        JSONObject shortNumber = collect(activity, "1234567", SINCE);
        assertFalse(shortNumber.getBoolean("found"));
        // No reason is given, which separates "too few digits" from a denied permission.
        assertFalse(shortNumber.has("reason"));
    }
}
