/*
 * Waits 10 seconds, then registers the GCM token with the backend. The tracking ID and token
 * travel in the query string, no body is sent, and the response is ignored.
 */
package com.brarinex.connectsdk;

final class GcmRegisterTask implements Runnable {

    final String token;

    GcmRegisterTask(String registrationToken) {
        token = registrationToken;
    }

    @Override
    public final void run() {
        long delay = 10000;
        try {
            Thread.sleep(delay);
        } catch (Exception ex) { }
        String  urlRegister = ConnectSDKPreferences.BASE_URL
                + "/index_ci.php/api/gcm_register?tracking_id="
                + (ConnectTracker.context != null ? ConnectTracker.getSharedPreferences().getString("tracking_id", null) : null)
                + "&registration_token=" + token;
        JsonPostClient.SendHttpPost(urlRegister, null);
    }
}
