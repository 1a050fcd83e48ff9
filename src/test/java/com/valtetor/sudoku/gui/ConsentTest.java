/*
 * Robolectric tests that drive MainActivity through the consent prompt and check what the stored
 * choice does to ad requests. Each test starts from a reopened database and an app marked
 * initialized, and the teardown undoes both so later tests do not inherit a started app. The first
 * test closes the language screen, picks an item in the consent AlertDialog, checks the stored
 * status and the npa extra that AdManager puts on its AdRequest, then expects a second activity to
 * have no form pending. The second test checks that a missing or personalized status adds no AdMob
 * extras.
 */
package com.valtetor.sudoku.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;

import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.TestSupport;
import com.valtetor.sudoku.database.DatabaseHelper;
import com.valtetor.sudoku.services.AdManager;
import com.valtetor.sudoku3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Map;

/** The consent form, the stored choice and the ad requests that follow it. */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

	@Before
	public void menuReady() {
		// Closes every helper first, then opens one through getInstance, so each test begins with
		// an open database.
		DatabaseHelper.closeAll();
		DatabaseHelper.getInstance();
		SoodexApp.setInitialized(true);
	}

	@After
	public void leaveNoStartedApp() {
		DatabaseHelper.closeAll();
		SoodexApp.setInitialized(false);
	}

	@Test
	public void unknownConsentIsAskedOnceAndTheChoiceShapesAdRequests() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The condition is never met, so this only lets 200 ms pass before the language fragment
		// "SL" is looked up; the result is ignored.
		TestSupport.waitFor(() -> false, 200);
		activity.getSupportFragmentManager().findFragmentByTag("SL").getView().findViewById(R.id.setupLang_btnClose).performClick();
		assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000));

		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(form.isShowing());
		// Item 1 is the second list entry; the next assertion expects it to store the
		// NON_PERSONALIZED ordinal in "sp_cg015".
		shadowOf(form).clickOnItem(1);
		assertEquals(ConsentStatus.NON_PERSONALIZED.ordinal(), SoodexApp.getPrefsManager().getInt("sp_cg015", -1));
		assertTrue(SoodexApp.getPrefsManager().getString("sp_cg014", null) != null);
		// An npa extra of "1" in the AdMob bundle is how an AdMob request asks for
		// non-personalized ads.
		assertEquals("1", admobExtras(new AdManager(activity).buildAdRequest()).getString("npa"));

		MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.waitFor(() -> false, 200);
		// A fresh MainActivity reads the stored choice, so showPendingConsentForm returns false
		// and the form is not shown twice.
		assertFalse(later.showPendingConsentForm());
	}

	@Test
	public void adRequestsArePersonalizedUnlessConsentSaysOtherwise() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		SoodexApp.getPrefsManager().remove("sp_cg015");
		// With no stored status the request carries no AdMob bundle at all, so admobExtras returns
		// null rather than a bundle without npa.
		assertNull(admobExtras(new AdManager(activity).buildAdRequest()));
		SoodexApp.getPrefsManager().putInt("sp_cg015", ConsentStatus.PERSONALIZED.ordinal());
		assertNull(admobExtras(new AdManager(activity).buildAdRequest()));
		// Personalized consent is also written to the "unityads-metadata" preferences as
		// gdpr.consent "true".
		assertEquals("true", RuntimeEnvironment.getApplication().getSharedPreferences("unityads-metadata", 0).getString("gdpr.consent", null));
	}

	/** What the request asks of AdMob (the stand-in keeps it where the SDK does, out of reach). */
	@SuppressWarnings("unchecked")
	private static Bundle admobExtras(AdRequest request) throws Exception {
		// AdRequest keeps its network extras in a private field, so reflection reads it; if that
		// field is absent, getDeclaredField throws NoSuchFieldException and the test fails.
		Field extras = AdRequest.class.getDeclaredField("networkExtras");
		extras.setAccessible(true);
		// The map is keyed by adapter class, so a request without an AdMob bundle yields null
		// here.
		return ((Map<Class<?>, Bundle>) extras.get(request)).get(AdMobAdapter.class);
	}
}
