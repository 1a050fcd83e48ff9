/*
 * Plays short raw sound effects, each through a new MediaPlayer that releases itself when playback
 * completes or fails. Every play method delegates to playRaw, which plays only when isEnabled is
 * true. The enabled flag is read once from the "sp25" preference, which defaults to true, and
 * cached in a static field shared by all instances. toggleEnabled flips that cached value and
 * persists it.
 */
package com.valtetor.sudoku.services;

import android.content.Context;
import android.media.MediaPlayer;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku3.R;

/**
 * Plays all app sound resources.
 */
public class SoundPlayer
{
    /**
     * Null means the setting has not been loaded yet; after the first read every instance uses the
     * cached value.
     */
    private static Boolean soundEnabled;
    private Context context;

    public SoundPlayer(Context context)
    {
        this.context = context;
    }

    /**
     * Checks if sound effects are enabled in the Settings screen.<br>
     * This is the method used by all methods to play/ignore sounds.
     */
    public boolean isEnabled()
    {
        if (soundEnabled == null)
        {
            if (SoodexApp.getPrefsManager() != null)
            {
                soundEnabled = SoodexApp.getPrefsManager().getBoolean("sp25", true);
            }
            else
            {
                // This false is cached, so later calls do not read the preference again until
                // toggleEnabled changes the value.
                soundEnabled = false;
            }
        }

        return soundEnabled;
    }

    /**
     * Turns sound ON/OFF from the Settings screen.
     */
    public void toggleEnabled()
    {
        if (soundEnabled == null)
        {
            // Loads the stored value first, so the toggle flips the saved setting; for example, a
            // stored true is written back as false.
            soundEnabled = SoodexApp.getPrefsManager().getBoolean("sp25", true);
        }

        boolean toggle = !soundEnabled;
        SoodexApp.getPrefsManager().putBoolean("sp25", toggle);

        // The cache is updated after the write, so isEnabled reflects the new state at once
        // without reading prefs again.
        soundEnabled = toggle;
    }

    public void playIntro()
    {
        playRaw(R.raw.intro);
    }

    public void playButtonClick()
    {
        playRaw(R.raw.btn_click);
    }

    public void playHint()
    {
        playRaw(R.raw.btn_hint);
    }

    public void playWon()
    {
        playRaw(R.raw.won);
    }

    public void playLost()
    {
        playRaw(R.raw.lost);
    }

    public void playRight()
    {
        playRaw(R.raw.right);
    }

    public void playWrong()
    {
        playRaw(R.raw.wrong);
    }

    public void playCoins()
    {
        playRaw(R.raw.coins);
    }

    /**
     * Helper method for creating and starting a new MediaPlayer.<br>
     * Events handled: {@link MediaPlayer.OnCompletionListener}, {@link MediaPlayer.OnErrorListener}
     *
     * @param resId The Resource Id of the sound effect to be played.
     */
    private void playRaw(int resId)
    {
        if (isEnabled())
        {
            try
            {
                // MediaPlayer.create returns null when it fails; the next call then throws, and
                // the catch below logs it.
                MediaPlayer mPlayer = MediaPlayer.create(context, resId);

                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    @Override
                    public void onCompletion(MediaPlayer mp)
                    {
                        if (mp != null)
                        {
                            // A new player is created for every sound, so each one must release
                            // its own native resources when it finishes.
                            mp.reset();
                            mp.release();
                        }
                    }
                });

                mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
                {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra)
                    {
                        SoodexApp.logException(new Exception("What: " + String.valueOf(what) + " extra: " + String.valueOf(extra)));
                        if (mp != null)
                        {
                            mp.reset();
                            mp.release();
                        }

                        // Returning true marks the error as handled, so the completion listener
                        // does not run again on the released player.
                        return true;
                    }
                });

                mPlayer.start();
            } catch (Exception e)
            {
                SoodexApp.logException(e);
            }
        }
    }
}
