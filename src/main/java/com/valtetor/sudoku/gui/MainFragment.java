/*
 * Runs the main menu screen. It holds the play, game-mode, options, leaderboard and achievement
 * buttons, an optional daily prize button, and an animated advert for another game. Play either
 * opens the tutorial, whose result with code 9003 comes back to startGame, or calls startGame
 * directly. startGame checks or generates the stored level, and launchGame defers the launch
 * through startGamePending until the fragment is attached. The sign-in buttons only set pending
 * flags, which updateSignInButtons turns into clicks once an account is signed in. The advert
 * shares the "sp_mg001" status list with DownloadGameDialog: 0 means not yet shown, 1 means shown
 * and 2 means already installed.
 */
package com.valtetor.sudoku.gui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.valtetor.library.CommonUtils;
import com.valtetor.library.views.Button_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.data.AdResolver;
import com.valtetor.sudoku.game.GameSession;
import com.valtetor.sudoku.services.GameProgress;
import com.valtetor.sudoku3.R;

import java.util.Random;

public class MainFragment extends Fragment {

    /**
     * Set in onAttach and null before it. It is used for intents, strings, the level check and the
     * advert resources.
     */
    private Context appContext;
    /**
     * Created only by showGameAdvert. onPause hides it once its animation is stopped.
     */
    private ImageView advertView;

    /**
     * The running advert animation. onPause sets it to null after stopping it, so its check runs
     * only once per advert.
     */
    private AnimationDrawable advertAnimation;

    // Remember if the daily prize was clicked to prevent repeated handling
    private boolean dailyPrizeClicked = false;
    private long lastTapTime = 0;

    //region Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen mode is requested on the activity window here and again in onCreateView.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //Instantiate layout
        View root = inflater.inflate(R.layout.fragment_main, container, false);

        // Hide status bar
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Passes root because getView() still returns null until onCreateView has returned.
        updateSignInButtons(root);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Set game mode title in button
        Button_Soodex button_gameMode = ((Button_Soodex) getView().findViewById(R.id.main_btnGameMode));
        // appContext is already set, because onAttach runs before onViewCreated.
        button_gameMode.setText(GameModeHelper.getGameModeName(appContext));

        // Bind buttons
        bindButtonListeners();

        // Show daily prize
        if (SoodexApp.getPrefsManager().getBoolean("sp7", false))
            showDailyPrize(view);

        // Show setup language
        if(SoodexApp.getPrefsManager() != null && SoodexApp.getPrefsManager().getBoolean("sp10", true))
            ((MainActivity) getActivity()).replaceFragmentAnimated(new SetupLanguageFragment(), "SL", true, true);

        else
            ((MainActivity)getActivity()).checkLanguageChange();

