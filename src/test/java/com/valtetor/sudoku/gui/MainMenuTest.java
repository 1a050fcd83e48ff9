/*
 * Exercises MainActivity in two states. In the first, a copied game database has lost its info
 * table and the launch must stop on the splash with an error. In the second, the app is ready and
 * the menu's mode button, the options fragment SG, its share, follow, sign-out, sign-in and
 * consent buttons, the language list and the back key are driven click by click. Each test starts
 * and ends with every database closed and SoodexApp not initialised, so one test's state does not
 * reach another.
 */
package com.valtetor.sudoku.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.TestSupport;
import com.valtetor.sudoku.database.DatabaseHelper;
import com.valtetor.sudoku.services.PrefsManager;
import com.valtetor.sudoku3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** The launch's error path, and the main menu and its options. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	private PrefsManager prefs;

	@Before
	public void freshStart() {
		DatabaseHelper.closeAll();
		SoodexApp.setInitialized(false);
		SoodexApp.setServerChecked(false);
		prefs = SoodexApp.getPrefsManager();
	}

	@After
	public void leaveNoStartedApp() {
		DatabaseHelper.closeAll();
		SoodexApp.setInitialized(false);
	}

	@Test
	public void brokenDatabaseShowsTheSplashErrorAndNoMenu() throws Exception {
		// The stored game data lost its info table: the start-up marks it broken ("sp13").
		File db = RuntimeEnvironment.getApplication().getDatabasePath("gamedata");
		// The packaged gamedata asset is copied to the database path, so the launch finds an
		// existing database whose only damage is the table dropped below.
		db.getParentFile().mkdirs();
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("gamedata"); OutputStream out = new FileOutputStream(db)) {
			in.transferTo(out);
		}
		SQLiteDatabase broken = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// The database still opens but lacks info; the splash is expected to show
		// splash_msg20Error in red.
		broken.execSQL("DROP TABLE info");
		broken.close();

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// When the start fails the activity finishes by itself; if it does not within 20000,
		// waitFor returns false and the test fails.
		assertTrue(TestSupport.waitFor(activity::isFinishing, 20000));

		TextView message = activity.getSupportFragmentManager().findFragmentByTag("S").getView().findViewById(R.id.splash_tvProgressDesc);
		assertEquals(activity.getString(R.string.splash_msg20Error), message.getText().toString());
		assertEquals(Color.RED, message.getCurrentTextColor());
		// No menu fragment and no initialised flag: the failure stops the launch before the menu.
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("M"));
		assertFalse(SoodexApp.isInitialized());
	}

	@Test
	public void menuCyclesModesOptionsChangeSettingsAndBackAsksToExit() throws Exception {
		// The app is made ready by hand: an open database, the initialised flag, sp10 false, a
		// stored sp_cg014 date and mode 4 in sp_dg001, so the menu opens with no splash work.
		DatabaseHelper.getInstance();
		SoodexApp.setInitialized(true);
		prefs.putBoolean("sp10", false);
		prefs.putString("sp_cg014", "Mon Jan 01 10:00:00 UTC 2024");
		prefs.putInt("sp_dg001", 4);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.waitFor(() -> false, 200);
		Fragment menu = activity.getSupportFragmentManager().findFragmentByTag("M");

		TextView mode = menu.getView().findViewById(R.id.main_btnGameMode);
		mode.performClick();
		// Mode 4 steps to 5, shown as master, and the next click wraps it back to 1, shown as
		// easy.
		assertEquals(5, prefs.getInt("sp_dg001", 0));
		assertEquals(activity.getString(R.string.GM_master), mode.getText().toString());
		mode.performClick();
		assertEquals(1, prefs.getInt("sp_dg001", 0));
		assertEquals(activity.getString(R.string.GM_easy), mode.getText().toString());

		Fragment options = open(activity, menu, R.id.main_btnOptions, "SG");
		// The expected sp25 is the opposite of its current value, whatever that is.
		boolean sound = prefs.getBoolean("sp25", true);
		click(options, R.id.setupGame_ivSound);
		assertEquals(!sound, prefs.getBoolean("sp25", true));
		click(options, R.id.setupGame_ivForceMute);
		assertFalse(prefs.getBoolean("sp17a", true));
		click(options, R.id.setupGame_ivThemeNight);
		assertEquals(4, prefs.getInt("sp_g001", 0));
		// The night theme button is disabled once chosen, which marks it as the selected one.
		assertFalse(options.getView().findViewById(R.id.setupGame_ivThemeNight).isEnabled());

		click(options, R.id.setupGame_tvBtnShare);
		// getNextStartedActivity takes the intent the share button started: a chooser wrapping an
		// ACTION_SEND intent.
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertEquals(Intent.ACTION_SEND, share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
		click(options, R.id.setupGame_tvBtnFollow);
		// The follow button starts an activity for a URI with scheme fb and sets sp_mf001 to true.
		assertEquals("fb", shadowOf(activity).getNextStartedActivity().getData().getScheme());
		assertTrue(prefs.getBoolean("sp_mf001", false));

		click(options, R.id.setupGame_btnSignOut);
		// Sign-out is awaited for up to 5000 until sp_cg005 turns false; sign-in is read right
		// after click's short wait.
		assertTrue(TestSupport.waitFor(() -> !prefs.getBoolean("sp_cg005", true), 5000));
		click(options, R.id.setupGame_btnSignIn);
		assertTrue(prefs.getBoolean("sp_cg005", false));

		click(options, R.id.setupGame_btnGPDRConsent);
		// The consent button ends in an AlertDialog, and only its showing is checked.
		assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000));

		// Options is opened a second time, and SG is looked up again rather than reusing the
		// earlier fragment.
		open(activity, menu, R.id.main_btnOptions, "SG");
		click(activity.getSupportFragmentManager().findFragmentByTag("SG"), R.id.setupGame_btnLanguage);
		TestSupport.waitFor(() -> false, 200);
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("SL").isVisible());

		// Back closes what is open first, then asks whether to leave; "yes" leaves.
		for (int i = 0; i < 5 && activity.getSupportFragmentManager().findFragmentByTag("DIALOG") == null; i++) {
			activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			TestSupport.waitFor(() -> false, 100);
		}
		Fragment exit = activity.getSupportFragmentManager().findFragmentByTag("DIALOG");
		assertEquals(activity.getString(R.string.EXIT_title), ((TextView) exit.getView().findViewById(R.id.dial_yes_no_tvTitle)).getText().toString());
		click(exit, R.id.dial_yes_no_tvBtnYes);
		assertTrue(activity.isFinishing());
	}

	/**
	 * Clicks the button in from, waits up to 2000 for a fragment with tag and returns it, or null
	 * if none appeared in time.
	 */
	private static Fragment open(MainActivity activity, Fragment from, int button, String tag) {
		click(from, button);
		TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null, 2000);
		return activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/**
	 * Clicks the view with the given id in the fragment's view, then lets 50 pass with a
	 * never-true condition so that what the click posts has time to run.
	 */
	private static void click(Fragment fragment, int id) {
		fragment.getView().findViewById(id).performClick();
		TestSupport.waitFor(() -> false, 50);
	}
}
