package com.talvetec.yompconductor.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

/**
 * Registers the app for push messages with the sender id. The id is kept as "registration_id" in
 * the preferences named after the package, where Logo and Login read it, and reused afterwards.
 */
public class GCMClientManager {

    private static final String TAG = GCMClientManager.class.getSimpleName();
    public static final String PROPERTY_REG_ID = "registration_id";

    private final Activity activity;
    private final String senderId;

    public abstract static class RegistrationCompletedHandler {
        public abstract void onSuccess(String registrationId, boolean isNewRegistration);

        public void onFailure(String ex) {
            Log.e(TAG, "Push registration failed: " + ex);
        }
    }

    public GCMClientManager(Activity activity, String senderId) {
        this.activity = activity;
        this.senderId = senderId;
    }

    /**
     * A stored id is handed back at once; otherwise the registration runs off the main thread and
     * the handler is called on the main thread.
     */
    public void registerIfNeeded(final RegistrationCompletedHandler handler) {
        String regId = getPreferences().getString(PROPERTY_REG_ID, null);
        if (regId != null) {
            handler.onSuccess(regId, false);
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    final String token = InstanceID.getInstance(activity)
                            .getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                    getPreferences().edit().putString(PROPERTY_REG_ID, token).apply();
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            handler.onSuccess(token, true);
                        }
                    });
                } catch (final Exception ex) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            handler.onFailure(ex.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    private SharedPreferences getPreferences() {
        return activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
    }
}
