/*
 * Checks that launching MainActivity registers both plugins with the bridge and creates the
 * "leads" notification channel with its name and high importance.
 */
package com.welletix.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchRegistersPluginsAndCreatesLeadsChannel() {
        MainActivity activity = BridgeCalls.launch();

        assertNotNull(activity.getBridge().getPlugin("CallTiming"));
        assertNotNull(activity.getBridge().getPlugin("CallRecording"));
        // getNotificationChannel gives null when the channel was never created, so the next line
        // would fail with a NullPointerException instead of an assertion message.
        NotificationChannel leads = activity.getSystemService(NotificationManager.class).getNotificationChannel("leads");
        assertEquals("Leads and callbacks", leads.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, leads.getImportance());
    }
}
