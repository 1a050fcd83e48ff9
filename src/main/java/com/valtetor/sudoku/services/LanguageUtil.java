package com.valtetor.sudoku.services;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.crashlytics.android.Crashlytics;
import com.valtetor.sudoku.SoodexApp;

import java.util.Locale;

/**
 * Helper class for language and flag related actions.<br>
 * Languages and icon flags appear in the Settings screen.
 */
public class LanguageUtil
{
    /**
     * Order is significant: positions are the language indexes used by the Settings screen, and
     * getLanguageIndex falls back to 3, the position of "en". A code longer than two characters
     * must have the form ll_CC, because getLocale splits it at fixed positions.
     */
    private static String[] LANGUAGE_CODES = { "cs", "da", "de", "en", "es", "fr", "hi", "hu", "it", "ja", "ko", "nl", "pl", "pt", "tr", "ro", "ru", "sk", "uk", "zh", "zh_TW" };

    public static final int LANGUAGE_COUNT = LANGUAGE_CODES.length;

    public static int getFlagResource(Context context, int languageIndex)
    {
        if(languageIndex < 0 || languageIndex > (LANGUAGE_COUNT - 1))
            return 0;
        // The drawable name comes from the lowercased code, e.g. "zh_TW" looks up icb_flag_zh_tw;
        // getIdentifier returns 0 when no such drawable exists.
        return context.getResources().getIdentifier("icb_flag_" + LANGUAGE_CODES[languageIndex].toLowerCase(), "drawable", SoodexApp.getAppPackageName());
    }

    public static String getLanguageCode(int languageIndex)
    {
        if(languageIndex < 0 || languageIndex > (LANGUAGE_COUNT - 1))
            return null;
        return LANGUAGE_CODES[languageIndex];
    }

    /**
     * Saves a language code to prefs. See {@link PrefsManager}.
     *
     * @param code The code to translate languages to.
     * @return True if the language requested could be chosen, false otherwise.
     */
    public static boolean saveLanguage(String code)
    {
        // Only listed codes are stored. The match ignores case, but the code is saved exactly as
        // passed. A null code throws NullPointerException.
        for (int i = 0; i < LANGUAGE_CODES.length; i++)
        {
            if (code.equalsIgnoreCase(LANGUAGE_CODES[i]))
            {
                SoodexApp.getPrefsManager().putString("sp9", code);
                return true;
            }
        }

        return false;
    }

    /**
     * Gets the current language code and applies a new Locale to Resources.
     *
     * @param context Must be a Context or an {@link android.app.Activity}.
     * @return True if the Locale could be applied, false otherwise.
     */
    public static boolean applyLocale(Context context)
    {
        try
        {
            Locale locale = getLocale();

            // Update language.
            Locale.setDefault(locale);
            Resources res = context.getResources();
            Configuration config = new Configuration(res.getConfiguration());
            try
            {
                config.locale = locale;
                res.updateConfiguration(config, res.getDisplayMetrics());
            }
            catch (Exception e)
            {
                // On API 24+, fall back to a configuration context.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    config.setLocale(locale);
                    context.createConfigurationContext(config);
                }
            }

            // Reached once the default Locale is set, even if the inner update threw.
            return true;
        }
        catch (Exception e)
        {
            SoodexApp.logException(e);
        }

        return false;
    }

    /**
     * Gets the current language code and returns the corresponding Locale.<br>
     * If the language code cannot be found, the current device langauge is attempted next.
     * English is selected by default if a device language code cannot be used.
     *
     * @return The Locale corresponding to the language code.
     */
    public static Locale getLocale()
    {
        String languageValue = null;
        try
        {
            languageValue = SoodexApp.getPrefsManager().getString("sp9", null);
            // First run only: use the device language when it is listed, otherwise English, and
            // save the choice so later calls read it back.
            if (languageValue == null)
            {
                languageValue = "en"; // default
                String deviceLang = Locale.getDefault().getLanguage();
                for(int i=0; i < LANGUAGE_CODES.length; i++)
                {
                    // Only the first two letters are compared, so "zh_TW" never matches here and a
                    // Chinese device gets "zh". A language shorter than two characters throws and
                    // ends in the English fallback below.
                    if(deviceLang.substring(0, 2).contains(LANGUAGE_CODES[i]))
                    {
                        languageValue = LANGUAGE_CODES[i];
                        break;
                    }
                }

                SoodexApp.getPrefsManager().putString("sp9", languageValue); // save language for future use
            }
        }
        catch(Exception e)
        {
            Crashlytics.log("languageValue: " + (languageValue == null ? "NULL" : languageValue) + " ERROR:" + (e.getMessage() == null ? "NULL" : e.getMessage()));
            SoodexApp.logException(e);
            // The fallback is not saved, so the next call tries again.
            languageValue = "en";
        }

        Locale locale;
        // "zh_TW" becomes language "zh" with country "TW".
        if(languageValue.length() > 2)
            locale = new Locale(languageValue.substring(0, 2), languageValue.substring(3, 5)); // set country for zh_TW
        else
            locale = new Locale(languageValue);

        return locale;
    }

    /**
     * Get language saved on shared prefs.
     *
     * @return The language code if it exists, "en" otherwise.
     */
    public static String getSavedLanguage()
    {
        // The default is not written; an unset key keeps reading as "en".
        return SoodexApp.getPrefsManager().getString("sp9", "en"); // "en" is default if never used
    }

    /**
     * Gets the the position index of the language currently being used by the app.
     *
     * @return The index as an int, 3  by default (English is the default language).
     */
    public static int getLanguageIndex()
    {
        String languageValue = "en"; // default
        try
        {
            languageValue = getSavedLanguage();
        }
        catch(NullPointerException e) { } // ignore

        for(int i=0; i < LANGUAGE_CODES.length; i++)
        {
            if(LANGUAGE_CODES[i].equalsIgnoreCase(languageValue))
                return i;
        }

        // Must stay equal to the index of "en" in LANGUAGE_CODES.
        return 3; // English default
    }
}
