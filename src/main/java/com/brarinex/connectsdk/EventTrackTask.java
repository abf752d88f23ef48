/*
 * Reports one event with a single named parameter to the backend. The event goes into a
 * one-element "actions" array, together with the device description and app key. The result is
 * posted as form field "data" to the versioned android endpoint. It runs on the thread started by
 * ConnectTracker.trackEventWithParameters, and any failure is only logged.
 */
package com.brarinex.connectsdk;

import android.util.Log;
import android.util.Pair;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

final class EventTrackTask implements Runnable {

    /**
     * suffix is the event note. When non-empty it is joined to action with an underscore, so
     * action "app_open" with suffix "promo" becomes "app_open_promo".
     */
    final String suffix, action;
    final Pair parameter;

    EventTrackTask(String suffix, String action, Pair parameter) {
        this.suffix = suffix;
        this.action = action;
        this.parameter = parameter;
    }

    @Override
    public final void run() {
        try {
            List nameValuePairs = new LinkedList();
            JSONObject dataJSONObject = new JSONObject();
            JSONObject actionJSONObject = new JSONObject();
            JSONArray actionJSONArray = new JSONArray();
            if (suffix != null && !suffix.equals("")) {
                actionJSONObject.put("action", (action + "_" + suffix));
            } else {
                actionJSONObject.put("action", action);
            }
            JSONObject parametersJSONObject = new JSONObject();
            // parameter.first must be a String. A null second value drops the key.
            parametersJSONObject.put((String) parameter.first, parameter.second);
            actionJSONObject.put("timestamp", new Date().getTime());
            actionJSONObject.put("referrer", ConnectTracker.getReferrer());
            actionJSONArray.put(actionJSONObject);
            dataJSONObject.put("actions", actionJSONArray);
            // Added after the object went into the array. JSONArray.put keeps a reference to the
            // object, so the parameters still appear in the posted data.
            actionJSONObject.put("parameters", parametersJSONObject);
            dataJSONObject.put("system", ConnectTracker.deviceInfo.getSystemJSONObject());
            dataJSONObject.put("app_key", ConnectTracker.getAppKey());
            // The path ends with the SDK version, so version "133" gives ".../api/android133/".
            String urlSendEnvelope = ConnectSDKPreferences.BASE_URL + "/index_ci.php/api/android" + ConnectSDKPreferences.CONNECTED_SDK_VERSION + "/";
            nameValuePairs.add(new BasicNameValuePair("data", dataJSONObject.toString()));
            JSONObject json = JsonPostClient.SendHttpPost(urlSendEnvelope, nameValuePairs);
        } catch (Exception ex) {
            Log.e("ConnectTracker", null, ex);
        }
    }
}
