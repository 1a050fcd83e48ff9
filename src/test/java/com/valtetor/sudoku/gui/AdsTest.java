/*
 * Plays ads inside a real GameActivity and asks AdManager for banners directly, under Robolectric
 * with network state driven through ConnectivityManager. Games start as the main menu starts them:
 * verifyStoredLevel and generateLevel fill row 0, then GameActivity opens with "sudoku_id" 0, and
 * digits are entered by touching the board and clicking numpad buttons. The tests follow the
 * banner's placement and retry after failure, the interstitial and rewarded video around the
 * game-over screen, and the order of ad networks stored from remote config with its fallback.
 * TestSupport.waitFor with a condition that is never true serves as a plain wait that lets pending
 * work run.
 */
package com.valtetor.sudoku.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazon.device.ads.AdLayout;
import com.google.android.gms.ads.AdView;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.TestSupport;
import com.valtetor.sudoku.database.DatabaseHelper;
import com.valtetor.sudoku.database.GameRepository;
import com.valtetor.sudoku.game.GameSession;
import com.valtetor.sudoku.gui.tools.SudokuBoard;
import com.valtetor.sudoku.services.AdManager;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Ads, and AdManager's order of ad networks, with Play services present (PlayServicesStandIn).
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Each test opens the game database afresh, and closes it again after, so tests do not
		// share connections.
		DatabaseHelper.closeAll();
	}

	@After
	public void tearDown() {
		DatabaseHelper.closeAll();
		// Restores sound, which the first test turns off.
		GameSetupTest.soundOn();
	}

	@Test
	public void bannerInterstitialAndRewardedVideoInAGame() {
		// The remote config defaults: AdMob first, no backup; the banner in the middle.
		// A returning player: validation mode chosen, rate prompt answered, sound off, ads muted.
		SoodexApp.getPrefsManager().putInt("sp16b", 1);
		SoodexApp.getPrefsManager().putInt("sp_ar001", AppRateDialog.STATE_VOTE_YES);
		SoodexApp.getPrefsManager().putBoolean("sp17a", true);
		if (SoodexApp.getSoundPlayer().isEnabled()) SoodexApp.getSoundPlayer().toggleEnabled();
		GameProgress.incrementCycleCount();
		GameProgress.incrementCycleCount();
		// Play, as the main menu does it.
		GameSession.verifyStoredLevel(app);
		GameSession.generateLevel(app);
		GameSession stored = new GameRepository(app).loadGame(0);
		// Id 0 opens the game just written to row 0.
		GameActivity activity = Robolectric.buildActivity(GameActivity.class,
				new Intent(app, GameActivity.class).putExtra("sudoku_id", 0)).setup().get();

		ViewGroup banner = activity.findViewById(R.id.adsLibrary_layAdViewContainer);
		// Polls up to 3000 ms until the container holds exactly one AdMob view.
		assertTrue(TestSupport.waitFor(() -> banner.getChildCount() == 1 && banner.getChildAt(0) instanceof AdView, 3000));
		// The banner container must sit inside the middle frame, while the top frame stays hidden.
		assertTrue(activity.findViewById(R.id.game_fraAdsContainerMiddle).findViewById(R.id.adsLibrary_layAdViewContainer) == banner);
		assertEquals(View.GONE, activity.findViewById(R.id.game_fraAdsContainerTop).getVisibility());

		// Three wrong digits end the game; the interstitial plays (muting the music) and closes.
		int i = 0;
		while (stored.getBoard().getCell(i / 9, i % 9).getValue() != 0) i++;
		int[] cell = {i / 9, i % 9};
		int right = stored.getSolution().getCell(cell[0], cell[1]).getValue();
		AudioManager audio = app.getSystemService(AudioManager.class);
		// digit rises every pass but only wrong digits count, so the loop stops after three wrong
		// ones among 1 to 4.
		for (int mistakes = 0, digit = 1; mistakes < 3; digit++) {
			if (digit != right) {
				enter(activity, cell, digit);
				mistakes++;
			}
		}
		// The interstitial mutes the music stream while it plays and unmutes it once it closes
		// after the short wait.
		assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		TestSupport.waitFor(() -> false, 100);
		assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.game_rowWatchAd).getVisibility());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// The video takes one mistake back and the game goes on: one more mistake ends it at 3.
		activity.findViewById(R.id.gameOver_btnWatchVideo).performClick();
		assertTrue(TestSupport.waitFor(() -> activity.findViewById(R.id.gameOver_layMain).getVisibility() == View.GONE, 3000));
		// right == 9 ? 8 : 9 always gives a wrong digit, which brings the mistakes back to 3.
		enter(activity, cell, right == 9 ? 8 : 9);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.game_rowWatchAd).getVisibility());
		assertEquals(activity.getString(R.string.GO_errors).replace("%d", "3"),
				((TextView) activity.findViewById(R.id.gameOver_tvErrorDesc)).getText().toString());
	}

	@Test
	public void aWatchRequestThatFailedDoesNotPlayALaterVideo() {
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		// The current network is kept so it can be put back once the offline part is done.
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		GameActivity activity = openGameOffline().get();
		GameSession stored = new GameRepository(app).loadGame(0);

		// Watch is tapped offline: the load fails. Back online, the first mistake loads a video.
		activity.findViewById(R.id.gameSB_layWatchAd).performClick();
		TestSupport.waitFor(() -> false, 100);
		// Back online after the failed watch request.
		shadowOf(connectivity).setActiveNetworkInfo(network);
		int i = 0;
		while (stored.getBoard().getCell(i / 9, i % 9).getValue() != 0) i++;
		int[] cell = {i / 9, i % 9};
		int right = stored.getSolution().getCell(cell[0], cell[1]).getValue();
		enter(activity, cell, right % 9 + 1);
		TestSupport.waitFor(() -> false, 100);

		// No video played unasked to take that mistake back: two more end the game.
		enter(activity, cell, (right + 1) % 9 + 1);
		enter(activity, cell, (right + 2) % 9 + 1);
		// Three mistakes show the game-over panel, so the earlier failed request played no video.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.gameOver_layMain).getVisibility());
	}

	@Test
	public void aFailedBannerIsReloadedAfterAPause() {
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		ActivityController<GameActivity> game = openGameOffline();
		ViewGroup banner = game.get().findViewById(R.id.adsLibrary_layAdViewContainer);
		// Offline, the first banner request fails and leaves the container empty.
		assertEquals(0, banner.getChildCount());

		// Paused and resumed before the retry; back online, the banner comes with the retry.
		game.pause().resume();
		shadowOf(connectivity).setActiveNetworkInfo(network);
		GameOverTest.idle(30);
		assertTrue(banner.getChildCount() == 1 && banner.getChildAt(0) instanceof AdView);
	}

	@Test
	public void adOrderComesFromRemoteConfigAndFallsBackOnce() throws Exception {
		// The remote config defaults, stored when MainActivity starts: AdMob only, banner in the middle.
		SoodexApp.setInitialized(true);
		Robolectric.buildActivity(MainActivity.class).setup();
		TestSupport.waitFor(() -> false, 100);
		SoodexApp.setInitialized(false);
		// "1|0" is the stored network order, AdMob first with no backup, and "fbc_001" stores 2
		// for the middle banner position.
		assertEquals("1|0", SoodexApp.getPrefsManager().getString("fbc_002", null));
		assertEquals(2, SoodexApp.getPrefsManager().getInt("fbc_001", 0));

		assertEquals("admob", loadBanner());
		assertFalse(SoodexApp.getPrefsManager().getBoolean("sp_ad001", false));

		// Amazon first: a failed Amazon banner falls back to AdMob only when AdMob is the backup.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		SoodexApp.saveAdsOrder("2|0");
		// Amazon first with no backup reports only its own failure code.
		assertEquals("failed 999", loadBanner());
		SoodexApp.saveAdsOrder("2|1");
		// With AdMob as backup, the failure reported is AdMob's, with a different code.
		assertEquals("failed 2", loadBanner());
	}

	/** What AdManager reports for one portrait banner request. */
	/** A new level of mode 1 opened on the game screen with no network. */
	private ActivityController<GameActivity> openGameOffline() {
		// Same preference as the first test; the game is then built with no active network.
		SoodexApp.getPrefsManager().putInt("sp16b", 1);
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		GameSession.verifyStoredLevel(app);
		GameSession.generateLevel(app);
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class,
				new Intent(app, GameActivity.class).putExtra("sudoku_id", 0)).setup();
		TestSupport.waitFor(() -> false, 100);
		return game;
	}

	private String loadBanner() throws Exception {
		// Each callback appends one entry, so the result lists what AdManager reported in order,
		// joined by commas.
		List<String> calls = new ArrayList<>();
		AdManager manager = new AdManager(app);
		manager.setListener(new AdManager.BannerCallback() {
			public void onResolutionRequired(int result, int requestCode) { calls.add("resolve " + result); }
			public void onBannerFailed(int error) { calls.add("failed " + error); }
			public void onBannerLoaded(AdView adView) { calls.add("admob"); }
			public void onAmazonBannerLoaded(AdLayout adView) { calls.add("amazon"); }
		});
		manager.loadBanner(1);
		// A 50 ms wait lets AdManager's asynchronous calls deliver their callbacks before the list
		// is read.
		TestSupport.waitFor(() -> false, 50);
		return String.join(",", calls);
	}

	/** Taps the cell on the board and the digit on the numpad. */
	private static void enter(GameActivity activity, int[] cell, int digit) {
		SudokuBoard board = activity.findViewById(R.id.game_sudokuBoard);
		// Touches the centre of the cell: on a 900-pixel board, column 4 gives x = 4.5 * 900 / 9 =
		// 450.
		board.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
				(cell[1] + 0.5f) * board.getWidth() / 9, (cell[0] + 0.5f) * board.getHeight() / 9, 0));
		// Numpad buttons are looked up by their resource name, "imNumpad_btn" followed by the
		// digit.
		activity.findViewById(activity.getResources().getIdentifier("imNumpad_btn" + digit, "id", activity.getPackageName())).performClick();
	}
}
