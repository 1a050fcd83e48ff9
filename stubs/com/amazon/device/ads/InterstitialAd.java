// Stand-in for Amazon Mobile Ads' InterstitialAd (com.amazon.device.ads): a full-screen ad. No
// network traffic: a load answers on the main thread (loaded with an active network, failed
// without one); showAd() gives the callback of a shown ad, dismissed, and uses the ad up.
package com.amazon.device.ads;

import android.content.Context;

import com.valtetor.standin.AdResponder;

public class InterstitialAd implements Ad {
    private final Context context;
    private AdListener listener;
    private boolean ready;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean loadAd() {
        AdResponder.answerLoad(context, new Runnable() {
            @Override
            public void run() {
                ready = true;
                if (listener != null) listener.onAdLoaded(InterstitialAd.this, new AdProperties());
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onAdFailedToLoad(InterstitialAd.this, new AdError());
            }
        });
        return true;
    }

    public boolean showAd() {
        if (!ready) return false;
        ready = false;
        AdResponder.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onAdDismissed(InterstitialAd.this);
            }
        });
        return true;
    }
}
