/*
 * Robolectric tests of the connect tracking SDK as this app uses it. They cover first-run init,
 * events and their envelopes, push registration and display, the install-referrer broadcast, the
 * advertising-id lookup, md5, and the pause and resume hooks. freshSdk resets the SDK's static
 * fields before each test. Reported actions are checked by polling the envelopes that
 * standIns.tracking records until one for this install's tracking_id carries the action.
 */
package com.brarinex.connectsdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;

import com.adjust.sdk.x;
import com.adjust.sdk.z;
import com.talvetec.yompconductor.AppTestSupport;
import com.talvetec.yompconductor.R;
import com.talvetec.yompconductor.Request;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.AdvertisingIdService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConnectTrackerTest extends AppTestSupport {

    /**
     * Expected as app_key in each reported envelope.
     */
    private static final String APP_KEY = "yomp-conductor-android";

    /** The SDK keeps its state in statics, as a new process would not. */
    @Before
    public void freshSdk() throws Exception {
        // Reached by reflection, unlike the fields set directly below.
        for (String name : new String[]{"appKey", "lastRegistrationTime", "notification", "referrer"}) {
            Field field = ConnectTracker.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        ConnectTracker.adjustEnabled = false;
        ConnectTracker.initConnectDone = false;
        ConnectTracker.deviceInfo = new ConnectDeviceInfo(ConnectSDKPreferences.CONNECTED_SDK_VERSION);
        // Also cleared: installReferrerIsStoredTrackedAndForwarded reads a_3, and
        // pauseAndResumeReachAdjustOnlyOnceEnabled sets a_2.
        x.a().a_2 = null;
        x.a().a_3 = null;
    }

    /**
     * The envelope of this install (its tracking id) that reports the action, once one arrives;
     * the tasks of earlier tests' inits may still report to the backend too.
     */
    private JSONObject envelope(String action) throws Exception {
        final JSONObject[] found = new JSONObject[1];
        // The one-element array lets the anonymous Callable hand its match back; when several
        // envelopes match, the last one in the list wins.
        waitFor(action, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                for (JSONObject envelope : standIns.tracking.envelopes()) {
                    if (envelope.getJSONArray("actions").getJSONObject(0).getString("action").equals(action)
                            && java.util.Objects.equals(envelope.getJSONObject("system").optString("tracking_id", null), sdkPreferences().getString("tracking_id", null))) {
                        found[0] = envelope;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    private SharedPreferences sdkPreferences() {
        return app.getSharedPreferences("BrariNexPrefsFile_" + app.getPackageName(), Context.MODE_PRIVATE);
    }

    @Test
    public void firstRunTracksInstallAndOpenAndStartsAdjust() throws Exception {
        ConnectTracker.init(app);
        String trackingId = sdkPreferences().getString("tracking_id", null);
        assertNotNull(sdkPreferences().getString("installed", null));
        // A second init must keep the stored tracking id, so only a first run creates one.
        ConnectTracker.init(app);
        assertEquals(trackingId, sdkPreferences().getString("tracking_id", null));

        JSONObject open = envelope("app_open");
        assertEquals(APP_KEY, open.getString("app_key"));
        assertEquals(trackingId, open.getJSONObject("system").getString("tracking_id"));
        assertEquals("133", open.getJSONObject("system").getString("pmm_sdk_version"));
        assertEquals(APP_KEY, envelope("app_install").getString("app_key"));
        // adjustEnabled is polled rather than read once, because it may turn on after init
        // returns.
        waitFor("Adjust", () -> ConnectTracker.adjustEnabled);
    }

    @Test
    public void emptyAdjustTokenLeavesAdjustOff() throws Exception {
        standIns.tracking.setAdjustToken(APP_KEY, "");
        // Waiting for initConnectDone ensures the token was handled before the flag is checked; an
        // empty token must leave the flag off.
        ConnectTracker.init(app);

        waitFor("init_connect", () -> ConnectTracker.initConnectDone);
        assertFalse(ConnectTracker.adjustEnabled);
    }

    @Test
    public void missingAppKeyTracksNothing() throws Exception {
        // With the CONNECTED_APP_KEY metadata removed, init stores neither tracking_id nor
        // installed.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.remove("CONNECTED_APP_KEY");

        ConnectTracker.init(app);

        assertNull(sdkPreferences().getString("tracking_id", null));
        assertNull(sdkPreferences().getString("installed", null));
    }

    @Test
    public void eventsCarryActionTimestampReferrerAndParameters() throws Exception {
        // A referrer stored before init is attached to each action.
        sdkPreferences().edit().putString("referrer", "utm_source=flyer").apply();
        ConnectTracker.init(app);

        ConnectTracker.trackEvent("trip", "finished");
        // An empty label names the action by its category alone, coupon, while trip with finished
        // gives trip_finished.
        ConnectTracker.trackEventWithParameters("coupon", "", new Pair<>("code", "YOMP10"));

        JSONObject trip = envelope("trip_finished").getJSONArray("actions").getJSONObject(0);
        assertEquals("utm_source=flyer", trip.getString("referrer"));
        // The action timestamp is in milliseconds and must be within a minute of now.
        assertTrue(Math.abs(trip.getLong("timestamp") - System.currentTimeMillis()) < 60000);
        JSONObject coupon = envelope("coupon");
        assertEquals("YOMP10", coupon.getJSONArray("actions").getJSONObject(0).getJSONObject("parameters").getString("code"));
        assertEquals("Android", coupon.getJSONObject("system").getString("os"));
        assertEquals(APP_KEY, coupon.getString("app_key"));
    }

    private Request openRequest() throws Exception {
        takeVehicle();
        signIn("juan@yomp.mx", "taxi2016");
        return Robolectric.buildActivity(Request.class).setup().get();
    }

    @Test
    public void pushRegistrationSendsTokenAtMostOnceInTenMinutes() throws Exception {
        final boolean[] complete = new boolean[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                complete[0] = true;
            }
        }, new IntentFilter(ConnectSDKPreferences.REGISTRATION_COMPLETE));

        openRequest();
        Intent registration = nextRegistration();
        assertNotNull(registration);
        // Robolectric records a started service without running it, so onHandleIntent is called
        // directly with the recorded intent.
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().get().onHandleIntent(registration);

        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(ConnectSDKPreferences.SENT_TOKEN_TO_SERVER, false));
        waitFor("the registration broadcast", () -> complete[0]);
        waitFor("gcm_register", () -> !standIns.tracking.registrations().isEmpty());
        Map<String, String> registered = standIns.tracking.registrations().get(0);
        assertEquals(sdkPreferences().getString("tracking_id", null), registered.get("tracking_id"));
        // The token sent must end with the sender id passed at registration.
        assertTrue(registered.get("registration_token").endsWith("YOUR_GCM_SENDER_ID"));

        // Right after a sent registration, another request starts no service, which is the
        // ten-minute limit in the test name.
        ConnectTracker.initPushNotifications("YOUR_GCM_SENDER_ID");
        assertNull(nextRegistration());

        // A token refresh is not held back by that limit and starts a new registration.
        Robolectric.buildService(ConnectTrackerListener.class).create().get().onTokenRefresh();
        assertNotNull(nextRegistration());
    }

    /** The next start of RegistrationIntentService; binding the advertising-id service counts as a start here. */
    private Intent nextRegistration() {
        // Each call consumes the intents it passes over, so a later call sees only newer starts.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(RegistrationIntentService.class.getName())) return started;
        }
        return null;
    }

    @Test
    public void pushIsShownAndOpensTheStoredScreen() throws Exception {
        openRequest();

        push("Tarifa dinámica activa", "m-77");
        // Two pushes with different message ids must give two notifications.
        push("Zona con demanda alta", "m-78");

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(2, shown.size());
        assertEquals(app.getString(R.string.app_name), shadowOf(shown.get(0)).getContentTitle().toString());
        assertEquals("Tarifa dinámica activa", shadowOf(shown.get(0)).getContentText().toString());
        assertEquals(R.drawable.yomp_logo, shown.get(0).getSmallIcon().getResId());
        // The content intent targets Request, the screen that set the SDK up here, and carries the
        // message id.
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(Request.class.getName(), open.getComponent().getClassName());
        assertEquals("m-77", open.getStringExtra("message_id"));

        // The app was closed meanwhile: opening the notification starts it anew.
        restartProcess();
        // Opening Request with that intent after the restart must report app_push_open with the
        // same message id.
        Robolectric.buildActivity(Request.class, open).setup();
        JSONObject opened = envelope("app_push_open");
        assertEquals("m-77", opened.getJSONArray("actions").getJSONObject(0).getJSONObject("parameters").getString("message_id"));
    }

    private void push(String message, String messageId) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message).putExtra("message_id", messageId);
        Robolectric.buildService(ConnectTrackerNotification.class, push).create().startCommand(0, 1);
    }

    /** A push before any screen has stored its activity, or naming one the app lacks, opens the launcher. */
    @Test
    public void pushWithoutAStoredScreenOpensTheLauncher() throws Exception {
        // init without opening a screen leaves no stored activity for the first push.
        ConnectTracker.init(app);
        push("Bienvenido", "m-1");
        // The second push names an activity class the app does not have.
        sdkPreferences().edit().putString("notificationActivityClass", "com.talvetec.yompconductor.Retirada").apply();
        push("Bienvenido", "m-2");

        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(2, shown.size());
        for (Notification notification : shown) {
            assertEquals(com.talvetec.yompconductor.Logo.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        }
    }

    /** The referrer broadcast wakes the app in a process where no screen has called init. */
    @Test
    public void installReferrerIsStoredTrackedAndForwarded() throws Exception {
        ConnectTracker.context = null;

        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName()).putExtra("referrer", "utm_source=radio"));
        // idle lets the receiver's queued work run before the checks.
        idle(200);

        assertEquals("utm_source=radio", sdkPreferences().getString("referrer", null));
        assertEquals("utm_source=radio", envelope("app_install").getJSONArray("actions").getJSONObject(0).getString("referrer"));
        // The referrer also reaches x.a().a_3, which freshSdk cleared.
        assertEquals("utm_source=radio", x.a().a_3);
    }

    @Test
    public void advertisingIdAndOptOutGoInTheSystemBlock() throws Exception {
        AdvertisingIdService optedOut = new AdvertisingIdService(true);
        Intent service = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
        // optedOut answers the bind intent that AdvertisingIdClient sends, with the START action
        // to the com.google.android.gms package.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service,
                new ComponentName("com.google.android.gms", AdvertisingIdService.class.getName()), optedOut);
        ConnectTracker.init(app);

        JSONObject system = envelope("app_open").getJSONObject("system");
        assertEquals(optedOut.id, system.getString("advertising_id"));
        assertTrue(system.getBoolean("opt_out_enabled"));

        // Once that action can't be bound, bindService fails and AdvertisingIdClient throws, and
        // the task must leave an empty advertising id.
        shadowOf(app).declareActionUnbindable(service.getAction());
        new AdvertisingIdTask().run();
        assertEquals("", ConnectTracker.deviceInfo.getAdvertisingId());
    }

    @Test
    public void md5KeepsLeadingZeros() throws Exception {
        // The expected digest starts with eight zero hex digits, so a conversion that dropped them
        // would give a shorter string; null input gives null.
        assertEquals("0000000018e6137ac2caab16074784a6", ConnectTracker.md5("jk8ssl"));
        assertNull(ConnectTracker.md5(null));
    }

    @Test
    public void pauseAndResumeReachAdjustOnlyOnceEnabled() throws Exception {
        x.a().a_2 = com.adjust.sdk.a.a(new z(app, "adj7k3m9q2x", "production"));

        // With adjustEnabled false, onPause must leave a_9.c unchanged.
        ConnectTracker.onPause();
        idle(200);
        assertFalse(x.a().a_2.a_9.c);

        // After enabling, onPause must set the flag and onResume clear it; the onResume check runs
        // without idling first.
        ConnectTracker.adjustEnabled = true;
        ConnectTracker.onPause();
        idle(200);
        assertTrue(x.a().a_2.a_9.c);
        ConnectTracker.onResume();
        assertFalse(x.a().a_2.a_9.c);
    }
}
