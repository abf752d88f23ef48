/*
 * Waits 10 seconds, then asks the backend's init_connect endpoint, keyed by the app key, for an
 * Adjust token. If the reply's success is "true" and data.adj_token is non-empty, it sets up
 * Adjust with that token in production mode and sets ConnectTracker.adjustEnabled. Failures are
 * logged or ignored. initConnectDone is set at the end in every case except a null reply.
 */
package com.brarinex.connectsdk;

import android.util.Log;

import com.adjust.sdk.ac;
import com.adjust.sdk.ae;
import com.adjust.sdk.ax;
import com.adjust.sdk.x;
import com.adjust.sdk.z;

import org.json.JSONException;
import org.json.JSONObject;

final class InitConnectTask implements Runnable {

    @Override
    public final void run() {
        long delay = 10000;

        try {
            Thread.sleep(delay);

            String urlInitConnect  = ConnectSDKPreferences.BASE_URL + "/index_ci.php/api/init_connect/"+ConnectTracker.getAppKey();
            JSONObject json = JsonPostClient.SendHttpPost(urlInitConnect, null);
            // A null reply returns before initConnectDone is set, so a later initConnect call
            // tries again.
            if (json == null) {
                return;
            }
            StringBuilder sb = new StringBuilder()
                    .append("initConnect() URL: ")
                    .append(urlInitConnect)
                    .append("   return: ")
                    .append(" ")
                    .append(json.toString());
            try {
                // Calling toString on the value accepts either a boolean true or the string
                // "true".
                String init_adjust = (json.get("success").toString());

                if ("true".equals(init_adjust)) {
                    JSONObject json_data_send = json.getJSONObject("data");
                    String adjust_token = json_data_send.get("adj_token").toString();

                    // An empty token leaves Adjust off, and adjustEnabled stays false.
                    if (adjust_token.length() > 0) {
                        // initialize Adjust SDK
                        z config = new z(ConnectTracker.context, adjust_token, "production");
                        ae adjust = x.a();
                        if (adjust.a_2 != null) {
                            ac.a_3().e("Adjust already initialized");
                        } else {
                            config.f = adjust.a_3;
                            config.a = adjust.a;
                            adjust.a_2 = com.adjust.sdk.a.a(config);
                        }
                        config.a_12 = ax.VERBOSE;
                        x.a_2();
                        ConnectTracker.adjustEnabled = true;
                    }
                }
            } catch (JSONException ex) {
            }

        } catch (Exception ex) {

            Log.e("ConnectTracker", null, ex);
        }
        // Set after the handshake whatever its outcome, including after a logged exception.
        ConnectTracker.initConnectDone = true;
    }
}
