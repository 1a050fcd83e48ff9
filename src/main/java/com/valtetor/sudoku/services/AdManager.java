/*
 * Loads banner and interstitial ads from AdMob or Amazon according to a two-entry network order,
 * and falls back to the other network when the first fails to load. Results reach the app through
 * the BannerCallback set by setListener and the AdCallback set by setCallback. The matching one
 * must be set before a load call, since the loaders throw otherwise. AdMob loads first confirm
 * Google Play services, reporting resolvable errors through those callbacks, and build requests
 * that follow the stored ad-personalization consent.
 */
package com.valtetor.sudoku.services;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.crashlytics.android.Crashlytics;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.valtetor.library.CommonUtils;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku3.R;
import com.unity3d.ads.metadata.MetaData;

import java.security.InvalidParameterException;

public class AdManager {
    private Context context;
    private InterstitialAd interstitialAd;
    private AdView bannerView;
    private AdLayout amazonBanner;
    private com.amazon.device.ads.InterstitialAd amazonInterstitial;
    /**
     * Receives banner results from both networks; the AdMob and Amazon banner loaders require it.
     */
    BannerCallback listener;
    /**
     * Receives interstitial results and close events from both networks; the interstitial loaders
     * require it.
     */
    AdCallback callback;
    //Config:
    //0 - Primary adtype
    //1 - Secondary adtype
    // 0: Unknown;
    // 1: AdMob;
    // 2: Amazon;
    private int[] adConfig;

    /**
     * The ads order string is parsed by CommonUtils.fillInts into adConfig as primary and
     * secondary network. If it can't be read or is empty, AdMob becomes primary and adConfig[1]
     * stays 0, so no network backs it up.
     */
    public AdManager(Context context) {
        this.context = context;

        adConfig = new int[2];
        
        String adsOrder = null;
        
        try {
            adsOrder = SoodexApp.getAdsOrder();
		} catch (Exception e) {
			 SoodexApp.
			logException(e);
		}
        
        if(adsOrder != null && adsOrder.length() > 0) {
            CommonUtils.fillInts(adsOrder,adConfig);
        } else {
            //default
            adConfig[0] = 1;
        }
    }

    public void setListener(BannerCallback bannerCallback) {
        listener = bannerCallback;
    }

    public void setCallback(AdCallback adCallback) {
        callback = adCallback;
    }

    public void loadBanner(int orientation) throws Exception {
        // Loads the Amazon banner only when Amazon is primary and in portrait; every other case
        // loads the AdMob banner.
        if( adConfig[0] == 2 && orientation == Configuration.ORIENTATION_PORTRAIT ) //Amazon primary
            loadAmazonBanner();
        else
            loadAdMobBanner();//AdMob primary
    }

    /**
     * Interstitials follow the primary network regardless of orientation. Any primary value other
     * than 2, including 0 for unknown, uses AdMob.
     */
    public void loadInterstitial() throws Exception {
        if( adConfig[0] == 2 )
            loadAmazonInterstitial();
        else
            loadAdMobInterstitial();
    }

    /**
     * Registers the app key before each banner is created. On success, listener receives the
     * Amazon layout. On failure, AdMob is tried only when it is the configured secondary;
     * otherwise onBannerFailed receives 999 as the error code.
     */
    private void loadAmazonBanner() throws Exception {
        if(listener == null)
            throw new Exception("Undefined CallbackListener");

        AdRegistration.setAppKey(context.getString(R.string.AMAZON_ADS_KEY));

        amazonBanner = new AdLayout(context, com.amazon.device.ads.AdSize.SIZE_AUTO);

        amazonBanner.setListener(new com.amazon.device.ads.AdListener() {
            @Override
            public void onAdLoaded(Ad ad, AdProperties adProperties) {
                listener.onAmazonBannerLoaded(amazonBanner);
            }

            @Override
            public void onAdFailedToLoad(Ad ad, AdError error) {
                if(adConfig.length >= 2 && adConfig[1] == 1) //AdMob backup
                    try {
                        loadAdMobBanner();
                    } catch(Exception ex){}
                else //No backup
                    listener.onBannerFailed(999);
            }

            @Override
            public void onAdExpanded(Ad ad) {

            }

            @Override
            public void onAdCollapsed(Ad ad) {

            }

            @Override
            public void onAdDismissed(Ad ad) {

            }
        });

        // The banner spans the parent's width at its own height and is centred. These params take
        // effect only when the layout is added to a RelativeLayout.
        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        adParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        amazonBanner.setLayoutParams(adParams);

        amazonBanner.loadAd(new AdTargetingOptions());
    }

