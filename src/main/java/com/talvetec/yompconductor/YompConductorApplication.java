package com.talvetec.yompconductor;

import android.app.Application;

import com.firebase.client.Firebase;

/**
 * Process start: names the Firebase sign-in server (string firebase_auth_server) before any
 * screen makes a Firebase reference; the client refuses password sign-in on a custom host
 * without it.
 */
public class YompConductorApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Firebase.setAndroidContext(this);
        Firebase.getDefaultConfig().setAuthenticationServer(getString(R.string.firebase_auth_server));
    }
}
