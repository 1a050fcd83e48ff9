/*
 * Holds the game's process-wide state in static fields, filled when the application object is
 * created. onCreate stores the application context and builds the preference and analytics
 * managers, and most other static methods read that context, so they depend on onCreate having run
 * first. Version, package and service-URL values load lazily from the package manager and string
 * resources the first time a getter finds its field unset. Analytics user properties set before
 * the Firebase instance exists are queued and applied when getAnalytics creates it. Banner and
 * ad-order settings live in preferences with fixed fallbacks.
 */
package com.valtetor.sudoku;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.valtetor.sudoku.database.DatabaseHelper;
import com.valtetor.sudoku.gui.MainActivity;
import com.valtetor.sudoku.services.AnalyticsManager;
import com.valtetor.sudoku.services.PrefsManager;
import com.valtetor.sudoku.services.SoundPlayer;
import com.valtetor.sudoku3.R;

import java.util.ArrayList;
import java.util.List;

public class SoodexApp extends MultiDexApplication {
	/**
	 * Fallback for getAdsOrder when no order is stored or the preference read throws.
	 */
	private static final String DEF_ADS_ORDER = "1|0";
	public static boolean debugMode = false;
	private static GoogleSignInAccount signedInAccount = null;
	private static Context appContext;
	private static SoundPlayer soundPlayer;
	private static AnalyticsManager analyticsManager;
	private static PrefsManager prefsManager;
	private static int versionCode = -1;
	private static String versionName;
	/**
	 * -1 is the not-loaded marker that getVersionNumber checks before calling loadPackageInfo.
	 */
	private static int versionNumber = -1;
	private static boolean initialized;
	private static String packageName;
	private static boolean serverChecked;
	private static String appId;
	private static String appHash;
	private static String serviceUrl;
	private static String serviceUrlAlt;
	private static String appLabel;
	private static FirebaseAnalytics analytics;
	/**
	 * Entries have the form "name|value"; the list exists only until getAnalytics creates the
	 * instance, which then sets it back to null.
	 */
	private static List<String> pendingUserProperties;

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before initManagers, which hands this context to both managers.
		appContext = getApplicationContext();

