// Stand-in for AdMob's AdView (com.google.android.gms.ads): a banner view. No network traffic: a
// load answers on the main thread, loaded with an active network, failed with
// ERROR_CODE_NETWORK_ERROR without one. Once loaded it shows as a pink strip.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

import com.valtetor.standin.AdResponder;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Unlike AdMob, whose loadAd throws IllegalStateException when the ad size or ad unit id was
     * never set, this one ignores both, and the request too.
     */
    public void loadAd(AdRequest adRequest) {
        AdResponder.answerLoad(getContext(), new Runnable() {
            @Override
            public void run() {
                AdResponder.showAsStrip(AdView.this, 0xFFEC407A);
                if (adListener != null) adListener.onAdLoaded();
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (adListener != null) adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
            }
        });
    }

    public void resume() {
    }

    public void pause() {
    }

    // A destroyed banner gives no more callbacks.
    public void destroy() {
        adListener = null;
    }
}