    /**
     * Mirrors loadAmazonBanner but reports through callback, and a dismissed ad is forwarded as
     * onClosed.
     */
    private void loadAmazonInterstitial() throws Exception {
        if(callback == null)
            throw new Exception("Undefined CallbackListener");

        AdRegistration.setAppKey(context.getString(R.string.AMAZON_ADS_KEY));

        amazonInterstitial = new com.amazon.device.ads.InterstitialAd(this.context);
        amazonInterstitial.setListener(new com.amazon.device.ads.AdListener() {
            @Override
            public void onAdLoaded(Ad ad, AdProperties adProperties) {
                // Each call replaces the amazonInterstitial field with a new ad. A load event for
                // any other ad object is not reported and triggers an AdMob interstitial load
                // instead.
                if(ad == amazonInterstitial) {
                    callback.onAmazonAdLoaded(amazonInterstitial);
                } else {
                    //default to admob
                    try{
                        loadAdMobInterstitial();
                    } catch(Exception ex){}
                }
            }

            @Override
            public void onAdFailedToLoad(Ad ad, AdError error) {
                if(adConfig.length >= 2 && adConfig[1] == 1) //AdMob backup
                    try {
                        loadAdMobInterstitial();
                    } catch(Exception ex){}
                else //No backup
                    callback.onFailed(999);
            }

            @Override
            public void onAdExpanded(Ad ad) {

            }

            @Override
            public void onAdCollapsed(Ad ad) {

            }

            @Override
            public void onAdDismissed(Ad ad) {
                callback.onClosed();
            }
        });

        amazonInterstitial.loadAd();
    }

