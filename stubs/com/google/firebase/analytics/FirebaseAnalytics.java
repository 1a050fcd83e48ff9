// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics): keeps the user
// properties it is set and writes them and each logged event to the Android log. No network
// traffic.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";

    private final Map<String, String> userProperties = new HashMap<>();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        // A new object on each call, unlike Firebase's singleton, so a logged event shows only the
        // user properties set on that same object.
        return new FirebaseAnalytics();
    }

    public void setUserProperty(String name, String value) {
        userProperties.put(name, value);
        Log.i(TAG, "User property " + name + " = " + value);
    }

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, "Event " + name + " " + params + " user properties " + userProperties);
    }
}
