/*
 * Drives MainActivity under Robolectric to check Google sign-in and Play Games. An account added
 * to the shadow AccountManager is signed in by PlayServicesStandIn.SignInActivity, whose result
 * the test feeds back by hand; later starts then sign in silently. setUp marks the app
 * initialized, resets the server check, reopens the database and has TestSupport serve the web
 * service. tearDown clears the signed-in account and those flags, so each test starts signed out.
 * Sign-in, profile load and the server check finish asynchronously, so assertions poll with
 * TestSupport.waitFor.
 */
package com.valtetor.sudoku.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.TestSupport;
import com.valtetor.sudoku.database.DatabaseHelper;
import com.valtetor.sudoku.services.GameProgress;
import com.valtetor.sudoku.services.PrefsManager;
import com.valtetor.sudoku3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashSet;
import java.util.Set;

/**
 * Google sign-in on this host's stand-in for Play services (PlayServicesStandIn),
 * and Play Games once an account is signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	/**
	 * A "com.google" account, so the sign-in screen can find it in AccountManager; its name is the
	 * email and the profile the tests expect after sign-in.
	 */
	private static final Account ANA = new Account("ana@example.com", "com.google");
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The app's PrefsManager, read to see what sign-in, sign-out and the server check stored.
	 */
	private final PrefsManager prefs = SoodexApp.getPrefsManager();

	@Before
	public void setUp() throws Exception {
		// The splash has run before: the menu opens at once.
		SoodexApp.setInitialized(true);
		// Reset so that each MainActivity built here runs the server check again, which the tests
		// then watch through TestSupport.lastRequestField.
		SoodexApp.setServerChecked(false);
		// Closing every handle and then taking the instance gives each test a freshly opened
		// database before any activity starts.
		DatabaseHelper.closeAll();
		DatabaseHelper.getInstance();
		// TestSupport answers the app's web-service requests, with both arguments null, and
		// records the fields of the last request for lastRequestField.
		TestSupport.serveWebService(null, null);
	}

	@After
	public void tearDown() {
		// The signed-in account is static app state; clearing it keeps one test's sign-in out of
		// the next.
		SoodexApp.setSignedInAccount(null);
		SoodexApp.setInitialized(false);
		SoodexApp.setServerChecked(false);
		DatabaseHelper.closeAll();
	}

	@Test
	public void theDeviceAccountSignsInThenSilentlyAndSignOutEndsCloudSync() {
		// Without this account the sign-in screen cannot sign in, as
		// withoutAGoogleAccountSignInFailsOnceAndIsNotAskedAgain shows.
		shadowOf(AccountManager.get(app)).addAccount(ANA);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();

		// Silent sign-in fails on the first start: the sign-in screen signs in the device's account.
		ShadowActivity.IntentForResult signIn = signInStarted(activity);
		signInScreenAnswers(controller, signIn);
		assertEquals(ANA.name, SoodexApp.getSignedInAccount().getEmail());
		// signInScreenAnswers left the menu paused; resuming it lets the menu act on the result
		// and load the profile.
		controller.resume();
		assertTrue(TestSupport.waitFor(() -> ANA.name.equals(GameProgress.getProfile()), 5000));
		// The server check asks as a signed-in user, keeps the server's time and offers the prize.
		View prize = activity.findViewById(R.id.main_ivDailyPrize);
		assertTrue(TestSupport.waitFor(() -> prize.getVisibility() == View.VISIBLE, 10000));
		// The unsigned start at the end of this test expects "uu" in this same field.
		assertEquals("cu", TestSupport.lastRequestField("i02"));
		// "sp4" is read with default 0, so any positive value shows that the server check wrote
		// it.
		assertTrue(prefs.getLong("sp4", 0L) > 0);
		// The first menu is taken through to destroy before the second start is built.
		controller.pause().stop().destroy();

		// The next start signs in silently.
		SoodexApp.setSignedInAccount(null);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity next = controller.get();
		assertTrue(TestSupport.waitFor(() -> SoodexApp.getSignedInAccount() != null, 5000));
		// No activity was started for a result, so the sign-in screen was not needed this time.
		assertNull(shadowOf(next).getNextStartedActivityForResult());

		// Sign out in the options: profile and progress are reset, cloud sync is off.
		View menu = next.getSupportFragmentManager().findFragmentByTag("M").getView();
		menu.findViewById(R.id.main_btnOptions).performClick();
		assertTrue(TestSupport.waitFor(() -> next.getSupportFragmentManager().findFragmentByTag("SG") != null, 2000));
		next.getSupportFragmentManager().findFragmentByTag("SG").getView().findViewById(R.id.setupGame_btnSignOut).performClick();
		assertTrue(TestSupport.waitFor(() -> SoodexApp.getSignedInAccount() == null && GameProgress.getProfile() == null, 5000));
		// Read with default true, so false means sign-out wrote false to "sp_cg005".
		assertFalse(prefs.getBoolean("sp_cg005", true));
		controller.pause().stop().destroy();

		// The next start asks the web service unsigned, and tries no sign-in.
		MainActivity unsigned = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(TestSupport.waitFor(() -> "uu".equals(TestSupport.lastRequestField("i02")), 10000));
		assertNull(shadowOf(unsigned).getNextStartedActivityForResult());
	}

	@Test
	public void withoutAGoogleAccountSignInFailsOnceAndIsNotAskedAgain() {
		// No account is added here, so the sign-in screen has nothing to sign in with.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();

		signInScreenAnswers(controller, signInStarted(activity));
		// GameSetupTest.toastText gives the text of the latest toast.
		assertEquals(activity.getString(R.string.signin_other_error), GameSetupTest.toastText());
		assertNull(SoodexApp.getSignedInAccount());

		// Back on the menu it only says so, and asks no more.
		controller.resume();
		// The condition never holds, so this only waits the full 200 ms for posted work to run;
		// the result is ignored.
		TestSupport.waitFor(() -> false, 200);
		assertEquals(activity.getString(R.string.errmsg_authentication_retry), GameSetupTest.toastText());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void offlineNoSignInIsTried() {
		ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
		// With no active network the device counts as offline.
		shadowOf(network).setActiveNetworkInfo(null);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.waitFor(() -> false, 200);
		assertEquals(activity.getString(R.string.errmsg_network_error), GameSetupTest.toastText());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void playGamesSyncsProfileScoresAndAchievements() throws Exception {
		String board = app.getString(R.string.leaderboard_best_players_easy);
		// Progress made on this device before signing in: a best score of 1200 in the easy mode
		// and the first achievement, not yet shown on Play Games.
		GameProgress.updateScore(1, 1200);
		// Nineteen "|"-separated fields; only the first is "1".
		prefs.putString("sp_cg006", "1|0|0|0|0|0|0|0|0|0|0|0|0|0|0|0|0|0|0");
		// The player signed in on an earlier start, and unlocked "gold fever" on another device.
		shadowOf(AccountManager.get(app)).addAccount(ANA);
		// Setting up the sign-in screen once, with ANA on the device, records the earlier sign-in
		// that the next MainActivity picks up silently.
		Robolectric.buildActivity(PlayServicesStandIn.SignInActivity.class).setup();
		GoogleSignInAccount account = GoogleSignInAccount.fromAccount(ANA);
		// Unlocked on Play before the app starts, so the sync below has something to pull down.
		Games.getAchievementsClient(app, account).unlock(app.getString(R.string.achievement_gold_fever));

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(TestSupport.waitFor(() -> ANA.name.equals(GameProgress.getProfile()), 5000));
		View menu = activity.getSupportFragmentManager().findFragmentByTag("M").getView();
		assertEquals(View.VISIBLE, menu.findViewById(R.id.main_btnLeaderboards).getVisibility());
		// The better local score went up; achievements were merged both ways.
		assertEquals(1200, Games.getLeaderboardsClient(app, account).loadCurrentPlayerLeaderboardScore(board, 2, 0).getResult().get().getRawScore());
		Set<String> onPlay = new HashSet<>();
		for (Achievement a : Games.getAchievementsClient(app, account).load(false).getResult().get()) {
			onPlay.add(a.getAchievementId());
		}
		assertTrue(onPlay.contains(app.getString(R.string.achievement_casual)));
		// Field 15 of "sp_cg006" was "0" as seeded and reads "2" after the sync.
		assertEquals("2", prefs.getString("sp_cg006", "").split("\\|")[15]);

		menu.findViewById(R.id.main_btnAchievements).performClick();
		// screenShown takes started intents off the queue, so this check sees only what the
		// Achievements click started.
		assertTrue(TestSupport.waitFor(() -> screenShown(activity, "com.google.android.gms.games.VIEW_ACHIEVEMENTS"), 2000));
		menu.findViewById(R.id.main_btnLeaderboards).performClick();
		assertTrue(TestSupport.waitFor(() -> screenShown(activity, "com.google.android.gms.games.VIEW_LEADERBOARDS"), 2000));
	}

	/** The stand-in's sign-in screen runs on the intent that the menu started, and answers the paused menu. */
	private static void signInScreenAnswers(ActivityController<MainActivity> controller, ShadowActivity.IntentForResult signIn) {
		// The menu's intent must target SignInActivity; building the screen with it lets the
		// screen answer that exact request.
		assertEquals(PlayServicesStandIn.SignInActivity.class.getName(), signIn.intent.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(PlayServicesStandIn.SignInActivity.class, signIn.intent).setup().get();
		// The screen sets its result and finishes during setup, so its result can be read at once.
		assertTrue(screen.isFinishing());
		// The menu is paused before the result arrives, as on a device, where a result comes to
		// the activity before it resumes.
		controller.pause();
		shadowOf(controller.get()).receiveResult(signIn.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/**
	 * Polls for up to 5000 ms until the menu has started an activity for result with request code
	 * 9001, and returns that request.
	 */
	private static ShadowActivity.IntentForResult signInStarted(MainActivity activity) {
		// A one-element array, because the lambda may only capture effectively final locals; it
		// keeps the request the poll took.
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		// Each poll takes the next request off the queue, so a request with another code is
		// dropped and not seen again.
		assertTrue(TestSupport.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null
				&& started[0].requestCode == 9001, 5000));
		return started[0];
	}

	/**
	 * Reports whether any started intent still queued has the given action.
	 */
	private static boolean screenShown(MainActivity activity, String action) {
		Intent intent;
		// getNextStartedActivity removes each intent it returns, so non-matching intents are lost
		// to later checks.
		while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
			if (action.equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}
}
