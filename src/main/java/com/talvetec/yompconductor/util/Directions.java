/*
 * Builds a request URL from the string directions_url, with origin and destination given as
 * lat,lon query values. It fetches that URL on an AsyncTask and reads
 * routes[0].legs[0].duration.text from the JSON reply. onPostExecute runs on the main thread and
 * sets that text on the view. Any failure makes the background step return null, which leaves the
 * view unchanged. Each call to Load starts its own task.
 */
package com.talvetec.yompconductor.util;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import com.talvetec.yompconductor.R;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the directions service (string directions_url) for the driving time from origin to
 * destination, off the main thread, and writes its text into the view. When that fails, the view
 * keeps what it shows.
 */
public class Directions {

    private static final String TAG = Directions.class.getSimpleName();

    private final Location origin;
    private final Location destination;
    private final TextView time;

    public Directions(Location origin, Location destination, TextView time) {
        this.origin = origin;
        this.destination = destination;
        this.time = time;
    }

    public void Load() {
        // Coordinates are appended in Java's default double format, for example
        // origin=19.4326,-99.1332, with no URL encoding.
        final String url = time.getContext().getString(R.string.directions_url)
                + "?origin=" + origin.getLatitude() + "," + origin.getLongitude()
                + "&destination=" + destination.getLatitude() + "," + destination.getLongitude();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    StringBuilder body = new StringBuilder();
                    String line;
                    while ((line = in.readLine()) != null) {
                        body.append(line);
                    }
                    in.close();
                    // getJSONArray, getJSONObject and getString throw JSONException when a key is
                    // missing or routes or legs is empty, and the catch turns that into null.
                    return new JSONObject(body.toString()).getJSONArray("routes").getJSONObject(0)
                            .getJSONArray("legs").getJSONObject(0).getJSONObject("duration").getString("text");
                } catch (Exception e) {
                    Log.d(TAG, "Load: " + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String duration) {
                // A null result keeps the text the view already showed.
                if (duration != null) time.setText(duration);
            }
        }.execute();
    }
}
