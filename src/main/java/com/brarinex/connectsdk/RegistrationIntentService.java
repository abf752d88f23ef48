/*
 * Fetches a GCM token for the sender ID stored by ConnectTracker.initPushNotifications. It hands
 * the token to ConnectTracker.gcmRegister for the backend and subscribes it to each topic in
 * gcmTopics. The outcome is recorded as a boolean in the default shared preferences. A local
 * REGISTRATION_COMPLETE broadcast follows in both cases. The service is started by
 * initPushNotifications and by ConnectTrackerListener on token refresh.
 */
package com.brarinex.connectsdk;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

public class RegistrationIntentService extends IntentService {

    /**
     * Each token is subscribed to "/topics/" plus each entry, here "/topics/global".
     */
    private static final String[] gcmTopics = {"global"};

    public RegistrationIntentService() {
        super("RegIntentService");
    }

    @Override
    protected  void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            // String literals are interned, so every lock on this literal in the process is the
            // same lock, and token fetches run one at a time.
            synchronized ("RegIntentService") {
                InstanceID instanceID = InstanceID.getInstance(this);
                String token = instanceID.getToken(ConnectTracker.getGcmSenderId(), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

                ConnectTracker.gcmRegister(token);

                for (String topic : gcmTopics) {
                    GcmPubSub pubSub = GcmPubSub.getInstance(this);
                    pubSub.subscribe(token, "/topics/" + topic, null);
                }

                // Recorded as true only after the token was handed on and every topic subscribed;
                // any exception records false instead. gcmRegister only starts a thread, so true
                // does not mean the backend has received the token.
                sharedPreferences.edit().putBoolean(ConnectSDKPreferences.SENT_TOKEN_TO_SERVER, true).apply();
            }
        } catch (Exception ex) {
            sharedPreferences.edit().putBoolean(ConnectSDKPreferences.SENT_TOKEN_TO_SERVER, false).apply();
        }
        // Sent after both success and failure, so listeners must read SENT_TOKEN_TO_SERVER to
        // learn the outcome.
        Intent registrationComplete = new Intent(ConnectSDKPreferences.REGISTRATION_COMPLETE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);

    }
}
