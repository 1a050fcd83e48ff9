// Stand-in for Amazon Mobile Ads' AdLayout (com.amazon.device.ads): a banner view. No network
// traffic: a load answers on the main thread, loaded with an active network, failed without one.
// Once loaded it shows as a teal strip.
package com.amazon.device.ads;

import android.content.Context;
import android.widget.FrameLayout;

import com.valtetor.standin.AdResponder;

public class AdLayout extends FrameLayout implements Ad {
    private final AdSize adSize;
    private AdListener listener;

    public AdLayout(Context context, AdSize adSize) {
        super(context);
        this.adSize = adSize;
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * The targeting options are ignored and true is always returned; success or failure arrives
     * only through the listener.
     */
    public boolean loadAd(AdTargetingOptions options) {
        AdResponder.answerLoad(getContext(), new Runnable() {
            @Override
            public void run() {
                AdResponder.showAsStrip(AdLayout.this, 0xFF00897B);
                if (listener != null) listener.onAdLoaded(AdLayout.this, new AdProperties());
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onAdFailedToLoad(AdLayout.this, new AdError());
            }
        });
        return true;
    }

    // A destroyed banner gives no more callbacks.
    public void destroy() {
        listener = null;
    }
}
