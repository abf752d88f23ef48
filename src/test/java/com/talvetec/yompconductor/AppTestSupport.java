package com.talvetec.yompconductor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.firebase.client.AuthData;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.AdvertisingIdService;
import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app against the stand-ins of stubs/ with the demo data, as a device would: permissions
 * granted, the main looper run (and its clock moved on) while replies arrive from other threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    protected StandIns standIns;
    /** Play services' advertising-id service on this device. */
    protected AdvertisingIdService advertisingId;
    protected Application app;
    /** The threads that ran before this test; the plain threads that it starts end with it. */
    private Set<Thread> threadsBefore;

    @Before
    public void startStandIns() throws Exception {
        threadsBefore = new HashSet<>(Thread.getAllStackTraces().keySet());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        advertisingId = new AdvertisingIdService(false);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", AdvertisingIdService.class.getName()), advertisingId);
        standIns = new StandIns().start();
    }

    @After
    public void stopStandIns() throws Exception {
        try {
            endAppThreads();
            freshFirebaseClient();
        } finally {
            standIns.stop();
        }
    }

    /**
     * The app's plain threads (the SDK's delayed reports, push registration, payment requests)
     * outlive its screens, and would report into the next test's stand-ins and screens: each is
     * woken from its wait and finishes, with the threads that it starts, while this test's
     * stand-ins still answer.
     */
    private void endAppThreads() throws InterruptedException {
        Set<Thread> seen = new HashSet<>(threadsBefore);
        for (boolean started = true; started; ) {
            started = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (seen.add(thread) && thread.getName().startsWith("Thread-")) {
                    thread.interrupt();
                    thread.join(10000);
                    started = true;
                }
            }
        }
    }

    /**
     * The Firebase client keeps its state in statics for the whole JVM; a new app process starts
     * with none, and its Application sets the client up again.
     */
    protected void restartProcess() throws Exception {
        freshFirebaseClient();
        app.onCreate();
    }

    private static void freshFirebaseClient() throws Exception {
        com.firebase.client.Config config = Firebase.getDefaultConfig();
        if (config.isFrozen()) {
            // Going offline is queued on the client's run loop: wait for it, then stop that loop,
            // so that the old client neither reconnects nor reaches a screen.
            Firebase.goOffline();
            CountDownLatch offline = new CountDownLatch(1);
            config.getRunLoop().scheduleNow(offline::countDown);
            offline.await(5, TimeUnit.SECONDS);
            java.lang.reflect.Method stop = com.firebase.client.core.Context.class.getDeclaredMethod("stop");
            stop.setAccessible(true);
            stop.invoke(config);
        }
        setStatic(Firebase.class, "defaultConfig", null);
        setStatic(com.firebase.client.core.Context.class, "androidContext", null);
        setStatic(com.firebase.client.core.Context.class, "platform", null);
        setStatic(com.firebase.client.android.AndroidPlatform.class, "platform", null);
        Field instance = com.firebase.client.core.RepoManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Field repos = com.firebase.client.core.RepoManager.class.getDeclaredField("repos");
        repos.setAccessible(true);
        ((Map<?, ?>) repos.get(instance.get(null))).clear();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Moves the main looper's clock on by 100 ms and runs what is due, as a device would in that
     * time: a bounded number of tasks, so that work which keeps posting more cannot stop the clock.
     */
    protected void step() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 1000 && !looper.isIdle(); i++) looper.runOneTask();
        Thread.sleep(10);
    }

    /** Runs the main looper until the condition holds. */
    protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) fail("Timed out waiting for " + what);
            step();
        }
    }

    /** Runs the main looper for a while of its clock. */
    protected void idle(long millis) throws Exception {
        for (long t = 0; t < millis; t += 100) step();
    }

    /** Waits until the app starts a screen, checks that it is the expected one, and shows it. */
    protected <T extends Activity> T next(Class<T> screen) throws Exception {
        waitFor(screen.getSimpleName() + " to start", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Juan has taken vehicle 103 at sign-in, as Login leaves it before opening Request. */
    protected void takeVehicle() {
        Map<String, Object> status = new java.util.HashMap<>();
        status.put("status", 1);
        status.put("vehicleId", "vehicle3");
        status.put("vehicleCode", "103");
        status.put("lastSession", 1481990000000L);
        standIns.firebase.set("driversStatus/driver1", status);
        standIns.firebase.set("vehicles/vehicle3/available", 0);
    }

    /** Signs in with the app's Firebase client, as a session kept from an earlier run would be. */
    protected void signIn(String email, String password) throws Exception {
        final AuthData[] result = new AuthData[1];
        final FirebaseError[] error = new FirebaseError[1];
        Firebase.setAndroidContext(app);
        new Firebase(app.getString(R.string.firebase_url)).authWithPassword(email, password, new Firebase.AuthResultHandler() {
            @Override
            public void onAuthenticated(AuthData authData) {
                result[0] = authData;
            }

            @Override
            public void onAuthenticationError(FirebaseError firebaseError) {
                error[0] = firebaseError;
            }
        });
        waitFor("sign-in", () -> result[0] != null || error[0] != null);
        if (error[0] != null) fail(error[0].getMessage());
    }
}
