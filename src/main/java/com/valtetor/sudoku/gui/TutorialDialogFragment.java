/*
 * Shows one tutorial page chosen by the integer argument "tutorialKey", building string resource
 * names from that number to fill the title, subtitle and description. Steps 1 to 3 also reveal one
 * example button and set a preference flag when shown. The window is made full screen, untitled,
 * transparent and at first non-focusable, and the OK button plays a click sound and dismisses the
 * dialog.
 */
package com.valtetor.sudoku.gui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.valtetor.library.CommonUtils;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.services.LanguageUtil;
import com.valtetor.sudoku3.R;

public class TutorialDialogFragment extends DialogFragment {


    // region Overrides

    @Override
    public View onCreateView (LayoutInflater inflater,
                              @Nullable ViewGroup container,
                              Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageUtil.applyLocale(getActivity());
        View view=inflater.inflate(R.layout.dial_tutorial, container, false);

        // Window features are requested here because requestFeature must come before the dialog's
        // content is set.
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setWindowAnimations(R.style.anim_dialogIn);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The window starts non-focusable and copies the activity's system UI visibility flags.
        // onShow then clears the flag and pushes the new attributes to the window manager, so the
        // dialog becomes focusable only after it is shown with those flags.
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        getDialog().getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());

        getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                try {
                    getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    ((WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE)).
                            updateViewLayout(getDialog().getWindow().getDecorView(),getDialog().getWindow().getAttributes());
                } catch (Exception e) {
                    SoodexApp.logException(e);
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated (@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindOkButton(view);

        // getInt returns 0 when "tutorialKey" is absent, which builds the name prefix "TUD_00".
        showTutorialStep(view, getArguments().getInt("tutorialKey"));
    }

    @Override
    public void onDestroyView () {
        super.onDestroyView();

        try {
            CommonUtils.recycleView(getView().findViewById(R.id.dial_tutorial_rootView));
        } catch (Exception e) {
        }

        // The collector is requested even when recycling the root view fails.
        System.gc();

    }

    // endregion

    //region Privados

    private void bindOkButton (View view) {
        view.findViewById(R.id.dial_tutorial_btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                SoodexApp.getSoundPlayer().playButtonClick();
                dismiss();
            }
        });
    }

    private void showTutorialStep (View view, int tutorialStep) {

        // Example: step 7 gives the prefix "TUD_07" and step 12 gives "TUD_12". A name with no
        // matching string resource resolves to id 0, which setText cannot load.
        String baseName="TUD_";

        // El base name queda como TUD_01Title o TUD_10SubTitle etc


        if (tutorialStep<=9)
            baseName+="0";

        baseName+=String.valueOf(tutorialStep);

        ((TextView_Soodex)view.findViewById(R.id.dial_tutorial_tvTitle)).setText(view.getResources().getIdentifier(baseName+"Title","string", SoodexApp.getAppPackageName()));
        ((TextView_Soodex)view.findViewById(R.id.dial_tutorial_tvSubTitle)).setText(view.getResources().getIdentifier(baseName+"SubTitle","string", SoodexApp.getAppPackageName()));
        ((TextView_Soodex)view.findViewById(R.id.dial_tutorial_tvDescription)).setText(view.getResources().getIdentifier(baseName+"Description","string", SoodexApp.getAppPackageName()));

        // All three example buttons are hidden first, so at most one of them shows.
        view.findViewById(R.id.dial_tutorial_btnExampleNumpad).setVisibility(View.GONE);
        view.findViewById(R.id.dial_tutorial_btnExampleSingleNumber).setVisibility(View.GONE);
        view.findViewById(R.id.dial_tutorial_btnExampleNotes).setVisibility(View.GONE);

        // The flags do not follow step order: step 1 sets "tut_003", step 2 sets "tut_004" and
        // step 3 sets "tut_002". Each is written when its page is displayed.
        if (tutorialStep==1) {
            view.findViewById(R.id.dial_tutorial_btnExampleNumpad).setVisibility(View.VISIBLE);
            SoodexApp.getPrefsManager().putBoolean("tut_003",true);
        }

        if (tutorialStep==2) {
            view.findViewById(R.id.dial_tutorial_btnExampleSingleNumber).setVisibility(View.VISIBLE);
            SoodexApp.getPrefsManager().putBoolean("tut_004",true);
        }

        if (tutorialStep==3) {
            view.findViewById(R.id.dial_tutorial_btnExampleNotes).setVisibility(View.VISIBLE);
            SoodexApp.getPrefsManager().putBoolean("tut_002",true);
        }

    }

    //endregion
}
