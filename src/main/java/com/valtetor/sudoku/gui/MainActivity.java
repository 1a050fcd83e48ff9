/*
 * Hosts the app's main screen by swapping fragments in a main container, task fragments in a
 * second container, and dialog fragments, while starting crash reporting, remote config, ads, the
 * ad consent form and Google Play Games sign-in. onCreate applies theme and locale before
 * inflating the layout, shows SplashFragment or MainFragment on a fresh start, then requests
 * consent info. onResume rechecks the theme and tries a silent sign-in; a loaded player profile
 * can add the "TFwsSU" task fragment. Task fragments report back through the ResultCallback
 * methods, which drive the sync icon, toasts and the daily prize check. Flags such as isPaused,
 * gameStartPending and consentFormPending carry state between these callbacks.
 */
package com.valtetor.sudoku.gui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.crashlytics.android.Crashlytics;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.PlayersClient;
import com.valtetor.library.CommonUtils;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.database.DatabaseHelper;
import com.valtetor.sudoku.game.GameSession;
import com.valtetor.sudoku.services.AchievementManager;
import com.valtetor.sudoku.services.GameProgress;
import com.valtetor.sudoku.services.LanguageUtil;
import com.valtetor.sudoku.services.PrefsManager;
import com.valtetor.sudoku.tasks.CallbackFragment;
import com.valtetor.sudoku.tasks.GameStartFragment;
import com.valtetor.sudoku3.R;

import io.fabric.sdk.android.Fabric;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Task fragments call onProgress, onCancelled and onResult here, which is why the activity
 * implements CallbackFragment.ResultCallback.
 */
public class MainActivity extends androidx.fragment.app.FragmentActivity implements CallbackFragment.ResultCallback {
//region Local variables

	private Context appContext;
	/**
	 * Inflated on the first showToast call and reused by every later toast; only its description
	 * text is replaced each time.
	 */
	private View toastView;
	private String pendingToastText = "";
	private boolean exitDialogShown = false;
	private boolean ratePromptShown = false;
	private boolean syncIconVisible = false;
	/**
	 * Set only while the sync icon is animating; onPause and updateSyncIcon stop it only when it
	 * is non-null.
	 */
	private AnimationDrawable syncAnimation;
	/**
	 * Created lazily by updateSyncIcon and reused for later resets, so one timer thread serves all
	 * SyncResetTask runs.
	 */
	private Timer syncTimer; // one thread for every sync icon reset, cancelled in onDestroy
	/**
	 * Read in handleNavigationResult: when true the rate prompt is shown and the game start is
	 * skipped in favour of the "M" fragment.
	 */
	private boolean ratingPending = false;
	/**
	 * True between onPause and onResume; replaceFragment, addTaskFragment and onResult skip their
	 * work while it is set, so a request made in the background is dropped, not queued.
	 */
	private boolean isPaused = false;
	/**
	 * Set in onCreate when the stored level verifies, consumed by handleNavigationResult to launch
	 * GameActivity, and cleared again when that activity returns with request code 9002.
	 */
	private boolean gameStartPending = false;
		/**
		 * Compared with the saved language in checkLanguageChange; refreshed in onCreate and
		 * onResume.
		 */
		private String currentLanguage;

	// Remote config + Cloud save
	private com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig;
	private boolean remoteConfigLoaded = false;
	/**
	 * Set once the player profile loads and cleared by signOutLocal; onSignedIn runs the
	 * leaderboard and achievement sync only while it is false.
	 */
	private boolean profileLoaded = false;
	/**
	 * Once true, trySilentSignIn only shows a retry toast; nothing in this class sets it back to
	 * false.
	 */
	private boolean profileLoadFailed = false;
	private boolean signInPending = false;
	/**
	 * trySilentSignIn signs in only when this equals the stored "sp_cg005" flag (default true).
	 * setCloudSyncEnabled(false) stores false but leaves this field true, so later attempts show
	 * GameStartFragment instead of signing in.
	 */
	private boolean cloudSyncEnabled = true;
	/**
	 * Built in onCreate and rebuilt before each silent or interactive sign-in;
	 * setCloudSyncEnabled(false) signs out through whichever instance is current.
	 */
	private com.google.android.gms.auth.api.signin.GoogleSignInClient signInClient;
	private PlayersClient gamesClient;

	// Google Play gameplay Services
	private boolean adsReady = false;
	/**
	 * When true, a successful profile load adds the "TFwsSU" task fragment; a 100 result with a
	 * loaded profile clears it and signOutLocal sets it again.
	 */
	private boolean showSyncPrompt = true;

	// Theme
	private int themeId = -1;

