// Stand-in helper shared by the ad stand-ins (AdMob, Amazon): answers an ad load on the main
// thread, as the ad SDKs do. No network traffic: an ad loads when a network is active and fails
// with a network error otherwise. A loaded banner shows as a plain solid strip of a banner's size.
package com.valtetor.standin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public final class AdResponder {
    private AdResponder() {
    }

    public static void answerLoad(Context context, Runnable loaded, Runnable failedWithNetworkError) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        post(network != null && network.isConnected() ? loaded : failedWithNetworkError);
    }

    /** Shows a loaded banner, which draws nothing, as a solid strip of a standard banner's 320 x 50 dp. */
    public static void showAsStrip(View banner, int color) {
        float dp = banner.getResources().getDisplayMetrics().density;
        banner.setMinimumWidth(Math.round(320 * dp));
        banner.setMinimumHeight(Math.round(50 * dp));
        banner.setBackgroundColor(color);
    }

    public static void post(Runnable callbacks) {
        new Handler(Looper.getMainLooper()).post(callbacks);
    }
}
