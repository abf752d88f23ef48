package com.talvetec.yompconductor.model;

import java.util.HashMap;

/**
 * A point read from a map child {lat, lon, text}.
 */
public class Located {
    public Double lat;
    public Double lon;
    public String text;

    public Located(HashMap<String, Object> map) {
        lat = map.get("lat") != null ? Double.valueOf(map.get("lat").toString()) : null;
        lon = map.get("lon") != null ? Double.valueOf(map.get("lon").toString()) : null;
        text = map.get("text") != null ? map.get("text").toString() : null;
    }
}
