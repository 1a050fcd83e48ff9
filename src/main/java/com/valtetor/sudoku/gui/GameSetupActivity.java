/*
 * A settings screen for game options that stores every choice in the app-wide prefs manager and
 * redraws its widgets from those prefs. onCreate applies the locale, the fullscreen flags and the
 * stored theme before inflating the layout, then binds listeners and paints the current state. A
 * validation option (pref "sp16b", 1 to 3) must be set before the user can leave: both the back
 * button and the back view check isValidationModeSet, which highlights the section in red and
 * shows a toast otherwise. Toggle taps flip boolean prefs, the first time after a confirmation
 * dialog, and theme taps store an int and disable the selected button.
 */
package com.valtetor.sudoku.gui;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.crashlytics.android.Crashlytics;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.services.LanguageUtil;
import com.valtetor.sudoku3.R;

import io.fabric.sdk.android.Fabric;

public class GameSetupActivity extends FragmentActivity {
    /**
     * Listens for the answer to the toggle warning dialog and clears itself in its own onResult.
     */
    private YesNoDialog.ResultListener dialogListener;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Crashlytics is started only if nothing in the process has initialized Fabric yet.
        if (!Fabric.isInitialized())
            Fabric.with( this, new Crashlytics());

        LanguageUtil.applyLocale(this);

        // requestWindowFeature must run before setContentView, or Android throws
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideSystemUi();

        // The theme must be set before setContentView so that the layout and the later lookup of
        // R.attr.activity_btnSquare use the stored theme's attributes.
        applyTheme();

        setContentView(R.layout.activity_game_setup);

