/*
 * Shows one banner ad inside a container whose minimum height is set from the screen height in
 * density-independent pixels. Once the activity exists, an AdManager is created, given a callback,
 * and asked for a banner for the current orientation. The callback places whichever banner
 * arrives, an Amazon AdLayout or an AdMob AdView, into the container. An Amazon load or a failed
 * load schedules one delayed reload through a Handler, and an AdMob load cancels any pending
 * reload. The pause, resume and view-destroy callbacks forward to the held banners and hold back,
 * requeue or cancel that reload.
 */
package com.valtetor.sudoku.gui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.amazon.device.ads.AdLayout;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.GoogleApiAvailability;
import com.valtetor.library.CommonUtils;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.services.AdManager;
import com.valtetor.sudoku.services.AnalyticsManager;
import com.valtetor.sudoku3.R;

public class BannerAdFragment extends Fragment {

    private static String ADS_KEY_1 = "spAds_001";
    private static String ADS_KEY_2 = "spAds_002";
    private RelativeLayout adContainer;
    private AdView adView;
    private AdManager adManager;
    private View rootView;
    private AdLayout amazonBanner = null;
    /**
     * Overwritten in onViewCreated from the "keyBannerPos" argument.
     */
    private int bannerPosition = 2;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Stays 0 if the display metrics cannot be read, and the guard below then leaves the
        // container height alone.
        int minHeight = 0;

        rootView = inflater.inflate(R.layout.fragment_ads, container, false);
        adContainer = (RelativeLayout) rootView.findViewById(R.id.adsLibrary_layAdViewContainer);

        // Set the minimum height
        try{
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            float density = metrics.density;
            // Example: 1920 px tall at density 3 gives 640 dp, which falls in the 400–720 band, so
            // minHeight = ceil(50 × 3) = 150 px.
            int dpHeight = (int) ((metrics.heightPixels) / metrics.density);
            if(dpHeight <= 400) minHeight = (int) (Math.ceil(32 * density));
            else if(dpHeight > 400 && dpHeight <= 720) minHeight = (int) (Math.ceil(50 * density));
            else if(dpHeight > 720) minHeight = (int) (Math.ceil(90 * density));
            // Applied only when the value is positive and under half the screen height; 150 px <
            // 960 px passes.
            if(metrics.heightPixels > 0 && minHeight < (metrics.heightPixels / 2) && minHeight > 0)
                adContainer.setMinimumHeight(minHeight);
        } catch (Exception e) {
            SoodexApp.logException(e);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Requires arguments to be set on the fragment; if the key is absent, Bundle.getInt
        // returns 0.
        bannerPosition = getArguments().getInt("keyBannerPos");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // When there is no activity, the application context is used so a banner is still
        // requested.
        if(getActivity() != null)
            loadBanner(getActivity());
        else {
            SoodexApp.logException(new NullPointerException("La puta activity es nula!"));
            loadBanner(SoodexApp.getAppContext());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        // A reload held back by onPause is queued again, once.
        if (handler != null) {
            handler.removeCallbacks(refreshRunnable);
            // After a resume the reload always waits 20 s, even if the pending one was first
            // scheduled with 40 s.
            handler.postDelayed(refreshRunnable, 20000);
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        // A pending reload is held back so nothing fires while the fragment is paused; the handler
        // is kept, so onResume queues it again.
        if (handler != null) handler.removeCallbacks(refreshRunnable);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels and clears the pending reload first, so the runnable does not request a banner
        // after the view is gone.
        stopRefresh();
        if (adView != null) adView.destroy();
        if (amazonBanner != null) amazonBanner.destroy();
        super.onDestroy();

        // Try to clear the memory
        try {
            CommonUtils.recycleView(rootView.findViewById(R.id.adsLibrary_rootView));
        } catch (Exception e) {
            // ignored
        }
        System.gc();
    }

    private void loadBanner(Context context){
        // A new AdManager is built on each call and replaces the previous reference.
        adManager = new AdManager(context);
        adManager.setListener(new AdManager.BannerCallback() {
            @Override
            public void onAmazonBannerLoaded(AdLayout banner) {
                SoodexApp.logMessage("Ads", "onAmazonBannerLoaded");
                // Kept so onDestroyView can destroy it.
                amazonBanner = banner;
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
                rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
                banner.setLayoutParams(rlp);
                // Clearing first keeps only one banner in the container, whichever network loaded
                // last.
                adContainer.removeAllViews();
                adContainer.addView(amazonBanner);
                // A reload is scheduled only if none is pending, so repeated loads do not stack
                // runnables.
                if(handler == null) {
                    handler = new Handler();
                    handler.postDelayed(refreshRunnable, 40000); // Try again in 40 seconds
                }
            }

            @Override
            public void onBannerLoaded(AdView view) {
                SoodexApp.logMessage("Ads", "onAdmobBannerLoaded");
                adView = view;
                // An AdMob banner ends the retry cycle: the pending reload is cancelled and
                // nothing new is scheduled here.
                stopRefresh();
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                view.setLayoutParams(params);
                adContainer.removeAllViews();
                adContainer.addView(adView);
            }

            @Override
            public void onBannerFailed(int errorCode) {
                // Same single-pending rule as the Amazon path, but with a 20 s delay.
                if(handler == null) {
                    handler = new Handler();
                    handler.postDelayed(refreshRunnable, 20000); // Try again in 20 seconds
                }
            }

            @Override
            public void onResolutionRequired(int resultCode, int requestCode) {
                try{
                    // Any exception from building or showing the dialog is swallowed, and the
                    // analytics event is then skipped too.
                    GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), resultCode, requestCode).show();
                    SoodexApp.getAnalyticsManager().trackEvent(AnalyticsManager.HitCategory.GAME_SETUP, "Play services unavailable for banner");
                } catch (Exception e){ /* Dismissed */ }
            }
        });
        // The listener is set first, then loadBanner is called with the current orientation. If
        // that call throws, the error is logged and no retry is scheduled.
        try {
            adManager.loadBanner(getResources().getConfiguration().orientation);
            SoodexApp.logMessage("Ads", "Banner requested");
        }
        catch (Exception e) {SoodexApp.logException(e);}
    }

    /**
     * Also serves as the "reload pending" flag: it is non-null only while refreshRunnable is
     * queued, or held back while the fragment is paused.
     */
    Handler handler;
    private void stopRefresh(){
        if(handler != null){
            handler.removeCallbacks(refreshRunnable);
            handler = null;
        }
    }

    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            SoodexApp.logMessage("Ads", "Reloading Banner");
            try {
                adManager.loadBanner(getResources().getConfiguration().orientation);
                // Clears the handler after the request, so the next callback may schedule again.
                // If loadBanner throws, the handler stays set, no new reload is queued, and only
                // onResume posts it again.
                stopRefresh();
            } catch (Exception e) { /* Dismissed */ }
        }
    };
}
