/*
 * Gathers device, locale and app facts into one JSON object that goes with each tracking request.
 * The SDK version is fixed at construction. The context, advertising ID and opt-out flag arrive
 * later through setters; ConnectTracker sets the context in init and in onReceive. A
 * getSystemJSONObject call made before a field is set sees null for that field.
 */
package com.brarinex.connectsdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectDeviceInfo {
    private String  sdkVersion;
    private String  advertisingId;
    private Context context;
    private Boolean optOutEnabled;

    public ConnectDeviceInfo(String connectSdkVersion) {
        sdkVersion = connectSdkVersion;
    }

    /**
     * Gives width then height in pixels, such as "1080x1920". It falls back to "0x0" if any step
     * throws, for example when no context has been set.
     */
    private String getResolution() {
        String resolution = "0x0";
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            resolution = displayMetrics.widthPixels + "x" + displayMetrics.heightPixels;
        } catch (Exception ex) {
        }
        return resolution;
    }

    /**
     * Uses the package name as the app name. The fixed default is returned only when getting the
     * package name throws.
     */
    private String getAppName() {
        String appName = "notification_background";
        try {
            appName = context.getPackageName();
        } catch (Exception ex) {

        }
        return appName;
    }

    /**
     * Stays empty if the package lookup by name fails; that failure is logged at SEVERE level.
     */
    private String getAppVersion() {
        String appVersion = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            Logger.getLogger(ConnectDeviceInfo.class.getName()).log(Level.SEVERE, null, ex);
        }
        return appVersion;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    /**
     * Builds a new object on each call, so locale, time zone and tracking ID are read fresh every
     * time. The device_id, mac and udid keys are always sent as empty strings.
     */
    public JSONObject getSystemJSONObject() throws JSONException {
        JSONObject systemJSONObject = new JSONObject();
        systemJSONObject.put("device_id", "");
        // Uses the short standard-time name of the default zone and ignores daylight saving.
        systemJSONObject.put("timezone", TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));
        systemJSONObject.put("mac", "");
        systemJSONObject.put("os_version", android.os.Build.VERSION.RELEASE);
        systemJSONObject.put("resolution", getResolution());
        systemJSONObject.put("language", Locale.getDefault().getDisplayLanguage());
        systemJSONObject.put("platform", AndroidVersion.fromSdkInt().toString());
        systemJSONObject.put("pmm_sdk_version", sdkVersion);
        // org.json's put with a null value removes the key. So advertising_id and opt_out_enabled
        // are simply absent until their setters have been called.
        systemJSONObject.put("advertising_id", advertisingId);
        systemJSONObject.put("opt_out_enabled", optOutEnabled);
        systemJSONObject.put("os", "Android");
        systemJSONObject.put("app_name", getAppName());
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker when the model already starts with it. Manufacturer "Acme"
        // with model "Acme X1" gives "Acme X1"; model "X1" gives "Acme X1" too.
        if (model.startsWith(manufacturer)) {
            systemJSONObject.put("model", model);
        } else {
            systemJSONObject.put("model", manufacturer + " " + model);
        }
        systemJSONObject.put("udid", "");
        systemJSONObject.put("app_version", getAppVersion());
        systemJSONObject.put("country", Locale.getDefault().getDisplayCountry());
        systemJSONObject.put("accept-language", Locale.getDefault().getLanguage());
        // Reads the tracking ID that init writes on the first run. Without a context the value is
        // null, so the key is dropped.
        systemJSONObject.put("tracking_id", context != null ? ConnectTracker.getSharedPreferences().getString("tracking_id", null) : null);
        return systemJSONObject;
    }

    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setOptOutEnabled(Boolean optOutEnabled) {
        this.optOutEnabled = optOutEnabled;
    }
}
