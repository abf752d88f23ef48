/*
 * Takes location updates from the GPS and network providers on the main looper, from Start until
 * stopUsingGPS. Each fix replaces the stored location and is written under
 * driversStatus/<uid>/location. When the update timer is on and tracking has started, a
 * main-thread handler passes the stored location to the assigned-request adapter and redraws the
 * list every thirty seconds. The getters read the stored location.
 */
package com.talvetec.yompconductor.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ListView;

import com.firebase.client.Firebase;
import com.talvetec.yompconductor.adapters.AssignedRequestListAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * Follows the device's location between Start() and stopUsingGPS(). Each fix is written to the
 * driver's driversStatus record. With the update timer on, the newest location is handed to the
 * assigned-request list every UPDATE_INTERVAL.
 */
public class GPSTracker implements LocationListener {

    private static final String TAG = GPSTracker.class.getSimpleName();
    /**
     * Passed to requestLocationUpdates as the minimum time in milliseconds (10 s) and the minimum
     * distance in meters (10) between updates.
     */
    private static final long MIN_TIME_BW_UPDATES = 10000;
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;
    private static final long UPDATE_INTERVAL = 30000;

    private final Context mContext;
    private final Firebase mFirebaseRef;
    private final String mUid;

    private LocationManager locationManager;
    private Location location;
    private boolean isStarted = false;
    private boolean doUpdateTimer = false;

    private ListView lRequests;
    private AssignedRequestListAdapter mAssignedRequestListAdapter;
    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself after each run, so one post keeps it going until removeCallbacks. While no
     * location or adapter is set, it skips the refresh but still reposts.
     */
    private final Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            if (location != null && mAssignedRequestListAdapter != null) {
                mAssignedRequestListAdapter.setMyLocation(location);
                if (lRequests != null) lRequests.invalidateViews();
            }
            timerHandler.postDelayed(this, UPDATE_INTERVAL);
        }
    };

    public GPSTracker(Context context, Firebase firebaseRef, String uid, String keyRequest) {
        mContext = context;
        mFirebaseRef = firebaseRef;
        mUid = uid;
        locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    public void Start() {
        isStarted = true;
        // GPS is tried first, so when both providers have a last known location, the GPS one is
        // kept as the starting point.
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        for (String provider : providers) {
            try {
                if (locationManager.isProviderEnabled(provider)) {
                    locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());
                    Location last = locationManager.getLastKnownLocation(provider);
                    if (last != null && location == null) location = last;
                }
            } catch (SecurityException e) {
                Log.e(TAG, "Start: " + e.getMessage());
            }
        }
        // Applies a timer setting made before Start, since setDoUpdateTimer posts only once
        // isStarted is true.
        setDoUpdateTimer(doUpdateTimer);
    }

    public void stopUsingGPS() {
        isStarted = false;
        locationManager.removeUpdates(this);
        // Cancels the pending refresh but keeps doUpdateTimer, so a later Start resumes the timer.
        timerHandler.removeCallbacks(updateTask);
    }

    public boolean canGetLocation() {
        return location != null;
    }

    public double getLatitude() {
        // Gives 0 before the first fix; canGetLocation tells that case apart from a real
        // coordinate.
        return location != null ? location.getLatitude() : 0;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : 0;
    }

    public void setLRequests(ListView lRequests) {
        this.lRequests = lRequests;
    }

    public void setAssignedRequestListAdapter(AssignedRequestListAdapter adapter) {
        mAssignedRequestListAdapter = adapter;
    }

    public void setDoUpdateTimer(boolean doUpdateTimer) {
        this.doUpdateTimer = doUpdateTimer;
        // Removing first means repeated calls never queue two copies of the task.
        timerHandler.removeCallbacks(updateTask);
        if (doUpdateTimer && isStarted) timerHandler.postDelayed(updateTask, UPDATE_INTERVAL);
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        location = newLocation;
        Map<String, Object> position = new HashMap<>();
        position.put("lat", newLocation.getLatitude());
        position.put("lon", newLocation.getLongitude());
        // setValue replaces the whole location child with just lat and lon on every fix.
        mFirebaseRef.child("driversStatus").child(mUid).child("location").setValue(position);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
