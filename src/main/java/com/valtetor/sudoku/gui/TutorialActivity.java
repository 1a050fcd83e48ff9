/*
 * Runs a step-by-step tutorial whose progress is stored as an int preference "tut_001": steps 1–9
 * are shown, and 10 marks the tutorial as done. On every resume, showStep reads that value, clamps
 * it to 1–9, and updates the board, the title, and a description taken from string resources named
 * after the step. Marked ranges in that description are bolded or colored using offsets from
 * splitDescription and colors from getStepColors. Next moves one step on, and Skip asks for
 * confirmation before jumping to step 9. Step 9 swaps the board for three validation options,
 * stored as "sp16b" 1–3. Save and Back leave only once a valid option is stored.
 */
package com.valtetor.sudoku.gui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.InflateException;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.crashlytics.android.Crashlytics;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.gui.tools.SudokuBoardTutorial;
import com.valtetor.sudoku.services.LanguageUtil;
import com.valtetor.sudoku3.R;

import io.fabric.sdk.android.Fabric;

public class TutorialActivity extends FragmentActivity {

    /**
     * Set only when the user confirms Skip; Save uses it to choose which analytics event to log.
     */
    private boolean skipped = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crashlytics is set up only if Fabric has not already been initialized.
        if(!Fabric.isInitialized()){
            Fabric.with(this, new Crashlytics());
        }
        LanguageUtil.applyLocale(this);
        // Window features must be requested before setContentView, which is why this comes before
        // the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideSystemUi();
        setTitle(R.string.app_name);
        // The theme is applied before setContentView so the layout inflates with its attributes,
        // including the one selectValidationOption resolves.
        applyTheme();
        LanguageUtil.applyLocale(this);

        // Set the content view
        try {
            setContentView(R.layout.activity_tutorial);
        } catch (OutOfMemoryError e) {
            // Both inflation failures are handled the same way: show a low-memory toast, finish,
            // restart the app, log, and skip the setup of the missing layout.
            SoodexApp.showToast(this, getString(R.string.errmsg_low_memory));
            finish();
            SoodexApp.restartApp();
            SoodexApp.logException(e);
            return;
        } catch (InflateException ie) {
            SoodexApp.showToast(this, getString(R.string.errmsg_low_memory));
            finish();
            SoodexApp.restartApp();
            SoodexApp.logException(ie);
            return;
        }

