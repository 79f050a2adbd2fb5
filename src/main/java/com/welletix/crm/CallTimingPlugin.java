/*
 * Looks up the most recent outgoing call to a phone number in the call log since a given time and
 * reports when it started and how long it lasted. The call-log permission flow mirrors the
 * recording plugin: each path ends in status, which resolves a granted flag. collect reduces both
 * the requested number and each logged number to their last ten digits with lastTen, then walks
 * the rows newest first and stops at the first match.
 */
package com.welletix.crm;

import android.database.Cursor;
import android.provider.CallLog;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Reads the Android call log for the most recent outgoing call to a given
 * number.
 */
@CapacitorPlugin(
    name = "CallTiming",
    permissions = { @Permission(alias = "call_log", strings = { "android.permission.READ_CALL_LOG" }) }
)
public class CallTimingPlugin extends Plugin {

    @PluginMethod
    public void status(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("granted", getPermissionState("call_log") == PermissionState.GRANTED);
        call.resolve(ret);
    }

    /** Requests READ_CALL_LOG if not already granted. */
    @PluginMethod
    public void ensurePermission(PluginCall call) {
        if (getPermissionState("call_log") == PermissionState.GRANTED) {
            status(call);
            return;
        }
        // The callback name must match the @PermissionCallback method permissionDone.
        requestPermissionForAlias("call_log", call, "permissionDone");
    }

    @PermissionCallback
    private void permissionDone(PluginCall call) {
        status(call);
    }

    /**
     * Returns the most recent outgoing call to `phone` (matched on the last ten
     * digits) whose start is at or after `sinceMs` less 5 seconds, or
     * `{found:false}` when no such call exists.
     */
    @PluginMethod
    public void collect(PluginCall call) {
        String phone = call.getString("phone", "");
        Long sinceMs = call.getLong("sinceMs");
        // The empty default makes a missing phone fail the isEmpty check.
        if (phone == null || phone.isEmpty() || sinceMs == null) {
            call.reject("phone and sinceMs are required");
            return;
        }

        // Without permission the call resolves with found false and a reason instead of rejecting.
        if (getPermissionState("call_log") != PermissionState.GRANTED) {
            JSObject ret = new JSObject();
            ret.put("found", false);
            ret.put("reason", "permission");
            call.resolve(ret);
            return;
        }

        // tail is empty when phone has fewer than ten digits; every row is then skipped and found
        // stays false.
        String tail = lastTen(phone);
        JSObject ret = new JSObject();
        ret.put("found", false);

        String[] proj = new String[] { CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION };
        // The time window starts 5s before sinceMs.
        String selection = CallLog.Calls.TYPE + " = ? AND " + CallLog.Calls.DATE + " >= ?";
        // Worked example: sinceMs 100000 gives a lower bound of 95000. DATE is in milliseconds, so
        // no unit conversion is needed.
        String[] selArgs = new String[] {
            String.valueOf(CallLog.Calls.OUTGOING_TYPE),
            String.valueOf(sinceMs - 5000)
        };

        try (Cursor cursor = getContext().getContentResolver()
                .query(CallLog.Calls.CONTENT_URI, proj, selection, selArgs, CallLog.Calls.DATE + " DESC")) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String num = cursor.getString(0);
                    if (num == null) continue;
                    // Example: "+1 (555) 123-4567" and "555-123-4567" both reduce to 5551234567,
                    // so they match despite the country code and formatting.
                    if (!lastTen(num).equals(tail) || tail.isEmpty()) continue;
                    ret.put("found", true);
                    // DATE is the start time in ms; DURATION is in seconds.
                    ret.put("startedAtMs", cursor.getLong(1));
                    ret.put("durationSec", cursor.getLong(2));
                    break; // first match = most recent
                }
            }
        } catch (SecurityException e) {
            // found stays false; the reason tells the caller why.
            ret.put("reason", "permission");
        }

        call.resolve(ret);
    }

    // Strips every non-digit and keeps the last ten. With fewer than ten digits it returns "",
    // which collect treats as no match.
    private static String lastTen(String s) {
        String digits = s.replaceAll("[^0-9]", "");
        return digits.length() >= 10 ? digits.substring(digits.length() - 10) : "";
    }
}
