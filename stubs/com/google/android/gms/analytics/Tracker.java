// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics): keeps the screen name
// set on it and writes each hit it is sent, with that screen name, to the Android log. No network
// traffic.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (screenName != null) hit.put("&cd", screenName);
        Log.i("GoogleAnalytics", trackingId + " " + hit);
    }
}
