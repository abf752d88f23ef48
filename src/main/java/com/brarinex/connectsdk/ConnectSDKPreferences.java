package com.brarinex.connectsdk;

/**
 * Shared constants. The SDK version also forms part of the event endpoint path, e.g.
 * ".../api/android133/".
 */
public class ConnectSDKPreferences {
    // SDK Version
    protected final static String CONNECTED_SDK_VERSION = "133";

    // Connected Preferences
    protected final static String PREFS =            "BrariNexPrefsFile";
    /**
     * Written to the default shared preferences by RegistrationIntentService.
     * REGISTRATION_COMPLETE is the action of the local broadcast it sends when it finishes.
     */
    protected final static String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    protected final static String REGISTRATION_COMPLETE = "registrationComplete";

    // Connected Backend; the system property connectsdk.base_url points it elsewhere
    protected final static String BASE_URL  = System.getProperty("connectsdk.base_url", "https://sdk-backend.example");

    // Connected Manifest KEYS
    protected final static String CONNECTED_APP_KEY_NAME  = "CONNECTED_APP_KEY";

}
