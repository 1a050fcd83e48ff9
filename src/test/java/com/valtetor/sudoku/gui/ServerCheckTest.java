/*
 * Checks the handshake MainActivity makes with the web service on start, through the task fragment
 * tagged TFwsSU, and the WebServiceClient answers it rests on. Setup marks the app ready and
 * unchecked with sp10 and sp_cg005 false; setup and teardown both serve the standard web service,
 * so each test starts from the same server. Outcomes are read from the toast, the sync icon, the
 * stored time sp4, the new-version dialog and the parsed PuzzleResponse. toastText resets the
 * toast after reading, so every check needs a fresh one.
 */
package com.valtetor.sudoku.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.TestSupport;
import com.valtetor.sudoku.data.ServerResponse.PuzzleResponse;
import com.valtetor.sudoku.database.DatabaseHelper;
import com.valtetor.sudoku.services.PrefsManager;
import com.valtetor.sudoku.services.WebServiceClient;
import com.valtetor.sudoku.tasks.GameStartFragment;
import com.valtetor.sudoku3.R;
import com.valtetor.standin.WebServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * The check with the game's web service, and the answers and errors it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerCheckTest {
	private PrefsManager prefs;

	@Before
	public void menuReadyWithCloudSyncOff() throws Exception {
		DatabaseHelper.closeAll();
		DatabaseHelper.getInstance();
		SoodexApp.setInitialized(true);
		SoodexApp.setServerChecked(false);
		prefs = SoodexApp.getPrefsManager();
		prefs.putBoolean("sp10", false);
		prefs.putBoolean("sp_cg005", false);
		// Called in both setup and teardown, so a test that served a newer version or a package
		// name does not leave it for the next.
		TestSupport.serveWebService(null, null);
	}

	@After
	public void standardServiceAndNoStartedApp() throws Exception {
		TestSupport.serveWebService(null, null);
		DatabaseHelper.closeAll();
		SoodexApp.setInitialized(false);
		SoodexApp.setServerChecked(false);
	}

	@Test
	public void cloudSyncOffAsksTheServerAndKeepsItsTime() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(waitForCheck(activity));

		assertEquals(activity.getString(R.string.ws_handshake_ok), toastText());
		ImageView sync = activity.findViewById(R.id.main_ivSync);
		// getCreatedFromResId tells which drawable the icon was set from: ic_sync_ok after a good
		// check.
		assertEquals(R.drawable.ic_sync_ok, shadowOf(sync.getDrawable()).getCreatedFromResId());
		// The stored time must lie within 60000 of now, one minute, so it is the time just taken
		// and not an old value.
		assertTrue(Math.abs(prefs.getLong("sp4", 0L) - System.currentTimeMillis()) < 60000);
		assertTrue(SoodexApp.isServerChecked());
	}

	@Test
	public void aCancelledCheckStopsTheSyncIconAndSaysSo() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(waitForCheck(activity));
		// Reset, so the toast read below comes from the cancel and not from the handshake.
		ShadowToast.reset();

		// What the check's task reports when it is cancelled after its request went out.
		activity.onProgress();
		activity.onCancelled();
		ImageView sync = activity.findViewById(R.id.main_ivSync);
		assertEquals(R.drawable.ic_sync_error, shadowOf(sync.getDrawable()).getCreatedFromResId());
		assertEquals(activity.getString(R.string.ws_user_cacelled), toastText());
	}

	@Test
	public void newerVersionOffersTheUpdateWithOrWithoutANewPackage() throws Exception {
		// The server reports a version one above the app's own, with no package name.
		TestSupport.serveWebService(SoodexApp.getVersionNumber() + 1, null);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(waitForCheck(activity));
		assertEquals(activity.getString(R.string.ws_handshake_newversion), toastText());
		// Dialog type 2 with NV_title comes with a plain newer version; type 3 with NPN_title
		// comes when a package name is sent too.
		assertEquals(activity.getString(R.string.NV_title), dialogTitle(activity, 2));
		assertNull(prefs.getString("sp_np001", null));
		// Without a package name, the handshake time is still stored.
		assertTrue(prefs.getLong("sp4", 0L) > 0);

		((YesNoDialog) activity.getSupportFragmentManager().findFragmentByTag("DIALOG")).dismiss();
		// To run the check again on the same activity: drop sp4, clear the checked flag, serve a
		// package name and add a new GameStartFragment under TFwsSU, whose removal waitForCheck
		// waits for.
		prefs.remove("sp4");
		SoodexApp.setServerChecked(false);
		TestSupport.serveWebService(SoodexApp.getVersionNumber() + 1, "com.example.sudoku.next");
		activity.addTaskFragment(new GameStartFragment(), "TFwsSU");
		assertTrue(waitForCheck(activity));
		assertEquals(activity.getString(R.string.NPN_title), dialogTitle(activity, 3));
		assertEquals("com.example.sudoku.next", prefs.getString("sp_np001", null));
		// With a package name, sp4 stays at the default 0, since it was removed above and not
		// written again, while the name is kept in sp_np001.
		assertEquals(0L, prefs.getLong("sp4", 0L));
	}

	@Test
	public void webServiceAnswersFieldsAnErrorCodeOrNothing() throws Exception {
		PuzzleResponse answer = new WebServiceClient().fetchUserStatus();
		assertEquals(0, answer.errorCode);
		assertEquals(SoodexApp.getVersionNumber(), answer.info.versionCode);
		// The start date must equal today in yyyyMMdd on this machine's clock.
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), answer.info.startDate);
		assertNull(answer.info.name);

		HashMap<String, String> noVersion = new HashMap<>();
		noVersion.put("i01", SoodexApp.getAppId());
		noVersion.put("i02", "uu");
		// The request has i01 and i02 but no version field, so the service answers with
		// ERROR_MISSING_FIELD and no info.
		PuzzleResponse refused = (PuzzleResponse) new WebServiceClient().postRequest(noVersion, PuzzleResponse.class);
		assertEquals(WebServiceStandIn.ERROR_MISSING_FIELD, refused.errorCode);
		assertNull(refused.info);

		TestSupport.stopWebService();
		// With the service stopped, fetchUserStatus returns null rather than throwing.
		assertNull(new WebServiceClient().fetchUserStatus());
	}

	@Test
	public void serverDateKeepsItsMonth() {
		// 20240131 at 235958 is a date where a month off by one shows at once: set as month 1,
		// which Calendar takes as February, day 31 of 2024 would roll past February 29 to March 2.
		PuzzleResponse answer = new Gson().fromJson("{\"ec\":0,\"H\":{\"sd\":\"20240131\",\"st\":\"235958\",\"vc\":7}}", PuzzleResponse.class);
		Calendar time = answer.getCalendar();
		assertEquals(2024, time.get(Calendar.YEAR));
		// Calendar months count from 0, so JANUARY proves that the month 01 of the string was
		// shifted down by one.
		assertEquals(Calendar.JANUARY, time.get(Calendar.MONTH));
		assertEquals(31, time.get(Calendar.DAY_OF_MONTH));
		assertEquals(23, time.get(Calendar.HOUR_OF_DAY));
		assertEquals(59, time.get(Calendar.MINUTE));
		assertEquals(58, time.get(Calendar.SECOND));
	}

	private static boolean waitForCheck(MainActivity activity) {
		// The check counts as done only when a toast has appeared and TFwsSU is gone, so the
		// asserts run after the task fragment has been removed, not just after its toast.
		return TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null && activity.getSupportFragmentManager().findFragmentByTag("TFwsSU") == null, 10000);
	}

	private static String toastText() {
		String text = ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_tvDescription)).getText().toString();
		ShadowToast.reset();
		return text;
	}

	private static String dialogTitle(MainActivity activity, int dialogType) {
		Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("DIALOG");
		// The dialogType argument is asserted before the title is returned, so a dialog of another
		// type fails even if its title matched.
		assertEquals(dialogType, dialog.getArguments().getInt("dialogType"));
		return ((TextView) dialog.getView().findViewById(R.id.dial_yes_no_tvTitle)).getText().toString();
	}
}