	// GDPR
	private ConsentForm consentForm;
	/**
	 * True when the consent form finished loading with no request waiting; showPendingConsentForm
	 * consumes it.
	 */
	private boolean consentFormLoaded = false;
	/**
	 * True means show the consent form as soon as it loads; kept across recreation through the
	 * "showConsentFormWhenLoaded" saved-state key.
	 */
	private boolean consentFormPending = false;

//endregion
//region Overrides
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initialize Crashlytics, FireBase and MobileAds
		Fabric.with(this, new Crashlytics());
		initRemoteConfig();
		MobileAds.initialize(this, getString(R.string.ADMOB_APP_ID));
		LanguageUtil.applyLocale(this);
		hideSystemUi();
		// setTheme only affects views inflated afterwards, so the theme and locale must be applied
		// before setContentView below.
		applyTheme();

		setContentView(R.layout.activity_main);
			// getSavedLanguage can throw NullPointerException; the fallback reads "sp9" from
			// preferences with "en" as default.
			try {
				this.currentLanguage = LanguageUtil.getSavedLanguage();
			} catch (NullPointerException e) {
				this.currentLanguage = new PrefsManager(this).getString("sp9", "en");
			}

		signInClient = com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build());

		// Fragments are chosen only on a fresh start; after recreation the fragment manager
		// restores the existing ones and only the pending consent flag is read back.
		if (savedInstanceState == null) {
			if (!SoodexApp.isInitialized()) {
					replaceFragment(new SplashFragment(), "S", false);
					// verifyStoredLevel has three outcomes: TRUE marks a game to start after
					// navigation, FALSE does nothing more, and null restarts the whole app.
					Boolean result = GameSession.verifyStoredLevel(this);
					if (Boolean.TRUE.equals(result)) {
						gameStartPending = true;
					} else {
						if (result == null) {
							restartApp("result == null");
						}
					}
			} else {
				replaceFragment(new MainFragment(), "M", false);
			}
		}
		else {
			consentFormPending = savedInstanceState.getBoolean("showConsentFormWhenLoaded");
		}
			// Besides requesting consent status, this assigns appContext, which the leaderboard
			// sync and sign-out callbacks later rely on.
			requestConsentInfo();
	}

	@Override
	protected void onStart() {
			super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		isPaused=true;

		// Stop sync animation
		if (syncAnimation!=null && syncAnimation.isRunning()) {
			try {
				syncAnimation.stop();
				syncAnimation.selectDrawable(0);
				syncAnimation = null;
			} catch (Exception e) {
				SoodexApp.logException(e);
			}
			try {
				animateSyncIcon(false, 0);
			} catch (Exception e) {
				SoodexApp.logException(e);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
			isPaused = false;
			// The theme may have been changed on another screen while this activity was in the
			// background.
			refreshThemeIfChanged();

			try {
				this.currentLanguage = LanguageUtil.getSavedLanguage();
			} catch (NullPointerException e) {
				this.currentLanguage = new PrefsManager(this).getString("sp9", "en");
			}

			// Every resume runs the sign-in check, so a missing network or earlier profile failure
			// shows its toast again on each return.
			trySilentSignIn();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the timer thread so no pending SyncResetTask touches views after destruction.
		if (syncTimer != null) syncTimer.cancel();
		try {
			// Any exception from recycling the root view is swallowed.
			CommonUtils.recycleView(findViewById(R.id.mainActivity_rootView));
		} catch (Exception e) {
		}
		System.gc();
	}

		@Override
		protected void onSaveInstanceState(Bundle outState) {
			outState.putBoolean("showConsentFormWhenLoaded", consentFormPending);
			if (consentForm!=null && consentForm.isShowing()) {
				outState.putBoolean("showConsentFormWhenLoaded", true);
			}
			super.onSaveInstanceState(outState);
		}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			hideSystemUi();
		}
	}

	/**
	 * Called from onCreate and each time window focus returns, because the system bars can
	 * reappear after dialogs or focus changes.
	 */
	private void hideSystemUi() {
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY        	// Do not allow the user to call up the bars manually !
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE		// Use stable layout
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION 	// Lay out behind the nav bar
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN 	// Lay out behind the status bar
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION 	// Hide the nav bar
						| View.SYSTEM_UI_FLAG_FULLSCREEN 		// Hide the status bar
		);
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
		switch(keycode) {
			case KeyEvent.KEYCODE_BACK:
				// The back key is always consumed: if the back stack pops something nothing else
				// happens, otherwise the exit dialog is shown, so the default back handling never
				// runs.
				if (handleBackPress()) {
					// Do nothing if fragment was poped out
				} else {
					showExitDialog();
				}
				return true;
		}
		return super.onKeyDown(keycode, e);
	}
//endregion

	/***************** Utility Functions ********************/
