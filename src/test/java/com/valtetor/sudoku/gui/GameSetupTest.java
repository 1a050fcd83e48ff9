/*
 * Drives the game setup activity under Robolectric by clicking its views, then reads the results
 * back from PrefsManager, the latest toast and the fragment manager. One test walks the validation
 * mode, the totals toggle, the two scoring toggles behind a yes/no dialog tagged "DIALOG", sound
 * and the night theme. The other stores the night theme first and checks that both the setup and
 * the game activity paint their root in its window colour. Sound lives in the SoundPlayer across
 * tests, so tearDown switches it back on after each one.
 */
package com.valtetor.sudoku.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.TestSupport;
import com.valtetor.sudoku.database.DatabaseHelper;
import com.valtetor.sudoku.game.GameSession;
import com.valtetor.sudoku.services.PrefsManager;
import com.valtetor.sudoku3.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The game setup screen (validation mode, the scoring toggles behind their warning, sound,
 * theme) as the user works it, and the chosen theme on the screens.
 */
@RunWith(RobolectricTestRunner.class)
public class GameSetupTest {

	/**
	 * Runs after every test, passed or failed, so a sound toggle in one test cannot carry into the
	 * next.
	 */
	@After
	public void tearDown() {
		soundOn();
	}

	/** SoundPlayer keeps the sound setting in a static: leave it on, as a fresh install has it. */
	static void soundOn() {
		// toggleEnabled flips the setting, so it is called only when sound is off; calling it
		// every time would turn sound off whenever it was already on.
		if (!SoodexApp.getSoundPlayer().isEnabled()) SoodexApp.getSoundPlayer().toggleEnabled();
	}

	@Test
	public void setsValidationModeTogglesSoundAndTheme() {
		GameSetupActivity activity = Robolectric.buildActivity(GameSetupActivity.class).setup().get();
		PrefsManager prefs = SoodexApp.getPrefsManager();

		// No validation mode yet: leaving is refused with a hint.
		activity.findViewById(R.id.gameSetup_tvBtnBack).performClick();
		assertFalse(activity.isFinishing());
		// toastText reads the description view of the latest toast, so this checks the hint's
		// wording, not just that some toast appeared.
		assertEquals(activity.getString(R.string.GS_validationMode), toastText());

		activity.findViewById(R.id.gameSetup_layRules).performClick();
		// The default passed is 0, so reading 2 proves the click on the rules layout wrote sp16b.
		assertEquals(2, prefs.getInt("sp16b", 0));

		// The totals toggle, off on a fresh install, turns on at the first tap, with no warning.
		activity.findViewById(R.id.gameSetup_ivShowTotals).performClick();
		// The default here is false, so true can only come from the click.
		assertTrue(prefs.getBoolean("sp17", false));

		// A scoring toggle first warns that it stops scoring; "no" changes nothing.
		activity.findViewById(R.id.gameSetup_ivTimer).performClick();
		answerWarning(activity, R.id.dial_yes_no_tvBtnNo);
		// The default is true, so this shows only that refusing the warning did not write false to
		// sp19.
		assertTrue(prefs.getBoolean("sp19", true));
		// "yes" applies it, and the warning is not asked again.
		activity.findViewById(R.id.gameSetup_ivTimer).performClick();
		answerWarning(activity, R.id.dial_yes_no_tvBtnYes);
		assertFalse(prefs.getBoolean("sp19", true));
		// Once the warning has been accepted, sp_g005 is true, and the error limit toggle below is
		// expected to apply with no dialog.
		assertTrue(prefs.getBoolean("sp_g005", false));
		activity.findViewById(R.id.gameSetup_ivErrorLimit).performClick();
		// The condition is never true, so the call runs for its whole 50 and gives a dialog time
		// to appear; the null check then shows none was asked.
		TestSupport.waitFor(() -> false, 50);
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("DIALOG"));
		assertFalse(prefs.getBoolean("sp19a", true));

		// The expected sp25 is derived from the current state: if sound is on, one click should
		// store false.
		boolean soundOn = SoodexApp.getSoundPlayer().isEnabled();
		activity.findViewById(R.id.gameSetup_ivSound).performClick();
		assertEquals(!soundOn, prefs.getBoolean("sp25", true));

		// The chosen theme is stored and its button shows as the selected one.
		activity.findViewById(R.id.gameSetup_ivThemeNight).performClick();
		// 4 is what the night theme button stores; the second test puts the same 4 directly.
		assertEquals(4, prefs.getInt("sp_g001", 0));
		// The selected theme shows by its button being disabled, while the other theme buttons
		// stay enabled.
		assertFalse(activity.findViewById(R.id.gameSetup_ivThemeNight).isEnabled());
		assertTrue(activity.findViewById(R.id.gameSetup_ivThemeDefault).isEnabled());

		activity.findViewById(R.id.gameSetup_tvBtnBack).performClick();
		// With a validation mode now stored, the same back button that was refused at the start
		// finishes the activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theSettingsAndGameScreensTakeTheChosenThemesBackground() {
		Context app = RuntimeEnvironment.getApplication();
		// The theme is stored before any activity is built, so both screens read it when they are
		// created.
		SoodexApp.getPrefsManager().putInt("sp_g001", 4);
		int night = app.getColor(R.color.theme_night_window);
		GameSetupActivity setup = Robolectric.buildActivity(GameSetupActivity.class).setup().get();
		// The first child of the content frame is the root of the activity's layout; its
		// background must be a ColorDrawable, or the cast fails.
		View root = ((ViewGroup) setup.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(night, ((ColorDrawable) root.getBackground()).getColor());

		// closeAll runs before the game part and again at its end, so this test neither starts
		// from nor leaves an open DatabaseHelper connection.
		DatabaseHelper.closeAll();
		GameSession.verifyStoredLevel(app);
		// The level is verified and generated before GameActivity is built, and the activity is
		// then started with sudoku_id 0 in its intent.
		GameSession.generateLevel(app);
		GameActivity game = Robolectric.buildActivity(GameActivity.class,
				new Intent(app, GameActivity.class).putExtra("sudoku_id", 0)).setup().get();
		assertEquals(night, ((ColorDrawable) game.findViewById(R.id.game_rootView).getBackground()).getColor());
		DatabaseHelper.closeAll();
	}

	/**
	 * Waits up to 2000 for the fragment tagged DIALOG, checks that its description is GSD_text and
	 * clicks the given button. It then waits until the dialog is gone, so the caller's preference
	 * checks see the state after the dialog closed.
	 */
	private static void answerWarning(GameSetupActivity activity, int button) {
		TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("DIALOG") != null, 2000);
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DIALOG");
		assertEquals(activity.getString(R.string.GSD_text),
				((TextView) dialog.getView().findViewById(R.id.dial_yes_no_tvDescription)).getText().toString());
		dialog.getView().findViewById(button).performClick();
		TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("DIALOG") == null, 2000);
	}

	/**
	 * Package-private and static, so other tests in the package can use it; with no toast shown
	 * yet, getLatestToast gives null and this throws.
	 */
	static String toastText() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_tvDescription)).getText().toString();
	}
}