        // Setup the listeners
        setupListeners();
    }

    @Override
    public void onBackPressed() {
        // Before step 9, Back acts like the Skip button and opens the confirmation dialog. From
        // step 9 on, it leaves only if a validation mode is stored; otherwise checkValidationMode
        // highlights the options and shows a toast.
        if(SoodexApp.getPrefsManager().getInt("tut_001", 1) < 9)
            findViewById(R.id.tutorial_tvBtnSkip).performClick();
        else if(checkValidationMode())
            super.onBackPressed();
    }

    private void setupListeners(){
        // The cast requires the layout's board view to be a SudokuBoardTutorial; it is marked
        // final so the click listeners below can capture it.
        final SudokuBoardTutorial sudokuBoard = (SudokuBoardTutorial) findViewById(R.id.tutorial_sudokuBoard);
        sudokuBoard.setBackgroundColorSelected(Color.CYAN);

        findViewById(R.id.tutorial_tvBtnSkip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundPlayer().playButtonClick();
                YesNoDialog confirmationDialog = new YesNoDialog();
                Bundle bundle = new Bundle();
                bundle.putInt("dialogType", 5);
                bundle.putString("dialogTitle", getString(R.string.TU_skipConfirmationTitle));
                bundle.putString("dialogText", getString(R.string.TU_skipConfirmationDescription));
                confirmationDialog.setArguments(bundle);
                confirmationDialog.setListener(new YesNoDialog.ResultListener() {
                    @Override
                    public void onResult(int result) {
                        // Only result 1 is treated as confirmation; any other result leaves the
                        // stored step unchanged.
                        if(result == 1){
                            skipped = true;
                            // Jumping straight to 9 makes showStep switch to the validation
                            // controls.
                            SoodexApp.getPrefsManager().putInt("tut_001", 9);
                            showStep();
                        }
                    }
                });
                showDialog(confirmationDialog, "DIALOG", false, true);
            }
        });

        findViewById(R.id.tutorial_tvBtnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundPlayer().playButtonClick();
                // The stored value is not capped here; showStep clamps what it shows to 9 and
                // hides this button from step 9 on.
                int step = SoodexApp.getPrefsManager().getInt("tut_001", 1) + 1;
                SoodexApp.getPrefsManager().putInt("tut_001", step);
                showStep();
            }
        });

        findViewById(R.id.tutorial_tvBtnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundPlayer().playButtonClick();
                if(checkValidationMode()){
                    // 10 lies above the displayed range, so it marks completion, while showStep
                    // would still clamp it to 9 if shown.
                    SoodexApp.getPrefsManager().putInt("tut_001", 10);
                    if(skipped) SoodexApp.logEventWithBundle("sdx_tutorialSkipped", null);
                    else SoodexApp.logEventWithBundle("sdx_tutorialFinished", null);
                    finish();
                }
            }
        });

        // The three option layouts share one listener that tells them apart by view tag.
        findViewById(R.id.tutorial_laySolution).setOnClickListener(optionClickListener);
        findViewById(R.id.tutorial_layRules).setOnClickListener(optionClickListener);
        findViewById(R.id.tutorial_layNone).setOnClickListener(optionClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding from the stored step on every resume restores progress after the activity
        // returns to the foreground.
        showStep();
        hideSystemUi();
    }

    private void showStep(){
        int tutorialStep = SoodexApp.getPrefsManager().getInt("tut_001", 1);
        // Clamping example: a stored 10 (finished) or 12 displays as step 9, and 0 displays as
        // step 1.
        if (tutorialStep < 1) tutorialStep = 1;
        if (tutorialStep > 9) tutorialStep = 9;
        ((SudokuBoardTutorial)findViewById(R.id.tutorial_sudokuBoard)).setTutorialStep(tutorialStep);

        ((TextView_Soodex)findViewById(R.id.tutorial_tvStepTitle)).setText(
                getResources().getIdentifier("TU_0" + tutorialStep + "Title", "string", SoodexApp.getAppPackageName()));

        // Set the description highlighting the most important notes
        String text = getString(getResources().getIdentifier("TU_0" + tutorialStep + "Description", "string", SoodexApp.getAppPackageName()));
        // colors[i] paints the i-th marked range of the description, so its order must match the
        // order of the markers in the text.
        int[] colors = getStepColors(tutorialStep);
        // Steps 2, 4 and 9 use the default branch and show plain text. Steps 1, 3 and 5 have three
        // ranges, 6 has two, 7 has six and 8 has four. In every styled case only the first range
        // is also bold.
        switch (tutorialStep){
            default:
                ((TextView_Soodex)findViewById(R.id.tutorial_tvStepDescription)).setText(text);
                break;
            case 1:
            case 3:
                // chunks[0] is the text without markers, and chunks[1+2i] and chunks[2+2i] are the
                // start and exclusive end of range i, stored as strings and parsed back with
                // Integer.valueOf.
                String[] chunks = splitDescription(text, 3);
                SpannableString spannable = new SpannableString(chunks[0]);
                spannable.setSpan(new StyleSpan(Typeface.BOLD), Integer.valueOf(chunks[1]), Integer.valueOf(chunks[2]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(colors[0]), Integer.valueOf(chunks[1]), Integer.valueOf(chunks[2]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(colors[1]), Integer.valueOf(chunks[3]), Integer.valueOf(chunks[4]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(colors[2]), Integer.valueOf(chunks[5]), Integer.valueOf(chunks[6]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ((TextView_Soodex)findViewById(R.id.tutorial_tvStepDescription)).setText(spannable);
                break;
            case 5:
                chunks = splitDescription(text, 3);
                spannable = new SpannableString(chunks[0]);
                spannable.setSpan(new StyleSpan(Typeface.BOLD), Integer.valueOf(chunks[1]), Integer.valueOf(chunks[2]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(colors[0]), Integer.valueOf(chunks[1]), Integer.valueOf(chunks[2]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(colors[1]), Integer.valueOf(chunks[3]), Integer.valueOf(chunks[4]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(colors[2]), Integer.valueOf(chunks[5]), Integer.valueOf(chunks[6]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ((TextView_Soodex)findViewById(R.id.tutorial_tvStepDescription)).setText(spannable);
                break;
            case 6:
                chunks = splitDescription(text, 2);
                spannable = new SpannableString(chunks[0]);
                spannable.setSpan(new StyleSpan(Typeface.BOLD), Integer.valueOf(chunks[1]), Integer.valueOf(chunks[2]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(colors[0]), Integer.valueOf(chunks[1]), Integer.valueOf(chunks[2]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(colors[1]), Integer.valueOf(chunks[3]), Integer.valueOf(chunks[4]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ((TextView_Soodex)findViewById(R.id.tutorial_tvStepDescription)).setText(spannable);
                break;
            case 7:
                chunks = splitDescription(text, 6);
                spannable = new SpannableString(chunks[0]);
                spannable.setSpan(new StyleSpan(Typeface.BOLD), Integer.valueOf(chunks[1]), Integer.valueOf(chunks[2]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(colors[0]), Integer.valueOf(chunks[1]), Integer.valueOf(chunks[2]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(colors[1]), Integer.valueOf(chunks[3]), Integer.valueOf(chunks[4]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(colors[2]), Integer.valueOf(chunks[5]), Integer.valueOf(chunks[6]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(colors[3]), Integer.valueOf(chunks[7]), Integer.valueOf(chunks[8]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(colors[4]), Integer.valueOf(chunks[9]), Integer.valueOf(chunks[10]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(colors[5]), Integer.valueOf(chunks[11]), Integer.valueOf(chunks[12]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ((TextView_Soodex)findViewById(R.id.tutorial_tvStepDescription)).setText(spannable);
                break;
            case 8:
                chunks = splitDescription(text, 4);
                spannable = new SpannableString(chunks[0]);
                spannable.setSpan(new StyleSpan(Typeface.BOLD), Integer.valueOf(chunks[1]), Integer.valueOf(chunks[2]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(colors[0]), Integer.valueOf(chunks[1]), Integer.valueOf(chunks[2]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(colors[1]), Integer.valueOf(chunks[3]), Integer.valueOf(chunks[4]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(colors[2]), Integer.valueOf(chunks[5]), Integer.valueOf(chunks[6]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(colors[3]), Integer.valueOf(chunks[7]), Integer.valueOf(chunks[8]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ((TextView_Soodex)findViewById(R.id.tutorial_tvStepDescription)).setText(spannable);
                break;
        }

        // Show controls accordingly
        if(tutorialStep >= 9){
            findViewById(R.id.tutorial_sudokuBoard).setVisibility(View.INVISIBLE);
            findViewById(R.id.tutorial_layValidationOptions).setVisibility(View.VISIBLE);
            findViewById(R.id.tutorial_tvBtnSkip).setVisibility(View.INVISIBLE);
            findViewById(R.id.tutorial_tvBtnSave).setVisibility(View.VISIBLE);
            findViewById(R.id.tutorial_tvBtnNext).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds the colors for a step's marked ranges, and for steps 1, 3, 5, 7 and 8 the order
     * depends on LanguageUtil.getLanguageIndex(). Language index 9 swaps rows and columns in most
     * steps; step 1 also special-cases 14, and step 8 groups indexes 6, 10, 14, 19 and 20.
     */
    private int[] getStepColors(int step){
        // Six slots cover the largest case, step 7. Unused slots, and every slot for steps without
        // a case, stay 0.
        int[] colors = new int[6];
        switch (step) {
            case 1:
                switch (LanguageUtil.getLanguageIndex()){
                    case 9:
                        colors[0] = getResources().getColor(R.color.tutorial_regions);
                        colors[1] = getResources().getColor(R.color.tutorial_cols);
                        colors[2] = getResources().getColor(R.color.tutorial_rows);
                        break;
                    case 14:
                        colors[0] = getResources().getColor(R.color.tutorial_regions);
                        colors[1] = getResources().getColor(R.color.tutorial_rows);
                        colors[2] = getResources().getColor(R.color.tutorial_cols);
                        break;
                    default:
                        colors[0] = getResources().getColor(R.color.tutorial_rows);
                        colors[1] = getResources().getColor(R.color.tutorial_cols);
                        colors[2] = getResources().getColor(R.color.tutorial_regions);
                        break;
                }
                break;
            case 3:
                if(LanguageUtil.getLanguageIndex() == 9){
                    colors[0] = getResources().getColor(R.color.tutorial_cols);
                    colors[1] = getResources().getColor(R.color.tutorial_rows);
                    colors[2] = getResources().getColor(R.color.tutorial_regions);
                } else {
                    colors[0] = getResources().getColor(R.color.tutorial_rows);
                    colors[1] = getResources().getColor(R.color.tutorial_cols);
                    colors[2] = getResources().getColor(R.color.tutorial_regions);
                }
                break;
            case 5:
                if(LanguageUtil.getLanguageIndex() == 9){
                    colors[0] = getResources().getColor(R.color.tutorial_cols);
                    colors[1] = getResources().getColor(R.color.tutorial_rows);
                    colors[2] = getResources().getColor(R.color.tutorial_cols);
                } else {
                    colors[0] = getResources().getColor(R.color.tutorial_rows);
                    colors[1] = getResources().getColor(R.color.tutorial_cols);
                    colors[2] = getResources().getColor(R.color.tutorial_cols);
                }
                break;
            case 6:
                colors[0] = getResources().getColor(R.color.tutorial_regions);
                colors[1] = getResources().getColor(R.color.tutorial_regions);
                break;
            case 7:
                if(LanguageUtil.getLanguageIndex() == 9){
                    colors[0] = getResources().getColor(R.color.tutorial_cols);
                    colors[1] = getResources().getColor(R.color.tutorial_rows);
                    colors[2] = getResources().getColor(R.color.tutorial_regions);
                    colors[3] = getResources().getColor(R.color.tutorial_cols);
                    colors[4] = getResources().getColor(R.color.tutorial_rows);
                    colors[5] = getResources().getColor(R.color.tutorial_regions);
                } else {
                    colors[0] = getResources().getColor(R.color.tutorial_rows);
                    colors[1] = getResources().getColor(R.color.tutorial_cols);
                    colors[2] = getResources().getColor(R.color.tutorial_regions);
                    colors[3] = getResources().getColor(R.color.tutorial_rows);
                    colors[4] = getResources().getColor(R.color.tutorial_cols);
                    colors[5] = getResources().getColor(R.color.tutorial_regions);
                }
                break;
            case 8:
                switch (LanguageUtil.getLanguageIndex()){
                    case 6:
                    case 10:
                    case 14:
                    case 19:
                    case 20:
                        colors[0] = getResources().getColor(R.color.tutorial_regions);
                        colors[1] = getResources().getColor(R.color.tutorial_rows);
                        colors[2] = getResources().getColor(R.color.tutorial_cols);
                        colors[3] = getResources().getColor(R.color.tutorial_regions);
                        break;
                    case 9:
                        colors[0] = getResources().getColor(R.color.tutorial_regions);
                        colors[1] = getResources().getColor(R.color.tutorial_cols);
                        colors[2] = getResources().getColor(R.color.tutorial_rows);
                        colors[3] = getResources().getColor(R.color.tutorial_regions);
                        break;
                    default:
                        colors[0] = getResources().getColor(R.color.tutorial_rows);
                        colors[1] = getResources().getColor(R.color.tutorial_cols);
                        colors[2] = getResources().getColor(R.color.tutorial_regions);
                        colors[3] = getResources().getColor(R.color.tutorial_regions);
                        break;
                }
        }
        return colors;
    }

    /**
     * Strips pairs of '|' markers from the description and records where each marked range sits in
     * the stripped text. Example with bolds = 2 and "Use |rows| and |cols|.": the result is "Use
     * rows and cols." with ranges 4–8 ("rows") and 13–17 ("cols").
     */
    private String[] splitDescription(String description, int bolds){
        // Sized as one text slot plus a start and an end for each range: 2 × bolds + 1.
        String[] chunk = new String[bolds*2+1];
        String desc = description;
        try{
            int index1, index2;
            for(int i = 0; i < bolds; i++){
                // If the text has fewer '|' than 2 × bolds, indexOf returns -1 and substring
                // throws. The catch then logs it, leaving the remaining entries null and chunk[0]
                // as of the last full iteration.
                index1 = desc.indexOf("|");
                desc = desc.substring(0, index1) + desc.substring(index1 + 1, desc.length()); // Removes the first |
                // Searched after the opening bar is removed, so index2 is the exclusive end of the
                // range in the final text. Later pairs are likewise measured after all earlier
                // bars are gone.
                index2 = desc.indexOf("|");
                desc = desc.substring(0, index2) + desc.substring(index2 + 1, desc.length()); // Removes the first |
                // Rewritten each iteration, so after the loop it holds the text with every
                // processed marker removed.
                chunk[0] = desc;
                chunk[1+2*i] = String.valueOf(index1);
                chunk[2+2*i] = String.valueOf(index2);
            }
        } catch (Exception e){
            SoodexApp.logMessage("SpanError", e.getMessage());
            SoodexApp.logException(e);
        }
        return chunk;
    }

    private boolean checkValidationMode(){
        // Default 0 counts as unset; only 1–3 are accepted.
        int validationMode = SoodexApp.getPrefsManager().getInt("sp16b", 0);
        if(validationMode < 1 || validationMode > 3) {
            // Tints the options area with the red overlay so the user sees what must be chosen.
            findViewById(R.id.tutorial_layValidationOptions).setBackgroundColor(getResources().getColor(R.color.red_overlay));
            SoodexApp.showToast(TutorialActivity.this, getString(R.string.GS_validationMode));
            return false;
        } return true;
    }

    View.OnClickListener optionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getTag() != null){
                SoodexApp.getSoundPlayer().playButtonClick();
                // A tag of "rules" maps to 2, "none" to 3, and any other non-null tag to 1. Views
                // without a tag are ignored, with no sound and no save.
                int selected = 1; // Solution
                if(v.getTag().toString().equalsIgnoreCase("rules")) selected = 2;
                else if(v.getTag().toString().equalsIgnoreCase("none")) selected = 3;
                SoodexApp.getPrefsManager().putInt("sp16b", selected);
                selectValidationOption(selected);
            }
        }
    };

    private void selectValidationOption(int option){

        // An out-of-range argument falls back to the stored value; if that is also outside 1–3, no
        // background changes.
        if(option < 1 || option > 3)
            option = SoodexApp.getPrefsManager().getInt("sp16b", 0);

        TypedValue outValue = new TypedValue();
        // Resolves the theme's selected-square drawable. The chosen option gets it and the other
        // two get the disabled square.
        getTheme().resolveAttribute(R.attr.activity_btnSquare, outValue, true);

        switch (option){
            case 1:
                findViewById(R.id.tutorial_laySolution).setBackgroundResource(outValue.resourceId);
                findViewById(R.id.tutorial_layRules).setBackgroundResource(R.drawable.icb_square_disabled);
                findViewById(R.id.tutorial_layNone).setBackgroundResource(R.drawable.icb_square_disabled);
                break;
            case 2:
                findViewById(R.id.tutorial_laySolution).setBackgroundResource(R.drawable.icb_square_disabled);
                findViewById(R.id.tutorial_layRules).setBackgroundResource(outValue.resourceId);
                findViewById(R.id.tutorial_layNone).setBackgroundResource(R.drawable.icb_square_disabled);
                break;
            case 3:
                findViewById(R.id.tutorial_laySolution).setBackgroundResource(R.drawable.icb_square_disabled);
                findViewById(R.id.tutorial_layRules).setBackgroundResource(R.drawable.icb_square_disabled);
                findViewById(R.id.tutorial_layNone).setBackgroundResource(outValue.resourceId);
                break;
        }
    }

    private void applyTheme(){
        setTheme(R.style.Theme_Game_Default);
    }

    private void hideSystemUi(){
        // Called in onCreate and again in onResume, so immersive mode is restored after the
        // activity comes back.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // Hide navigation bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // Hide status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Removes any fragment already under the same tag first, so only one dialog is shown per key.
     * Optionally animates or adds to the back stack, and swallows any exception from show, leaving
     * the screen unchanged.
     */
    public void showDialog(DialogFragment dialog, String key, boolean stack, boolean animate){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(key);
        if (prev != null) ft.remove(prev);
        if(animate) ft.setCustomAnimations(R.anim.ani_left_in, R.anim.ani_left_out, R.anim.ani_left_in, R.anim.ani_left_out);
        if(stack) ft.addToBackStack(null);
        try {
            dialog.show(ft, key);
        } catch (Exception e) { /* Ignored */ }
    }

    /**
     * Empty handler: clicks routed here do nothing.
     */
    @SuppressWarnings("unused")
    public void dummy_OnClick(View v) { }
}