    /**
     * If the Play services check fails, no ad is created and only an analytics event records it.
     * The listener hears about it only through onResolutionRequired, and only for user-resolvable
     * errors.
     */
    private void loadAdMobBanner() throws Exception {
        if(listener == null) {
        	SoodexApp.
        	logMessage("Ads", "Undefined CallbackListener");
        	throw new Exception("Undefined CallbackListener"); 
        }

        if(checkPlayServices(1)) {
            bannerView = new AdView(context);
            bannerView.setAdSize(AdSize.SMART_BANNER);
            // The banner location picks the ad unit: 1 top, 2 middle, 3 bottom. Any other value
            // uses the middle unit and is logged.
            switch(SoodexApp.getBannerLocation()) {
                case 1: // 1 - Top;
                    bannerView.setAdUnitId(context.getString(R.string.ADMOB_BANNER_TOP_AD_UNIT_ID));
                    break;
                case 2:// 2 - Middle;
                    bannerView.setAdUnitId(context.getString(R.string.ADMOB_BANNER_MID_AD_UNIT_ID));
                    break;
                case 3:// 3 - Bottom;
                    bannerView.setAdUnitId(context.getString(R.string.ADMOB_BANNER_BOT_AD_UNIT_ID));
                    break;
                default:
                    bannerView.setAdUnitId(context.getString(R.string.ADMOB_BANNER_MID_AD_UNIT_ID));
                    try{ SoodexApp.
                    		logException(new InvalidParameterException("BannerPos:" +
                            String.valueOf(SoodexApp.getBannerLocation()))); }
                    catch(Exception ex) {SoodexApp.
                    		logException(ex); }
            }

            // A failed load moves to Amazon only when Amazon is the secondary; otherwise the AdMob
            // error code is passed to the listener unchanged.
            bannerView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int error) {
                    super.onAdFailedToLoad(error);

                    if(adConfig.length >= 2 && adConfig[1] == 2) //Amazon backup
                        try {
                            loadAmazonBanner();
                        } catch(Exception ex){}
                    else //No backup
                        listener.onBannerFailed(error);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();

                    listener.onBannerLoaded(bannerView);
                }
            });

            // Exceptions from starting the load are logged and not rethrown, so the caller sees
            // none and the listener receives no callback for them.
            try {
            	SoodexApp.
            	logMessage("Ads", "Loading banner");

                bannerView.loadAd(buildAdRequest());
            } catch (Exception ex) {
            	SoodexApp.
            	logMessage("Ads", ex.getMessage());
            	SoodexApp.
            	logException(ex);
            }
        } else {
        	SoodexApp.getAnalyticsManager().trackEvent(AnalyticsManager.HitCategory.GAME_SETUP, "checkServicesFailed");
        }
    }

    private void loadAdMobInterstitial() throws Exception {
        if(callback == null)
            throw new Exception("Undefined CallbackListener");

        // When Play services are unavailable this method ends without calling callback, except
        // through onPlayServicesError for resolvable errors.
        if(checkPlayServices(2)) {
            try {
                interstitialAd = new InterstitialAd(context);
                interstitialAd.setAdUnitId(context.getString(R.string.ADMOB_INTERSTITIAL_AD_UNIT_ID));
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();

                        callback.onInterstitialLoaded(interstitialAd);
                    }

                    @Override
                    public void onAdFailedToLoad(int error) {
                        super.onAdFailedToLoad(error);

                        if(adConfig.length >= 2 && adConfig[1] == 2) //Amazon backup
                            try {
                                loadAmazonInterstitial();
                            } catch(Exception ex){}
                        else //No backup
                            callback.onFailed(error);
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        // onClosed is the close signal for both networks; the Amazon listener
                        // sends it from onAdDismissed.
                        callback.onClosed();
                    }
                });

                SoodexApp.
                logMessage("Ads", "Loading interstitial");

                interstitialAd.loadAd(buildAdRequest());
            } catch (Exception ex) {
            	SoodexApp.
            	logMessage("Ads", ex.getMessage());
            	SoodexApp.
            	logException(ex);
            }
        }
    }

    public AdRequest buildAdRequest() {
        AdRequest adRequest;

        // Consent is stored as a ConsentStatus ordinal under "sp_cg015", and a missing value
        // counts as personalized. Reordering that enum would change how saved choices are read.
        if(SoodexApp.getPrefsManager().getInt("sp_cg015",ConsentStatus.PERSONALIZED.ordinal()) == ConsentStatus.PERSONALIZED.ordinal()){
            //Admob allows personalized
            MetaData gdprMetaData = new MetaData(context);
            // Consent is recorded in Unity ads metadata only in the personalized branch; the
            // non-personalized branch leaves that metadata untouched.
            gdprMetaData.set("gdpr.consent", true);
            gdprMetaData.commit();

            adRequest = new AdRequest.Builder()
                    .build();
        } else { //make non-personalized
            Bundle extras = new Bundle();

            // Passing "npa" = "1" as AdMob network extras requests non-personalized ads.
            extras.putString("npa", "1");

            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }

        return adRequest;
    }

    /**
     * Returns true only when Play services report SUCCESS; any other result, or an exception
     * during the check, returns false. adType chooses which callback hears a resolvable error and
     * is written to the log.
     */
    private boolean checkPlayServices(int adType) {

        try{
            GoogleApiAvailability api = GoogleApiAvailability.getInstance();
            int result = api.isGooglePlayServicesAvailable(context);
            if (result != ConnectionResult.SUCCESS) {

            	Crashlytics.
            	log("Result: " + String.valueOf(result) + " AdType: " + String.valueOf(adType));
                
                // Callers check that the matching listener or callback is set before calling here,
                // so the notification below has a receiver.
                if (api.isUserResolvableError(result)) {
                    Crashlytics.
                    log("UserResolvable: True");
                	// adType 1 reports through listener, any other value through callback. 9000 is
                	// passed through unchanged as the request code.
                	if(adType == 1) //Banner
                        listener.onResolutionRequired(result, 9000);
                    else//interstitial
                        callback.onPlayServicesError(result, 9000);
                }

                SoodexApp.
                    logException(new GooglePlayServicesNotAvailableException(result));
                
                // Sets the "sp_ad001" flag whenever services are unavailable, whether or not the
                // error is resolvable.
                SoodexApp.getPrefsManager().putBoolean("sp_ad001",true);

                return false;
            }
            else
                return true;
        } catch(Exception ex){SoodexApp.
            logException(ex);
             }

        return false;
    }

    /**
     * Banner events. onResolutionRequired carries the Play services result and a request code
     * (9000 from checkPlayServices) for the receiver to resolve it with.
     */
    public interface BannerCallback {
        void onResolutionRequired(int resultCode, int requestCode);
        void onBannerFailed(int error);
        void onBannerLoaded(AdView adView);
        void onAmazonBannerLoaded(AdLayout adView);
    }

    /**
     * Interstitial events from both networks. onFailed receives either an AdMob error code or 999
     * when an Amazon failure has no AdMob backup.
     */
    public interface AdCallback {
        void onFailed(int error);
        void onPlayServicesError(int resultCode, int requestCode);
        void onInterstitialLoaded(InterstitialAd ad);
        void onAmazonAdLoaded(com.amazon.device.ads.InterstitialAd ad);
        void onClosed();
    }
}
