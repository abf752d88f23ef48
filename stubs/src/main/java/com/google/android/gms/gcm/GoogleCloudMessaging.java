// Stand-in for Google Cloud Messaging (Play services, not served): only the member the app calls.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
