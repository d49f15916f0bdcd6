/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase.messaging; the served
 * library needs Google Play services): one push message's data, as key/value pairs.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    public Map<String, String> getData() {
        return data;
    }
}