        // Show advert for another game
        showGameAdvert();


    }

    @Override
    public void onAttach(Context context) {
        // onAttach is where a launch that was deferred earlier gets carried out.
        super.onAttach(context);
        // Save context for later use
        appContext = context;
        // A launch requested while isAdded() was false is carried out here, once the fragment is
        // attached.
        if(startGamePending)
            launchGame();
    }

    @Override
    public void onStart() {
        // Runs on every start, so the menu slides in again whenever the user comes back from
        // another activity.
        super.onStart();
        // Show menu items smoothly animated
        animateMenuIn();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only a running advert animation is handled. It is stopped, reset to its first frame, and
        // its view is hidden but left in the layout.
        if(advertAnimation != null && advertAnimation.isRunning()) {
            try {
                advertView.setVisibility(View.GONE);
                advertAnimation.stop();
                advertAnimation.selectDrawable(0);
                advertAnimation = null;
            }
            catch(Exception e){
                SoodexApp.logException(e);
            }
        }
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        try {
            // Failures are ignored, and the finally block still asks for garbage collection.
            CommonUtils.recycleView(getView().findViewById(R.id.splash_rootView));
        } catch(Exception ignored){

        } finally {
            System.gc();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 9003 is the tutorial request sent by the play button. Any result code, including a
        // cancel, starts the game. Other codes, such as 5001 from the Play Games screens, are
        // ignored.
        switch(requestCode) {
            case 9003:
                startGame();
                break;

            default:
                return;
        }

    }
    //endregion Lifecycle

    //region Listeners

    private boolean leaderboardSignInPending = false;
    private boolean achievementsSignInPending = false;
    /**
     * Set by launchGame while the fragment is not added, and cleared when the launch actually
     * happens.
     */
    private boolean startGamePending = false;

    /**
     * Needs getView() to be non-null, which is why it is called from onViewCreated.
     */
    private void bindButtonListeners(){

        // Launch new game
        getView().findViewById(R.id.main_btnPlay).setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View view){
                        // Play sound when button clicked
                        SoodexApp.getSoundPlayer().playButtonClick();

                        // When tapped before tutorial finished, launch Tutorial activity
                        if (SoodexApp.getPrefsManager().getInt("tut_001", 1) < 9) {
                            // "tut_001" defaults to 1, and values below 9 count as an unfinished
                            // tutorial. For example, 8 opens the tutorial and 9 starts the game.
                            Intent intent = new Intent(appContext, TutorialActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // This request code must match the case in onActivityResult that then
                            // calls startGame.
                            startActivityForResult(intent, 9003);
                        }

                        // When tutorial is finished, launch Game
                        else
                            startGame();
                    }
                }
        );

        // Change game mode
        getView().findViewById(R.id.main_btnGameMode).setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View view){

                        // Play sound when button clicked
                        SoodexApp.getSoundPlayer().playButtonClick();

                        // Read current game mode
                        int newMode = GameModeHelper.getGameMode();

                        // Cycle through game modes 1 to 5
                        switch(newMode) {
                            // Gives 1→2→3→4→5→1. A stored 0 also moves to 1 through the default
                            // branch.
                            case 5:
                                newMode = 1;
                                break;
                            default:
                                newMode++;
                        }
                        // The new mode is saved before the label is refreshed, because
                        // getGameModeName reads it back from the preferences.
                        SoodexApp.getPrefsManager().putInt("sp_dg001", newMode);

                        // Change title in button
                        ((Button_Soodex) getView().findViewById(R.id.main_btnGameMode)).setText(GameModeHelper.getGameModeName(appContext));
                    }
                }
        );

        // Launch Game Settings window
        getView().findViewById(R.id.main_btnOptions).setOnClickListener(
                new View.OnClickListener(){
                    // Any SG, SL, DP and MG fragments are removed first so the settings open
                    // alone. These tags must match the ones passed to replaceFragmentAnimated.
                    @Override
                    public void onClick(View view){
                        // Play sound when button clicked
                        SoodexApp.getSoundPlayer().playButtonClick();
                        ((MainActivity) getActivity()).removeFragment("SG", true);
                        ((MainActivity) getActivity()).removeFragment("SL", true);
                        ((MainActivity) getActivity()).removeFragment("DP", true);
                        ((MainActivity) getActivity()).removeFragment("MG", true);
                        ((MainActivity) getActivity()).replaceFragmentAnimated(new SetupGameFragment(), "SG", true, true);
                    }
                }
        );

        // Sign in to Google Play for leaderboards
        getView().findViewById(R.id.main_btnSignInLeaderboard).setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View view){
                        // Play sound when button clicked
                        SoodexApp.getSoundPlayer().playButtonClick();
                        // The flag is acted on only in updateSignInButtons, which clicks the
                        // leaderboards button when it is called with a signed-in account.
                        leaderboardSignInPending = true;
                        ((MainActivity) getActivity()).setCloudSyncEnabled(true);
                    }
                }
        );

        // Sign in to Google Play for achievements
        getView().findViewById(R.id.main_btnSignInAchievements).setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View view){
                        // Play sound when button clicked
                        SoodexApp.getSoundPlayer().playButtonClick();
                        achievementsSignInPending = true;
                        ((MainActivity) getActivity()).setCloudSyncEnabled(true);
                    }
                }
        );

        // Show leaderboards
        getView().findViewById(R.id.main_btnLeaderboards).setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View view){
                        // Play sound when button clicked
                        SoodexApp.getSoundPlayer().playButtonClick();
                        // Without a signed-in account, the buttons are refreshed so the sign-in
                        // button shows again.
                        if (SoodexApp.getSignedInAccount() != null && appContext != null) {
                            try {
                                Games.getLeaderboardsClient(appContext, SoodexApp.getSignedInAccount())
                                        .getAllLeaderboardsIntent()
                                        .addOnSuccessListener(new OnSuccessListener<Intent>() {
                                            @Override
                                            public void onSuccess(Intent intent) {
                                                // Request 5001 has no case in onActivityResult, so
                                                // its result is ignored.
                                                startActivityForResult(intent, 5001);
                                            }
                                        })
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                                SoodexApp.logError("Leaderboards", e.getMessage());
                                            }
                                        });
                            } catch (Exception e) {
                                SoodexApp.logException(e);
                            }
                        }
                        else
                            updateSignInButtons(getView());
                    }
                }
        );


        // Show achievements
        getView().findViewById(R.id.main_btnAchievements).setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View view){
                        // Play sound when button clicked
                        SoodexApp.getSoundPlayer().playButtonClick();
                        // Unlike the leaderboards handler, this one does not check appContext for
                        // null before building the client.
                        if (SoodexApp.getSignedInAccount() != null) {
                            try {
                                Games.getAchievementsClient(appContext, SoodexApp.getSignedInAccount())
                                        .getAchievementsIntent()
                                        .addOnSuccessListener(new OnSuccessListener<Intent>() {
                                            @Override
                                            public void onSuccess(Intent intent) {
                                                startActivityForResult(intent, 5001);
                                            }
                                        })
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                                SoodexApp.logError("Achievements", e.getMessage());
                                            }
                                        });
                            } catch (Exception e) {
                                SoodexApp.logException(e);
                            }
                        }
                        else
                            updateSignInButtons(getView());

                    }
                }
        );
    }
    //endregion Listeners

    public void startGame(){

        // Launch Game activity with normal game (current or new game)
        Boolean gameExists = GameSession.verifyStoredLevel(appContext);

        // verifyStoredLevel has three outcomes. null means the check failed and the app is
        // restarted. false means a new level is generated first. true means the stored level is
        // played.
        if(gameExists != null) {

            if(gameExists)
                launchGame();
            else {
                GameSession.generateLevel(appContext);
                launchGame();
            }

        }
        else {
            // Level check failed
            ((MainActivity)getActivity()).restartApp("checkDirectGameBuffer error");
        }

    }

    /**
     * Launches only when isAdded() is true. Otherwise it sets startGamePending, and onAttach launches
     * later.
     */
    private void launchGame(){

        // Launch now if possible, otherwise defer until onAttach
        if(isAdded()){
            // Cleared before launching so that a later onAttach does not start the game a second
            // time.
            startGamePending = false;
            Intent intent = new Intent(appContext, GameActivity.class);
            // Sudoku id 0 is always passed here.
            intent.putExtra("sudoku_id", 0);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        else
            startGamePending = true;
    }

    /**
     * Does nothing for a null view. Signed in, it shows the leaderboards and achievements buttons
     * and fires any pending sign-in request. Signed out, it shows the two sign-in buttons instead.
     * INVISIBLE keeps each hidden button's space in the layout.
     */
    public void updateSignInButtons(View v){

        if (v != null) {
            // Update main menu for Google Play signed in/out state
            if (SoodexApp.getSignedInAccount() != null) {
                v.findViewById(R.id.main_btnSignInLeaderboard).setVisibility(View.INVISIBLE);
                v.findViewById(R.id.main_btnLeaderboards).setVisibility(View.VISIBLE);
                v.findViewById(R.id.main_btnSignInAchievements).setVisibility(View.INVISIBLE);
                v.findViewById(R.id.main_btnAchievements).setVisibility(View.VISIBLE);

                // Start pending actions
                if(leaderboardSignInPending) {
                    // The click runs after the button has become visible. Its handler finds an
                    // account, so it opens the leaderboards instead of refreshing the buttons
                    // again.
                    v.findViewById(R.id.main_btnLeaderboards).callOnClick();
                    // Cleared after the click so each pending request fires only once.
                    leaderboardSignInPending = false;
                }

                if(achievementsSignInPending) {
                    v.findViewById(R.id.main_btnAchievements).callOnClick();
                    achievementsSignInPending = false;
                }
            } else {
                v.findViewById(R.id.main_btnSignInLeaderboard).setVisibility(View.VISIBLE);
                v.findViewById(R.id.main_btnLeaderboards).setVisibility(View.INVISIBLE);
                v.findViewById(R.id.main_btnSignInAchievements).setVisibility(View.VISIBLE);
                v.findViewById(R.id.main_btnAchievements).setVisibility(View.INVISIBLE);
            }
        }

    }
    //region Animation

    private void hideMenu(boolean dailyPrizeVisible){
        // INVISIBLE rather than GONE keeps the layout positions, so the slide-in animations start
        // from the final places.
        getView().findViewById(R.id.main_btnPlay).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.main_layGameMode).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.main_layAchievements).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.main_layLeaderboard).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.main_btnOptions).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.main_btnOptions).setVisibility(View.INVISIBLE);
        if(dailyPrizeVisible)
            getView().findViewById(R.id.main_ivDailyPrize).setVisibility(View.INVISIBLE);
    }

    private void animateMenuIn(){

        // The prize button's visibility is read before hideMenu changes it. Reading it afterwards
        // would always give INVISIBLE, and the prize would never come back.
        boolean dailyPrizeVisible = getView().findViewById(R.id.main_ivDailyPrize).getVisibility() == View.VISIBLE;

        hideMenu(dailyPrizeVisible);

        Animation rightIn = AnimationUtils.loadAnimation(SoodexApp.getAppContext(), R.anim.ani_right_in);
        Animation leftIn = AnimationUtils.loadAnimation(SoodexApp.getAppContext(), R.anim.ani_left_in);
        Animation topIn = AnimationUtils.loadAnimation(SoodexApp.getAppContext(), R.anim.ani_top_in);
        Animation bottomIn = AnimationUtils.loadAnimation(SoodexApp.getAppContext(), R.anim.ani_bottom_in);

        // Any failure in starting the animations is ignored, so the lines below still make every
        // item visible.
        try {
            getView().findViewById(R.id.main_btnPlay).startAnimation(rightIn);
            getView().findViewById(R.id.main_layGameMode).startAnimation(leftIn);
            // One Animation object is shared by the three left-side rows, so they move in step.
            getView().findViewById(R.id.main_layAchievements).startAnimation(leftIn);
            getView().findViewById(R.id.main_layLeaderboard).startAnimation(leftIn);
            getView().findViewById(R.id.main_btnOptions).startAnimation(topIn);
            if(dailyPrizeVisible)
                getView().findViewById(R.id.main_ivDailyPrize).startAnimation(bottomIn);
        } catch(Exception ignored){

        }

        // Visibility is restored as soon as the animations have been started, so each view is
        // drawn as it animates in.
        getView().findViewById(R.id.main_btnPlay).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.main_layGameMode).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.main_layAchievements).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.main_layLeaderboard).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.main_btnOptions).setVisibility(View.VISIBLE);
        if(dailyPrizeVisible)
            getView().findViewById(R.id.main_ivDailyPrize).setVisibility(View.VISIBLE);
    }
    //endregion Animation

    //region Daily Prize

    public void showDailyPrize(View v){

        // If anything fails, such as a missing view or a wrong cast, "sp7" is set again so the
        // prize stays pending for the next visit.
        try {

            // A null argument falls back to getView().
            if (v == null)
                v = getView();

            Button_Soodex prizeButton = (Button_Soodex) v.findViewById(R.id.main_ivDailyPrize);
            prizeButton.setVisibility(View.VISIBLE);

            // Show daily prize dialog
            prizeButton.setOnClickListener(
                    new View.OnClickListener(){
                        @Override
                        public void onClick(View v){

                            // dailyPrizeClicked is never reset in this class, so only the first
                            // tap on a fragment instance is handled. Every tap still hides the
                            // button.
                            if(!dailyPrizeClicked) {
                                dailyPrizeClicked = true;

                                // Play sound when button clicked
                                SoodexApp.getSoundPlayer().playButtonClick();

                                // Show the dialog only if the prize can be claimed
                                if (DailyPrizeDialog.claimDailyPrize(appContext)) {

                                    // "sp7" is cleared only after a successful claim. If the claim
                                    // fails, the flag stays set and only the button is hidden.
                                    SoodexApp.getPrefsManager().remove("sp7");

                                    ((MainActivity) getActivity()).removeFragment("SG", true);
                                    ((MainActivity) getActivity()).removeFragment("SL", true);

                                    // "DP" is one of the tags the options button removes before
                                    // opening the settings.
                                    DailyPrizeDialog dialog = new DailyPrizeDialog();
                                    ((MainActivity) getActivity()).replaceFragmentAnimated(dialog, "DP", true, true);
                                }


                            }
                            // Hide button when tapped
                            v.setVisibility(View.GONE);
                        }
                    }
            );
        } catch(Exception e){
            // Keep the daily prize pending
            SoodexApp.getPrefsManager().putBoolean("sp7", true);
        }
    }

    private void showGameAdvert() {

        // Needs adverts to be allowed and more than 4 games won. For example, 4 wins shows nothing
        // and 5 wins can show an advert.
        if(!SoodexApp.isAdvertAllowed() || GameProgress.getGamesWon() <= 4)
            // Advert only after more than 4 played games
            return;

        // Start from a random variant
        int index = new Random().nextInt(AdResolver.variants.length);
        // Indexed like AdResolver.variants, with the values described for "sp_mg001".
        int[] status = new int[AdResolver.variants.length];
        AdResolver adResolver = new AdResolver(appContext);

        // Load stored state of each variant
        CommonUtils.fillInts(SoodexApp.getPrefsManager().getString("sp_mg001","0|0"), status);

        // Find the next variant not yet marked
        for(int i = 0; i < AdResolver.variants.length; ++i) {
            // Wrap around
            index++;
            // index moves forward before each check, so the loop visits every position exactly
            // once, starting just after the random pick. For example, with 3 variants and a pick
            // of 2, it checks 0, 1, then 2.
            if(index >= AdResolver.variants.length)
                index = 0;

            // Only status 0 is tried. Variants already shown (1) or already installed (2) are
            // skipped.
            if(status[index] == 0) {
                adResolver.setVariant(AdResolver.variants[index]);
                try {
                    if (adResolver.isMediationAppInstalled()) {
                        // An installed game is saved as 2 so later calls skip it without checking
                        // again, and the search moves on to the next variant.
                        status[index] = 2;
                        SoodexApp.getPrefsManager().putString("sp_mg001", CommonUtils.joinInts(status));
                        continue;
                    }

                    // Instantiate advertView with ImageView attributes
                    advertView = new ImageView(appContext);
                    advertView.setImageDrawable(CommonUtils.getDrawableCompat(appContext, adResolver.getAnimatedAdId()));
                    // The cast expects an animation drawable. If it throws, the catch below drops
                    // this variant and the loop tries the next one.
                    advertAnimation = (AnimationDrawable) advertView.getDrawable();
                    advertAnimation.start();

                    RelativeLayout.LayoutParams advertParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);

                    advertParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    advertParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    // The tag carries the variant id, which the click handler reads back as
                    // "gameID" for DownloadGameDialog.
                    advertView.setTag(AdResolver.variants[index]);
                    advertView.setLayoutParams(advertParams);

                    advertView.setOnClickListener(new View.OnClickListener() {
                                                     @Override
                                                     public void onClick(View v) {
                                                         // Play sound when button clicked
                                                         SoodexApp.getSoundPlayer().playButtonClick();

                                                         DownloadGameDialog dialog = new DownloadGameDialog();

                                                         Bundle bundle = new Bundle();
                                                         // Parses the tag through toString(), which works
                                                         // because it was set from an int variant id.
                                                         bundle.putInt("gameID", Integer.valueOf(v.getTag().toString()));
                                                         dialog.setArguments(bundle);
                                                         ((MainActivity) getActivity()).showDialogFragment(dialog, "DIALOG", false, true);

                                                         // Hides the advert once the dialog is requested, and
                                                         // the view stays in the layout.
                                                         v.setVisibility(View.GONE);
                                                     }
                                                 }
                    );

                    // Add advertView into root layout
                    RelativeLayout mainLayout = (RelativeLayout) getView().findViewById(R.id.main_rootView);
                    // main_rootView has to be a RelativeLayout for the cast and for the
                    // CENTER_VERTICAL and ALIGN_PARENT_RIGHT rules to apply.
                    mainLayout.addView(advertView);

                    // Slides the advert in from the right, and the break after this block stops
                    // the search at the first advert shown.
                    Animation slide = AnimationUtils.loadAnimation(appContext, R.anim.ani_right_in2);
                    advertView.startAnimation(slide);
                    advertView.setVisibility(View.VISIBLE);

                    // Process only one advert at a time
                    break;

                } catch (Exception ignored) {
                }
            }
        }

    }

    //endregion Daily Prize

}
