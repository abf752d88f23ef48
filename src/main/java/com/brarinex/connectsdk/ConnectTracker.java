/*
 * Static entry point of the SDK. init stores the application context, starts the advertising ID
 * lookup, creates a tracking ID on the first run, and starts install, open and push-open reports
 * plus a server handshake, each on its own new thread. All state is static and shared with the
 * task classes, which reach context, deviceInfo and the preferences through this class. For that
 * reason init or onReceive must set the context before most other calls. As a broadcast receiver
 * it also takes the install referrer, stores it, reports app_install and hands the intent on to
 * Adjust's referrer receiver.
 */
package com.brarinex.connectsdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.adjust.sdk.ae;
import com.adjust.sdk.p;
import com.adjust.sdk.x;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class ConnectTracker extends BroadcastReceiver {
    /**
     * appKey is cached after the first successful manifest read. gcmSenderId is set by
     * initPushNotifications.
     */
    private static String appKey, gcmSenderId;
    /**
     * InitConnectTask sets this to true once the server supplies an Adjust token. Until then
     * onPause and onResume do nothing.
     */
    static boolean adjustEnabled = false;
    /**
     * Time of the last registration start, used to limit initPushNotifications to one registration
     * per ten minutes.
     */
    private static Date lastRegistrationTime = null;
    private static ConnectPushNotification notification;
    /**
     * setContext stores the application context here. onReceive assigns the receiver's context
     * directly.
     */
    static Context context;
    static ConnectDeviceInfo deviceInfo = new ConnectDeviceInfo(ConnectSDKPreferences.CONNECTED_SDK_VERSION);
    private static String referrer;
    /**
     * Set when InitConnectTask finishes, whatever the handshake's outcome. After that, initConnect
     * starts no new handshake.
     */
    static boolean initConnectDone = false;

    /**
     * Starts AdvertisingIdTask on a new thread and returns at once. onReceive then polls
     * deviceInfo for the advertising ID.
     */
    private static void startBackgroundTask() {
        Thread runner = new Thread(new AdvertisingIdTask());
        runner.start();
    }

    static String getReferrer() {
        // Prefers the stored referrer and falls back to the in-memory field only when the
        // preference is missing. Returns null when no context is set.
        return context != null ? getSharedPreferences().getString("referrer", referrer): null;
    }

    /**
     * Reads CONNECTED_APP_KEY from the application's manifest meta-data and caches it. If the read
     * fails, for example with no meta-data bundle, the error is logged, null is returned and the
     * next call tries again.
     */
    static String getAppKey() {
        // Get app key configured on manifest
        Bundle bundle;
        if (appKey == null) {
            try {
                bundle = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA).metaData;
                appKey = (String) bundle.get(ConnectSDKPreferences.CONNECTED_APP_KEY_NAME);
            } catch (Exception ex) {
                Log.e("ConnectTracker", null, ex);
            }
        }
        return appKey;
    }

    /**
     * Posts the token on a new thread, where GcmRegisterTask first waits 10 seconds.
     */
    protected static void gcmRegister(String registrationToken) {
        Thread runner = new Thread(new GcmRegisterTask(registrationToken));
        runner.start();
    }

    public static String getGcmSenderId() {
        return gcmSenderId;
    }

    public static ConnectPushNotification getNotification() {
        return notification;
    }

    /**
     * Returns the class name saved by setNotificationActivityClass, or null if none was saved.
     */
    protected static String getNotificationActivityClass() {
        return getSharedPreferences().getString("notificationActivityClass", null);
    }

    /**
     * The file name is per package, e.g. "BrariNexPrefsFile_com.example.app".
     * ConnectTrackerNotification builds the same name itself, so the two must stay in step. This
     * throws if context is not set.
     */
    public static SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences(ConnectSDKPreferences.PREFS + "_" + context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        // Must run first, because getAppKey, getSharedPreferences and every task read the static
        // context.
        setContext(context);
        startBackgroundTask();
        deviceInfo.setContext(ConnectTracker.context);

        // Without an app key nothing is stored or reported. Only the advertising ID lookup already
        // started keeps running.
        if (getAppKey() == null) {
            Log.e("ConnectTracker", "CONNECTED_APP_KEY not defined! Please refer to the documentation and define this in AndroidManifest.xml. If you do not have one, contact dev@sdk-backend.example");
        } else {
            String installed = (ConnectTracker.context != null) ? getSharedPreferences().getString("installed", null): null;
            // If it is the first execution
            if (installed == null) {
                SharedPreferences.Editor editor = getSharedPreferences().edit();
                // The install date marks the first run as done. tracking_id is a random UUID made
                // once and then sent with every request.
                editor.putString("installed", new Date().toString());
                editor.putString("tracking_id", UUID.randomUUID().toString());
                // apply writes to disk in the background but updates the in-memory preferences at
                // once, so reads later in this process already see these values.
                editor.apply();
                // Without a referrer yet, track the install after a delay
                if (getReferrer() == null) {
                    // InstallTrackTask checks the referrer again after 10 seconds. An install that
                    // a referrer broadcast reports in the meantime is then not reported a second
                    // time.
                    Thread runner = new Thread(new InstallTrackTask());
                    runner.start();
                }
            }
            // Track app_open with delay
            Thread runner2 = new Thread(new OpenTrackTask());
            // OpenTrackTask reports app_open after 2 seconds.
            runner2.start();

            // Send message_id as parameter
            if (context instanceof Activity) {
                Activity activity = (Activity)context;
                Bundle extras = activity.getIntent().getExtras();
                if (extras != null && extras.containsKey("message_id")) {
                    String messageId = extras.getString("message_id");
                    PushOpenTask openTask = new PushOpenTask(messageId);
                    Thread eventTaskThread = new Thread(openTask);
                    eventTaskThread.start();
                }
            }

            // Starts the server handshake unless an earlier one has already finished.
            initConnect();
        }
    }

    protected static void initConnect() {
        if (!initConnectDone) {
            Thread runner = new Thread(new InitConnectTask());
            runner.start();
        }
    }

    /**
     * Within a process, the first call always starts RegistrationIntentService. Later calls start
     * it only if the last start was more than ten minutes ago. For example, with the last start at
     * minute 0, a call at minute 5 does nothing and a call at minute 11 registers again.
     */
    public static void initPushNotifications(String senderId) {
        // Stored before the time check, so even a skipped call changes the sender ID that the next
        // registration uses.
        gcmSenderId = senderId;
        Date currentDate = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);
        calendar.add(Calendar.MINUTE, -10);
        Date tenMinutesAgo = calendar.getTime();
        if (lastRegistrationTime == null) {
            lastRegistrationTime = new Date();
            Intent intent = new Intent(context, RegistrationIntentService.class);
            context.startService(intent);
        } else {
            if (tenMinutesAgo.after(lastRegistrationTime)) {
                lastRegistrationTime = new Date();
                Intent intent = new Intent(context, RegistrationIntentService.class);
                context.startService(intent);
            }
        }
    }

    /**
     * Returns the lowercase hex MD5 of the text, encoded with the platform default charset, or
     * null for null input. BigInteger with signum 1 reads the digest as unsigned, and toString(16)
     * drops leading zeros. A digest starting with byte 0x0A gives 31 characters, so one '0' is
     * prepended to reach 32.
     */
    public static String md5 (String text) throws NoSuchAlgorithmException {
        String digested = null;
        if (text != null) {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(text.getBytes());
            digested = new BigInteger(1, messageDigest.digest()).toString(16);
            while (digested.length() < 32) {
                digested = "0" + digested;
            }
        }
        return digested;
    }

    /**
     * Does nothing until InitConnectTask has set adjustEnabled.
     */
    public static void onPause() {
        if (adjustEnabled) {
            ae adjust = x.a();
            if (adjust.a()) {
                com.adjust.sdk.a adjustHandler = adjust.a_2;
                adjustHandler.a_9.c = true;
                adjustHandler.a_8.post(new p(adjustHandler));
            }
        }
    }

    /**
     * Like onPause, acts only once adjustEnabled is true.
     */
    public static void onResume() {
        if (adjustEnabled) x.a_2();
    }

    /**
     * Stores the application context, so the static field does not hold the caller's activity.
     */
    protected static void setContext(Context currentContext) {
        context = currentContext.getApplicationContext();
    }

    /**
     * Keeps the object for this process and also saves its activity class, icon and sound to
     * preferences. ConnectTrackerNotification uses those saved values to rebuild an equivalent
     * object when this field is null, for example in a process started fresh for a push.
     */
    public static void setNotification(ConnectPushNotification notification) {
        ConnectTracker.notification = notification;
        setNotificationActivityClass(notification.get_activityClass());
        setNotificationSmallIcon(ConnectTracker.notification.get_smallIcon());
        setNotificationSound(ConnectTracker.notification.get_sound());
    }

    protected static void setNotificationActivityClass(String activityClass) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("notificationActivityClass", activityClass);
        editor.apply();
    }

    protected static void setNotificationSmallIcon(int icon) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt("notificationSmallIcon", icon);
        editor.apply();
    }

    protected static void setNotificationSound(Uri sound) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        // A null sound is stored as null, and putString with null removes the key.
        // ConnectTrackerNotification then falls back to the default sound.
        editor.putString("notificationSound", sound != null ? sound.toString() : null);
        editor.apply();
    }

    public static void trackEvent(String event) {
        trackEvent(event, "");
    }

    /**
     * Each call starts its own thread running ActionReportTask, so events may be sent in any
     * order.
     */
    public static void trackEvent(String event, String eventNote) {
        Thread runner = new Thread(new ActionReportTask(eventNote, event));
        runner.start();
    }

    /**
     * Sends one key/value pair under "parameters". EventTrackTask joins a non-empty note to the
     * action name as action_note.
     */
    public static void trackEventWithParameters(String event, String eventNote, Pair parameter) {
        // Launch track event thread
        Thread runner = new Thread(new EventTrackTask(eventNote, event, parameter));
        runner.start();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Sets the shared static context, and the device info's, since init may not have run in
        // this process.
        this.context = context;
        deviceInfo.setContext(context);
        // A missing extra gives null, and putString with null removes any stored referrer.
        referrer = intent.getStringExtra("referrer");
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("referrer", referrer);
        editor.apply();
        // Check AdvertisingId
        if (deviceInfo.getAdvertisingId() == null) {
            startBackgroundTask();
            int count = 10;
            while (deviceInfo.getAdvertisingId() == null && count > 0) {
                count--;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) { }
            }
        }

        // Reported whatever init's first-run check found. InstallTrackTask skips its own report
        // once a referrer is stored.
        trackEvent("app_install");

        // Passes the same intent on to Adjust's referrer receiver, so Adjust sees the referrer as
        // well.
        AdjustReferrerReceiver adjustReceiver = new AdjustReferrerReceiver();
        adjustReceiver.onReceive(context, intent);
    }
}
