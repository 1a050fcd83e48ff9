/*
 * Lists the supported languages as table rows, each tagged with its language code and labelled in
 * its own language, and saves the one the user taps. populateLanguages builds the rows when the
 * view is created. A one-shot pre-draw listener then calls refreshSelection, once layout has given
 * row positions, to highlight the saved language, scroll to it and translate the header. Closing
 * by any path tears the view down, which clears preference sp10 and asks MainActivity to check for
 * a language change.
 */
package com.valtetor.sudoku.gui;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.crashlytics.android.Crashlytics;
import com.valtetor.library.CommonUtils;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.services.LanguageUtil;
import com.valtetor.sudoku3.R;

import java.util.Locale;

public class SetupLanguageFragment extends DialogFragment {

    private View rootView;
    /**
     * Tapping the language that is already saved (compared case-insensitively) just closes the
     * dialog. Any other language is saved first and the fragment tagged SL is removed through the
     * activity.
     */
    View.OnClickListener languageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                SoodexApp.getSoundPlayer().playButtonClick();
                // APPLY LANGUAGE CHANGES
                if (!LanguageUtil.getSavedLanguage().equalsIgnoreCase(v.getTag().toString())) {
                    // SAVE SELECTED LANGUAGE
                    LanguageUtil.saveLanguage(v.getTag().toString());
                    ((MainActivity) getActivity()).removeFragment("SL", true);
                }

                // Failures from dismiss are ignored, since the removal above may already have
                // taken the fragment away.
                try {
                    dismiss();
                } catch (Exception e) {
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field because setupButtons, populateLanguages and refreshSelection look up
        // views through it rather than getView().
        rootView = inflater.inflate(R.layout.fragment_setup_language, container, false);
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The rows must exist before the pre-draw listener runs, since refreshSelection finds them
        // by tag.
        populateLanguages();
        setupButtons();
        // IMPORTANT: Scroll to selected language only when view is completely drawn
        view.findViewById(R.id.setupLang_tblLanguages).getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    // isAdded guards against a frame drawn after the fragment is detached. The
                    // listener removes itself, so the highlight and scroll happen once, at the
                    // first frame, when getTop() holds a laid-out value instead of 0.
                    public boolean onPreDraw() {
                        if (isAdded()) {
                            try {
                                getView().findViewById(R.id.setupLang_tblLanguages).getViewTreeObserver().removeOnPreDrawListener(this);
                            } catch (Exception ex) {
                            }
                            refreshSelection(true);
                        }
                        // Returning true lets the frame draw; false would cancel it.
                        return true;
                    }
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs on every teardown, whether the dialog closed by a row tap, the close button or an
        // outside tap.
        SoodexApp.getPrefsManager().putBoolean("sp10", false);
        ((MainActivity) getActivity()).checkLanguageChange();

        // Call Garbage Collector
        try {
            CommonUtils.recycleView(rootView.findViewById(R.id.setupLang_rootView));
        } catch (Exception e) {
        }
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }


