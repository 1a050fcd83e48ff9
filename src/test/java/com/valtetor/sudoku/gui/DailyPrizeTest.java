/*
 * Robolectric tests of the daily prize, using "sp4" for the server's time, "sp5" for the last
 * claim and "sp6" for the streak day, all in milliseconds or days. The first test starts the test
 * web service and waits for the menu to show main_ivDailyPrize, then claims it by click and checks
 * the streak, coins, the copied time and the "DP" screen. The second calls
 * DailyPrizeDialog.claimDailyPrize directly, moving "sp5" back from "sp4" by chosen hours to walk
 * the streak through days 1 to 4 and a reset.
 */
package com.valtetor.sudoku.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.TestSupport;
import com.valtetor.sudoku.database.DatabaseHelper;
import com.valtetor.sudoku.services.GameProgress;
import com.valtetor.sudoku.services.PrefsManager;
import com.valtetor.sudoku3.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * The server's day ("sp4") offers the daily prize on the main menu; claiming it raises the
 * streak of days ("sp6"), pays its coins and shows the prize screen ("DP").
 */
@RunWith(RobolectricTestRunner.class)
public class DailyPrizeTest {
	/**
	 * One hour in milliseconds, the unit of the times stored in "sp4" and "sp5".
	 */
	private static final long HOUR = 3600 * 1000L;
	private final PrefsManager prefs = SoodexApp.getPrefsManager();

	@Before
	public void setUp() {
		DatabaseHelper.closeAll();
		DatabaseHelper.getInstance(); // what the splash prepares: the database and the first 50 coins
		SoodexApp.setInitialized(true);
		// Reset so each test starts with the server not yet checked and no signed-in account.
		SoodexApp.setServerChecked(false);
		SoodexApp.setSignedInAccount(null);
		prefs.putBoolean("sp10", false);
	}

	@Test
	public void theServerDayOffersThePrizeAndTheClaimShowsIt() throws Exception {
		TestSupport.startWebService();
		prefs.putBoolean("sp_cg005", false); // cloud sync off: the menu asks the web service itself
		prefs.putLong("sp5", System.currentTimeMillis() - 30 * HOUR); // yesterday's claim, day 1
		prefs.putInt("sp6", 1);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View prize = main.findViewById(R.id.main_ivDailyPrize);
		// The prize only becomes visible after the web service has answered, so the wait allows up
		// to 15 s.
		assertTrue(TestSupport.waitFor(() -> prize.getVisibility() == View.VISIBLE, 15000));
		int coins = GameProgress.getCoins();

		prize.performClick();
		assertTrue(TestSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("DP") != null, 2000));
		assertEquals(View.GONE, prize.getVisibility());
		assertEquals(2, prefs.getInt("sp6", 0));
		// Day 2 of the streak pays 30 coins, the same amount the streak test expects from its
		// second claim.
		assertEquals(coins + 30, GameProgress.getCoins());
		// The claim stores the server's time, not the device clock, as the new last claim.
		assertEquals(prefs.getLong("sp4", 0L), prefs.getLong("sp5", -1L));
		Fragment screen = main.getSupportFragmentManager().findFragmentByTag("DP");
		assertTrue(((TextView) screen.getView().findViewById(R.id.dailyPrize_tvMessage)).getText().toString().contains("30"));
		// The day-2 tile uses the enabled gradient, checked through the resource the shadow
		// drawable was created from.
		assertEquals(R.drawable.grad_daily_enabled, shadowOf(screen.getView().findViewById(R.id.dailyPrize_layDay2).getBackground()).getCreatedFromResId());

		screen.getView().findViewById(R.id.dailyPrize_btnClose).performClick();
		assertTrue(TestSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("DP") == null, 2000));
	}

	/** Claims the prize with the last claim the given hours before the server's time; returns the coins paid. */
	private int claimAfter(long hours) {
		// With "sp4" at T, claimAfter(30) stores T - 30 h, so the claim sees a 30-hour gap; 24, 30
		// and 40 hours keep the streak going, 50 restarts it.
		prefs.putLong("sp5", prefs.getLong("sp4", 0L) - hours * HOUR);
		return claim();
	}

	private int claim() {
		int coins = GameProgress.getCoins();
		// claimDailyPrize must report success on every claim; the coin difference includes any
		// achievement coins paid in the same call.
		assertTrue(DailyPrizeDialog.claimDailyPrize(RuntimeEnvironment.getApplication()));
		return GameProgress.getCoins() - coins;
	}

	@Test
	public void consecutiveDaysRaiseTheStreakAndAGapRestartsIt() {
		// Server time is set to now and there is no earlier claim in this test, so the first claim
		// pays day 1.
		prefs.putLong("sp4", System.currentTimeMillis());
		assertEquals(15, claim()); // the first claim
		assertEquals(1, prefs.getInt("sp6", 0));
		assertEquals(30, claimAfter(24));
		assertEquals(50, claimAfter(30));
		// day 4 pays 70 and, on that same day, the 4-day-streak achievement's 50
		assertEquals(70 + 50, claimAfter(40));
		assertEquals(4, prefs.getInt("sp6", 0));
		// Entry 15 of the "|"-separated "sp_cg006" list is now set.
		assertEquals("1", prefs.getString("sp_cg006", "").split("\\|")[15]);
		assertEquals(70, claimAfter(24)); // the streak stays at 4
		assertEquals(15, claimAfter(50)); // more than two days: back to day 1
		assertEquals(1, prefs.getInt("sp6", 0));
	}
}
