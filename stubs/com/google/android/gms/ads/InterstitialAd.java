// Stand-in for AdMob's InterstitialAd (com.google.android.gms.ads): a full-screen ad. No network
// traffic: a load answers on the main thread (loaded with an active network, failed with
// ERROR_CODE_NETWORK_ERROR without one); show() gives the callbacks of a shown ad, opened then
// closed, and uses the ad up.
package com.google.android.gms.ads;

import android.content.Context;

import com.valtetor.standin.AdResponder;

public final class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * The ad unit id and request are ignored here, while AdMob's loadAd throws
     * IllegalStateException if the ad unit id was never set.
     */
    public void loadAd(AdRequest adRequest) {
        AdResponder.answerLoad(context, new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (adListener != null) adListener.onAdLoaded();
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (adListener != null) adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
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
                if (adListener != null) {
                    adListener.onAdOpened();
                    adListener.onAdClosed();
                }
            }
        });
    }
}