//region Utility Functions

	// Check if activity is resuming from background and new theme was applied
	public void refreshThemeIfChanged() {
		// The default 0 matches the one applyTheme uses, so an unset preference does not count as
		// a change.
		if (this.themeId != SoodexApp.getPrefsManager().getInt("sp_g001", 0)) {
			applyTheme();
			// Only a present "M" fragment is replaced, so its views are inflated again with the
			// new theme.
			if (getSupportFragmentManager().findFragmentByTag("M")!=null) {
				replaceFragment(new MainFragment(), "M", false);
			}
		}
	}

	/**
	 * Result 0 continues navigation; any other value finishes the activity. With 0 the database is
	 * released first; ratingPending true shows the rate prompt and then the "M" fragment;
	 * otherwise gameStartPending true launches GameActivity with sudoku_id 0 under request code
	 * 9002 and clears the flag, else "M" is shown.
	 */
	public void handleNavigationResult(int result) {
		if (result==0) {
			if (!isFinishing()) {
				SoodexApp.getDatabase().release();
				if (ratingPending) {
					showRatePrompt();
				}
				if (!ratingPending && gameStartPending) {
					gameStartPending=false;
					Intent level = new Intent(this, GameActivity.class);
					level.putExtra("sudoku_id", 0);
					level.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(level, 9002);
				}
				else {
					replaceFragment(new MainFragment(), "M", false);
				}
			}
		} else {
			finish();
		}
		return;
	}

	/**
	 * Replaces the fragment in the main container.
	 *
	 * @param fragment  The fragment object.
	 * @param tag The fragment tag.
	 * @param addToBackStack Should the transaction be added to the back stack.
	 */
	public void replaceFragment(final Fragment fragment, final String tag, final boolean addToBackStack) {
		// Requests made while finishing or paused are dropped silently; replace removes whatever
		// the main container held.
		if (!isFinishing() && !isPaused) {
			if (addToBackStack) {
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.mainActivity_frameContainer, fragment, tag)
						.addToBackStack(null)
						.commit();
			}
			else {
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.mainActivity_frameContainer, fragment, tag)
						.commit();
			}
		}
	}
	/**
	 * Adds on top of the current content instead of replacing it, after removing any fragment
	 * already holding the tag so each tag stays unique. Unlike replaceFragment it does not check
	 * isPaused, and a failed commit is only logged.
	 */
	public void replaceFragmentAnimated(final Fragment fragment, final String tag, final boolean addToBackStack, final boolean animate) {
		if (!isFinishing()) {
			if (getSupportFragmentManager().findFragmentByTag(tag)!=null) {
				removeFragment(tag, false);
			}
			FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
			// Set up custom animations before transaction begins
			if (animate) {
				fragTransaction.setCustomAnimations(R.anim.ani_left_in, R.anim.ani_left_out, R.anim.ani_left_in, R.anim.ani_left_out);
			}
			if (addToBackStack) {
				fragTransaction	.add(R.id.mainActivity_frameContainer, fragment, tag)
                        .addToBackStack(null);
			}
			else {
				fragTransaction	.add(R.id.mainActivity_frameContainer, fragment, tag);
			}
			try {
				fragTransaction.commit();
			}  catch (Exception e) {
				SoodexApp.logException(e);
			}
		}
	}
	/**
	 * Task fragments live in their own container, one per tag. Returns false when finishing,
	 * paused or the tag exists; returns true otherwise, even if the commit threw.
	 * commitAllowingStateLoss lets the add go through after state was saved.
	 */
	public boolean addTaskFragment(final Fragment fragment, String tag) {
		if (!isFinishing() && !isPaused && getSupportFragmentManager().findFragmentByTag(tag)==null) {
			try {
				FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
				fragTransaction.add(R.id.mainActivity_frameTaskContainer, fragment, tag);
				fragTransaction.commitAllowingStateLoss();
			} catch (Exception e) {
				Crashlytics.log("Fragment: " + tag);
				Crashlytics.logException(e);
			}
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * If a fragment with this tag exists it is hidden and the new dialog is not shown. For
	 * example, a rate prompt requested while the exit dialog holds "DIALOG" only hides the exit
	 * dialog. Exceptions from show are swallowed.
	 */
	public void showDialogFragment(final androidx.fragment.app.DialogFragment dialog, String tag, boolean addToBackStack, boolean showAnimation) {
		FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
		Fragment objDialogFragment = getSupportFragmentManager().findFragmentByTag(tag);
		if (objDialogFragment!=null) {
			fragTransaction.hide(objDialogFragment);
		}
		else {
			if (showAnimation) {
				fragTransaction.setCustomAnimations(R.anim.ani_left_in, R.anim.ani_left_out, R.anim.ani_left_in, R.anim.ani_left_out);
			}
			if (addToBackStack) {
				fragTransaction.addToBackStack(null);
			}
			try {
				dialog.show(fragTransaction, tag);
			}  catch (Exception e)	{
				// Trying to catch IllegalStateException
				return;
			}
		}
		return;
	}

	
	/**
	 * Handle back button
	 */

	public boolean handleBackPress() {
		// popBackStackImmediate returns true only when an entry was popped; an exception is logged
		// and restarts the app.
		try {
			return getSupportFragmentManager().popBackStackImmediate();
		} catch (Exception e) {
			Crashlytics.logException(e);
			restartApp(e.getMessage());
			return false;
		}
	}

	/**
	 * Remove a fragment from activity
	 *
	 */
	public void removeFragment(final String fragmentTag, boolean animate) {
		// A null or empty tag, or a tag with no fragment, does nothing; commit errors are
		// swallowed.
		if (fragmentTag==null || fragmentTag.length()==0) {
			return;
		}
		Fragment objFragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
		if (objFragment!=null) {
			try {
				FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
				if (animate) {
					fragTransaction.setCustomAnimations(R.anim.ani_left_in, R.anim.ani_left_out);
				}
				fragTransaction.remove(objFragment).commit();
			}  catch (Exception e) {
			}
		}
		return;
	}

	/*
	 * Display a toast message.
	 */
	public void showToast(final String s) {
		// Null or empty text shows nothing, so callers can pass a null toast.
		if (s==null || s.length()==0) {
			return;
		}
		if (toastView == null ) {
		     toastView = getLayoutInflater().inflate(R.layout.toast, null);
		}
	    if (toastView!=null) {
		    TextView v = (TextView)toastView.findViewById(R.id.toast_tvDescription);
		    v.setText(s);
		    Toast toast = new Toast(this);
		    toast.setDuration(Toast.LENGTH_LONG);
		    toast.setView(toastView);
		    toast.show();
	    }
	}

	/**
	 * Recreate the activity if the saved language changed, else show a pending consent form.
	 */
	public void checkLanguageChange() {
			// Requires currentLanguage to be non-null. On a change, consentFormPending is set
			// before recreate so the recreated activity shows the consent form once it loads.
			if (!this.currentLanguage.equalsIgnoreCase(LanguageUtil.getSavedLanguage())) {
				this.currentLanguage = LanguageUtil.getSavedLanguage();
				consentFormPending = true;
				recreate();
			} else {
				showPendingConsentForm();
			}
	}

	/**
	 * Restart the application through an alarm and exit the process.
	 */
	public void restartApp(String reason) {
		// Removes the fragments tagged "LD", "M" and "S", clears the initialized flag so the next
		// start takes the SplashFragment path, schedules an alarm 100 ms ahead that relaunches
		// MainActivity, then ends the process. FLAG_CANCEL_CURRENT replaces any earlier pending
		// intent with the same id.
		try {
			Crashlytics.log("main.Restart(): Removing Fragments");
			Crashlytics.log("Reason: " + reason);

			// Remove fragments that need to be recreated
			removeFragment("LD", false);
			removeFragment("M", false);
			removeFragment("S", false);
			System.gc();

			SoodexApp.setInitialized(false);

			Crashlytics.log("main.Restart(): RESTART CALLED!");

			int pendingIntentId = 11111978;
			PendingIntent pendingIntent =
					PendingIntent.getActivity(this, pendingIntentId,
							new Intent(this, MainActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager mgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
			System.exit(0);
			SoodexApp.logException(new OutOfMemoryError());
			}
		catch (Exception e) {
			SoodexApp.logException(e);
		}
		return;
	}

//endregion	
	/***************** Repetitive Task manager Helper ********************/
//region Repetitive Task manager Helper
	/***************** Exit Prompt ********************/

			protected void showExitDialog() {
				// Dialog type 1 goes on the back stack with the slide animation; it shares the
				// "DIALOG" tag with the other dialogs.
				YesNoDialog dialog = new YesNoDialog();
				final Bundle args = new Bundle();
				args.putInt("dialogType", 1);
				dialog.setArguments(args);
				showDialogFragment(dialog, "DIALOG", true, true);
			}

			/**
			 * On result 1 with network: open the store through the market URI, else retry the same
			 * intent with the web URL; if both fail it returns without exiting, otherwise the app
			 * exits. Without network only a toast appears.
			 */
			private void showRatePrompt() {
				ratePromptShown = true;
				YesNoDialog dialog = new YesNoDialog();
				final Bundle args = new Bundle();
				args.putInt("dialogType", 5);
				args.putString("dialogTitle", getString(R.string.NV_title));
				args.putString("dialogText", getString(R.string.NV_description));
				dialog.setArguments(args);
				dialog.setListener(new YesNoDialog.ResultListener() {
					@Override
					public void onResult(int result) {
						if (result == 1) {
							Intent browserIntent = null;
							if (SoodexApp.isNetworkConnected()) {
								boolean opened = false;
								try {
									browserIntent = new Intent(Intent.ACTION_VIEW,
											Uri.parse("market://details?id=" + SoodexApp.getAppPackageName()));
									try {
										browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										getApplication().startActivity(browserIntent);
										opened = true;
									} catch (Exception e) {
									}
								} catch (Exception e) {
								}
								if (!opened) {
									// Try second format
									try {
										browserIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" +
												SoodexApp.getAppPackageName()));
										getApplication().startActivity(browserIntent);
									} catch (Exception e2) {
										return;
									}
								}
								// Close application
								exitApp();
							} else {
								Toast.makeText(MainActivity.this, R.string.errmsg_NoInternet, Toast.LENGTH_LONG).show();
							}
						}
					}
				});
				showDialogFragment(dialog, "DIALOG", false, true);
			}

			/***************** Daily Prize ********************/
			private void checkDailyPrize() {
				long serverTime = SoodexApp.createPrefsManager(this).getLong("sp4", 0L);
				long lastClaimTime = SoodexApp.createPrefsManager(this).getLong("sp5", 0L);
				long minutesSinceLastClaim;
				// Both stored values are in milliseconds, so dividing by 60000 gives minutes. For
				// example, a gap of 90,000,000 ms is 1500 minutes, which is at least 1380, so the
				// prize is offered.
				minutesSinceLastClaim = (serverTime - lastClaimTime) / (1000 * 60);
				// When only "sp4" has been stored, the gap is forced to exactly the threshold so
				// the prize is offered. When both are 0 the gap is 0 and the method returns.
				if (lastClaimTime==0 && serverTime>0) {
					minutesSinceLastClaim = 1380;
				}
				// Offer only when at least 1380 minutes (23 hours) lie between the two stored times
				if (minutesSinceLastClaim < 1380) {
					return;
				}
				// With the "M" fragment present the prize is shown at once.
				MainFragment frag = (MainFragment) getSupportFragmentManager().findFragmentByTag("M");
				if (frag != null) {
					frag.showDailyPrize(null);
				} else {
					// Without the "M" fragment the prize is not shown now; only a true flag is
					// stored under "sp7".
					SoodexApp.createPrefsManager(this).putBoolean("sp7", true);
				}

			}


	/***************** Exit Dialog Interface ********************/
		private void exitApp() {
			// Clearing the initialized flag makes the next launch go through the SplashFragment
			// path in onCreate.
			SoodexApp.setInitialized(false);
			finish();
		}

	/***************** Sync Task Handler ********************/
		private void updateSyncIcon(boolean show, int result, String toast) {
			// show true slides the icon in and starts the ani_sync animation. show false acts only
			// if an animation exists: stop it, show the ok icon for result 1 or the error icon
			// otherwise, toast, then after 1500 ms SyncResetTask slides it out. Example:
			// onResult(100) passes status 1, so the ok icon shows, then reset with mode 1 hides
			// it.
			ImageView imgview = (ImageView) findViewById(R.id.main_ivSync);

			if (show) {
				try {
					animateSyncIcon(true, 0);
					imgview.setImageDrawable(getResources().getDrawable(R.drawable.ani_sync));
					// The cast expects ani_sync to be an AnimationDrawable; a failure is only
					// logged and the icon stays without animation.
					syncAnimation = (AnimationDrawable) imgview.getDrawable();
					syncAnimation.start();
				} catch (Exception e) {
					SoodexApp.logException(e);
				}
			} else if (syncAnimation!=null) {
					try {
						syncAnimation.stop();
					} catch (Exception e) {
						SoodexApp.logException(e);
					}
					if (result == 1) {
						imgview.setImageDrawable(getResources().getDrawable(R.drawable.ic_sync_ok));
					} else {
						imgview.setImageDrawable(getResources().getDrawable(R.drawable.ic_sync_error));
					}
					showToast(toast);

					try {
						if (syncTimer == null) syncTimer = new Timer();
						syncTimer.schedule(new SyncResetTask(result), 1500);
					} catch (Exception e) {
						SoodexApp.logException(e);
					}
			}

		}
		// Hides the sync icon on the UI thread after a delay
		class SyncResetTask extends TimerTask {
			/**
			 * The timer runs on its own thread, so the view work is posted to the UI thread.
			 */
			private int mode;
			public SyncResetTask(int action) {
				mode = action;
			}

			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							animateSyncIcon(false, mode);
						} catch (Exception e) {
							SoodexApp.logException(e);
						}
					}

				});
			}
		}

		/**
		 * show true slides the icon in and leaves it visible. show false with mode 0 or 1 slides
		 * it out and marks it invisible; any other mode plays no animation and only records
		 * syncIconVisible when the icon is showing.
		 */
		private void animateSyncIcon(final boolean show, final int mode) {
			if (!isFinishing()){
				try {
					ImageView imgview = (ImageView) findViewById(R.id.main_ivSync);
					int visibility = View.VISIBLE;
					Animation animation = null;

					if (show) {
						try {
							animation = AnimationUtils.loadAnimation(this, R.anim.ani_right_in);
						} catch (Exception e) {
							SoodexApp.logException(e);
						}
					} else {
						if (mode == 1 || mode == 0) {
							try {
								animation = AnimationUtils.loadAnimation(this, R.anim.ani_right_out);
							} catch (Exception e) {
								SoodexApp.logException(e);
							}
							visibility = View.INVISIBLE;
						}
						else {
							if (!isFinishing() && imgview!=null && imgview.getVisibility()==View.VISIBLE) {
								syncIconVisible = true;
							}
						}
					}
					if (animation!=null) {
						if (!isFinishing() && imgview!=null) {
							try {
								imgview.startAnimation(animation);
								imgview.setVisibility(visibility);
							}  catch (Exception e) {
								SoodexApp.logException(e);
							}
						}
					}
				}  catch (Exception e) {
					SoodexApp.logException(e);
				}
			}
		}

	/***************** ResultCallback for Cloud Sync ********************/
	@Override
	public void onProgress() {
			// Starts the animated sync icon while a task fragment works.
			updateSyncIcon(true, 0, null);
	}

	@Override
	public void onCancelled() {
			// Stops the animation with status 0, so the error icon and the cancel toast are shown.
			updateSyncIcon(false, 0, getString(R.string.ws_user_cacelled));
	}

	@Override

	public void onResult(int result, int error, String tag) {
		try {
			// Inform user of status
			if (!isFinishing() && !isPaused && result != 0) {
				String toast = null;
				int status = 0;
				switch (result) {
					case 100:
						if (GameProgress.getProfile() != null) {
							showSyncPrompt = false;
						}
						toast = getString(R.string.ws_handshake_ok);
						status = 1;
						break;
					case -1:   // Cancelled
						toast = getString(R.string.ws_user_cacelled);
						break;
					case 2:
					case 3:
						// Dialog type follows the result (2 or 3); if a "DIALOG" fragment already
						// exists it is hidden instead of showing this one.
						YesNoDialog dialog = new YesNoDialog();
						final Bundle args = new Bundle();
						if (result == 2) {
							args.putInt("dialogType", 2);
						} else {
							args.putInt("dialogType", 3);
						}
						dialog.setArguments(args);
						showDialogFragment(dialog, "DIALOG", false, true);
						toast = getString(R.string.ws_handshake_newversion);
						status = 1;
						break;
					case 0:
					case -4:
					case -2:
						toast = getString(R.string.ws_error);
						break;
					case -3:
						toast = getString(R.string.ws_error);
						break;
				}
				updateSyncIcon(false, status, toast);
			}
			// Any positive result, including 100, 2 and 3, checks the daily prize even when the
			// status above was not reported.
			if (result>0) {
				checkDailyPrize();
			}
		}
		finally {
			removeFragment(tag, false);
		}
	}

	/***************** Google Play navigation - Sign in ********************/

