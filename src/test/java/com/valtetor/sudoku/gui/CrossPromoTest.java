/*
 * Robolectric test of the main menu's cross-promotion advert, found as a tagged ImageView under
 * main_rootView whose tag is one of the two AdResolver.variants. The play count in "sp_cg008"
 * decides whether it appears. Clicking it hides it and opens the "DIALOG" fragment, whose title
 * and store link come from an AdResolver set to the same variant. The record written to "sp_mg001"
 * then makes the next menu show the other variant. All counters are written through the shared
 * PrefsManager before each activity is built, since the menu reads them while it is set up.
 */
package com.valtetor.sudoku.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.TestSupport;
import com.valtetor.sudoku.data.AdResolver;
import com.valtetor.sudoku.database.DatabaseHelper;
import com.valtetor.sudoku.services.PrefsManager;
import com.valtetor.sudoku3.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * After more than 4 games the main menu shows an advert for another game; tapping it opens
 * DownloadGameDialog for that game, which records the variant as shown in "sp_mg001".
 */
@RunWith(RobolectricTestRunner.class)
public class CrossPromoTest {
	/**
	 * Taken once per test instance from the app; the test writes every key it relies on before
	 * building an activity.
	 */
	private final PrefsManager prefs = SoodexApp.getPrefsManager();

	@Before
	public void setUp() {
		DatabaseHelper.closeAll();
		SoodexApp.setInitialized(true);
		prefs.putBoolean("sp10", false);
	}

	/**
	 * Finds the advert by shape rather than id: the first direct child of main_rootView that is an
	 * ImageView with a non-null tag, or null when none exists, which is what the 4-game case
	 * asserts.
	 */
	private static ImageView advert(MainActivity main) {
		ViewGroup root = main.findViewById(R.id.main_rootView);
		for (int i = 0; i < root.getChildCount(); i++)
			if (root.getChildAt(i) instanceof ImageView && root.getChildAt(i).getTag() != null)
				return (ImageView) root.getChildAt(i);
		return null;
	}

	@Test
	public void tappingTheAdvertOpensTheDownloadDialogOfThatGame() {
		prefs.putInt("sp_cg008", 4);
		// Four games do not pass the threshold, so no tagged ImageView is added.
		assertNull(advert(Robolectric.buildActivity(MainActivity.class).setup().get()));

		prefs.putInt("sp_cg008", 5);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ImageView advert = advert(main);
		int variant = (Integer) advert.getTag();
		// The shown variant is not fixed, so index records which of the two it is; the expected
		// "sp_mg001" value and the next advert follow from it, e.g. index 0 gives "1|0" and the
		// next menu shows variants[1].
		int index = variant == AdResolver.variants[0] ? 0 : 1;
		assertEquals(AdResolver.variants[index], variant);
		assertEquals(View.VISIBLE, advert.getVisibility());

		advert.performClick();
		assertTrue(TestSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("DIALOG") != null, 2000));
		assertEquals(View.GONE, advert.getVisibility());
		DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("DIALOG");
		AdResolver game = new AdResolver(main);
		game.setVariant(variant);
		assertEquals(main.getString(game.getMediationNameId()), ((TextView) dialog.getView().findViewById(R.id.dmg_tvTitle)).getText().toString());
		// One flag per variant, joined by "|", in the order of AdResolver.variants.
		assertEquals(index == 0 ? "1|0" : "0|1", prefs.getString("sp_mg001", null));

		dialog.getView().findViewById(R.id.dmg_btnDownload).performClick();
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals("market://details?id=" + main.getString(game.getMediationUriId()), store.getDataString());

		// the next menu advertises the game not shown yet
		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		// 1 - index flips 0 to 1 and 1 to 0, so the expected tag is the variant not yet shown.
		assertEquals(AdResolver.variants[1 - index], advert(next).getTag());
	}
}
