// Stand-in for Google Cloud Messaging's topic subscriptions (Play services, not served): keeps the
// topics each token is subscribed to in this process.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GcmPubSub {

    private static final GcmPubSub instance = new GcmPubSub();
    private final Map<String, Set<String>> topics = new HashMap<>();

    public static GcmPubSub getInstance(Context context) {
        return instance;
    }

    public synchronized void subscribe(String token, String topic, Bundle extras) throws IOException {
        if (token == null || topic == null || !topic.startsWith("/topics/")) {
            throw new IOException("Invalid token or topic");
        }
        if (!topics.containsKey(token)) topics.put(token, new HashSet<String>());
        topics.get(token).add(topic);
    }
}
