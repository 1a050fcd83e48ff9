/*
 * Resolves Android resource ids for a cross-promotion ad by building resource names from the
 * chosen variant's entry in adNames and looking each one up with getIdentifier in the app's
 * package. A variant of 0 means none has been chosen yet, so whichever getter runs first picks a
 * random entry from variants, and every later getter reuses that choice. Each lookup returns 0 on
 * any exception. isMediationAppInstalled reads a package name from the string found by
 * getMediationUriId and asks PackageManager whether that package exists.
 */
package com.valtetor.sudoku.data;

import android.content.Context;
import android.content.pm.PackageManager;

import com.valtetor.sudoku.SoodexApp;

import java.util.Random;

public class AdResolver {

    /**
     * 0 means no variant has been chosen yet; any other value is used as an index into adNames.
     */
    private int variant = 0;
    private Context context;
    /**
     * Entry 0 is null, so a variant of 0 never forms a resource name; the getters replace it with
     * a random pick first.
     */
    private static final String [] adNames = {null, "hangman", "qml", "sudoku", "hangman2", "hangman2h", "finddiff", "sudoku2", "wordsearch", "wordsearch2"};
    /**
     * These are the candidates for the random pick, and each must be a valid index into adNames.
     */
    public static final int[] variants = new int[]{ 7, 9 };

    public AdResolver (Context context)
    {
        this.context = context;
    }

    /**
     * The id is not range-checked; one outside adNames makes every getter throw internally and
     * return 0 or false.
     */
    public void setVariant(int id)
    {
        variant = id;
    }

    public void pickRandomVariant()
    {
        Random r = new Random();
        // nextInt(2) yields 0 or 1, so the variant becomes 7 or 9.
        variant = variants[r.nextInt(variants.length)];
    }

    public int getAnimatedAdId()
    {
        try
        {
            if (variant == 0)
                pickRandomVariant();

            // For example, variant 7 looks up "ani_ad_sudoku2"; getIdentifier returns 0 when no
            // drawable has that name.
            return context.getResources().getIdentifier("ani_ad_" + adNames[variant], "drawable", SoodexApp.getAppPackageName());
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    public int getMediationUriId()
    {
        try
        {
            if (variant == 0)
                pickRandomVariant();

            // For example, variant 9 looks up the string "MG_wordsearch2URI".
            return context.getResources().getIdentifier("MG_" + adNames[variant] + "URI", "string", SoodexApp.getAppPackageName());
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    public int getMediationNameId()
    {
        try
        {
            if (variant == 0)
                pickRandomVariant();

            return context.getResources().getIdentifier("MG_" + adNames[variant], "string", SoodexApp.getAppPackageName());
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    public int getMediationDescId()
    {
        try
        {
            if (variant == 0)
                pickRandomVariant();

            return context.getResources().getIdentifier("MG_" + adNames[variant] + "Desc", "string", SoodexApp.getAppPackageName());
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    public int getAdImageId(int orientation)
    {
        try
        {
            if (variant == 0)
                pickRandomVariant();

            // The orientation is appended in decimal, so variant 7 with orientation 1 looks up
            // "ad_sudoku2_1".
            return context.getResources().getIdentifier("ad_" + adNames[variant] + "_" + String.valueOf(orientation), "drawable", SoodexApp.getAppPackageName());
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    public boolean isMediationAppInstalled()
    {
        try
        {
            if (variant == 0)
                pickRandomVariant();

            // If no URI string exists, the id is 0 and getString throws
            // Resources.NotFoundException, which the outer catch turns into false.
            String packageName = context.getString(getMediationUriId());
            PackageManager pm = context.getPackageManager();

            try {
                // The result is ignored; only whether NameNotFoundException is thrown decides if
                // the package counts as installed.
                pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
                return true;

            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
