/*
 * Sends one tracking event to the reporting server when run. It builds a JSON payload holding a
 * one-entry actions array (name, time, referrer), the device's system info and the app key. It
 * posts that payload as the form field "data", and any failure is only logged.
 */
package com.brarinex.connectsdk;

import android.util.Log;

import java.util.Date;
import java.util.LinkedList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

final class ActionReportTask
  implements Runnable
{
  final String action;
  final String suffix;
  
  ActionReportTask(String suffix, String action)
  {
    this.suffix = suffix;
    this.action = action;
  }
  
  public final void run()
  {
    try
    {
      LinkedList params = new LinkedList();
      JSONObject payload = new JSONObject();
      JSONObject actionObject = new JSONObject();
      JSONArray actions = new JSONArray();
      // A null or empty suffix sends the bare action; otherwise action "open" with suffix "menu"
      // is reported as "open_menu".
      if ((this.suffix == null) || (this.suffix.equals("")))
      {
        actionObject.put("action", this.action);
      }
      else
      {
        actionObject.put("action", this.action + "_" + this.suffix);
      }
      actionObject.put("timestamp", new Date().getTime());
      actionObject.put("referrer", ConnectTracker.getReferrer());
      // JSONArray.put returns the array itself, so "actions" holds exactly this one entry.
      payload.put("actions", actions.put(actionObject));
      payload.put("system", ConnectTracker.deviceInfo.getSystemJSONObject());
      payload.put("app_key", ConnectTracker.getAppKey());
      params.add(new BasicNameValuePair("data", payload.toString()));
      JsonPostClient.SendHttpPost(ConnectSDKPreferences.BASE_URL + "/index_ci.php/api/android" + ConnectSDKPreferences.CONNECTED_SDK_VERSION + "/", params);
    }
    catch (Exception e)
    {
      Log.e("ConnectTracker", null, e);
    }
  }
}
