/*
 * Shows the game settings dialog, where the player can toggle sound and force-mute, pick a theme,
 * open language selection, sign in or out of cloud sync, share the app, open the social page and
 * review ad consent. setupListeners wires every control once after the view exists, and
 * refreshViews redraws the switches, flag, theme buttons and sign-in state from the sound player
 * and stored preferences. It runs again on each resume and after each toggle. Most actions are
 * delegated to MainActivity, so the fragment must be hosted by that activity.
 */
package com.valtetor.sudoku.gui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.google.ads.consent.ConsentStatus;
import com.valtetor.library.CommonUtils;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.services.AnalyticsManager;
import com.valtetor.sudoku.services.GameProgress;
import com.valtetor.sudoku.services.LanguageUtil;
import com.valtetor.sudoku3.R;

public class SetupGameFragment extends DialogFragment {
    public boolean ready = true;
    // LISTENERS
    View.OnClickListener forceMuteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Views without a tag are ignored. The tag itself is the preference key, so this
            // listener can drive any boolean switch whose layout tag names its key.
            if (v.getTag() != null) {
                SoodexApp.getSoundPlayer().playButtonClick();
                String prefsKey = v.getTag().toString();
                // A missing key reads as true, so the first tap stores false. refreshViews draws
                // the force-mute slider from the key sp17a with the same default, so the view's
                // tag must be that key for the slider to follow the toggle.
                boolean boolPref = SoodexApp.getPrefsManager().getBoolean(prefsKey, true);
                // INVERT CURRENT VALUE
                boolPref = !boolPref;
                SoodexApp.getPrefsManager().putBoolean(prefsKey, boolPref);
                // REFRESH VIEW
                refreshViews();
            }
        }
    };
    /**
     * The tag is parsed with Integer.valueOf, so a theme button whose tag is not a whole number
     * would throw NumberFormatException on tap.
     */
    View.OnClickListener themeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // updateThemeButtons disables the button of the active theme. Re-tapping the current
            // theme therefore plays no click and rewrites nothing.
            if (v.getTag() != null && v.isEnabled()) {
                SoodexApp.getSoundPlayer().playButtonClick();
                // The stored index must match the switch in updateThemeButtons: 0 default, 1
                // yellow, 2 blue, 3 green, 4 night.
                SoodexApp.getPrefsManager().putInt("sp_g001", Integer.valueOf(v.getTag().toString()));
                updateThemeButtons();
            }
        }
    };
    /**
     * Time of the last accepted share tap, in epoch milliseconds. Starting at 0 lets the first tap
     * always pass the 3000 ms throttle.
     */
    private long lastShareTime = 0;
    // CLOSE THE FRAGMENT
    private View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The same listener serves the close button, the back text and the root view, so a tap
            // outside the content also closes the dialog. The theme check runs after the back
            // press, so a theme picked here is applied once the dialog is gone.
            SoodexApp.getSoundPlayer().playButtonClick();
            ((MainActivity) getActivity()).handleBackPress();
            // Check if theme has changed while here
            ((MainActivity) getActivity()).refreshThemeIfChanged();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_setup_game, container, false);
        // Makes the host activity's window full screen and transparent so the dialog layout can
        // draw over the game.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Redundant, but just in case
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Wiring needs getView(), which is only set once onCreateView has returned, so it happens
        // here rather than in onCreateView.
        setupListeners();
        // Sets preference sp1b to true each time the settings view is created.
        SoodexApp.getPrefsManager().putBoolean("sp1b", true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Call Garbage Collector
        try {
            // Any failure while recycling is swallowed so view teardown can never throw.
            CommonUtils.recycleView(getView().findViewById(R.id.setupGame_rootView));
        } catch (Exception e) {
        }
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on every resume because sign-in state, language or sound may have changed while
        // another screen was on top.
        refreshViews();
    }

    /**
     * Runs once per view creation. The GDPR block at the end reads its preferences only here, so
     * it is not refreshed on resume.
     */
    private void setupListeners() {
        getView().findViewById(R.id.setupGame_btnClose).setOnClickListener(closeListener);
        getView().findViewById(R.id.setupGame_rootView).setOnClickListener(closeListener);

        // PRESS LANGUAGE BUTTON
        getView().findViewById(R.id.setupGame_btnLanguage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The four tagged fragments are removed before the language screen is added under
                // tag SL, so at most one of them stays stacked under the new screen.
                SoodexApp.getSoundPlayer().playButtonClick();

                // REMOVE
                ((MainActivity) getActivity()).removeFragment("SL", true);
                ((MainActivity) getActivity()).removeFragment("DP", true);
                ((MainActivity) getActivity()).removeFragment("MG", true);
                ((MainActivity) getActivity()).removeFragment("SG", true);
                // REPLACE
                ((MainActivity) getActivity()).replaceFragmentAnimated(new SetupLanguageFragment(), "SL", true, true);
            }
        });
        // TOGGLE SOUND SWITCH
        getView().findViewById(R.id.setupGame_ivSound).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundPlayer().playButtonClick();
                // TOGGLE SOUND
                SoodexApp.getSoundPlayer().toggleEnabled();

                // REFRESH VIEW
                refreshViews();
            }
        });

        // FORCE MUTE SWITCH
        getView().findViewById(R.id.setupGame_ivForceMute).setOnClickListener(forceMuteListener);

        // THEME SELECTION
        getView().findViewById(R.id.setupGame_ivThemeDefault).setOnClickListener(themeListener);
        getView().findViewById(R.id.setupGame_ivThemeYellow).setOnClickListener(themeListener);
        getView().findViewById(R.id.setupGame_ivThemeGreen).setOnClickListener(themeListener);
        getView().findViewById(R.id.setupGame_ivThemeBlue).setOnClickListener(themeListener);
        getView().findViewById(R.id.setupGame_ivThemeNight).setOnClickListener(themeListener);

        // CLOUD SYNC BUTTON
        getView().findViewById(R.id.setupGame_btnSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundPlayer().playButtonClick();
                ((MainActivity) getActivity()).setCloudSyncEnabled(true);
            }
        });

        // CLOUD SYNC OUT BUTTON
        getView().findViewById(R.id.setupGame_btnSignOut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundPlayer().playButtonClick();
                ((MainActivity) getActivity()).setCloudSyncEnabled(false);
            }
        });

        // BUTTON SHARE
        getView().findViewById(R.id.setupGame_tvBtnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap is accepted only more than 3000 ms after the last accepted one. With
                // lastShareTime 10000, a tap at 12000 is ignored and a tap at 13001 opens the
                // chooser and moves lastShareTime to 13001.
                if (System.currentTimeMillis() > lastShareTime + 3000) {
                    lastShareTime = System.currentTimeMillis();
                    SoodexApp.getSoundPlayer().playButtonClick();

                    // LAUNCH SHARE DIALOG
                    String shareSubject = String.format(getString(R.string.SH_subject), getString(R.string.app_name));
                    // SH_text takes two format arguments: the app name, then the store URL from
                    // SoodexApp.getGpUrl().
                    String shareBody = String.format(getString(R.string.SH_text), getString(R.string.app_name), SoodexApp.getGpUrl());
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSubject);
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                    // A chooser lets the user pick any app that accepts plain-text ACTION_SEND.
                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.SH_title)));
                }
            }
        });

        // BUTTON FOLLOW FACEBOOK PAGE
        getView().findViewById(R.id.setupGame_tvBtnFollow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CHECK INTERNET AVAILABLE
                if (SoodexApp.isNetworkConnected()) {
                    Intent intent = null;
                    try {
                        // WORKS ONLY IF FACEBOOK APP IS INSTALLED
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + getString(R.string.FACEBOOK_PAGE_ID)));
                        // Every launch is given FLAG_ACTIVITY_NEW_TASK, and the web fallback below
                        // reuses the same intent with that flag still set.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        // WORKS WITHOUT FACEBOOK APP INSTALLED
                        try {
                            // Only the data URI changes, from the app-scheme page to the web URL.
                            // If this launch also fails, the exception is logged and the method
                            // returns, so neither the preference nor the analytics event below is
                            // recorded.
                            intent.setData(Uri.parse(getString(R.string.FACEBOOK_URL)));
                            getActivity().startActivity(intent);
                        } catch (Exception ex) {
                            SoodexApp.logException(ex);
                            return;
                        }
                    }

                    try {
                        // Reached only after one of the two launches succeeded, so sp_mf001 marks
                        // that the page was actually opened.
                        SoodexApp.getPrefsManager().putBoolean("sp_mf001", true);
                        // LOG EVENT
                        SoodexApp.getAnalyticsManager().trackEvent(AnalyticsManager.HitCategory.SOCIAL, "FB Like");
                    } catch (Exception e) {
                        SoodexApp.logException(e);
                    }

                } else {
                    // SHOW WARNING MESSAGE
                    ((MainActivity) getActivity()).showToast(getString(R.string.errmsg_NoInternet));
                }
            }
        });

        // BUTTON BACK
        getView().findViewById(R.id.setupGame_tvBtnBack).setOnClickListener(closeListener);

        // GPDR CONSENT STATUS
        final String gpdrDateTime = SoodexApp.getPrefsManager().getString("sp_cg014", null);
        // The consent block is shown only when a consent timestamp string is stored under
        // sp_cg014, and that string is displayed as is. The status compares the stored ordinal
        // with ConsentStatus.PERSONALIZED, and a missing sp_cg015 defaults to that ordinal, so it
        // reads as personalized. Any other stored ordinal reads as non-personalized.
        if (gpdrDateTime != null) {
            // SHOW CONSENT STATUS
            getView().findViewById(R.id.setupGame_layGPDR).setVisibility(View.VISIBLE);
            // REFRESH CONSENT STATUS
            if (SoodexApp.getPrefsManager().getInt("sp_cg015", ConsentStatus.PERSONALIZED.ordinal()) == ConsentStatus.PERSONALIZED.ordinal()) {
                ((TextView_Soodex) getView().findViewById(R.id.setupGame_tvGPDRStatus)).setText(getString(R.string.GDPR_personalizedAds));
            } else {
                ((TextView_Soodex) getView().findViewById(R.id.setupGame_tvGPDRStatus)).setText(getString(R.string.GDPR_nonPersonalizedAds));
            }
            // REFRESH TIMESTAMP
            ((TextView_Soodex) getView().findViewById(R.id.setupGame_tvGPDRTimestamp)).setText(gpdrDateTime);
            // UPDATE GPDR CONSENT BUTTON
            getView().findViewById(R.id.setupGame_btnGPDRConsent).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoodexApp.getSoundPlayer().playButtonClick();
                    ((MainActivity) getActivity()).reopenConsentForm();
                    // The dialog dismisses itself after asking the activity to reopen the consent
                    // form.
                    dismiss();
                }
            });
        } else {
            // HIDE CONSENT STATUS
            getView().findViewById(R.id.setupGame_layGPDR).setVisibility(View.GONE);
        }
    }

    /**
     * Public, and called from onResume and after each switch toggle. It reads getView(), so it
     * must run only while the view exists.
     */
    public void refreshViews() {
        // CLOUD SYNC
        if (SoodexApp.getSignedInAccount() != null) {
            ((TextView_Soodex) getView().findViewById(R.id.setupGame_tvSignGoogle)).setText(getString(R.string.GP_connected));
            ((TextView_Soodex) getView().findViewById(R.id.setupGame_tvGoogleProfileDescriptor)).setText(GameProgress.getProfileName());
            // INVISIBLE rather than GONE keeps the space of the hidden button, so swapping sign-in
            // and sign-out does not shift the layout.
            getView().findViewById(R.id.setupGame_btnSignIn).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.setupGame_btnSignOut).setVisibility(View.VISIBLE);
        } else {
            ((TextView_Soodex) getView().findViewById(R.id.setupGame_tvSignGoogle)).setText(getString(R.string.GP_disconnected));
            ((TextView_Soodex) getView().findViewById(R.id.setupGame_tvGoogleProfileDescriptor)).setText("");
            getView().findViewById(R.id.setupGame_btnSignIn).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.setupGame_btnSignOut).setVisibility(View.INVISIBLE);
        }

        // LANGUAGE
        try {
            // LAY FLAG
            getView().findViewById(R.id.setupGame_btnLanguage).setBackgroundResource(LanguageUtil.getFlagResource(getActivity(), LanguageUtil.getLanguageIndex()));
        } catch (Exception e) {
            // If the flag lookup for the current language index throws, the English flag is shown
            // and an IndexOutOfBoundsException is logged in its place.
            getView().findViewById(R.id.setupGame_btnLanguage).setBackgroundResource(R.drawable.icb_flag_en);
            SoodexApp.logException(new IndexOutOfBoundsException("Flag icon not found!"));
        }

        // TOGGLE SOUND SWITCH
        if (SoodexApp.getSoundPlayer().isEnabled()) {
            ((ImageView) getView().findViewById(R.id.setupGame_ivSound)).setImageResource(R.drawable.ic_slider_on);
        } else {
            ((ImageView) getView().findViewById(R.id.setupGame_ivSound)).setImageResource(R.drawable.ic_slider_off);
        }

        // FORCE MUTE SWITCH
        if (SoodexApp.getPrefsManager().getBoolean("sp17a", true)) {
            ((ImageView) getView().findViewById(R.id.setupGame_ivForceMute)).setImageResource(R.drawable.ic_slider_on);
        } else {
            ((ImageView) getView().findViewById(R.id.setupGame_ivForceMute)).setImageResource(R.drawable.ic_slider_off);
        }

        // THEME SELECTION
        updateThemeButtons();
    }

    /**
     * Every theme button is first re-enabled, then only the one matching the stored index is
     * disabled. That disabled state is both the selection marker and the guard in themeListener.
     */
    private void updateThemeButtons() {
        getView().findViewById(R.id.setupGame_ivThemeDefault).setEnabled(true);
        getView().findViewById(R.id.setupGame_ivThemeYellow).setEnabled(true);
        getView().findViewById(R.id.setupGame_ivThemeGreen).setEnabled(true);
        getView().findViewById(R.id.setupGame_ivThemeBlue).setEnabled(true);
        getView().findViewById(R.id.setupGame_ivThemeNight).setEnabled(true);
        switch (SoodexApp.getPrefsManager().getInt("sp_g001", 0)) {
            case 0:
                getView().findViewById(R.id.setupGame_ivThemeDefault).setEnabled(false);
                break;
            case 1:
                getView().findViewById(R.id.setupGame_ivThemeYellow).setEnabled(false);
                break;
            case 2:
                getView().findViewById(R.id.setupGame_ivThemeBlue).setEnabled(false);
                break;
            case 3:
                getView().findViewById(R.id.setupGame_ivThemeGreen).setEnabled(false);
                break;
            case 4:
                getView().findViewById(R.id.setupGame_ivThemeNight).setEnabled(false);
                break;
            // A stored index outside 0–4 leaves all five buttons enabled, so no theme appears
            // selected.
            default:
                break;
        }
    }
}
