/*
 * Sends an HTTP POST whose body is the given NameValuePair list, form-encoded in UTF-8. It reads
 * the whole response body and parses it as a JSONObject. Any exception is logged under the
 * ConnectTracker tag and becomes a null result, so callers must check for null. This includes an
 * element that is not a NameValuePair, a failed connection, an error status (getInputStream throws
 * on one) or a bad JSON reply.
 */
package com.brarinex.connectsdk;

import android.util.Log;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Posts name/value pairs form-encoded (no form when null) and returns the reply parsed as JSON, or
 * null when the request or the parse fails.
 */
final class JsonPostClient {

    static JSONObject SendHttpPost(String url, List params) {
        try {
            StringBuilder form = new StringBuilder();
            if (params != null) {
                for (Object param : params) {
                    NameValuePair pair = (NameValuePair) param;
                    // An ampersand goes only between pairs: for [a=1, b=2] the body is a=1&b=2. A
                    // null or empty list sends an empty body.
                    if (form.length() > 0) form.append('&');
                    form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
                }
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();

            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder reply = new StringBuilder();
            String line;
            // readLine drops line breaks, so a reply spread over several lines is joined into one
            // string before it is parsed.
            while ((line = in.readLine()) != null) {
                reply.append(line);
            }
            in.close();
            return new JSONObject(reply.toString());
        } catch (Exception ex) {
            Log.e("ConnectTracker", "SendHttpPost " + url, ex);
            return null;
        }
    }
}