        bindClickListeners();
        refreshToggleIcons();
        refreshThemeButtons();
        // 0 is outside 1 to 3, so highlightSelectedOption falls back to the stored option.
        highlightSelectedOption(0);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        // Immersive flags can be cleared while another window holds focus, so they are reapplied
        // whenever focus returns.
        if (hasFocus){
            hideSystemUi();
        }
    }

    @Override
    public void onBackPressed(){
        // Back is ignored until a validation option is stored; the check itself shows the red
        // highlight and the toast.
        if (isValidationModeSet())
            super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUi();
    }

    private boolean isValidationModeSet(){
        // The default of 0 means no option was ever chosen.
        int validationMode = SoodexApp.getPrefsManager().getInt("sp16b", 0);

        if (validationMode >= 1 && validationMode <= 3)
            return true;
        else{
            findViewById(R.id.gameSetup_layValidationOptions).setBackgroundColor(getResources().getColor(R.color.red_overlay));
            // The title view is colored only in portrait; clearValidationHighlight follows the
            // same rule when removing the color.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                findViewById(R.id.gameSetup_tvValidationTitle).setBackgroundColor(getResources().getColor(R.color.red_overlay));

            SoodexApp.showToast(this, getString(R.string.GS_validationMode));
            return false;
        }
    }

    private void hideSystemUi(){
        View decorView = getWindow().getDecorView();

        // In sticky immersive mode, bars revealed by a swipe hide again on their own.
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                        View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private void bindClickListeners(){
        findViewById(R.id.gameSetup_tvBtnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoodexApp.getSoundPlayer().playButtonClick();
                if (isValidationModeSet())
                    finish();
            }
        });

        // All three option layouts share one listener and are told apart by their view tags.
        findViewById(R.id.gameSetup_laySolution).setOnClickListener(optionClickListener);
        findViewById(R.id.gameSetup_layRules).setOnClickListener(optionClickListener);
        findViewById(R.id.gameSetup_layNone).setOnClickListener(optionClickListener);

        // Each toggle view's tag is used as the boolean preference key that it flips.
        findViewById(R.id.gameSetup_ivTimer).setOnClickListener(toggleClickListener);
        findViewById(R.id.gameSetup_ivErrorLimit).setOnClickListener(toggleClickListener);
        findViewById(R.id.gameSetup_ivShowTotals).setOnClickListener(toggleClickListener);
        findViewById(R.id.gameSetup_ivHighlightRows).setOnClickListener(toggleClickListener);
        findViewById(R.id.gameSetup_ivHighlightNumbers).setOnClickListener(toggleClickListener);
        findViewById(R.id.gameSetup_ivHighlightNotes).setOnClickListener(toggleClickListener);

        // Sound is stored by the sound player rather than under a view tag, so it has its own
        // listener and never shows the warning dialog.
        findViewById(R.id.gameSetup_ivSound).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoodexApp.getSoundPlayer().playButtonClick();
                SoodexApp.getSoundPlayer().toggleEnabled();
                refreshToggleIcons();
            }
        });

        // Theme view tags must parse as integers, because they are stored as "sp_g001".
        findViewById(R.id.gameSetup_ivThemeDefault).setOnClickListener(themeClickListener);
        findViewById(R.id.gameSetup_ivThemeYellow).setOnClickListener(themeClickListener);
        findViewById(R.id.gameSetup_ivThemeGreen).setOnClickListener(themeClickListener);
        findViewById(R.id.gameSetup_ivThemeBlue).setOnClickListener(themeClickListener);
        findViewById(R.id.gameSetup_ivThemeNight).setOnClickListener(themeClickListener);
    }

    View.OnClickListener optionClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View view){
            // Views without a tag are ignored.
            if (view.getTag() != null) {
                SoodexApp.getSoundPlayer().playButtonClick();

                int option = 1; // any other tag selects option 1

                // The comparison ignores case, so a tag of "Rules" gives 2, "none" gives 3, and
                // any other tag gives 1.
                if (view.getTag().toString().equalsIgnoreCase("rules"))
                    option = 2;
                else if (view.getTag().toString().equalsIgnoreCase("none"))
                    option = 3;
                // The choice is saved at once, so the next isValidationModeSet check passes.
                SoodexApp.getPrefsManager().putInt("sp16b", option);

                highlightSelectedOption(option);
            }
        }
    };

    private void highlightSelectedOption(int optionId){
        // Ids outside 1 to 3 mean "use the stored value"; if that value is also 0, no case matches
        // and the backgrounds stay unchanged.
        if (optionId < 1 || optionId > 3)
            optionId = SoodexApp.getPrefsManager().getInt("sp16b", 0);

        TypedValue outValue = new TypedValue();
        // The selected background comes from the current theme's attribute, while unselected
        // options use a fixed disabled drawable.
        getTheme().resolveAttribute(R.attr.activity_btnSquare, outValue, true);

        switch (optionId) {
            case 1:
                findViewById(R.id.gameSetup_laySolution).setBackgroundResource(outValue.resourceId);
                findViewById(R.id.gameSetup_layRules).setBackgroundResource(R.drawable.icb_square_disabled);
                findViewById(R.id.gameSetup_layNone).setBackgroundResource(R.drawable.icb_square_disabled);
                break;
            case 2:
                findViewById(R.id.gameSetup_laySolution).setBackgroundResource(R.drawable.icb_square_disabled);
                findViewById(R.id.gameSetup_layRules).setBackgroundResource(outValue.resourceId);
                findViewById(R.id.gameSetup_layNone).setBackgroundResource(R.drawable.icb_square_disabled);
                break;
            case 3:
                findViewById(R.id.gameSetup_laySolution).setBackgroundResource(R.drawable.icb_square_disabled);
                findViewById(R.id.gameSetup_layRules).setBackgroundResource(R.drawable.icb_square_disabled);
                findViewById(R.id.gameSetup_layNone).setBackgroundResource(outValue.resourceId);
                break;
        }

        // Once an option is known, the red warning that isValidationModeSet may have set is
        // removed.
        if (optionId != 0)
            clearValidationHighlight();
    }

    /**
     * Holds the tag of the toggle waiting for confirmation; the dialog listener reads it when the
     * user answers, so a second tap before answering replaces it.
     */
    String pendingTag = null;

    View.OnClickListener toggleClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View view) {
            if (view.getTag() != null){
                SoodexApp.getSoundPlayer().playButtonClick();

                pendingTag = view.getTag().toString();

                // the warning dialog is shown once, and never for the totals toggle
                if (SoodexApp.getPrefsManager().getBoolean("sp_g005", false) ||
                    pendingTag.equals("sp17") ) {
                    // The default is true for every key except "sp17", matching
                    // refreshToggleIcons; an unset "sp19" therefore reads true and is stored as
                    // false.
                    boolean value = SoodexApp.getPrefsManager().getBoolean(pendingTag, !pendingTag.equals("sp17"));
                    SoodexApp.getPrefsManager().putBoolean(pendingTag, !value);
                    refreshToggleIcons();
                }
                else {
                    YesNoDialog dialog = new YesNoDialog();
                    Bundle args = new Bundle();
                    args.putInt("dialogType", 5);
                    args.putString("dialogTitle", getString(R.string.GSD_title));
                    args.putString("dialogText", getString(R.string.GSD_text));
                    dialog.setArguments(args);

                    dialogListener = new YesNoDialog.ResultListener() {
                        @Override
                        public void onResult(int result) {
                            // Only a result of 1 records that the warning was seen and applies the
                            // flip; any other result leaves the preference alone, so the dialog
                            // appears again on the next tap.
                            if (result == 1){
                                SoodexApp.getPrefsManager().putBoolean("sp_g005", true);
                                boolean value = SoodexApp.getPrefsManager().getBoolean(pendingTag, !pendingTag.equals("sp17"));
                                SoodexApp.getPrefsManager().putBoolean(pendingTag, !value);
                                refreshToggleIcons();
                            }
                            // The reference is dropped after any answer.
                            dialogListener = null;
                        }
                    };

                    dialog.setListener(dialogListener);

                    // The dialog is animated but not added to the back stack.
                    showDialog(dialog, "DIALOG", false, true);
                }
            }
        }
    };

    View.OnClickListener themeClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View view) {
            // refreshThemeButtons disables the current theme's button, so tapping it again does
            // nothing.
            if (view.getTag() != null && view.isEnabled()){
                SoodexApp.getSoundPlayer().playButtonClick();

                // A non-numeric tag throws NumberFormatException here, and nothing catches it.
                SoodexApp.getPrefsManager().putInt("sp_g001", Integer.valueOf(view.getTag().toString()).intValue());
                // Only the buttons are refreshed; applyTheme runs only in onCreate, so this screen
                // keeps its current theme until it is created again.
                refreshThemeButtons();
            }
        }
    };

    /**
     * Undoes the red highlight from isValidationModeSet, with the same portrait-only rule for the
     * title view.
     */
    private void clearValidationHighlight(){
        findViewById(R.id.gameSetup_layValidationOptions).setBackgroundColor(Color.TRANSPARENT);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            findViewById(R.id.gameSetup_tvValidationTitle).setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * These defaults must match the ones used when flipping: "sp17" defaults to false and every
     * other key defaults to true.
     */
    private void refreshToggleIcons(){
        if (SoodexApp.getPrefsManager().getBoolean("sp19", true))
            ((ImageView)findViewById(R.id.gameSetup_ivTimer)).setImageResource(R.drawable.ic_slider_on);
        else
            ((ImageView)findViewById(R.id.gameSetup_ivTimer)).setImageResource(R.drawable.ic_slider_off);

        if (SoodexApp.getPrefsManager().getBoolean("sp19a", true))
            ((ImageView)findViewById(R.id.gameSetup_ivErrorLimit)).setImageResource(R.drawable.ic_slider_on);
        else
            ((ImageView)findViewById(R.id.gameSetup_ivErrorLimit)).setImageResource(R.drawable.ic_slider_off);

        if (SoodexApp.getPrefsManager().getBoolean("sp17", false))
            ((ImageView)findViewById(R.id.gameSetup_ivShowTotals)).setImageResource(R.drawable.ic_slider_on);
        else
            ((ImageView)findViewById(R.id.gameSetup_ivShowTotals)).setImageResource(R.drawable.ic_slider_off);

        if (SoodexApp.getPrefsManager().getBoolean("sp_g002", true))
            ((ImageView)findViewById(R.id.gameSetup_ivHighlightRows)).setImageResource(R.drawable.ic_slider_on);
        else
            ((ImageView)findViewById(R.id.gameSetup_ivHighlightRows)).setImageResource(R.drawable.ic_slider_off);

        if (SoodexApp.getPrefsManager().getBoolean("sp_g003", true))
            ((ImageView)findViewById(R.id.gameSetup_ivHighlightNumbers)).setImageResource(R.drawable.ic_slider_on);
        else
            ((ImageView)findViewById(R.id.gameSetup_ivHighlightNumbers)).setImageResource(R.drawable.ic_slider_off);

        if (SoodexApp.getPrefsManager().getBoolean("sp_g004", true))
            ((ImageView)findViewById(R.id.gameSetup_ivHighlightNotes)).setImageResource(R.drawable.ic_slider_on);
        else
            ((ImageView)findViewById(R.id.gameSetup_ivHighlightNotes)).setImageResource(R.drawable.ic_slider_off);

        if (SoodexApp.getSoundPlayer().isEnabled())
            ((ImageView)findViewById(R.id.gameSetup_ivSound)).setImageResource(R.drawable.ic_slider_on);
        else
            ((ImageView)findViewById(R.id.gameSetup_ivSound)).setImageResource(R.drawable.ic_slider_off);
    }

    private void refreshThemeButtons(){
        findViewById(R.id.gameSetup_ivThemeDefault).setEnabled(true);
        findViewById(R.id.gameSetup_ivThemeYellow).setEnabled(true);
        findViewById(R.id.gameSetup_ivThemeGreen).setEnabled(true);
        findViewById(R.id.gameSetup_ivThemeBlue).setEnabled(true);
        findViewById(R.id.gameSetup_ivThemeNight).setEnabled(true);

        // Value 2 maps to the Blue button and 3 to Green, matching applyTheme's OceanBreeze and
        // SoftGrass; values outside 0 to 4 leave every button enabled.
        switch(SoodexApp.getPrefsManager().getInt("sp_g001", 0)){
            case 0:
                findViewById(R.id.gameSetup_ivThemeDefault).setEnabled(false);
                break;
            case 1:
                findViewById(R.id.gameSetup_ivThemeYellow).setEnabled(false);
                break;
            case 2:
                findViewById(R.id.gameSetup_ivThemeBlue).setEnabled(false);
                break;
            case 3:
                findViewById(R.id.gameSetup_ivThemeGreen).setEnabled(false);
                break;
            case 4:
                findViewById(R.id.gameSetup_ivThemeNight).setEnabled(false);
                break;
        }
    }

    private void applyTheme(){
        // Any stored value other than 1 to 4 falls back to the default theme.
        switch(SoodexApp.getPrefsManager().getInt("sp_g001", 0)){
            case 1:
                setTheme(R.style.Theme_Game_SunnyDay);
                break;
            case 2:
                setTheme(R.style.Theme_Game_OceanBreeze);
                break;
            case 3:
                setTheme(R.style.Theme_Game_SoftGrass);
                break;
            case 4:
                setTheme(R.style.Theme_Game_Night);
                break;
            default:
                setTheme(R.style.Theme_Game_Default);
        }
    }

    /**
     * Removes any existing fragment with the same tag in the same transaction, so at most one
     * dialog per tag is shown, and optionally adds slide animations and a back stack entry.
     */
    public void showDialog(DialogFragment dialog, String tag, boolean addToBackStack, boolean animate) {

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);

        if (prev != null) {
            ft.remove(prev);
        }

        if (animate)
            ft.setCustomAnimations(R.anim.ani_left_in, R.anim.ani_left_out, R.anim.ani_left_in, R.anim.ani_left_out);

        if (addToBackStack) {
            ft.addToBackStack(null);
        }

        try{
            // Any exception from show, such as an IllegalStateException when the transaction is
            // committed after the state was saved, is swallowed, and the dialog simply does not
            // appear.
            dialog.show(ft, tag);
        }
        catch (Exception e){}
    }
}
