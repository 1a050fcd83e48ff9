/*
 * Checks how PrefsManager stores values in the default SharedPreferences. UpdatedInstall, a
 * SoodexApp subclass chosen through @Config, writes two entries the way the older version did,
 * with key and value both passed through CommonUtils.encrypt using MY_APP_HASH. It writes them
 * before super.onCreate, so the app finds them when it starts. The tests then read back through
 * PrefsManager and inspect the raw file through raw() and assertNoPlainValues.
 */
package com.valtetor.sudoku.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.valtetor.library.CommonUtils;
import com.valtetor.library.crypto.AesStringCipher;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.gui.GameSetupActivity;
import com.valtetor.sudoku3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Map;

/**
 * Preferences are stored encrypted; an install updated from an older version keeps its
 * settings, which that version stored under encrypted key names.
 */
@RunWith(RobolectricTestRunner.class)
public class PrefsManagerTest {

	/** The app as it starts after an update: the older version's entries are on the device. */
	public static class UpdatedInstall extends SoodexApp {
		@Override
		public void onCreate() {
			try {
				String hash = getString(R.string.MY_APP_HASH);
				// The key is the encrypted name with newlines removed; the value is encrypted
				// without that step. commit() writes synchronously, so the entries exist before
				// super.onCreate.
				raw(this).edit()
						.putString(CommonUtils.encrypt(hash, "sp9").replace("\n", ""), CommonUtils.encrypt(hash, "es"))
						.putString(CommonUtils.encrypt(hash, "sp16b").replace("\n", ""), CommonUtils.encrypt(hash, "3"))
						.commit();
			} catch (Exception e) {
				// encrypt throws checked exceptions, which onCreate cannot declare, so they are
				// wrapped.
				throw new IllegalStateException(e);
			}
			super.onCreate();
		}
	}

	@Test
	@Config(application = UpdatedInstall.class)
	public void olderSettingsAreReadAndNewOnesStoredEncrypted() throws Exception {
		// The settings screen comes up in the stored language, with the stored validation mode.
		GameSetupActivity activity = Robolectric.buildActivity(GameSetupActivity.class).setup().get();
		// The back button reads "Volver", so the language stored under the encrypted "sp9" key was
		// applied.
		assertEquals("Volver", ((TextView) activity.findViewById(R.id.gameSetup_tvBtnBack)).getText().toString());
		// The 3 comes from the legacy entry written by UpdatedInstall.
		assertEquals(3, SoodexApp.getPrefsManager().getInt("sp16b", 0));
		// Picking rules changes the validation mode, and Back then saves it.
		activity.findViewById(R.id.gameSetup_layRules).performClick();
		activity.findViewById(R.id.gameSetup_tvBtnBack).performClick();
		assertTrue(activity.isFinishing());

		// What was set now is stored under the plain name, encrypted; the old copy is gone.
		String hash = activity.getString(R.string.MY_APP_HASH);
		SharedPreferences raw = raw(activity);
		String legacyLanguage = CommonUtils.encrypt(hash, "sp9").replace("\n", "");
		// Saving "sp16b" removed its legacy key; "sp9" was never written again, so its legacy
		// entry stays.
		assertFalse(raw.contains(CommonUtils.encrypt(hash, "sp16b").replace("\n", "")));
		assertTrue(raw.contains(legacyLanguage));
		// The new value sits under the plain name "sp16b" and decrypts to "2".
		assertEquals("2", AesStringCipher.decrypt(hash, raw.getString("sp16b", null)));
		// The legacy "sp9" entry is still in the old form, so it is skipped.
		assertNoPlainValues(raw, legacyLanguage);
	}

	@Test
	public void valuesRoundTripEncryptedAndMissingOrWrongOnesGiveTheDefault() {
		PrefsManager prefs = SoodexApp.getPrefsManager();
		prefs.putInt("sp8", 1234);
		prefs.putLong("sp4", 20240131L);
		prefs.putBoolean("sp25", false);
		prefs.putString("sp_us001x", "Ana");
		assertEquals(1234, prefs.getInt("sp8", 0));
		assertEquals(20240131L, prefs.getLong("sp4", 0L));
		assertFalse(prefs.getBoolean("sp25", true));
		assertEquals("Ana", prefs.getString("sp_us001x", null));
		SharedPreferences raw = raw(RuntimeEnvironment.getApplication());
		// Call this before any non-string entry is written raw: its cast to String would throw.
		assertNoPlainValues(raw);

		prefs.remove("sp8");
		assertEquals(50, prefs.getInt("sp8", 50));
		// "sp8e" was never written, so the default null comes back.
		assertNull(prefs.getString("sp8e", null));
		// An entry that is not one of its encrypted strings reads as the default.
		raw.edit().putInt("sp3", 7).commit();
		assertEquals(1, prefs.getInt("sp3", 1));
	}

	/**
	 * The same default SharedPreferences that PrefsManager writes, opened directly so tests can
	 * see stored keys and values.
	 */
	static SharedPreferences raw(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** Every entry but PrefsManager's own legacy check ("uspev2") and the legacy ones is encrypted. */
	private static void assertNoPlainValues(SharedPreferences raw, String... legacy) {
		for (Map.Entry<String, ?> entry : raw.getAll().entrySet()) {
			if (entry.getKey().equals("uspev2") || Arrays.asList(legacy).contains(entry.getKey())) continue;
			// Every remaining value must be a String, or the cast throws.
			String value = (String) entry.getValue();
			// A stored value must split into three parts on "]".
			assertEquals(entry.getKey(), 3, value.split("]").length);
			// The raw value must differ from what PrefsManager decrypts it to, so it is not stored
			// as plain text.
			assertNotEquals(entry.getKey(), SoodexApp.getPrefsManager().getString(entry.getKey(), null), value);
		}
	}
}
