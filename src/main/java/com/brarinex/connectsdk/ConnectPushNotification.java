/*
 * Holds the app's notification look, a small icon and a sound, and turns it into a
 * Notification.Builder. ConnectTrackerNotification then adds the title, text and tap action.
 * ConnectTracker.setNotification also saves these values to preferences, so a push service with no
 * such object can rebuild one.
 */
package com.brarinex.connectsdk;

import android.app.Notification;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;

public class ConnectPushNotification {
    private Context context;
    /**
     * -1 means unset, and build then leaves the icon alone.
     */
    private int     smallIcon = -1;
    private Uri     sound = null;
    private String activityClass = null;

    public ConnectPushNotification(Context context) {
        this.context = context;
        // Takes the context's class to sit in the package's top level. For example, MainActivity
        // in package com.example.app gives "com.example.app.MainActivity".
        activityClass = context.getPackageName() + "." + context.getClass().getSimpleName();
    }

    // Build notification builder
    public Notification.Builder build() {
        Notification.Builder notificationBuilder = new Notification.Builder(context);
        if (get_smallIcon() != -1) {
            notificationBuilder.setSmallIcon(get_smallIcon());
        }
        // With no sound set, the device's default notification sound is used.
        if (get_sound() != null) {
            notificationBuilder.setSound(get_sound());
        } else {
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        notificationBuilder.setAutoCancel(true);
        return notificationBuilder;
    }

    public String get_activityClass() {
        return activityClass;
    }

    public int get_smallIcon() {
        return smallIcon;
    }

    public Uri get_sound() {
        return sound;
    }

    public void setSmallIcon(int icon) {
        smallIcon = icon;
    }

    public void setSound(Uri mSound) {
        sound = mSound;
    }
}
