/*
 * Shows a full-screen promotion dialog for one of the AdResolver game variants, chosen by the
 * "gameID" argument. AdResolver supplies the title, the description, three screenshots and the
 * store id. The Download button records an analytics event, then opens the store page with a
 * market: link and falls back to the web link. Each time the view is created, the variant is
 * marked with 1 in the "sp_mg001" status list. MainFragment reads that same list to pick which
 * advert to show. The window is kept non-focusable until the dialog is shown, and the show
 * listener then makes it focusable again.
 */
package com.valtetor.sudoku.gui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.valtetor.library.CommonUtils;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.data.AdResolver;
import com.valtetor.sudoku.services.AnalyticsManager;
import com.valtetor.sudoku3.R;

public class DownloadGameDialog extends DialogFragment {

    /**
     * Holds 1 only until onViewCreated replaces it with the argument. markGameAsShown matches this
     * value against AdResolver.variants.
     */
    private int gameId = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        View root = inflater.inflate(R.layout.dial_download_game, container, false);

        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestFeature has to run before the dialog's content is attached, which DialogFragment
        // does only after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setWindowAnimations(R.style.anim_dialogIn);
        // A transparent window background lets only the inflated layout draw, with no default
        // dialog frame.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not focusable until shown, so the activity's system UI visibility is kept
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // Copies the system UI visibility of getActivity()'s decor view so that opening the dialog leaves
        // the same bars shown or hidden.
        getDialog().getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());

        // After the dialog is on screen, the not-focusable flag is cleared so the dialog can
        // receive touches and keys. The window's attributes are then re-applied to the already
        // attached decor view. Any failure is logged and the dialog stays as it is.
        getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
                                   @Override
                                   public void onShow(DialogInterface ds) {
                                       try {
                                           getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                                           WindowManager windowManager = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
                                           windowManager.updateViewLayout(getDialog().getWindow().getDecorView(), getDialog().getWindow().getAttributes());
                                       } catch (Exception e) {
                                           SoodexApp.logException(e);
                                       }
                                   }
                               }
        );

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        final AdResolver adResolver = new AdResolver(getActivity());
        // Needs an arguments bundle. With no bundle getArguments() returns null and this throws. A
        // bundle without "gameID" gives 0, as Bundle.getInt does for a missing key.
        gameId = getArguments().getInt("gameID");
        // The variant must be set before any getter below, because it selects which string and
        // image resources they return.
        adResolver.setVariant(gameId);

        ((TextView_Soodex) getView().findViewById(R.id.dmg_tvTitle)).setText(getString(adResolver.getMediationNameId()));
        ((TextView_Soodex)getView().findViewById(R.id.dmg_tvHeader)).setText(getString(adResolver.getMediationDescId()));

        ((ImageView)getView().findViewById(R.id.dmg_ivScreenshot1)).setImageResource(adResolver.getAdImageId(1));
        ((ImageView)getView().findViewById(R.id.dmg_ivScreenshot2)).setImageResource(adResolver.getAdImageId(2));
        ((ImageView)getView().findViewById(R.id.dmg_ivScreenshot3)).setImageResource(adResolver.getAdImageId(3));

        // Close only plays the click and dismisses, with no tracking and no status change.
        getView().findViewById(R.id.dmg_btnClose).setOnClickListener(new View.OnClickListener() {
                                                                                    @Override
                                                                                    public void onClick(View view) {
                                                                                        SoodexApp.getSoundPlayer().playButtonClick();
                                                                                        dismiss();
                                                                                    }
                                                                                }
        );

        getView().findViewById(R.id.dmg_btnDownload).setOnClickListener(new View.OnClickListener() {
                                                                                       @Override
                                                                                       public void onClick(View view) {
                                                                                           SoodexApp.getSoundPlayer().playButtonClick();

                                                                                           // A failure in analytics is swallowed so it cannot
                                                                                           // stop the store from opening.
                                                                                           try {
                                                                                               SoodexApp.getAnalyticsManager().trackEvent(AnalyticsManager.HitCategory.MORE_GAMES, getString(adResolver.getMediationUriId()).toString(), "MoreGames");
                                                                                           } catch (Exception ignored) {
                                                                                           }

                                                                                           try {
                                                                                               // The market: scheme is tried first. If no activity
                                                                                               // handles it, startActivity throws and the https
                                                                                               // store page is tried instead. If that fails too,
                                                                                               // only the first exception is logged.
                                                                                               startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getString(adResolver.getMediationUriId()).toString())));
                                                                                           } catch (Exception marketException) {
                                                                                               try {
                                                                                                   startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getString(adResolver.getMediationUriId()).toString())));
                                                                                               } catch (Exception webException) {
                                                                                                   SoodexApp.logException(marketException);
                                                                                               }
                                                                                           }

                                                                                           // Dismisses whether or not a store page opened.
                                                                                           dismiss();
                                                                                       }
                                                                                   }
        );

        // Runs on every view creation. Setting the same entry to 1 again changes nothing, so
        // recreation is harmless.
        markGameAsShown();
    }

    /**
     * Reads the stored status list, default "0|0", into an array sized to AdResolver.variants,
     * where position i belongs to variants[i]. It finds gameId's position, sets it to 1 whatever
     * it held before, and saves the joined list. For example, if the list reads {0,0,0} and gameId
     * equals variants[1], it is saved as {0,1,0}. If gameId is not in variants, nothing is
     * written.
     */
    private void markGameAsShown() {
        int gameCount = AdResolver.variants.length;
        int[] gameStatus = new int[gameCount];
        CommonUtils.fillInts(SoodexApp.getPrefsManager().getString("sp_mg001", "0|0"), gameStatus);

        // Mark this variant as shown
        for(int i = 0; i < AdResolver.variants.length; ++i) {
            if(AdResolver.variants[i] == gameId) {
                gameStatus[i] = 1;
                SoodexApp.getPrefsManager().putString("sp_mg001", CommonUtils.joinInts(gameStatus));
                break;
            }
        }

    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        try {
            // Exceptions here, such as a null view, are ignored so that tearing down the view
            // cannot fail.
            CommonUtils.recycleView(getView().findViewById(R.id.dmg_rootView));
        } catch (Exception ignored) {
        }

        // Asks the VM to collect garbage right after the view's resources are released.
        System.gc();

    }
}
