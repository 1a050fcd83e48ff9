package com.valtetor.sudoku.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.TestSupport;
import com.valtetor.sudoku.database.DatabaseHelper;
import com.valtetor.sudoku.services.GameProgress;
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
 * Jobs 18 and 19: Google sign-in with the real Google sign-in library (no Play services on this
 * device), and Play Games once an account is signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Before
	public void setUp() {
		tearDown();
		// The splash has run before: the menu opens at once.
		SoodexApp.setInitialized(true);
		DatabaseHelper.getInstance();
	}

	@After
	public void tearDown() {
		// The sign-in library keeps its signed-in account in a static store, as the app does.
		GoogleSignIn.getClient(RuntimeEnvironment.getApplication(), GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut();
		SoodexApp.setSignedInAccount(null);
		SoodexApp.setInitialized(false);
		DatabaseHelper.closeAll();
	}

	@Test
	public void withoutPlayServicesSignInFailsOnceAndIsNotAskedAgain() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();

		// Silent sign-in fails, so the library's sign-in screen is started; without Play services
		// it answers at once that sign-in failed.
		ShadowActivity.IntentForResult signIn = signInStarted(activity);
		assertEquals(SignInHubActivity.class.getName(), signIn.intent.getComponent().getClassName());
		SignInHubActivity hub = Robolectric.buildActivity(SignInHubActivity.class, signIn.intent).setup().get();
		assertTrue(hub.isFinishing());

		controller.pause();
		shadowOf(activity).receiveResult(signIn.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
		assertEquals(activity.getString(R.string.signin_other_error), GameSetupTest.toastText());
		assertNull(SoodexApp.getSignedInAccount());

		// Back on the menu it only says so, and asks no more.
		controller.resume();
		TestSupport.waitFor(() -> false, 200);
		assertEquals(activity.getString(R.string.errmsg_authentication_retry), GameSetupTest.toastText());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void offlineNoSignInIsTried() {
		ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(network).setActiveNetworkInfo(null);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.waitFor(() -> false, 200);
		assertEquals(activity.getString(R.string.errmsg_network_error), GameSetupTest.toastText());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void playGamesSyncsProfileScoresAndAchievementsAndSignOutResetsThem() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String board = app.getString(R.string.leaderboard_best_players_easy);
		// Progress made on this device before signing in: a best score of 1200 in the easy mode
		// and the first achievement, not yet shown on Play Games.
		GameProgress.updateScore(1, 1200);
		SoodexApp.getPrefsManager().putString("sp_cg006", "1|0|0|0|0|0|0|0|0|0|0|0|0|0|0|0|0|0|0");
		// A Google account built by the sign-in library; the player unlocked "gold fever" on another device.
		GoogleSignInAccount account = GoogleSignInAccount.zaa("player-1", null, "ana@example.com", "Ana", "Ana", "Lee", null,
				System.currentTimeMillis() / 1000 + 3600, "player-1", new HashSet<>(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN.getScopes()));
		Games.getAchievementsClient(app, account).unlock(app.getString(R.string.achievement_gold_fever));
		// The player signed in on an earlier start: the library keeps the account for silent
		// sign-in (as its sign-in screen does on success).
		zbn.zbc(app).zbe(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN, account);

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		assertTrue(TestSupport.waitFor(() -> "player-1".equals(GameProgress.getProfile()), 5000));
		assertEquals("Ana", GameProgress.getProfileName());
		View menu = activity.getSupportFragmentManager().findFragmentByTag("M").getView();
		assertEquals(View.VISIBLE, menu.findViewById(R.id.main_btnLeaderboards).getVisibility());
		// The better local score went up; achievements were merged both ways.
		assertEquals(1200, Games.getLeaderboardsClient(app, account).loadCurrentPlayerLeaderboardScore(board, 2, 0).getResult().get().getRawScore());
		Set<String> onPlay = new HashSet<>();
		for (Achievement a : Games.getAchievementsClient(app, account).load(false).getResult().get()) {
			onPlay.add(a.getAchievementId());
		}
		assertTrue(onPlay.contains(app.getString(R.string.achievement_casual)));
		assertEquals("2", SoodexApp.getPrefsManager().getString("sp_cg006", "").split("\\|")[15]);

		menu.findViewById(R.id.main_btnAchievements).performClick();
		assertTrue(TestSupport.waitFor(() -> screenShown(activity, "com.google.android.gms.games.VIEW_ACHIEVEMENTS"), 2000));

		// Sign out in the options: profile and progress are reset.
		menu.findViewById(R.id.main_btnOptions).performClick();
		assertTrue(TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("SG") != null, 2000));
		activity.getSupportFragmentManager().findFragmentByTag("SG").getView().findViewById(R.id.setupGame_btnSignOut).performClick();
		assertTrue(TestSupport.waitFor(() -> SoodexApp.getSignedInAccount() == null && GameProgress.getProfile() == null, 5000));
		assertEquals(0, GameProgress.getLeaderboardScore(1));
		assertFalse(SoodexApp.getPrefsManager().getBoolean("sp_cg005", true));

		// Signing in again from the leaderboard button: the library's screen succeeds (and keeps
		// the account, as it does); the cloud score comes back and the leaderboards open.
		menu.findViewById(R.id.main_btnSignInLeaderboard).performClick();
		ShadowActivity.IntentForResult signIn = signInStarted(activity);
		zbn.zbc(app).zbe(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN, account);
		controller.pause();
		shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
		assertEquals("player-1", SoodexApp.getSignedInAccount().getId());
		controller.resume();
		assertTrue(TestSupport.waitFor(() -> GameProgress.getLeaderboardScore(1) == 1200, 5000));
		assertTrue(TestSupport.waitFor(() -> screenShown(activity, "com.google.android.gms.games.VIEW_LEADERBOARDS"), 2000));
	}

	private static ShadowActivity.IntentForResult signInStarted(MainActivity activity) {
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		assertTrue(TestSupport.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null
				&& started[0].requestCode == 9001, 5000));
		return started[0];
	}

	private static boolean screenShown(MainActivity activity, String action) {
		Intent intent;
		while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
			if (action.equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}
}