    /**
     * Closing goes through MainActivity.handleBackPress. The outside-tap handler plays no click
     * sound, unlike the close button.
     */
    private void setupButtons() {

        // BUTTON CLOSE
        rootView.findViewById(R.id.setupLang_btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundPlayer().playButtonClick();
                ((MainActivity) getActivity()).handleBackPress();
            }
        });

        // CLOSE ON TOUCH OUTSIDE
        rootView.findViewById(R.id.setupLang_rootView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).handleBackPress();
            }
        });
    }

    /**
     * Builds one row per index from 0 to LANGUAGE_COUNT - 1. Each row's text comes from a
     * Resources object configured for that row's locale.
     */
    private void populateLanguages() {

        TableLayout languageTable = (TableLayout) rootView.findViewById(R.id.setupLang_tblLanguages);
        // REMOVE VIEWS IF POPULATED PREVIOUSLY
        if (languageTable.getChildCount() > 0) {
            // Clearing first keeps a second call from appending duplicate rows.
            languageTable.removeAllViews();
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        TableRow tableRow;
        ImageView flag;
        String languageNotAvailable = getString(R.string.SL_localeNotAvailable);

        for (int i = 0; i < LanguageUtil.LANGUAGE_COUNT; i++) {

            // CREATE ROW
            tableRow = (TableRow) inflater.inflate(R.layout.row_language, null, false);
            flag = (ImageView) tableRow.findViewById(R.id.rowLanguage_ivFlag);
            try {
                // If the flag resource cannot be found, the stack trace is printed and the row is
                // still added, without a flag.
                flag.setImageResource(LanguageUtil.getFlagResource(getActivity(), i));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // SET CODE
            tableRow.setTag(LanguageUtil.getLanguageCode(i));

            // The tag set just above is what both languageListener and refreshSelection read.
            tableRow.setOnClickListener(languageListener);

            // INSTANCIATE RESOURCES
            Configuration newConfiguration = new Configuration(getResources().getConfiguration());
            String languageCode = LanguageUtil.getLanguageCode(i).toString();

            // Codes longer than two characters are taken as language, separator, country. For
            // example "pt_BR" gives language "pt" from characters 0–1 and country "BR" from
            // characters 3–4, so such codes need at least five characters.
            if (languageCode.length() > 2) {
                newConfiguration.locale = new Locale(languageCode.substring(0, 2), languageCode.substring(3, 5));
            } else {
                newConfiguration.locale = new Locale(languageCode);
            }

            // A context of its own, so the activity's shared assets keep their language.
            Resources res = getActivity().createConfigurationContext(newConfiguration).getResources();
            // SET TEXT
            String text = res.getString(R.string.SL_languageDescription);
            // Mark locales without their own description as not available
            if(i != 3 && text.equalsIgnoreCase("English")) {
                // Index 3 is exempt, so its row may read English. Any other row whose text is
                // English, ignoring case, is relabelled as not available and disabled, and a
                // disabled row performs no click, so it cannot be selected.
                text = languageNotAvailable;
                tableRow.setEnabled(false);
            }
            // On Marshmallow and later the custom text view shows the description. Older versions
            // hide it and use the plain TextView instead.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ((TextView_Soodex) tableRow.findViewById(R.id.rowLanguage_tvDescription)).setText(text);
            } else {
                tableRow.findViewById(R.id.rowLanguage_tvDescription).setVisibility(View.GONE);
                // POPULATE
                tableRow.findViewById(R.id.rowLanguage_tvDescriptionLegacy).setVisibility(View.VISIBLE);
                ((TextView) tableRow.findViewById(R.id.rowLanguage_tvDescriptionLegacy)).setText(text);
            }

            // ADD VIEWS
            languageTable.addView(tableRow);

        }
    }

    /**
     * Needs rootView and the rows from populateLanguages, and reads the saved language on each
     * call.
     */
    private void refreshSelection(boolean scrollToSelection) {

        if (rootView != null) {
            TableRow tableRow;
            // GET REFERENCE TO TABLE ROWS
            TableLayout languageTable = (TableLayout) rootView.findViewById(R.id.setupLang_tblLanguages);
            for (int i = 0; i < LanguageUtil.LANGUAGE_COUNT; i++) {
                try {
                    // findViewWithTag matches by equals, so the code from getLanguageCode must
                    // compare equal to the row's stored tag. A missing row throws inside the try,
                    // and the index is logged before moving on.
                    tableRow = (TableRow) languageTable.findViewWithTag(LanguageUtil.getLanguageCode(i));
                    // LAY BACKGROUND ACCORDING TO LOADED LANGUAGE
                    if (LanguageUtil.getSavedLanguage().equalsIgnoreCase(tableRow.getTag().toString())) {
                        tableRow.setBackgroundResource(R.drawable.frame_purple);
                        // AUTOSCROLL
                        if (scrollToSelection) {
                            // Jumps straight to the row's top, with no smooth scrolling.
                            rootView.findViewById(R.id.setupLang_svLanguages).scrollTo(0, tableRow.getTop());
                        }
                    } else {
                        // Resource 0 clears the background, so a row highlighted earlier loses its
                        // frame.
                        tableRow.setBackgroundResource(0);
                    }
                } catch (Exception ex) {
                    Crashlytics.log("Valor i: " + String.valueOf(i));
                    SoodexApp.logException(ex);
                }
            }

            // REFRESH DESCRIPTION TEXTS
            Configuration newConfiguration = new Configuration(getResources().getConfiguration());
            // The header uses the saved locale from LanguageUtil rather than the activity's
            // configuration, so it shows in the chosen language.
            newConfiguration.locale = LanguageUtil.getLocale();
            Resources res = getActivity().createConfigurationContext(newConfiguration).getResources();
            // ONLY FILL IN TITLE AND SELECT LANGUAGE
            try {
                ((TextView_Soodex) rootView.findViewById(R.id.setupLang_tvTitle)).setText(res.getString(R.string.SL_title));
                ((TextView_Soodex) rootView.findViewById(R.id.setupLang_tvSelected)).setText(res.getString(R.string.SL_selectLanguage));
            } catch (Exception ex) {
                // Logs whether the title view or the title string was null, to tell which lookup
                // failed, before the exception is logged.
                Crashlytics.log("View null?:" + (rootView.findViewById(R.id.setupLang_tvTitle) == null ? "true" : "false"));
                Crashlytics.log("String null?:" + (res.getString(R.string.SL_title) == null ? "true" : "false"));
                SoodexApp.logException(ex);
            }

        }
    }

}
