/*
 * Starts the app's web bridge with both native plugins registered, then creates the
 * high-importance "leads" notification channel.
 */
package com.welletix.crm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate, which sets up the bridge.
    registerPlugin(CallTimingPlugin.class);
    registerPlugin(CallRecordingPlugin.class);
    super.onCreate(savedInstanceState);
    createLeadsChannel();
  }

  /**
   * Creates the high-importance "leads" notification channel at launch.
   */
  private void createLeadsChannel() {
    // Notification channels exist only from API 26, so earlier versions skip this step.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationChannel channel = new NotificationChannel(
        "leads",
        "Leads and callbacks",
        NotificationManager.IMPORTANCE_HIGH
    );
    channel.setDescription("New leads assigned to you, and callbacks falling due.");
    NotificationManager manager = getSystemService(NotificationManager.class);
    if (manager != null) manager.createNotificationChannel(channel);
  }
}