private void trySilentSignIn() {
	if (SoodexApp.isNetworkConnected()) {
			if (profileLoadFailed) {
				showToast(getString(R.string.errmsg_authentication_retry));
			}
			else {
				if (cloudSyncEnabled==SoodexApp.createPrefsManager(this).getBoolean("sp_cg005", true)) {
					signInClient = com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(this, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
					// The activity-scoped listener is removed when the activity stops, so a late
					// completion is not delivered to a stopped screen.
					signInClient.silentSignIn().addOnCompleteListener(this, new com.google.android.gms.tasks.OnCompleteListener<GoogleSignInAccount>() {
						@Override
						public void onComplete(com.google.android.gms.tasks.Task<GoogleSignInAccount> task) {
							if (task != null && task.isSuccessful()) {
								onSignedIn(task.getResult());
							} else {
								startSignInIntent();
							}
						}
					});
				} else {
					//No default profile. Show sync options
					addTaskFragment(new GameStartFragment(), "TFwsSU");
				}
			}
	}
	else {
		showToast(getString(R.string.errmsg_network_error));
	}
}

	/**
	 * The result arrives in onActivityResult under request code 9001.
	 */
	private void startSignInIntent() {
		signInClient = com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(this, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
		startActivityForResult(signInClient.getSignInIntent(), 9001);
	}

	/**
	 * Stores the account, then fetches the player asynchronously; on success the profile id and
	 * name are stored, the sync fragment may be added and open fragments refresh. The leaderboard
	 * and achievement block below runs before that callback, so on the first sign-in profileLoaded
	 * is still false.
	 */
	private void onSignedIn(GoogleSignInAccount result) {
		SoodexApp.setSignedInAccount(result);

		// Track use of Google Play games services
		SoodexApp.setUserProperty("usesPlayAccount", "True");
		gamesClient = Games.getPlayersClient(MainActivity.this, result);
		gamesClient.getCurrentPlayer().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.android.gms.games.Player>() {
			@Override
			public void onComplete(com.google.android.gms.tasks.Task<com.google.android.gms.games.Player> task) {
				if (task != null && task.isSuccessful()) {
					GameProgress.setProfile(task.getResult().getPlayerId());
					GameProgress.setProfileName(task.getResult().getDisplayName());
					if (showSyncPrompt) {
						addTaskFragment(new GameStartFragment(), "TFwsSU");
					}
					refreshFragments();
					profileLoaded = true;
				} else {
					showToast(getString(R.string.errmsg_fetching_profile));
					profileLoadFailed = true;
				}
			}
		});

		// Only try this the first time, when profile is not found!
		if (!profileLoaded) {
			// Sync the leaderboard score of the current game mode
			submitLeaderboardScore(GameModeHelper.getGameMode());

			new AchievementManager(this).loadFromGames(Games.getAchievementsClient(this, result));
		}
	}

	/**
	 * Clears the profile, resets the database and server-check flag, and re-enables the sync
	 * prompt before refreshing open fragments.
	 */
	private void signOutLocal() {
		showSyncPrompt = true;
		profileLoaded = false;
		GameProgress.resetProfile();
		DatabaseHelper.getInstance().resetDatabase();
		SoodexApp.setServerChecked(false);
		refreshFragments();
	}

	/**
	 * Compares the local score with the player's cloud score: local 1200 against cloud 900 submits
	 * 1200, local 800 against 900 imports 900, and equal scores do nothing. A cloud score that
	 * cannot be read counts as 0, so any positive local score is submitted. Skipped without
	 * appContext, a leaderboard id or a signed-in account.
	 */
	private void submitLeaderboardScore(final int mode) {
		// Load active levels score from cloud
		final String leaderboardId = GameModeHelper.getLeaderboardId(appContext, mode);
		final int score = GameProgress.getLeaderboardScore(mode);

		if (appContext!=null && leaderboardId!=null && SoodexApp.getSignedInAccount()!=null) {
			Games.getLeaderboardsClient(appContext, SoodexApp.getSignedInAccount()).loadCurrentPlayerLeaderboardScore(leaderboardId, 2, 0)
					.addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<AnnotatedData<com.google.android.gms.games.leaderboard.LeaderboardScore>>() {
						@Override
						public void onComplete(com.google.android.gms.tasks.Task<AnnotatedData<com.google.android.gms.games.leaderboard.LeaderboardScore>> task) {
							int cloudScore = 0;
							try {
								cloudScore = (int) task.getResult().get().getRawScore();
							} catch (Exception e) {
								// No cloud score loaded
							}
							if (score > cloudScore) {
								// Submit local score to cloud
								Games.getLeaderboardsClient(appContext, SoodexApp.getSignedInAccount()).submitScore(leaderboardId, score);
							} else if (score < cloudScore) {
								// Import cloud score
								GameProgress.updateScore(mode, cloudScore);
							}
						}
					});
		}
	}

	/**
	 * Only fragments that are attached and have a view are updated.
	 */
	private void refreshFragments() {
		// Pass new game profile to fragments
		MainFragment main = (MainFragment) getSupportFragmentManager().findFragmentByTag("M");
		if (main!=null && main.getView()!=null) {
			main.updateSignInButtons(main.getView());
		}
		SetupGameFragment setup = (SetupGameFragment) getSupportFragmentManager().findFragmentByTag("SG");
		if (setup!=null && setup.getView()!=null) {
			setup.refreshViews();
		}
	}

	/**
	 * Enabling stores true and signs in at once. Disabling signs out first, then in the callback
	 * stores false, clears the account and resets local profile data whether or not the sign-out
	 * succeeded.
	 */
	public void setCloudSyncEnabled(boolean enabled) {
		if (enabled) {
			cloudSyncEnabled = true;
				SoodexApp.createPrefsManager(this).putBoolean("sp_cg005", true);
				trySilentSignIn();
		} else {
			signInClient.signOut().addOnCompleteListener(this, new com.google.android.gms.tasks.OnCompleteListener<Void>() {
				@Override
				public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
					SoodexApp.createPrefsManager(appContext).putBoolean("sp_cg005", false);

					SoodexApp.setSignedInAccount(null);
						try {
							SoodexApp.logMessage("GoogleSignIn", "signOut(): " + (task.isSuccessful() ? "success" : "failed"));
						} catch (Exception e) {
							SoodexApp.logMessage("GoogleSignIn", "signOut() error: " + e.getMessage());
						}
					signOutLocal();
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
				case 9001:
					// On success only the account is stored; onSignedIn is not called on this
					// path, so no player profile is fetched here. On failure a null result throws
					// inside the try and is only logged.
					com.google.android.gms.auth.api.signin.GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
					if (result != null && result.isSuccess()) {
						SoodexApp.setSignedInAccount(result.getSignInAccount());
					} else {
						try {
							profileLoadFailed = true;
							String message = result.getStatus().getStatusMessage();
							if (message==null || message.isEmpty()) {
								message = getString(R.string.signin_other_error);
							}
							showToast(message);
							Crashlytics.logException(new Exception("GooglePlay failed login. Result:" + String.valueOf(resultCode) + " Msg: " + message));
						} catch (Exception e) {
							Crashlytics.logException(e);
						}
					}
					break;
					// The game activity started by handleNavigationResult has returned, so no game
					// start is pending.
					case 9002:
							gameStartPending = false;
							break;
				default:
					break;
		}
	}

//endregion
	/***************** Firebase Load Initializer ********************/
//region Firebase Load Initializer

	/**
	 * Firebase remote config
	 */
	private void initRemoteConfig() {
		// Sets defaults, then fetches with a 12-hour cache (0 in developer mode). Only a
		// successful fetch activates the values and saves the ads order and banner location; a
		// failed fetch leaves earlier values in place, and thrown exceptions are logged.
		try {
			// Set defaults before fetching
			remoteConfig = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();

			remoteConfig.setDefaults(R.xml.firebase_remote_config_defaults);

			long cacheExpiration = 43200; // 12 hours in seconds.
			// If your app is using developer mode, cacheExpiration is set to 0, so each fetch will
			// retrieve values from the service.
			if (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
				cacheExpiration = 0;
			}

			remoteConfig.fetch(cacheExpiration)
					.addOnCompleteListener(this, new com.google.android.gms.tasks.OnCompleteListener<Void>() {
						@Override
						public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
							if (task != null && task.isSuccessful()) {
								// Activation must come first so the reads below return the fetched
								// values instead of the previous active set.
								remoteConfig.activateFetched();
								SoodexApp.saveAdsOrder(remoteConfig.getString("AdsManagerEnabledOrder"));
								SoodexApp.saveBannerLocation((int)remoteConfig.getLong("BannerLocation"));
							}
						}
					});
		} catch (Exception e) {
			SoodexApp.logExceptionWithMessage(e, "MainActivity->initFirebase()");
		}
	}

//endregion
	/***************** GDPR COMPLIANCE ********************/
//region GDPR Compliance
	public void requestConsentInfo() {
		// The consent form is built only when the location is in the EEA or unknown and the status
		// is still UNKNOWN; update failures are ignored.
		appContext = this;
		ConsentInformation.getInstance(this).requestConsentInfoUpdate(new String[]{getString(R.string.ADMOB_EDITOR_ID)}, new ConsentInfoUpdateListener() {
				@Override
				public void onConsentInfoUpdated(ConsentStatus consentStatus) {
					// User's consent status successfully updated.
					boolean inEEA = ConsentInformation.getInstance(appContext).isRequestLocationInEeaOrUnknown();

					if (inEEA && consentStatus.equals(ConsentStatus.UNKNOWN)) {
						// Show the consent form
						buildConsentForm();
					}
				}

				@Override
				public void onFailedToUpdateConsentInfo(String errorDescription) {
				}
		});
	}

	/**
	 * Sets pending so the rebuilt form shows as soon as it loads, and clears loaded so the old
	 * form is not shown by showPendingConsentForm.
	 */
	public void reopenConsentForm() {
		consentFormLoaded = false;
		consentFormPending=true;
		buildConsentForm();
	}
	/**
	 * A malformed privacy URL is logged and the builder gets null. When loaded, the form shows at
	 * once if pending, otherwise it waits for showPendingConsentForm. On close, the status, a
	 * timestamp string and the status ordinal are stored.
	 */
	private void buildConsentForm() {
		URL privacyUrl = null;
		try {
			privacyUrl = new URL(getString(R.string.URL_PRIVACY));
		} catch (MalformedURLException e) {
			// Handle privacy policy error.
			SoodexApp.logException(e);
		}
		consentForm = new ConsentForm.Builder(this, privacyUrl)
				.withListener(new ConsentFormListener() {
					@Override
					public void onConsentFormLoaded() {
						// Consent form loaded successfully.
						if (consentFormPending) {
							consentFormPending = false;
							consentForm.show();
						}
						else {
							consentFormLoaded=true;
						}
					}
					@Override
					public void onConsentFormOpened() {
					}
					@Override
					public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
						// Consent form was closed.
						ConsentInformation.getInstance(appContext).setConsentStatus(consentStatus);
						Calendar cal = Calendar.getInstance();
						Date date = cal.getTime();
						SoodexApp.getPrefsManager().putString("sp_cg014", date.toString());
						// The stored number is the enum ordinal, so it depends on the order of
						// ConsentStatus constants.
						SoodexApp.getPrefsManager().putInt("sp_cg015", consentStatus.ordinal());
					}
					@Override
					public void onConsentFormError(String errorDescription) {
						// Consent form error.
						SoodexApp.logException(new Exception(errorDescription));
					}
				})
								.withPersonalizedAdsOption()
								.withNonPersonalizedAdsOption()
				.build();

		consentForm.load();
	}

	/**
	 * Returns true when a loaded form was waiting: it is shown, or marked pending if the form
	 * object is null, and the loaded flag is cleared. Returns false otherwise.
	 */
	public boolean showPendingConsentForm() {

		if (consentFormLoaded) {
			if (consentForm != null) {
				consentForm.show();
			}
			else {
				consentFormPending = true;
			}
			consentFormLoaded=false;
			return true;
		}
		else {
			return false;
		}
	}
//endregion
	/***************** Theme ********************/
//region Theme
	public void applyTheme() {
		// Stored values 1 to 4 select the named styles and any other value the default. Called
		// from onCreate before the layout and again from refreshThemeIfChanged, which then
		// replaces the "M" fragment so its views pick up the style.
		this.themeId = SoodexApp.getPrefsManager().getInt("sp_g001", 0);
		switch (themeId) {
			case 2:
				setTheme(R.style.Theme_Game_OceanBreeze);
				break;
			case 3:
				setTheme(R.style.Theme_Game_SoftGrass);
				break;
			case 4:
				setTheme(R.style.Theme_Game_Night);
				break;
			case 1:
				setTheme(R.style.Theme_Game_SunnyDay);
				break;
			default:
				setTheme(R.style.Theme_Game_Default);
		}
	}
//endregion

	public void background_onClick(View view) {
	}
}
