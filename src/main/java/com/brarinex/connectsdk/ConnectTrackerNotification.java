/*
 * Turns each incoming GCM message into a system notification titled with the app's label and
 * showing the "message" text. A tap opens the activity class saved by ConnectTracker, or the
 * launcher activity if that class cannot be loaded. The message_id goes along as an extra, so
 * ConnectTracker.init can report the push open. The look comes from ConnectTracker's notification
 * object when this process has one; otherwise it is rebuilt from the icon and sound saved in
 * preferences.
 */
package com.brarinex.connectsdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;

import com.google.android.gms.gcm.GcmListenerService;

public class ConnectTrackerNotification extends GcmListenerService {

    /**
     * Used both as the PendingIntent request code and as the notification ID. It rises by one per
     * message and restarts at 0 with the process.
     */
    private static int notificationCount = 0;

    /**
     * Builds the same file name as ConnectTracker.getSharedPreferences. That method needs
     * ConnectTracker's static context, which may be unset in this service's process.
     */
    private String getActivityClass() {
        return getSharedPreferences(ConnectSDKPreferences.PREFS + "_" + getPackageName(), Context.MODE_PRIVATE)
                .getString("notificationActivityClass", null);
    }

    @Override
    public void onMessageReceived(String from, Bundle bundle) {
        String message = bundle.getString("message");
        String message_id = bundle.getString("message_id");
        // The notification title is the app's label resource.
        int labelRes = getApplicationInfo().labelRes;
        String name = getString(labelRes);
        Class activityClass = null;
        String activityClassName = getActivityClass();
        try {
            // Class.forName only checks that the class loads. The name is then used as a string in
            // setClassName.
            activityClass = Class.forName(activityClassName);
        } catch (ClassNotFoundException | NullPointerException e) {
            // None stored, or one this app does not hold: the app's launcher activity opens.
            e.printStackTrace();
            activityClassName = getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent().getClassName();
        }
        Intent resultIntent = new Intent();
        resultIntent.setClassName(this, activityClassName);
        resultIntent.putExtra("message_id", message_id);
        // If the target activity is already on top, it receives this intent instead of a new
        // instance being created.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Adds the parent activities declared in the manifest, so Back from the opened activity
        // leads to its parent.
        stackBuilder.addParentStack(resultIntent.getComponent());
        stackBuilder.addNextIntent(resultIntent);
        // Each notification's own request code keeps its message_id apart from later pushes'.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        notificationCount,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        startService(resultIntent);
        Notification.Builder builder;
        ConnectPushNotification pushNotification = ConnectTracker.getNotification();
        // With no object in this process, one is rebuilt from saved values. Here getInt defaults
        // to 0, not -1, so build always sets an icon.
        if (pushNotification == null ) {
            pushNotification = new ConnectPushNotification(this);
            pushNotification.setSmallIcon(getSharedPreferences(ConnectSDKPreferences.PREFS + "_" + getPackageName(), Context.MODE_PRIVATE)
                    .getInt("notificationSmallIcon", 0));
            String sound = getSharedPreferences(ConnectSDKPreferences.PREFS + "_" + getPackageName(), Context.MODE_PRIVATE)
                    .getString("notificationSound", null);
            // A missing sound stays null, so build uses the default notification sound.
            if (sound != null) {
                pushNotification.setSound(Uri.parse(sound));
            }
        }
        // Get builder from notification object
        builder = pushNotification.build();
        // Build Notification
        Notification notification = builder.setContentTitle(name)
                .setContentTitle(name)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent)
                .build();

        NotificationManager manager = (NotificationManager) this.getSystemService(Service.NOTIFICATION_SERVICE);
        // The post-increment gives each message its own ID, so a new notification does not replace
        // an earlier one. The ID matches the request code used for the PendingIntent above.
        manager.notify(notificationCount++, notification);
    }
}
