/*
 * Starts MainActivity with "sp10" false and the app marked initialized, checks that Play starts
 * TutorialActivity, then builds that activity from the started intent and clicks through it.
 * "tut_001" holds the current step and is checked after each Next, after each Skip answer and
 * after Save. The helpers read the step title and answer the Skip dialog, which is found under the
 * tag "DIALOG". At step 9, Save finishes the tutorial only after a validation option has been
 * picked.
 */
package com.valtetor.sudoku.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.TestSupport;
import com.valtetor.sudoku.database.DatabaseHelper;
import com.valtetor.sudoku.services.PrefsManager;
import com.valtetor.sudoku3.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The first Play opens the tutorial; its steps follow Next, Skip asks before it jumps to the
 * last step, and step 9 saves the chosen validation mode.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

	@After
	public void tearDown() {
		// The test sets the app initialized; this resets it for the tests that follow.
		SoodexApp.setInitialized(false);
	}

	@Test
	public void firstPlayWalksTheTutorialAndSavesTheValidationMode() {
		DatabaseHelper.closeAll();
		PrefsManager prefs = SoodexApp.getPrefsManager();
		// With "sp10" false, Play starts TutorialActivity, as the assertion below checks.
		prefs.putBoolean("sp10", false);
		SoodexApp.setInitialized(true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(TestSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("M") != null, 5000));
		main.findViewById(R.id.main_btnPlay).performClick();
		// Robolectric only records the started intent; the tutorial is built from it by hand
		// below.
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(TutorialActivity.class.getName(), started.getComponent().getClassName());

		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, started).setup().get();
		assertTitle(tutorial, R.string.TU_01Title);
		answerSkip(tutorial, R.id.dial_yes_no_tvBtnNo);
		// The read passes default 1, so this also holds if "tut_001" was never written.
		assertEquals(1, prefs.getInt("tut_001", 1));
		assertTitle(tutorial, R.string.TU_01Title);

		int[] titles = {R.string.TU_02Title, R.string.TU_03Title, R.string.TU_04Title, R.string.TU_05Title,
				R.string.TU_06Title, R.string.TU_07Title, R.string.TU_08Title};
		// Trace: i = 0 clicks Next to step 2 and title TU_02; i = 6 reaches step 8 and TU_08.
		for (int i = 0; i < titles.length; i++) {
			tutorial.findViewById(R.id.tutorial_tvBtnNext).performClick();
			assertEquals(i + 2, prefs.getInt("tut_001", 1));
			assertTitle(tutorial, titles[i]);
		}
		// Answering Yes on step 8 jumps to step 9, the last one.
		answerSkip(tutorial, R.id.dial_yes_no_tvBtnYes);
		assertEquals(9, prefs.getInt("tut_001", 1));
		assertTitle(tutorial, R.string.TU_09Title);
		assertEquals(View.VISIBLE, tutorial.findViewById(R.id.tutorial_layValidationOptions).getVisibility());
		// Next is hidden on the last step; Save ends the tutorial instead.
		assertEquals(View.INVISIBLE, tutorial.findViewById(R.id.tutorial_tvBtnNext).getVisibility());

		// no mode chosen yet: Save refuses
		tutorial.findViewById(R.id.tutorial_tvBtnSave).performClick();
		assertFalse(tutorial.isFinishing());
		assertEquals(9, prefs.getInt("tut_001", 1));

		// Picking the rules option selects a mode; Save then stores 2 in "sp16b" and moves
		// "tut_001" past the last step, to 10.
		tutorial.findViewById(R.id.tutorial_layRules).performClick();
		tutorial.findViewById(R.id.tutorial_tvBtnSave).performClick();
		assertEquals(2, prefs.getInt("sp16b", 0));
		assertEquals(10, prefs.getInt("tut_001", 1));
		assertTrue(tutorial.isFinishing());
	}

	private static void assertTitle(TutorialActivity tutorial, int title) {
		assertEquals(tutorial.getString(title), ((TextView) tutorial.findViewById(R.id.tutorial_tvStepTitle)).getText().toString());
	}

	private static void answerSkip(TutorialActivity tutorial, int button) {
		// Skip opens a yes/no dialog; the helper waits for it, clicks the given button, then waits
		// up to 2000 ms for it to close and ignores whether it did.
		tutorial.findViewById(R.id.tutorial_tvBtnSkip).performClick();
		assertTrue(TestSupport.waitFor(() -> tutorial.getSupportFragmentManager().findFragmentByTag("DIALOG") != null, 2000));
		DialogFragment dialog = (DialogFragment) tutorial.getSupportFragmentManager().findFragmentByTag("DIALOG");
		dialog.getDialog().findViewById(button).performClick();
		TestSupport.waitFor(() -> tutorial.getSupportFragmentManager().findFragmentByTag("DIALOG") == null, 2000);
	}
}
