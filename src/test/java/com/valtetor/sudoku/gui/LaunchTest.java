/*
 * Runs the launch from a cold start, with the web service started and native graphics, and waits
 * up to 20000 for the main menu fragment M and the initialised flag. It then lists the visible
 * fragments and saves a screenshot of the activity, printing both, so the run's output shows what
 * the user would have seen.
 */
package com.valtetor.sudoku.gui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The launch, and README's start: SoodexApp, then the launcher MainActivity as Android starts them; the
 * splash prepares the database and hands over to the main menu.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

	@Test
	public void startsThroughTheSplashToTheMainMenu() throws Exception {
		TestSupport.startWebService();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The wait is long because the splash prepares the database before the menu appears;
		// waitFor returns false when time runs out, and assertTrue then fails.
		assertTrue(TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("M") != null, 20000));
		assertTrue(SoodexApp.isInitialized());

		StringBuilder shown = new StringBuilder();
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment.isVisible()) {
				// The separator goes in only after the first name, so two fragments read "A, B".
				shown.append(shown.length() > 0 ? ", " : "").append(fragment.getClass().getSimpleName());
			}
		}
		File picture = TestSupport.screenshot(activity, "screen");
		System.out.println("Screen shown: " + shown + " (picture: " + picture.getAbsolutePath() + ")");
		assertNotNull(picture);
	}
}
