// Stand-in for AdMob's MobileAds (com.google.android.gms.ads): SDK set-up and the rewarded video
// instance. No network traffic.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    private static final String TAG = "MobileAds";
    private static boolean appMuted;

    private MobileAds() {
    }

    public static void initialize(Context context) {
        Log.i(TAG, "Initialized");
    }

    public static void initialize(Context context, String applicationCode) {
        Log.i(TAG, "Initialized for " + applicationCode);
    }

    public static void setAppMuted(boolean muted) {
        appMuted = muted;
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        // A new instance on each call, unlike AdMob, which hands out one shared singleton.
        return new RewardedVideoAd(context);
    }
}