		initManagers();
	}
    public static Context getAppContext() {
        return appContext;
    }
	/**
	 * Runs from onCreate and replaces any preference manager that getPrefsManager built lazily
	 * earlier.
	 */
	private static void initManagers() {
		prefsManager = new PrefsManager(appContext);
		analyticsManager = new AnalyticsManager(appContext);
	}
	public static SoundPlayer getSoundPlayer() {
        // Created on the first request from the application context and reused afterwards.
        if (soundPlayer == null) {
            soundPlayer = new SoundPlayer(appContext);
        }
		return soundPlayer;
	}
	public static AnalyticsManager getAnalyticsManager(){
	    return analyticsManager;
    }
	/**
	 * This can still return null: createPrefsManager yields null when the constructor throws
	 * NullPointerException, and the next call tries again. The settings helpers below absorb that
	 * null in their try/catch.
	 */
	public static PrefsManager getPrefsManager() {
        if (prefsManager == null) {
            prefsManager = createPrefsManager(appContext);
        }
		return prefsManager;
	}

    /**
     * Returns null instead of throwing when the constructor raises NullPointerException, and logs
     * a new exception so the failure is still recorded; any other exception propagates to the
     * caller.
     */
    public static PrefsManager createPrefsManager(Context context) {
        try {
            return new PrefsManager(context);
        } catch(NullPointerException e) {
            logException(new Exception("SPMgr(mContext), con mContext nulo"));
            return null;
        }
    }

	/**
	 * Held only in memory, so it reads false in each new process until setInitialized(true) is
	 * called.
	 */
	public static boolean isInitialized() {
		return initialized;
	}

	public static void setInitialized(boolean initialized) {
		SoodexApp.initialized = initialized;
	}


	/**
	 * Any failure, such as the service lookup throwing while appContext is still null, gives false
	 * rather than an exception.
	 */
	public static boolean isNetworkConnected() {
		try {
			ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
		} catch (Exception e) {
			return false;
		}

	}


	public static void logMessage(String tag, String message) {
	}

	/**
	 * Writes the line to the crash log; a null message is written as "null".
	 */
	public static void logError(String tag, String message) {
		Crashlytics.log(tag + ": " + message);
	}

	/**
	 * The cross-promo advert and the rate prompt both lead to the store, so they need a network.
	 */
	public static boolean isAdvertAllowed() {
		return isNetworkConnected();
	}

	public static boolean isRaterEnabled() {
		return isNetworkConnected();
	}

	/**
	 * The game database ("gamedata") that the start-up opens; see {@link DatabaseHelper#release()}.
	 */
	public static DatabaseHelper getDatabase() {
		return DatabaseHelper.getInstance();
	}


	/**
	 * On failure the exception is logged and the fields keep their old values, so getServiceUrl
	 * and getServiceUrlAlt try again on each call while theirs are still null.
	 */
	public static void loadServiceUrls() {
		try{
			serviceUrl = appContext.getString(R.string.URL_SOODEX_SERVICE);
			serviceUrlAlt = appContext.getString(R.string.URL_SOODEX_SERVICE_NP);
		} catch (Exception e) {
			logException(e);	
		}
	}

	/**
	 * Fills every version, package and resource-string field in one pass, so whichever getter runs
	 * first loads the others as well. If a step throws, fields assigned before it keep their new
	 * values and the later ones stay unset.
	 */
	public static void loadPackageInfo() {
		try {
			PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
			// A package version of 2.3 is stored here as "v2.3".
			versionName = "v" + packageInfo.versionName;
			versionCode = packageInfo.versionCode;
			versionNumber = 7;
			packageName = packageInfo.packageName;
			appHash = appContext.getResources().getString(R.string.MY_APP_HASH);
			appLabel = appContext.getResources().getString(R.string.app_name);
			appId = appContext.getResources().getString(R.string.MY_APP_ID);
		} catch (Exception e) {
			logException(e);
		}
	}

	public static String getServiceUrlAlt() {
		if (serviceUrlAlt == null) {
			loadServiceUrls();
		}
		return serviceUrlAlt;
	}

	public static String getServiceUrl() {
		if (serviceUrl == null) {
			loadServiceUrls();
		}
		return serviceUrl;
	}

	public static String getAppPackageName() {
		if (packageName == null) {
			loadPackageInfo();
		}
		return packageName;
	}

	public static String getAppLabel() {
		if (appLabel == null) {
			loadPackageInfo();
		}
		return appLabel;
	}


	/**
	 * versionName serves only as the loaded check; the returned link is read from a string
	 * resource, not from package info.
	 */
	public static String getGpUrl() {
		if (versionName == null) {
			loadPackageInfo();
		}
		return appContext.getString(R.string.GP_URL);
	}

	public static int getVersionNumber() {
		if (versionNumber < 0) {
			loadPackageInfo();
		}

		return versionNumber;

	}

	public static String getAppId() {
		if (appId == null) {
			loadPackageInfo();
		}

		return appId;
	}


	/**
	 * Kept in memory only; it is null again after every process start until set.
	 */
	public static void setSignedInAccount(GoogleSignInAccount signedInAccount) {
		SoodexApp.signedInAccount = signedInAccount;
	}
	public static GoogleSignInAccount getSignedInAccount() {
		return signedInAccount;
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	
	/**
	 * Queued properties are applied in the order they were added, then the queue is dropped so
	 * later setUserProperty calls go straight to the instance.
	 */
	public static FirebaseAnalytics getAnalytics() {
		if (analytics == null) {
			analytics = FirebaseAnalytics.getInstance(appContext);
			if (pendingUserProperties != null) {
				for (String property : pendingUserProperties) {
					// The limit of two splits only on the first pipe, so "level|hard|x" gives the
					// name "level" and the value "hard|x".
					String[] pair = property.split("\\|", 2);
					analytics.setUserProperty(pair[0], pair[1]);
				}
				pendingUserProperties = null;
			}
		}
		return analytics;
	}
	
	/**
	 * Null name or value is dropped silently. Before getAnalytics has created the instance,
	 * entries are queued as "name|value" and sent as user properties once it is created.
	 */
	public static void setUserProperty(String name, String value) {
		if (name != null && value != null) {
			try {
				if (analytics != null) {
					analytics.setUserProperty(name,value);
				}  else {
					// Kept until analytics is available
					if (pendingUserProperties == null) {
						pendingUserProperties = new ArrayList<String>();
					}
					pendingUserProperties.add(name + "|" + value);
				}
			} catch (Exception e) {
				logException(e);
			}
		} 
	}
	/**
	 * Unlike setUserProperty, this creates the analytics instance on demand, so the event is sent
	 * rather than queued.
	 */
	public static void logEventWithBundle(String event, Bundle bundle) {
		if (analytics == null) {
			getAnalytics();
		}
		if (analytics != null) {
			try {
				analytics.logEvent(event, bundle);
			} catch (Exception e) {
				logException(e);
			}
		}		
	}
	


	/**
	 * Only locations 1 to 3 are stored; other values are ignored without logging. Reads default to 2.
	 */
	public static void saveBannerLocation(int bannerLocation) {
		if (bannerLocation < 1 || bannerLocation > 3) {
			return;
		}

		try {
			getPrefsManager().putInt("fbc_001", bannerLocation);
		} catch (Exception e) {
			logException(e);
		}
	}

	public static int getBannerLocation() {
		try {
			return getPrefsManager().getInt("fbc_001", 2);
		} catch (Exception e) {

			// Unlike saveBannerLocation, a failure here is not logged.
			return 2;
		}
	}


	/**
	 * A null or empty order is ignored, so the previously stored order, or the default if none was
	 * stored, keeps being returned.
	 */
	public static void saveAdsOrder(String adsOrder) {
		try {
			if (adsOrder != null && adsOrder.length() > 0) {
				getPrefsManager().putString("fbc_002",adsOrder);
			}
		} catch (Exception e) {
			logException(e);
		}

	}


	public static String getAdsOrder() {
		try {
			return getPrefsManager().getString("fbc_002", DEF_ADS_ORDER);
		} catch (Exception e) {
			return DEF_ADS_ORDER;
		}
	}
	 public static void restartApp()
    {
    	logMessage("RST", "Restarting APP");
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code, so
        // repeated restarts schedule only one launch.
        PendingIntent pi = PendingIntent.getActivity(appContext, 11111978, 
        new Intent(appContext, MainActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
        
        // Relaunch the main activity shortly after the process exits
        AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
         // RTC does not wake a sleeping device, so the relaunch can wait until the device is
         // awake.
         am.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pi);
        
        // Ends the process at once; nothing after this call runs.
        System.exit(0);  
  	
    }


	public static void setServerChecked(boolean serverChecked) {
		SoodexApp.serverChecked = serverChecked;
	}


	public static boolean isServerChecked() {
		return serverChecked;
	}


	/**
	 * Does nothing for a null or empty message. The custom layout is inflated without a parent and
	 * shown for the long duration; its root must be a LinearLayout containing toast_tvDescription,
	 * or the casts fail.
	 */
	public static void showToast(FragmentActivity activity, String msg) {
		if (msg != null && msg.length() > 0) {

			LayoutInflater inflater = activity.getLayoutInflater();
			LinearLayout toastView = (LinearLayout) inflater.inflate(R.layout.toast, null);
			if (toastView != null) {
				TextView tvMessage = (TextView) toastView.findViewById(R.id.toast_tvDescription);
				tvMessage.setText(msg);
				Toast toast = new Toast(activity);
				toast.setDuration(Toast.LENGTH_LONG);
				toast.setView(toastView);
				toast.show();

			}

		}
	}

	public static void logException(Throwable throwable) {
		logExceptionWithMessage(throwable, null);
	}

	/**
	 * The optional message goes into the crash log first, so it comes before the exception that
	 * follows it.
	 */
	public static void logExceptionWithMessage(Throwable throwable, String message) {
		if (message != null) {
			Crashlytics.log(message);
		}
		Crashlytics.logException(throwable);
	}


}
