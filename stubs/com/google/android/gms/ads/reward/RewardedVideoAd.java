// Stand-in for AdMob's RewardedVideoAd (com.google.android.gms.ads.reward). No network traffic: a
// load answers on the main thread (loaded with an active network, failed with
// ERROR_CODE_NETWORK_ERROR without one); show() gives the callbacks of a watched video in order
// (opened, started, rewarded, completed, closed) and uses the video up.
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.valtetor.standin.AdResponder;

public class RewardedVideoAd {
    private final Context context;
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public RewardedVideoAd(Context context) {
        this.context = context;
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    /**
     * The ad unit id and request are ignored: any id loads when a network is active.
     */
    public void loadAd(String adUnitId, AdRequest adRequest) {
        AdResponder.answerLoad(context, new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) listener.onRewardedVideoAdLoaded();
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        AdResponder.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                listener.onRewardedVideoAdOpened();
                listener.onRewardedVideoStarted();
                listener.onRewarded(new RewardItem() {
                });
                listener.onRewardedVideoCompleted();
                listener.onRewardedVideoAdClosed();
            }
        });
    }

    /**
     * Empty here, as is pause, while AdMob's pause and resume the video along with the activity.
     */
    public void resume(Context context) {
    }

    public void pause(Context context) {
    }
}
