package com.valtetor.sudoku.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.valtetor.library.CommonUtils;
import com.valtetor.library.crypto.AesStringCipher;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku3.R;

/**
 * Wraps the default SharedPreferences and encrypts the stored values.
 * <p/>
 * Handles all data persistence for the app.
 */
public class PrefsManager
{
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private String appHash;
    /**
     * True when no legacy entry under an encrypted key name is expected; getString then skips the
     * legacy lookup and putString skips the legacy cleanup.
     */
    private boolean noLegacyEntries;

    public PrefsManager(Context context)
    {
        if (context == null)
            throw new NullPointerException("Null Context");

        // Use the default shared preferences.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Get an editable instance of the prefs for this app.
        editor = prefs.edit();

        // Load MY_APP_HASH resource for encryption.
        appHash = context.getString(R.string.MY_APP_HASH);

        // Must run after appHash is loaded, because the legacy key name is derived from it.
        noLegacyEntries = detectNoLegacyEntries();
    }

    /**
     * Returns true when no legacy entry stored under the encrypted "sp9" key exists.
     * The result is cached under "uspev2".
     */
    private boolean detectNoLegacyEntries()
    {
        // Computed once and cached under the plain key "uspev2", so legacy entries written later
        // are not detected.
        if (prefs.contains("uspev2"))
        {
            return prefs.getBoolean("uspev2", false);
        }

        String key = "sp9";
        String sha = null;
        try
        {
            sha = CommonUtils.encrypt(appHash, key).replace("\n", "");
        }
        catch (Exception e)
        {
        }

        boolean ret = (prefs.contains(sha) == false);
        editor.putBoolean("uspev2", ret);
        editor.commit();

        return ret;
    }

    /*
	 * All setting values are saved as encrypted Strings, therefore every
	 * put method must convert the information and every get method must
	 * cast the value to the correct type.
	 */

    /**
     * Saves an int value. See {@link #putString(String, String)}.
     */
    public void putInt(String key, int value)
    {
        putString(key, String.valueOf(value));
    }

    /**
     * Saves a boolean value. See {@link #putString(String, String)}.
     */
    public void putBoolean(String key, boolean value)
    {
        putString(key, String.valueOf(value));
    }

    /**
     * Saves a long value. See {@link #putString(String, String)}.
     */
    public void putLong(String key, long value)
    {
        putString(key, String.valueOf(value));
    }

    /**
     * Values are AES-encrypted with appHash and stored under the plain key. If encryption fails
     * nothing is written and the old value stays.
     */
    public void putString(String key, String value)
    {
        String valueEnc = null;

        try
        {
            valueEnc = AesStringCipher.encrypt(appHash, value);
        } catch (Exception e)
        {
            SoodexApp.logException(e);
            return;
        }


        editor.putString(key, valueEnc);
        // commit writes synchronously, so the value is on disk before the legacy copy is removed
        // below.
        editor.commit();

        // Drops the legacy copy of the same key so reads cannot fall back to a stale value.
        if (!noLegacyEntries)
        {
            try
            {
                String sha = CommonUtils.encrypt(appHash, key).replace("\n", "");

                if (prefs.contains(sha))
                {
                    remove(sha);
                }
            } catch (Exception e)
            {
                logReadError(key, valueEnc, "ERROR", e);
            }
        }
    }

    /**
     * Loads a preference key and returns the value, using the default value when it
     * does not exist.<br>
     * Encryption support added.
     */
    public String getString(String sharedPrefName, String defValue)
    {
        try
        {
            // Lookup order: the encrypted entry under the plain key first, then the legacy entry
            // under the encrypted key name, only while legacy entries may exist.
            if (prefs.contains(sharedPrefName))
            {
                return getDecodedString(sharedPrefName, defValue);
            }
            else if (!noLegacyEntries)
            {
                return getLegacyString(sharedPrefName, defValue);
            }
        } catch (Exception e)
        {
            Crashlytics.log("sharedPrefName:" + (sharedPrefName == null ? "null" : sharedPrefName));
            Crashlytics.log("defValue:" + (defValue == null ? "null" : defValue));
            SoodexApp.logException(e);
        }

        // Also returned after any exception.
        return defValue;
    }

    private String getLegacyString(String sharedPrefName, String defValue)
    {
        String result = defValue;

        try
        {
            if (prefs == null)
                io.fabric.sdk.android.services.concurrency.NullStateHandler.handleNullState();

            String sha = CommonUtils.encrypt(appHash, sharedPrefName).replace("\n", "");

            result = prefs.getString(sha, defValue);
        } catch (Exception e)
        {
            return defValue;
        }

        // An absent legacy entry returns defValue without decrypting; a failed decrypt returns the
        // stored text unchanged.
        if (result == null || result.equals(defValue))
            return result;

        try
        {
            result = CommonUtils.decrypt(appHash, result + "\n");
        } catch (Exception e)
        {
        }

        return result;
    }

    private String getDecodedString(String sharedPrefName, String defValue)
    {
        String result = defValue;
        String hash = appHash;

        if (prefs == null)
            io.fabric.sdk.android.services.concurrency.NullStateHandler.handleNullState();

        result = prefs.getString(sharedPrefName, defValue);

        // Reference comparison: decryption is skipped only when getString handed back the defValue
        // object itself, i.e. the key is absent.
        if (result != defValue)
        {
            try
            {
                result = AesStringCipher.decrypt(hash, result);
            } catch (Exception e)
            {
                // On failure the encrypted text is returned as is.
                SoodexApp.logException(e);
            }
        }

        return result;
    }

    /**
     * Loads a preference key and returns the integer value. See {@link #getString(String, String)}.
     */
    public int getInt(String key, int defValue)
    {
        String value = getString(key, String.valueOf(defValue));
        if (value == null) value = "0";

        // A non-numeric value, such as text left encrypted after a failed decrypt, makes valueOf
        // throw NumberFormatException to the caller.
        return Integer.valueOf(value);
    }

    /**
     * Loads a preference key and returns the Boolean value. See {@link #getString(String, String)}.
     */
    public boolean getBoolean(String key, boolean defValue)
    {
        String value = getString(key, String.valueOf(defValue));
        if (value == null) value = "false";

        // Anything other than "true", ignoring case, reads as false; this never throws.
        return Boolean.valueOf(value);
    }

    /**
     * Loads a preference key and returns the long value. See {@link #getString(String, String)}.
     */
    public long getLong(String key, long defValue)
    {
        String value = getString(key, String.valueOf(defValue));
        if (value == null) value = "0";

        return Long.valueOf(value);
    }

    /**
     * Removes a key from preferences.
     */
    public void remove(String key)
    {
        try
        {
            editor.remove(key);
            editor.commit();
        } catch (Exception e)
        {
            Crashlytics.log("SharedPref:" + (key == null ? "NULL" : key));
            SoodexApp.logException(e);
        }
    }

    private void logReadError(String key, String value, String decodedValue, Exception e)
    {
        // log and recover
        String message = "Error reading SharedPref! Key:" + key + " Default:" + value + " Result:" + decodedValue;
        Log.e("Example SPMgr", message);
        Crashlytics.log(message);
        SoodexApp.logException(e);
        // The key is removed so the next read starts from the default.
        remove(key);
    }
}
