/*
 * Starts MainActivity with a freshly opened database and the app marked initialised, as a finished
 * launch leaves it, and checks the first-run language list in the fragment tagged SL. Clicking
 * Spanish stores the choice, the controller ends up holding a new activity, and its menu fragment
 * M shows Spanish text. The default Locale is saved before each test and put back after it, and
 * the database and initialised flag are reset, so the language change does not reach other tests.
 */
package com.valtetor.sudoku.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.TestSupport;
import com.valtetor.sudoku.database.DatabaseHelper;
import com.valtetor.sudoku3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

/** The language screen of the first run. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
	/**
	 * The Locale from before the test, put back by restoreLocale.
	 */
	private Locale deviceLocale;

	@Before
	public void menuReady() {
		deviceLocale = Locale.getDefault();
		DatabaseHelper.closeAll();
		// closeAll and then getInstance leave the test with a DatabaseHelper opened from scratch.
		DatabaseHelper.getInstance();
		SoodexApp.setInitialized(true);
	}

	@After
	public void restoreLocale() {
		Locale.setDefault(deviceLocale);
		DatabaseHelper.closeAll();
		SoodexApp.setInitialized(false);
	}

	@Test
	public void firstRunPicksSpanishAndTheMenuComesBackInSpanish() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity first = controller.get();
		// A never-true condition, so the call just lets 200 pass for the fragments to settle.
		TestSupport.waitFor(() -> false, 200);
		Fragment languages = first.getSupportFragmentManager().findFragmentByTag("SL");
		assertTrue(languages.isVisible());

		View spanish = languages.getView().findViewWithTag("es");
		View french = languages.getView().findViewWithTag("fr");
		assertTrue(spanish.isEnabled());
		assertTrue(languages.getView().findViewWithTag("en").isEnabled());
		// Only French is disabled here; its description is replaced by SL_localeNotAvailable,
		// while Spanish shows its own name.
		assertFalse(french.isEnabled());
		assertEquals(first.getString(R.string.SL_localeNotAvailable), ((TextView) french.findViewById(R.id.rowLanguage_tvDescription)).getText().toString());
		assertEquals("Español", ((TextView) spanish.findViewById(R.id.rowLanguage_tvDescription)).getText().toString());

		spanish.performClick();
		// The wait ends only once the controller holds a different activity and that activity has
		// its M fragment, so the asserts run after the recreation has finished.
		TestSupport.waitFor(() -> controller.get() != first && controller.get().getSupportFragmentManager().findFragmentByTag("M") != null, 5000);

		MainActivity again = controller.get();
		assertNotSame(first, again);
		assertEquals("es", SoodexApp.getPrefsManager().getString("sp9", null));
		assertFalse(SoodexApp.getPrefsManager().getBoolean("sp10", true));
		Fragment menu = again.getSupportFragmentManager().findFragmentByTag("M");
		// A Spanish label on the play button shows that the new activity was built with the chosen
		// language.
		assertEquals("Jugar", ((TextView) menu.getView().findViewById(R.id.main_btnPlay)).getText().toString());
	}
}
