/*
 * Runs one Sudoku game screen on Android. The game comes from the database on a fresh launch, or
 * from the saved Bundle after the activity is recreated. setupLayout builds the themed views, the
 * banner ad fragment, the board and the input panel, and ClockTask refreshes the timer label once
 * a second. The gameStatus field picks which panel covers the board: the board itself, the pause
 * panel, the rewarded panel or the game-over overlay. The GameSession listener reacts to wrong
 * entries, mistakes and the finished game by updating the stars, offering a rewarded video and
 * showing the score. A rewarded video undoes one mistake and reopens the board, while
 * interstitials are preloaded and shown only when the game ends.
 */
package com.valtetor.sudoku.gui;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.common.GoogleApiAvailability;
import com.valtetor.library.CommonUtils;
import com.valtetor.library.views.ArcProgress_Soodex;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.database.GameRepository;
import com.valtetor.sudoku.game.Cell;
import com.valtetor.sudoku.game.GameSession;
import com.valtetor.sudoku.gui.inputmethod.IMControlPanel;
import com.valtetor.sudoku.gui.inputmethod.InputMethodHelper;
import com.valtetor.sudoku.gui.inputmethod.NumpadInputMethod;
import com.valtetor.sudoku.gui.inputmethod.SingleNumberInputMethod;
import com.valtetor.sudoku.gui.tools.DifficultyLabels;
import com.valtetor.sudoku.gui.tools.RepeatingTask;
import com.valtetor.sudoku.gui.tools.SudokuBoard;
import com.valtetor.sudoku.gui.tools.TimeFormatter;
import com.valtetor.sudoku.services.AchievementManager;
import com.valtetor.sudoku.services.AdManager;
import com.valtetor.sudoku.services.AnalyticsManager;
import com.valtetor.sudoku.services.GameProgress;
import com.valtetor.sudoku.services.LanguageUtil;
import com.valtetor.sudoku.services.PrefsManager;
import com.valtetor.sudoku3.R;

import io.fabric.sdk.android.Fabric;

/**
 * Implements AppRateDialog.AppRateCallbacks only to receive onRatingChanged, which does nothing
 * here.
 */
public class GameActivity extends FragmentActivity implements AppRateDialog.AppRateCallbacks{
	/**
	 * Root view of the inflated layout. It is reassigned by every setupLayout call, padded in
	 * applySettings and laid out again after the window gains focus.
	 */
	private ViewGroup rootView;
	private View toastView;
	private GameSession game;
	private long sudokuId;
	/**
	 * Cached copy of game.getGameState(), refreshed in onCreate, initGame, onResume and
	 * applySettings.
	 */
	private int boardState;
	private TextView timeText;
	/**
	 * Duration in milliseconds of each counter animation, both on the pause progress arc and on
	 * every score row of the game-over panel.
	 */
	private final int animDuration = 600;
	/**
	 * Used when no one is waiting for the video; requestRewardedVideo multiplies it by 1000 to get
	 * the delay of its fallback failure callback.
	 */
	private final int preloadAdTimeout = 35; // seconds
	/**
	 * Shorter timeout, used when the user is waiting on the rewarded panel or has tapped the watch
	 * button.
	 */
	private final int waitAdTimeout = 15; // seconds
	/**
	 * One entry per status-bar star at index slot minus one: 1 when the star is shown, 0 when it
	 * has been faded. updateStars animates a star only when its entry changes.
	 */
	private int[] starAlpha = {1,1,1};

	/**
	 * Values of gameStatus. Start shows the board, paused shows the pause panel and rewarded shows
	 * the rewarded panel. showGameOver stores 3, which matches none of the cases in onResume's
	 * switch.
	 */
	private final int stateStart = 0;
	private final int statePaused = 1;
	private final int stateRewarded = 2;
	
	private final int fadeDuration = 500;

	private final int validationNone = 0;
	private final int validationTime = 1;
	private final int validationAll = 2;

	private GameRepository gameDatabase;
	
	private PrefsManager prefs;
	/**
	 * Set true in onCreate. It gates the delayed relayout in onWindowFocusChanged and the time
	 * label visibility in applySettings.
	 */
	private boolean initialized;
	/**
	 * Held only while a yes/no dialog is open; each result callback sets it back to null.
	 */
	private YesNoDialog.ResultListener dialogListener;
	private AppRateDialog exitDialog = new AppRateDialog();
	
	private InputMethodHelper inputHelper;
	private SudokuBoard board;
	private NumpadInputMethod primaryInput;
	private SingleNumberInputMethod secondaryInput;
	private IMControlPanel inputPanel;
	private ClockTask clockTask;
	private Handler handler;

	/**
	 * Mirrors preference sp19. When false, updateTime skips writing the label and applySettings
	 * hides it.
	 */
	private boolean showTimer = true;
	/**
	 * Preference sp3, passed to DifficultyLabels.getCoinDivisor when the coin total is worked out
	 * from the score.
	 */
	private int coinRate;
	private TimeFormatter timeFormatter = new TimeFormatter();

	/**
	 * Set by the callback when the amazonInterstitial loads. It is cleared when that ad is shown,
	 * when an AdMob interstitial loads instead, or when a load fails.
	 */
	private boolean amazonReady = false;
	/**
	 * Limits the screen to one interstitial per load; each load callback resets it to false.
	 */
	private boolean interstitialShown = false;
	private InterstitialAd admobInterstitial;
	private com.amazon.device.ads.InterstitialAd amazonInterstitial;

	/**
	 * videoRequested is true while a rewarded load is in flight. videoPlaying is true while the
	 * video is showing. videoPending marks a user tap that came before the load finished, so the
	 * load callback plays the video straight away.
	 */
	private boolean videoRequested = false;
	private boolean videoPlaying = false;
	private boolean videoPending = false;
	/**
	 * Handler that holds the fallback runnable for the request in flight; cleared on load, on
	 * failure and in onDestroy.
	 */
	private Handler videoTimeout = null;
	private RewardedVideoAd rewardedVideoAd;
	private boolean flagY = false;
	/**
	 * Number of rewarded requests since the last successful load. Background retries after a
	 * failure stop once it reaches 5.
	 */
	private int adRequestCount = 0;
	private int rewardPhase = 0; // initial state: Ready for any new video request
	// 0 - Ready for any new request
	// 1 - Watch Ad offer requested after the first mistake
	// 2 - Video Ad shown in the Status Bar


	private String rewardSource = "0"; // tag of the view that requested the video


	/**
	 * Theme preference value that was applied to the current views; onResume compares it with the
	 * stored preference to decide whether to rebuild the layout.
	 */
	private int themeId = -1;
	/**
	 * Preference sp17a. When set and the sound player is disabled, the music stream is muted while
	 * ads play. setStreamMuted turns it off if muting throws.
	 */
	private boolean muteAds = false;

	/**
	 * Slots one to three index starAlpha at slot minus one.
	 */
	private final int starSlotZero = 0;
	private final int starSlotOne = 1;
	private final int starSlotTwo = 2;
	private final int starSlotThree = 3;

	/**
	 * Saved under the key "gameStatus" in onSaveInstanceState and read back in onCreate, so the
	 * same panel reappears after recreation.
	 */
	private int gameStatus = stateStart;
	/**
	 * True when preference sp16b has never been stored. onResume then opens the setup screen
	 * instead of resuming the board.
	 */
	private boolean openSetupOnResume = false;
	/**
	 * Read from sp16b in onCreate; onCellChanged plays the correct-entry sound only when it is 1.
	 */
	private int validationMode = 1;


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initialize Crashlytics
		if( ! Fabric.isInitialized()) Fabric.with(this, new Crashlytics());

		// Apply Locale
        LanguageUtil.applyLocale(this);

		// Android throws if a window feature is requested after content has been set, so this must
		// come before initGame, which reaches setContentView through setupLayout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		final Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		hideSystemUi();
		
		initialized = true;
		setTitle(R.string.app_name);
		prefs = SoodexApp.getPrefsManager();
		// Falls back to a local PrefsManager when the application-wide one is not available.
		if (prefs == null) prefs = new PrefsManager(this);
		coinRate = prefs.getInt("sp3", 1);
		validationMode = prefs.getInt("sp16b", 1);

		gameDatabase = new GameRepository(this);

		clockTask = new ClockTask();
		handler = new Handler();

		// On a fresh launch the id comes from the intent extra "sudoku_id" (0 when absent) and the
		// game is loaded from the database. The "restarSudoku" extra resets it first.
		if(savedInstanceState == null){
			sudokuId = getIntent().getIntExtra("sudoku_id", 0);
			game = gameDatabase.loadGame(sudokuId);
			if (getIntent().getBooleanExtra("restarSudoku", false)) {game.reset();}
		} else {
			// After recreation, gameStatus and the game are rebuilt from the Bundle together with
			// the clock's state, and the id is taken from the restored game.
			gameStatus = savedInstanceState.getInt("gameStatus", 0);
			if (game == null) {
				game = new GameSession(this);
				game.restoreState(savedInstanceState);
				clockTask.restoreState(savedInstanceState);
			}
			sudokuId = game.getGameId();
		}

		// Builds the layout and starts or resumes play for the loaded state before the checks
		// below.
		initGame();
		boardState = game.getGameState();

		// States 0, 3 and 4 are each paired with mode 1, 2 and 3. When the stored state matches
		// the current mode, only the timer starts; otherwise the game is reset, resumed and
		// counted as a new cycle. For example, with mode 2 a game stored in state 0 is reset,
		// while one in state 3 simply resumes its timer.
		final int mode = prefs.getInt("sp16b", 1);
		switch (boardState) {
			case 0:
				if(mode == 1) {
					game.startTimer();
				}else{
					game.reset();
					game.resumeGame();
					GameProgress.incrementCycleCount();
				}
				break;
			case 1:
				game.resumeGame();
				GameProgress.incrementCycleCount();
				break;
			case 2:
				board.setReadOnly(true);
				break;
			case 3:
	            if(mode == 2) {
		            game.startTimer();
	            }else{
		            game.reset();
		            game.resumeGame();
		            GameProgress.incrementCycleCount();
	            }
				break;
			case 4:
				if(mode == 3) {
					game.startTimer();
				}else{
					game.reset();
					game.resumeGame();
					GameProgress.incrementCycleCount();
				}
				break;
		}
		// The listener is set again after any reset above.
		game.setListener(gameListener);

		muteAds = prefs.getBoolean("sp17a", false);

		MobileAds.initialize(this);
		// The whole app is muted for ads only when the sound player is off and muteAds is off.
		// With muteAds on, the music stream is muted around each ad instead.
		if(!SoodexApp.getSoundPlayer().isEnabled() && !muteAds) MobileAds.setAppMuted(!SoodexApp.getSoundPlayer().isEnabled());

        // The interstitial is preloaded only when no rate dialog is due, more than one game cycle
        // has passed, and the game is not in state 2.
        if(!AppRateDialog.shouldShow(this)) {
            if (GameProgress.getCycleCount() > 1 && game.getGameState() != 2) {
                loadInterstitial();
            }
        }

        //Initialize Rewarded Ads
		rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
		// The same listener is attached again before every load and show, so callbacks always
		// reach this activity's rewardListener.
		rewardedVideoAd.setRewardedVideoAdListener(rewardListener);
		// First rewarded request, made in the background with a 30 second fallback timeout.
		requestRewardedVideo(false,30);

		// The default of -1 can only be returned when sp16b was never saved.
		openSetupOnResume = SoodexApp.getPrefsManager().getInt("sp16b", -1) == -1;
	}

	@Override
	protected void onResume() {
		rewardedVideoAd.resume(this);
		super.onResume();

		// The flag is cleared first, so setup opens once; the board work below runs on the next
		// resume after returning.
		if(openSetupOnResume){
			openSetupOnResume = false;
			openSetup();
		}else {

			hideSystemUi();
			// setupLayout applies the new theme before inflating, so a theme changed in setup is
			// picked up here.
			if (themeId != SoodexApp.getPrefsManager().getInt("sp_g001", 0)) {
				setupLayout();
			}
			boardState = game.getGameState();
			final int mode = prefs.getInt("sp16b", 1);
			// Same state-to-mode pairing as in onCreate. The timer and clock restart only when the
			// board is visible and neither the pause panel nor the rewarded panel is up.
			if (((mode == 1) && (game.getGameState() == 0)) ||
					((mode == 2) && (game.getGameState() == 3)) ||
					((mode == 3) && (game.getGameState() == 4))) {
				if (findViewById(R.id.game_sudokuBoard).getVisibility() == View.VISIBLE) {
					if (gameStatus != statePaused && gameStatus != stateRewarded) {
						game.startTimer();
						clockTask.start();
					}
				}
			}
			// Preferences are read again on every resume, so changes made in setup take effect
			// without recreating the activity.
			applySettings();

			// Restores the panel that matches gameStatus; the game-over status 3 falls through
			// with no case, and applySettings has already shown that overlay for a game in state
			// 2.
			switch (gameStatus) {
				case stateStart:
					resumeBoard();
					break;
				case statePaused:
					showPauseDialog();
					break;
				case stateRewarded:
					showRewardedDialog();
					break;
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// One second after focus returns, the force-not-fullscreen flag is cleared and the root is
		// laid out again. The immersive flags are reapplied on every focus gain.
		if (hasFocus) {
			if(initialized) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
						rootView.requestLayout();
					}
				}, 1000);
			}
			hideSystemUi();
		}
	}

	@Override
	protected void onPause() {
		rewardedVideoAd.pause(this);
		super.onPause();
		// The game is written to the database on every pause, with a toast if the write fails.
		// gameDatabase is set to null before a new-game restart, so the old game is not saved
		// then.
		if (gameDatabase != null) {
			if (!gameDatabase.updateGame(game)) {
				showToast(getString(R.string.errmsg_Database));
			}
		}

		// The timer stops while the activity is not visible. The input panel's state is saved and
		// the helper detached; applySettings attaches it again on resume.
		game.stopTimer();
		clockTask.stop();
		inputPanel.saveState();
		inputHelper.detach(inputPanel);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Removes the pending fallback runnable, so onRewardedVideoAdFailedToLoad(25) does not
			// run after the activity is destroyed.
			if (videoTimeout != null) {
				videoTimeout.removeCallbacksAndMessages(null);
				SoodexApp.logMessage("Ads", "Control Task terminated onStop");
				videoTimeout = null;
			}
			if (gameDatabase != null) {
				gameDatabase.close();
			}
		}catch(Exception e){
			SoodexApp.logException(e);
		}
		
		// Any exception from recycling the view tree is ignored.
		try{CommonUtils.recycleView(findViewById(R.id.game_rootView));}catch (Exception e){}

		System.gc();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stored before super, so the status is part of the Bundle that onCreate reads back.
		outState.putInt("gameStatus", gameStatus);
		super.onSaveInstanceState(outState);
		clockTask.stop();
		// The game timer is stopped only in states 0, 3 and 4, the states where it is started,
		// before the game and clock write their state.
		if (game.getGameState() == 0 || game.getGameState() == 3 || game.getGameState() == 4) {
			game.stopTimer();
		}
		game.saveState(outState);
		clockTask.saveState(outState);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The layout is rebuilt for the new configuration and the settings are applied to the
		// fresh views.
		setupLayout();
		applySettings();
	}


	private void hideSystemUi() {
		final View decorView = getWindow().getDecorView();
		// Sticky immersive mode hides both the status and navigation bars. The layout flags let
		// content be laid out as if the bars were already hidden.
		final int uiOptions = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION 
				| View.SYSTEM_UI_FLAG_FULLSCREEN);
		decorView.setSystemUiVisibility(uiOptions);
	}

	/**
	 * Relaunching with the same intent runs onCreate again, which reloads the game from the
	 * database.
	 */
	private void restartActivity() {
		// Start activity
		startActivity(getIntent());
		// kill current activity
		finish();
	}

	private void initGame(){
		// The validation mode is applied to the game before the layout binds the board to it.
		game.setValidationMode(validationMode);
		setupLayout();
		boardState = game.getGameState();
		// States 0, 3 and 4 start the timer unless a paused or rewarded panel is being restored.
		// State 1 resumes the game and counts a cycle, and state 2 makes the board read-only.
		switch (boardState) {
			case 0:
			case 3:
			case 4:
				if (gameStatus == statePaused || gameStatus == stateRewarded) {
					break;
				}
				game.startTimer();
				break;
			case 1:
				game.resumeGame();
				GameProgress.incrementCycleCount();
				break;
			case 2:
				board.setReadOnly(true);
				break;
		}
		game.setListener(gameListener);
	}
    
	private void setupLayout() {
		// The theme must be set before setContentView, so the inflated views take its attributes.
		applyTheme();
		LanguageUtil.applyLocale(this);
		
		// If inflation fails for lack of memory, the user is told, this activity finishes and the
		// app is restarted.
		try {
			setContentView(R.layout.activity_game);
		} catch (OutOfMemoryError e) {
			SoodexApp.showToast(this, getString(R.string.errmsg_low_memory));
			finish();
			SoodexApp.restartApp();
			SoodexApp.logException(e);
		} catch (InflateException e){
			SoodexApp.showToast(this, getString(R.string.errmsg_low_memory));
			finish();
			SoodexApp.restartApp();
			SoodexApp.logException(e);
		}

		Fragment frag ;
		BannerAdFragment baf;
		try{
			// Any banner fragment tagged "AF" is removed before a new one is added, so repeated
			// rebuilds do not stack banners. commitAllowingStateLoss avoids the exception a plain
			// commit throws after state has been saved.
			frag = getSupportFragmentManager().findFragmentByTag("AF");
            if(frag != null) getSupportFragmentManager().beginTransaction().remove(frag).commitAllowingStateLoss();
		} catch(Exception e){SoodexApp.logException(e);}
		// 2 is the default used when getBannerLocation throws. 1 puts the banner at the top and 3
		// at the bottom; any other value, 2 included, uses the middle container.
		int bpos = 2;
		try {
			try {
				bpos = SoodexApp.getBannerLocation();
			} catch (Exception e) {
				SoodexApp.logException(e);
			}
            int layID = R.id.game_fraAdsContainerBottom;
			switch (bpos){
                case 1:
					findViewById(R.id.game_fraAdsContainerTop).setVisibility(View.VISIBLE);
					findViewById(R.id.game_fraAdsContainerMiddle).setVisibility(View.GONE);
					findViewById(R.id.game_fraAdsContainerBottom).setVisibility(View.GONE);
					layID = R.id.game_fraAdsContainerTop;
                    break;
                case 3:
					findViewById(R.id.game_fraAdsContainerTop).setVisibility(View.GONE);
					findViewById(R.id.game_fraAdsContainerMiddle).setVisibility(View.GONE);
					findViewById(R.id.game_fraAdsContainerBottom).setVisibility(View.VISIBLE);
					layID = R.id.game_fraAdsContainerBottom;
                    break;
                default:
					findViewById(R.id.game_fraAdsContainerTop).setVisibility(View.GONE);
					findViewById(R.id.game_fraAdsContainerMiddle).setVisibility(View.VISIBLE);
					findViewById(R.id.game_fraAdsContainerBottom).setVisibility(View.GONE);
					layID = R.id.game_fraAdsContainerMiddle;
					break;
            }
			// The fragment receives its position under "keyBannerPos" and is added to whichever
			// container was left visible.
			FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
            baf = new BannerAdFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("keyBannerPos", bpos);
            baf.setArguments(bundle);
			tx.add(layID, baf, "AF");
			tx.commitAllowingStateLoss();
        } catch(Exception e){SoodexApp.logException(e);}

		// Runs after each layout pass. It returns early while the root's shape does not yet match
		// the orientation, for example a portrait configuration with width at least height, then
		// removes itself so the resizing below happens once.
		findViewById(R.id.game_rootView).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
				View rootView = findViewById(R.id.game_rootView);
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (rootView.getWidth() >= rootView.getHeight()) return;
                } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (rootView.getWidth() <= rootView.getHeight()) return;
                } else {
                    return;
                }
                findViewById(R.id.game_rootView).getViewTreeObserver().removeOnGlobalLayoutListener(this);

                float levelTextSize = ((TextView_Soodex) findViewById(R.id.game_tvLevel)).getTextSize();
                float timeTextSize = ((TextView_Soodex) findViewById(R.id.game_tvTime)).getTextSize();
                
                // Every text in the status bar is set to the smaller of the level and time text
                // sizes, so both fit at one size.
                float smallerTextSize = timeTextSize < levelTextSize ? timeTextSize : levelTextSize; 

                SoodexApp.logMessage("board", "Orientation:" + String.valueOf(getResources().getConfiguration().orientation));
                SoodexApp.logMessage("board", "smallerTextSize:"+String.valueOf(smallerTextSize));
                CommonUtils.setTextSizeRecursive(findViewById(R.id.game_layStatusBar), smallerTextSize);
                
                View layoutBoard = findViewById(R.id.game_sudokuBoard);
                View layoutContainer = findViewById(R.id.game_layBoard);

                int boardCurrentWidth = layoutBoard.getWidth();
                int boardCurrentHeight = layoutBoard.getHeight();

                int containerCurrentHeight = layoutContainer.getHeight();
                int containerCurrentWidth = layoutContainer.getWidth();

                SoodexApp.logMessage("board", "Root  (WxH):"+rootView.getWidth()+"x"+rootView.getHeight());
                SoodexApp.logMessage("board", "Layer (WxH):"+layoutContainer.getWidth()+"x"+layoutContainer.getHeight());
                SoodexApp.logMessage("board", "Board (WxH):"+layoutBoard.getWidth()+"x"+layoutBoard.getHeight());

                // In portrait the board is squared to its smaller side and centred, and the
                // container's height shrinks to that side when taller. Example: a 1080x1200 board
                // becomes 1080x1080 and a 1300-pixel-high container becomes 1080 high. Landscape
                // does the same with widths.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (boardCurrentHeight != boardCurrentWidth) {
                        if (boardCurrentHeight >= boardCurrentWidth) boardCurrentHeight = boardCurrentWidth;
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(boardCurrentHeight, boardCurrentHeight);
                        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                        layoutBoard.setLayoutParams(lp);
                        SoodexApp.logMessage("board", "Ajuste tablero :" + boardCurrentHeight + "x" + boardCurrentHeight);
                    }
                    if (boardCurrentHeight < containerCurrentHeight) {
                        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams
                                (LinearLayout.LayoutParams.MATCH_PARENT, boardCurrentHeight);
                        lp2.gravity = Gravity.CENTER;
                        layoutContainer.setLayoutParams(lp2);
                        SoodexApp.logMessage("board", "Ajuste container : Matchx" + boardCurrentHeight);
                    }
                } else {
                    if (boardCurrentWidth != boardCurrentHeight) {
                        if (boardCurrentHeight < boardCurrentWidth) boardCurrentWidth = boardCurrentHeight;
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(boardCurrentWidth, boardCurrentWidth);
                        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                        layoutBoard.setLayoutParams(lp);
                        SoodexApp.logMessage("board", "Ajuste tablero :" + boardCurrentWidth + "x" + boardCurrentWidth);
                    }
                    if (boardCurrentWidth < containerCurrentWidth) {
                        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams
                                (boardCurrentWidth, LinearLayout.LayoutParams.MATCH_PARENT);
                        lp2.gravity = Gravity.CENTER;
                        layoutContainer.setLayoutParams(lp2);
                        SoodexApp.logMessage("board", "Ajuste container :" + boardCurrentWidth + "xMatch");
                    }
                }

            }

        });


		// These fields are refreshed because setContentView has replaced every view.
		rootView = (ViewGroup) findViewById(R.id.game_rootView);

		board = (SudokuBoard) findViewById(R.id.game_sudokuBoard);
		timeText = (TextView) findViewById(R.id.game_tvTime);
		
		String levelName;
		// Modes 1 to 5 show a fixed name. Any other mode shows the level number padded to three
		// digits by prefixing "000" and keeping the last three characters: level 7 gives "0007"
		// and then "007", and level 1234 gives "234".
		switch (GameModeHelper.getGameMode()) {
			case 1:
				levelName = getString(R.string.GM_easy);
				break;
			case 2:
				levelName = getString(R.string.GM_normal);
				break;
			case 3:
				levelName = getString(R.string.GM_hard);
				break;
			case 4:
				levelName = getString(R.string.GM_veryHard);
				break;
			case 5:
				levelName = getString(R.string.GM_master);
				break;
			default:
				String levelNumber = "000" + String.valueOf(game.getLevelNumber() );
				levelName = getString(R.string.G_level) + " " + levelNumber.substring(levelNumber.length() - 3, levelNumber.length());
				break;
		}
		((TextView_Soodex) findViewById(R.id.game_tvLevel)).setText(levelName);
		findViewById(R.id.gameOver_layMain).setVisibility(View.GONE);

		// The board and input panel must be bound to the game before the input methods are fetched
		// from the panel below.
		board.setGame(game);

		// Initialize Input panel and attach it to the board.
		inputPanel = (IMControlPanel) findViewById(R.id.game_input_methods);
		inputPanel.attach(board, game);
		inputPanel.setTutorialListener(new IMControlPanel.TutorialListener(){
			@Override
            public void onTutorialRequested(int tutorialKey) {
				TutorialDialogFragment dialog = new TutorialDialogFragment();
				Bundle args = new Bundle();
				args.putInt("tutorialKey", tutorialKey);
				dialog.setArguments(args);
				showDialog(dialog, "DIALOG", false, true);
            }
		});

		
		// Create Input Method Helper
		inputHelper = new InputMethodHelper(this);
		// Input methods 0 and 1 are cast to the numpad and single-number types; applySettings
		// configures them.
		primaryInput = (NumpadInputMethod) inputPanel.getInputMethod(0);
		secondaryInput = (SingleNumberInputMethod) inputPanel.getInputMethod(1);
		
		// Set DIFFICULTY Level
		String levelDifficulty = game.getLevelNumber() <= 100 ?
				getString(R.string.GM_easy) :
					(game.getLevelNumber() > 100 && game.getLevelNumber() <= 200) ?
						getString(R.string.GM_normal) :
							(game.getLevelNumber() > 200 && game.getLevelNumber() <= 300) ?
									getString(R.string.GM_hard) :
										(game.getLevelNumber() > 300 && game.getLevelNumber() <= 400) ?
												getString(R.string.GM_veryHard) :
													getString(R.string.GM_master);
		((TextView_Soodex) findViewById(R.id.gameDP_tvDifficulty)).setText(String.format(getString(R.string.GDP_difficulty), levelDifficulty));

		findViewById(R.id.game_layBtnSetup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoodexApp.getSoundPlayer().playButtonClick();
				openSetup();
			}
		});

		findViewById(R.id.game_layBtnPause).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoodexApp.getSoundPlayer().playButtonClick();
				showPauseDialog();
			}
		});

		findViewById(R.id.gameDP_tvBtnContinue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoodexApp.getSoundPlayer().playButtonClick();
				resumeBoard();
			}
		});

		findViewById(R.id.gameDP_tvBtnHome).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoodexApp.getSoundPlayer().playButtonClick();
				finish();
			}
		});

		// After confirmation a new level is generated, gameDatabase is nulled so onPause skips
		// saving the current game, the status is reset and the activity relaunches.
		findViewById(R.id.gameDP_tvBtnNew).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoodexApp.getSoundPlayer().playButtonClick();

				YesNoDialog yesNoDialog = new YesNoDialog();
				Bundle bundle = new Bundle();
				bundle.putInt("dialogType", 5);
				bundle.putString("dialogTitle", getString(R.string.NGD_title));
				bundle.putString("dialogText", getString(R.string.NGD_text));
				yesNoDialog.setArguments(bundle);
				dialogListener = new YesNoDialog.ResultListener() {
					@Override
					public void onResult(int result) {
						if(result == 1){
							SoodexApp.getSoundPlayer().playButtonClick();

							GameSession.generateLevel(GameActivity.this);
							gameDatabase = null;
							gameStatus = stateStart;
							restartActivity();
						}
						dialogListener = null;
					}
				};
				yesNoDialog.setListener(dialogListener);
				showDialog(yesNoDialog, "DIALOG", false, true);
			}
		});
		// After confirmation the same game is reset and resumed in place, the stars are refreshed
		// and the board is shown again.
		findViewById(R.id.gameDP_tvBtnRestart).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoodexApp.getSoundPlayer().playButtonClick();

				YesNoDialog yesNoDialog = new YesNoDialog();
				Bundle bundle = new Bundle();
				bundle.putInt("dialogType", 5);
				bundle.putString("dialogTitle", getString(R.string.RGD_title));
				bundle.putString("dialogText", getString(R.string.RGD_text));
				yesNoDialog.setArguments(bundle);
				dialogListener = new YesNoDialog.ResultListener() {
					@Override
					public void onResult(int result) {
						if(result == 1){
							SoodexApp.getSoundPlayer().playButtonClick();

							game.reset();
							game.resumeGame();
							updateStars();
							resumeBoard();
						}
						dialogListener = null;
					}
				};
				yesNoDialog.setListener(dialogListener);
				showDialog(yesNoDialog, "DIALOG", false, true);
			}
		});

		// Finishes unless a rate dialog is due; in that case the dialog is shown on the back stack
		// and the screen stays open.
		findViewById(R.id.gameOver_tvBtnExit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoodexApp.getSoundPlayer().playButtonClick();

				if(!AppRateDialog.shouldShow(GameActivity.this)) finish();
				else{
					showDialog(new AppRateDialog(), "DIALOG", true, true);
				}
			}
		});

		// Restarts in place like the pause-panel restart, and also hides the game-over overlay;
		// the rate dialog takes precedence when due.
		findViewById(R.id.gameOver_tvBtnRestart).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoodexApp.getSoundPlayer().playButtonClick();

				if(!AppRateDialog.shouldShow(GameActivity.this)) {
					game.reset();
					game.resumeGame();
					updateStars();
					resumeBoard();
					findViewById(R.id.gameOver_layMain).setVisibility(View.GONE);
				}
				else{
					showDialog(new AppRateDialog(), "DIALOG", true, true);
				}
			}
		});

		findViewById(R.id.gameOver_tvBtnNew).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SoodexApp.getSoundPlayer().playButtonClick();

					if(!AppRateDialog.shouldShow(GameActivity.this)) {
						GameSession.generateLevel(GameActivity.this);
						gameDatabase = null;
						gameStatus = stateStart;
						restartActivity();
						findViewById(R.id.gameOver_layMain).setVisibility(View.GONE);
					}
					else{
						showDialog(new AppRateDialog(), "DIALOG", true, true);
					}
				}
			});

		// A paused status restored from the Bundle reopens the pause panel; any other status shows
		// the board.
		if (gameStatus == statePaused) {
			showPauseDialog();
		} else {
			resumeBoard();
		}
		
	}

	private void resumeBoard() {
		// Common way back to play. It restarts timer and clock, shows the board, hides both panels
		// and the game-over overlay, unlocks input and re-enables the pause and setup buttons.
		gameStatus = stateStart;
		game.startTimer();
		clockTask.start();
		findViewById(R.id.game_sudokuBoard).setVisibility(View.VISIBLE);
		findViewById(R.id.game_dialogPause).setVisibility(View.INVISIBLE);
		findViewById(R.id.game_dialogRewarded).setVisibility(View.INVISIBLE);
		((IMControlPanel)findViewById(R.id.game_input_methods)).setLocked(false);
		findViewById(R.id.game_layBtnPause).setEnabled(true);
		findViewById(R.id.game_layBtnSetup).setEnabled(true);
		findViewById(R.id.gameOver_layMain).setVisibility(View.GONE);
	}

	private void showPauseDialog() {
		// cellsLeft counts empty cells out of 81. The progress is the share of non-given cells
		// already filled. Example: 30 givens and 51 filled cells give 30 left, and 1 - 30/51
		// rounds to 41 percent.
		gameStatus = statePaused;
		game.stopTimer();
		clockTask.stop();
		int cellsLeft = 81 - game.getBoard().getFilledCount();
		int progressValue = Math.round((1f - ((float)cellsLeft / (float)(81 - game.getBoard().getGivenCount()))) * 100f);
		((TextView_Soodex) findViewById(R.id.gameDP_tvCellsLeft)).setText(String.format(getString(R.string.GDP_emptyCells), cellsLeft));
		findViewById(R.id.game_sudokuBoard).setVisibility(View.INVISIBLE);
		findViewById(R.id.game_dialogPause).setVisibility(View.VISIBLE);
		findViewById(R.id.game_dialogRewarded).setVisibility(View.INVISIBLE);
		((IMControlPanel)findViewById(R.id.game_input_methods)).setLocked(true);
		findViewById(R.id.game_layBtnPause).setEnabled(false);
		((ArcProgress_Soodex) findViewById(R.id.gameDP_arcProgress)).setProgress(0);
		// The arc is reset to 0 and animated up only when there is progress to show.
		if (progressValue > 0) {
			ValueAnimator animator = new ValueAnimator();
			animator.setObjectValues(0, progressValue);
			animator.setDuration(animDuration);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator arg0) {
					// If the arc can no longer be found or updated, the animator's listeners are
					// removed and it is ended.
					try {
						((ArcProgress_Soodex) findViewById(R.id.gameDP_arcProgress))
								.setProgress((Integer.valueOf(arg0.getAnimatedValue().toString())));
					} catch (Exception e) {
						if (arg0 != null) {
							arg0.removeAllUpdateListeners();
							arg0.end();
						}
					}
				}
			});
			animator.start();
		}
	}

	private void showRewardedDialog() {
		// Unlike the pause panel, this panel also disables the setup button.
		gameStatus = stateRewarded;
		game.stopTimer();
		clockTask.stop();
		findViewById(R.id.game_sudokuBoard).setVisibility(View.INVISIBLE);
		findViewById(R.id.game_dialogPause).setVisibility(View.INVISIBLE);
		findViewById(R.id.game_dialogRewarded).setVisibility(View.VISIBLE);
		((IMControlPanel)findViewById(R.id.game_input_methods)).setLocked(true);
		findViewById(R.id.game_layBtnPause).setEnabled(false);
		findViewById(R.id.game_layBtnSetup).setEnabled(false);

		// An unloaded video is requested with waitAdTimeout while the user waits. A loaded one
		// shows the watch button at once.
		if (!rewardedVideoAd.isLoaded()) {
			requestRewardedVideo(false,waitAdTimeout);
		}else{
			findViewById(R.id.gameDR_tvLoadingVideo).setVisibility(View.INVISIBLE);
			findViewById(R.id.gameDR_btnWatchVideo).setVisibility(View.VISIBLE);
		}

	}

	private void applyTheme(){
		// Stores the applied id so onResume can detect a change; unknown ids fall back to the
		// default theme.
		themeId = SoodexApp.getPrefsManager().getInt("sp_g001", 0);
		switch (themeId) {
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
			break;
		}
	}
	
	private void applySettings() {
		boardState = game.getGameState();
		// A game already in state 2 shows the game-over overlay without sound or ads. The
		// two-element zero array keeps the achievement row hidden.
		if (game.getGameState() == 2) {
			int[] bonuses = new int[2];
			showGameOver(bonuses, false);
		}
		
		// Preference sp18 is applied as equal padding on all four sides of the root.
		int largeBoardMargin = prefs.getInt("sp18", 0);
		rootView.setPadding(largeBoardMargin, largeBoardMargin, largeBoardMargin, largeBoardMargin);

		game.setValidationMode(SoodexApp.getPrefsManager().getInt("sp16b", 1));
		// With validation mode 3, wrong values are not highlighted until the board is solved.
		if (game.getValidationMode() == 3 && !game.isSolved()) {
			board.setHighlightWrongVals(false);
		} else {
			board.setHighlightWrongVals(true);
		}
		showTimer = prefs.getBoolean("sp19", true);
		if(showTimer) {
			findViewById(R.id.game_tvTimeTitle).setVisibility(View.VISIBLE);
			findViewById(R.id.game_tvTime).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.game_tvTimeTitle).setVisibility(View.INVISIBLE);
			findViewById(R.id.game_tvTime).setVisibility(View.INVISIBLE);
		}

		// Preference sp19a switches both the star display and the game's mistake limit.
		if (SoodexApp.getPrefsManager().getBoolean("sp19a", true)) {
			findViewById(R.id.game_tvErrorsTitle).setVisibility(View.VISIBLE);
			findViewById(R.id.game_layStars).setVisibility(View.VISIBLE);
			game.setLimitMistakes(true);
		}else{
			findViewById(R.id.game_tvErrorsTitle).setVisibility(View.INVISIBLE);
			findViewById(R.id.game_layStars).setVisibility(View.INVISIBLE);
			game.setLimitMistakes(false);
		}

		board.refresh();
    	// The time label is also hidden here when initialized is false, overriding the visibility
    	// set above.
    	timeText.setVisibility((initialized && showTimer) ? View.VISIBLE : View.GONE);

    	// Both input methods are switched on and take their refresh, completed-number highlight
    	// and count options from preferences.
    	primaryInput.setActive(true);
    	primaryInput.setRefreshOnInput(prefs.getBoolean("sp22", false));
    	primaryInput.setHighlightCompleted(prefs.getBoolean("sp23", true));
    	primaryInput.setShowCounts(prefs.getBoolean("sp17", false));
    	secondaryInput.setActive(true);
    	secondaryInput.setHighlightCompleted(prefs.getBoolean("sp23", true));
    	secondaryInput.setShowCounts(prefs.getBoolean("sp17", false));

    	inputPanel.refresh();
        // Reattaches the helper that onPause detached.
        inputHelper.attach(inputPanel);

        updateTime();
		updateStars();
	}

	/**
	 * Requests a rewarded video unless one is already loading or loaded, or the request is forced.
	 */
	private void requestRewardedVideo(boolean forceRequest, int timeout){

		// Does nothing at all when preference sp19a is off.
		if(SoodexApp.getPrefsManager().getBoolean("sp19a", true)) {
			// An unforced call while a load is in flight or an ad is ready does not reload; it
			// only shows the watch buttons when an ad is loaded.
			if (!forceRequest && (videoRequested || rewardedVideoAd.isLoaded())) {
				if (rewardedVideoAd.isLoaded()) {
					try {
						findViewById(R.id.gameDR_tvLoadingVideo).setVisibility(View.INVISIBLE);
						findViewById(R.id.gameDR_btnWatchVideo).setVisibility(View.VISIBLE);
						findViewById(R.id.gameOver_tvLoadingVideo).setVisibility(View.INVISIBLE);
						findViewById(R.id.gameOver_btnWatchVideo).setVisibility(View.VISIBLE);
					} catch (Exception e) {
					}
				}
			} else {
				// Marks a load as in flight, starts it and counts it. A fresh fallback runnable
				// replaces any old one and reports failure code 25 if no callback arrives within
				// timeout seconds.
				try {
					videoPlaying = false;
					videoRequested = true;

					final AdManager adManager = new AdManager(this);
					rewardedVideoAd.setRewardedVideoAdListener(rewardListener);
					rewardedVideoAd.loadAd(getString(R.string.ADMOB_REWARDED_AD_UNIT_ID), adManager.buildAdRequest());
					adRequestCount++;
					if(SoodexApp.getAnalyticsManager() != null) SoodexApp.getAnalyticsManager().trackEvent(AnalyticsManager.HitCategory.ADS, "Rewarded_Requested");

					if(videoTimeout != null){videoTimeout.removeCallbacksAndMessages(null);videoTimeout = null;}

					videoTimeout = new Handler();
					videoTimeout.postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								SoodexApp.logMessage("Ads", "Control Task executed");
								rewardListener.onRewardedVideoAdFailedToLoad(25);
							}catch (Exception e){
								Crashlytics.log("Control Task");
								Crashlytics.logException(e);
							}
						}
					}, timeout * 1000);
				} catch (Exception e) {SoodexApp.logException(e); return;}

				// Both the rewarded panel and the game-over panel switch to their loading label
				// until a load callback arrives.
				try {
					findViewById(R.id.gameDR_tvLoadingVideo).setVisibility(View.VISIBLE);
					findViewById(R.id.gameDR_btnWatchVideo).setVisibility(View.INVISIBLE);
					findViewById(R.id.gameOver_tvLoadingVideo).setVisibility(View.VISIBLE);
					findViewById(R.id.gameOver_btnWatchVideo).setVisibility(View.INVISIBLE);
				} catch (Exception e){}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key sets preference sp26, then normal handling continues.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			saveExitFlag();
		}
		return super.onKeyDown(keyCode, event);
	}

	public void btnOK_onClick(View v) {
		SoodexApp.getSoundPlayer().playButtonClick();

		// Sets the exit flag and finishes unless a rate dialog is due, in which case only the
		// dialog is shown.
		if(!AppRateDialog.shouldShow(this)) {saveExitFlag();finish();}
		else{
			showDialog(new AppRateDialog(), "DIALOG", true, true);
		}

	}

	public void btnWatchVideo_onClick(View v) {
		// The tapped view's tag names the source in the analytics events, so every watch button
		// needs a tag.
		rewardSource = v.getTag().toString();
		// A loaded ad that is not already playing is shown at once and rewardPhase goes back to 0.
		// Otherwise the tap is marked pending and a load with the short wait timeout is requested,
		// so onRewardedVideoAdLoaded plays the video.
		if (rewardedVideoAd.isLoaded() && !videoPlaying) {
			videoPlaying = true;
			rewardPhase = 0;
			SoodexApp.getSoundPlayer().playButtonClick();
			if (muteAds && !SoodexApp.getSoundPlayer().isEnabled()) setStreamMuted(true);
			rewardedVideoAd.setRewardedVideoAdListener(rewardListener);
			rewardedVideoAd.show();
		} else {
			videoPlaying = false;
			videoPending = true;
			requestRewardedVideo(false, waitAdTimeout);
		}
	}

	private void saveExitFlag() {
		prefs.putBoolean("sp26", true);
	}

	void updateTime() {
		// Called from every ClockTask tick and from applySettings.
		if(showTimer) timeText.setText(timeFormatter.format(game.getElapsedTime()));
	}

	private void updateStars(){
			int mistakes = game.getMistakes();
			// A mistake count of -1 leaves the stars unchanged.
			if (mistakes != -1) {
				ImageView imgStar;

				// Star 3 fades from the first mistake, star 2 from the second and star 1 from the
				// third. With 2 mistakes, stars 3 and 2 are faded and star 1 stays shown. A change
				// is animated over fadeDuration; otherwise the alpha is set directly, so freshly
				// inflated star views match starAlpha.
				imgStar = (ImageView) findViewById(R.id.game_ivStar3);
				if (mistakes > 0) {
					if ((starAlpha[starSlotThree - 1] == 1)) {
						imgStar.animate().alpha(0f).setDuration(fadeDuration);
						starAlpha[starSlotThree - 1] = 0;
					} else {
						imgStar.setAlpha(0f);
					}
				} else if (mistakes == 0) {
					if ((starAlpha[starSlotThree - 1] == 0)) {
						imgStar.animate().alpha(1f).setDuration(fadeDuration);
						starAlpha[starSlotThree - 1] = 1;
					} else {
						imgStar.setAlpha(1f);
					}
				}

				imgStar = (ImageView) findViewById(R.id.game_ivStar2);
				if (mistakes > 1) {
					if ((starAlpha[starSlotTwo - 1] == 1)) {
						imgStar.animate().alpha(0f).setDuration(fadeDuration);
						starAlpha[starSlotTwo - 1] = 0;
					} else {
						imgStar.setAlpha(0f);
					}
				} else if (mistakes < 2) {
					if ((starAlpha[starSlotTwo - 1] == 0)) {
						imgStar.animate().alpha(1f).setDuration(fadeDuration);
						starAlpha[starSlotTwo - 1] = 1;
					} else {
						imgStar.setAlpha(1f);
					}
				}

				imgStar = (ImageView) findViewById(R.id.game_ivStar1);
				if (mistakes > 2) {
					if ((starAlpha[starSlotOne - 1] == 1)) {
						imgStar.animate().alpha(0f).setDuration(fadeDuration);
						starAlpha[starSlotOne - 1] = 0;
					} else {
						imgStar.setAlpha(0f);
					}
				} else if (mistakes < 3) {
					if ((starAlpha[starSlotOne - 1] == 0)) {
						imgStar.animate().alpha(1f).setDuration(fadeDuration);
						starAlpha[starSlotOne - 1] = 1;
					} else {
						imgStar.setAlpha(1f);
					}
				}
			}

		((TextView_Soodex) findViewById(R.id.game_tvCoins)).setText(String.valueOf(GameProgress.getCoins()));


	}

	@SuppressLint("NewApi")
	private void showGameOver(int[] bonuses, boolean doAnimation) {
		gameStatus = 3; // game over screen
		boolean pScoreTimer = false;
		boolean pScoreErrors = false;
		boolean pScoreRows = false;
		boolean pScoreNumbers = false;
		boolean pScoreNotes = false;

		// When sp_g005 is set, the timer and error scores are treated as off and the other three
		// as on, whatever their own preferences say.
		if (!SoodexApp.getPrefsManager().getBoolean("sp_g005", false)) {
			pScoreTimer = SoodexApp.getPrefsManager().getBoolean("sp19", true);
			pScoreErrors = SoodexApp.getPrefsManager().getBoolean("sp19a", true);
			pScoreRows = SoodexApp.getPrefsManager().getBoolean("sp_g002", true);
			pScoreNumbers = SoodexApp.getPrefsManager().getBoolean("sp_g003", true);
			pScoreNotes = SoodexApp.getPrefsManager().getBoolean("sp_g004", true);
		} else {
			pScoreTimer = false;
			pScoreErrors = false;
			pScoreRows = true;
			pScoreNumbers = true;
			pScoreNotes = true;
		}

		// The game counts as lost only with the mistake limit on and 3 or more mistakes. Losing
		// hides the main buttons, and winning hides the restart row; each shows the row the other
		// hid, as a restarted game can end the other way on the same panel.
		if (SoodexApp.getPrefsManager().getBoolean("sp19a", true) && game.getMistakes() >= 3) {
			((TextView_Soodex) findViewById(R.id.gameOver_tvTitle)).setText(R.string.GO_title_lost);
			findViewById(R.id.gameOver_layBtnMain).setVisibility(View.GONE);
			findViewById(R.id.gameOver_layRestart).setVisibility(View.VISIBLE);
			if(doAnimation) SoodexApp.getSoundPlayer().playLost();
		} else {
			((TextView_Soodex) findViewById(R.id.gameOver_tvTitle)).setText(R.string.GO_title);
			findViewById(R.id.gameOver_layRestart).setVisibility(View.GONE);
			findViewById(R.id.gameOver_layBtnMain).setVisibility(View.VISIBLE);
			if(doAnimation) SoodexApp.getSoundPlayer().playWon();
		}

		// Interstitials play only when the game really ends, that is with the animation on, no
		// rate dialog due and more than one cycle played. A ready amazonInterstitial is preferred;
		// otherwise a loaded AdMob one is used.
		if(doAnimation && !AppRateDialog.shouldShow(this)) {
			if(GameProgress.getCycleCount() > 1) {
				if (!interstitialShown && amazonReady && amazonInterstitial != null) {
					if (muteAds && !SoodexApp.getSoundPlayer().isEnabled()) setStreamMuted(true);
					amazonInterstitial.showAd();
					amazonReady = false;
					interstitialShown = true;
				} else {
					if (!interstitialShown && admobInterstitial != null && admobInterstitial.isLoaded()) {
						if (muteAds && !SoodexApp.getSoundPlayer().isEnabled()) setStreamMuted(true);
						admobInterstitial.show();
						interstitialShown = true;
					}
				}
			}
		}

		((TextView_Soodex) findViewById(R.id.gameOver_tvDifficulty)).setText(GameModeHelper.getGameModeName(this));
		((TextView_Soodex) findViewById(R.id.gameOver_tvErrorDesc)).setText(getString(R.string.GO_errors).replace("%d", String.valueOf(game.getMistakes())));
		((TextView_Soodex) findViewById(R.id.gameOver_tvSolved)).setText("0");
		if(pScoreTimer) {
			((TextView_Soodex) findViewById(R.id.gameOver_tvTimeScore)).setText("0");
		}else {
			((TextView_Soodex) findViewById(R.id.gameOver_tvTimeScore)).setText("--");
		}
		if(pScoreErrors) {
			((TextView_Soodex) findViewById(R.id.gameOver_tvErrors)).setText("0");
		}else {
			((TextView_Soodex) findViewById(R.id.gameOver_tvErrors)).setText("--");
		}
		if(!pScoreRows) {
			((TextView_Soodex) findViewById(R.id.gameOver_tvRowHighlightScore)).setText("0");
		}else {
			((TextView_Soodex) findViewById(R.id.gameOver_tvRowHighlightScore)).setText("--");
		}
		if(!pScoreNumbers) {
			((TextView_Soodex) findViewById(R.id.gameOver_tvNumberHighlightScore)).setText("0");
		}else {
			((TextView_Soodex) findViewById(R.id.gameOver_tvNumberHighlightScore)).setText("--");
		}
		if(!pScoreNotes) {
			((TextView_Soodex) findViewById(R.id.gameOver_tvNotesHighlightScore)).setText("0");
		}else {
			((TextView_Soodex) findViewById(R.id.gameOver_tvNotesHighlightScore)).setText("--");
		}
		((TextView_Soodex) findViewById(R.id.gameOver_tvScore)).setText("0");
		((TextView_Soodex) findViewById(R.id.gameOver_tvLastCoins)).setText("0");

		// Shows the achievement coins row with bonuses[1] only when bonuses[0] is positive.
		if (bonuses[0] > 0) {
			findViewById(R.id.game_rowAchievementCoins).setVisibility(View.VISIBLE);
			((TextView_Soodex) findViewById(R.id.gameOver_tvAchievementCoins)).setText(String.valueOf(bonuses[1]));
		} else {
			findViewById(R.id.game_rowAchievementCoins).setVisibility(View.GONE);
		}
		
		// Exactly 3 mistakes with the limit on shows the watch-ad row in place of the coins row.
		if (SoodexApp.getPrefsManager().getBoolean("sp19a", true) && game.getMistakes() == 3) {
			findViewById(R.id.game_rowWatchAd).setVisibility(View.VISIBLE);
			findViewById(R.id.game_rowCoins).setVisibility(View.GONE);

		} else {
			 findViewById(R.id.game_rowWatchAd).setVisibility(View.GONE);
			 findViewById(R.id.game_rowCoins).setVisibility(View.VISIBLE);
		}

		FrameLayout fl = (FrameLayout) findViewById(R.id.gameOver_layMain);
		fl.setVisibility(View.VISIBLE);
		// Consume clicks so they do not reach the board underneath
		fl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				return;
			}
		});
		// Runs last, so the counters animate on the labels that were just reset.
		animateScore();
	}

	private void loadInterstitial(){
		// Requests only when no interstitial of either kind is held, so repeated calls do not
		// stack loads.
		if(admobInterstitial == null && amazonInterstitial == null) {
			final AdManager adManager = new AdManager(this);
			adManager.setCallback(new AdManager.AdCallback() {
				@Override
				public void onAmazonAdLoaded(com.amazon.device.ads.InterstitialAd ad) {
					SoodexApp.logMessage("Ads", "onAmazonInterstitialLoaded");
					amazonInterstitial = ad;
					amazonReady = true;
					interstitialShown = false;
				}

				@Override
				public void onInterstitialLoaded(InterstitialAd ad) {
					SoodexApp.logMessage("Ads", "onAdmobInterstitialLoaded");

					// An AdMob load clears amazonReady, so showGameOver falls through to the AdMob
					// ad.
					amazonReady = false;
					admobInterstitial = ad;
					interstitialShown = false;
				}

				@Override
				public void onFailed(int error) {
					SoodexApp.logMessage("Ads", "onInterstitialFailedToLoad errorCode:" + String.valueOf(error));

					// A failure drops both references, so the next loadInterstitial call can
					// request again.
					amazonReady = false;
					admobInterstitial = null;
					amazonInterstitial = null;
				}

				@Override
				public void onPlayServicesError(int status, int requestCode) {
					amazonReady = false;
					Dialog errorDialog =
							GoogleApiAvailability.getInstance().getErrorDialog(GameActivity.this, status, requestCode);
					errorDialog.show();
					SoodexApp.getAnalyticsManager().trackEvent(AnalyticsManager.HitCategory.GAME_SETUP, "Play services unavailable for interstitial");
				}

				@Override
				public void onClosed() {
					SoodexApp.logMessage("Ads", "onAdClosed");
					if (muteAds && !SoodexApp.getSoundPlayer().isEnabled()) setStreamMuted(false);
					// Unmutes if the stream was muted for the ad, then calls loadInterstitial,
					// which requests again only when both references are null.
					loadInterstitial();
				}
			});
			try {
				adManager.loadInterstitial();
				SoodexApp.logMessage("Ads", "Interstitial requested");
			} catch (Exception e) {
				SoodexApp.logException(e);
			}
		}
	}

	private void animateScore(){
		// Animate Score panel	
		boolean useStars = SoodexApp.getPrefsManager().getBoolean("sp19a", true);
		final Animation scaleAnim = AnimationUtils.loadAnimation(this, R.anim.ani_scale_down);
		ImageView star;
		// Game-over stars light up by mistakes: star 1 below 3, star 2 below 2 and star 3 with
		// none. All three light up when the stars preference is off.
		if (!useStars || game.getMistakes() < 3) {
			star = (ImageView) findViewById(R.id.gameOver_ivStar1);
			star.setImageResource(R.drawable.ic_star_light);
			star.startAnimation(scaleAnim);
		}
		if (!useStars || game.getMistakes() < 2) {
			star = (ImageView) findViewById(R.id.gameOver_ivStar2);
			star.setImageResource(R.drawable.ic_star_light);
			star.startAnimation(scaleAnim);
		}
		if (!useStars || game.getMistakes() < 1) {
			star = (ImageView) findViewById(R.id.gameOver_ivStar3);		
			star.setImageResource(R.drawable.ic_star_light);
			star.startAnimation(scaleAnim);
		}
		// With no stars earned, no counters run, and the labels keep the values showGameOver set.
		if (game.getStars() == 0) {return;}
		
		final int[] bonuses = game.getBonuses();

		// Bonuses 0 to 5 each drive one label. Every positive entry starts when the previous one
		// ends, because delay grows by animDuration. Example: with only bonuses 0 and 2 positive,
		// the solved count runs from 0 to 600 ms and the errors count from 600 to 1200 ms.
		long delay = 0;
		if (bonuses[0] > 0) {
			ValueAnimator animator = new ValueAnimator();
			animator.setObjectValues(0, bonuses[0]);
			animator.setDuration(animDuration);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator arg0) {
					try{
						((TextView_Soodex)findViewById(R.id.gameOver_tvSolved)).setText(arg0.getAnimatedValue().toString());
					}catch (Exception e){
						if(arg0 != null) {
							arg0.removeAllUpdateListeners();
							arg0.end();
						}
					}
				}
			});
			animator.start();
			delay = animDuration;
		}
		
		if (bonuses[1] > 0) {
			ValueAnimator animator = new ValueAnimator();
			animator.setObjectValues(0, bonuses[1]);
			animator.setDuration(animDuration);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator arg0) {
					try{
						((TextView_Soodex)findViewById(R.id.gameOver_tvTimeScore)).setText(arg0.getAnimatedValue().toString());
					}catch (Exception e){
						if(arg0 != null) {
							arg0.removeAllUpdateListeners();
							arg0.end();
						}
					}
				}
			});
			animator.setStartDelay(delay);
			animator.start();
			delay += animDuration;
		}
		
		if (bonuses[2] > 0) {
			ValueAnimator animator = new ValueAnimator();
			animator.setObjectValues(0, bonuses[2]);
			animator.setDuration(animDuration);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator arg0) {
					try {
						((TextView_Soodex) findViewById(R.id.gameOver_tvErrors)).setText(arg0.getAnimatedValue().toString());
					}catch (Exception e){
						if(arg0 != null) {
							arg0.removeAllUpdateListeners();
							arg0.end();
						}
					}
				}
			});
			animator.setStartDelay(delay);
			animator.start();
			delay += animDuration;
		}
		
		if (bonuses[3] > 0) {
			ValueAnimator animator = new ValueAnimator();
			animator.setObjectValues(0, bonuses[3]);
			animator.setDuration(animDuration);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator arg0) {
					try {
						((TextView_Soodex) findViewById(R.id.gameOver_tvRowHighlightScore)).setText(arg0.getAnimatedValue().toString());
					}catch (Exception e){
						if(arg0 != null) {
							arg0.removeAllUpdateListeners();
							arg0.end();
						}
					}
				}
			});
			animator.setStartDelay(delay);
			animator.start();
			delay += animDuration;
		}
		
		if (bonuses[4] > 0) {
			ValueAnimator animator = new ValueAnimator();
			animator.setObjectValues(0, bonuses[4]);
			animator.setDuration(animDuration);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator arg0) {
					try {
						((TextView_Soodex) findViewById(R.id.gameOver_tvNumberHighlightScore)).setText(arg0.getAnimatedValue().toString());
					}catch (Exception e){
						if(arg0 != null) {
							arg0.removeAllUpdateListeners();
							arg0.end();
						}
					}
				}
			});
			animator.setStartDelay(delay);
			animator.start();
			delay += animDuration;
		}
		
		if (bonuses[5] > 0) {
			ValueAnimator animator = new ValueAnimator();
			animator.setObjectValues(0, bonuses[5]);
			animator.setDuration(animDuration);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator arg0) {
					try {
						((TextView_Soodex) findViewById(R.id.gameOver_tvNotesHighlightScore)).setText(arg0.getAnimatedValue().toString());
					}catch (Exception e){
						if(arg0 != null) {
							arg0.removeAllUpdateListeners();
							arg0.end();
						}
					}
				}
			});
			animator.setStartDelay(delay);
			animator.start();
			delay += animDuration;
		}
		
		// The total sums every entry of the array and counts up over the whole chained delay.
		int score = 0;
		for (int i = 0; i < bonuses.length; i ++) {
			score += bonuses[i];
		}
		if (score > 0) {
			ValueAnimator animator = new ValueAnimator();
			animator.setObjectValues(0, score);
			animator.setDuration(delay);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator arg0) {
					try {
						((TextView_Soodex) findViewById(R.id.gameOver_tvScore)).setText(arg0.getAnimatedValue().toString());
					}catch (Exception e){
						if(arg0 != null) {
							arg0.removeAllUpdateListeners();
							arg0.end();
						}
					}
				}
			});
			animator.start();
			
			// Coins are the score divided, with integer division, by a divisor chosen from
			// coinRate and the level. For example, a score of 450 with a divisor of 10 gives 45.
			int lastCoins = score / DifficultyLabels.getCoinDivisor(coinRate, game.getLevel());
			animator = new ValueAnimator();			
			animator.setObjectValues(0, lastCoins);
			animator.setDuration(delay);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator arg0) {
					try {
						((TextView_Soodex) findViewById(R.id.gameOver_tvLastCoins)).setText(arg0.getAnimatedValue().toString());
					}catch (Exception e){
						if(arg0 != null) {
							arg0.removeAllUpdateListeners();
							arg0.end();
						}
					}
				}
			});
			animator.start();
		}
	}

	public void showToast(String text){
		// Null or empty text is ignored. The custom toast view is inflated once and reused for
		// later toasts.
		if (text == null || text.length() <= 0) return;
        if(toastView == null) toastView = getLayoutInflater().inflate(R.layout.toast, null);
        if(toastView == null) return;

        ((TextView)toastView.findViewById(R.id.toast_tvDescription)).setText(text);
		Toast toast = new Toast(this);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(toastView);
		toast.show();
	}
	
	private void setStreamMuted(boolean muted) {
	    try {
	    	AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
	    	// From API 23, the music stream is muted and unmuted with adjustStreamVolume; older
	    	// versions use setStreamMute.
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (muted) {
					am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
				} else {
					am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
				}
			} else {
				am.setStreamMute(AudioManager.STREAM_MUSIC, muted);
			}
		}catch(Exception e){
	    	// If muting fails, ad muting is switched off and its preference removed, so it is not
	    	// tried again.
	    	muteAds = false;
			SoodexApp.getPrefsManager().remove("sp17a");
		    SoodexApp.logException(e);
	    }
	}

	private final class ClockTask extends RepeatingTask {

		ClockTask() {
			// Ticks every 1000 ms and refreshes the time label on each tick.
			super(1000);
		}

		@Override
		protected boolean onTick(int repeatCount, long timeElapsed) {
			updateTime();
			return false;
		}
	}

	public void showDialog(DialogFragment dialog, String tag, boolean addToBackStack, boolean addAnimation){
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		// Any fragment with the same tag is removed in the same transaction, so at most one dialog
		// per tag is added. Exceptions from show are ignored.
		Fragment frag = getSupportFragmentManager().findFragmentByTag(tag);
		if(frag != null) transaction.remove(frag);

		if(addAnimation) transaction.setCustomAnimations(R.anim.ani_left_in, R.anim.ani_left_out, R.anim.ani_left_in, R.anim.ani_left_out);
		if(addToBackStack) transaction.addToBackStack(null);
		try{dialog.show(transaction, tag);}catch (Exception e){}
	}

	private void openSetup(){
		final Intent intent = new Intent(this, GameSetupActivity.class);
        // With CLEAR_TOP, if the setup activity is already in the task, the activities above it,
        // this one included, are finished.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
	}

	private void showWatchAdBanner(){
		// Acts only in phase 1 and moves to phase 2, so the offer slides in once per first
		// mistake. It replaces the centre of the status bar for 5 seconds and restores it when the
		// slide-out animation ends.
		if (rewardPhase == 1) {
			rewardPhase = 2;
			findViewById(R.id.gameSB_layCenterStatusBar).setVisibility(View.GONE);

			LinearLayout ll = (LinearLayout) findViewById(R.id.gameSB_layWatchAd);
			final Animation slideInAnim = AnimationUtils.loadAnimation(this, R.anim.ani_top_in);
			ll.startAnimation(slideInAnim);
			ll.setVisibility(View.VISIBLE);


			Runnable hideBanner = new Runnable() {
				@Override
				public void run() {
					if (GameActivity.this != null && findViewById(R.id.gameSB_layWatchAd) != null) {
						final Animation slideOutAnim = AnimationUtils.loadAnimation(GameActivity.this, R.anim.ani_top_out);
						slideOutAnim.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {}
							@Override
							public void onAnimationRepeat(Animation animation) {}
							@Override
							public void onAnimationEnd(Animation animation) {
								if (GameActivity.this == null || findViewById(R.id.gameSB_layWatchAd) == null) {return;}
								findViewById(R.id.gameSB_layCenterStatusBar).setVisibility(View.VISIBLE);
								findViewById(R.id.gameSB_layWatchAd).setVisibility(View.GONE);
							}
						});
							findViewById(R.id.gameSB_layWatchAd).startAnimation(slideOutAnim);
					}
				}
			};

			new Handler().postDelayed(hideBanner, 5000);
		}
	}


	RewardedVideoAdListener rewardListener = new RewardedVideoAdListener() {
		@Override
		public void onRewardedVideoAdLoaded() {
			try {
				// A successful load resets the retry count, cancels the fallback runnable and ends
				// the in-flight request.
				adRequestCount = 0;
				if (videoTimeout != null) {
					videoTimeout.removeCallbacksAndMessages(null);
					videoTimeout = null;
				}
				videoRequested = false;
				// A user tap made while loading is turned into an immediate show.
				if (videoPending) {
					videoPending = false;
					videoPlaying = true;
					if (muteAds && !SoodexApp.getSoundPlayer().isEnabled()) setStreamMuted(true);
					rewardedVideoAd.setRewardedVideoAdListener(rewardListener);
					rewardedVideoAd.show();
				}
				if (GameActivity.this != null && GameActivity.this.findViewById(R.id.gameDR_tvLoadingVideo) != null) {
					GameActivity.this.findViewById(R.id.gameDR_tvLoadingVideo).setVisibility(View.INVISIBLE);
					GameActivity.this.findViewById(R.id.gameDR_btnWatchVideo).setVisibility(View.VISIBLE);
					GameActivity.this.findViewById(R.id.gameOver_tvLoadingVideo).setVisibility(View.INVISIBLE);
					GameActivity.this.findViewById(R.id.gameOver_btnWatchVideo).setVisibility(View.VISIBLE);
					// The watch buttons are switched on, and showWatchAdBanner runs, which acts
					// only while rewardPhase is 1.
					showWatchAdBanner();
					SoodexApp.getAnalyticsManager().trackEvent(AnalyticsManager.HitCategory.ADS, "Rewarded_Loaded");
				}else{
					SoodexApp.getAnalyticsManager().trackEvent(AnalyticsManager.HitCategory.ADS, "Rewarded_Loaded_ActivityKilled");
				}
			}catch (Exception e){Crashlytics.logException(e);}
		}

		@Override
		public void onRewardedVideoAdOpened() {
		}

		@Override
		public void onRewardedVideoStarted() {
			videoPlaying = true;
			try {
				SoodexApp.getAnalyticsManager().trackEvent(AnalyticsManager.HitCategory.ADS, "Rewarded_" + rewardSource + "_Started");
			}catch (Exception e){Crashlytics.logException(e);}
		}

		@Override
		public void onRewardedVideoAdClosed() {
			// After any close, the stream is unmuted if needed and the next video is preloaded
			// with the background timeout.
			if (muteAds && !SoodexApp.getSoundPlayer().isEnabled()) setStreamMuted(false);
			requestRewardedVideo(false, preloadAdTimeout);
		}

		@Override
		public void onRewarded(RewardItem rewardItem) {
			// Applies the reward and then logs an event named after the view that asked for the
			// video.
			applyReward();
			try {
				SoodexApp.getAnalyticsManager().trackEvent(AnalyticsManager.HitCategory.ADS, "Rewarded_" + rewardSource + "_Rewarded");
			}catch (Exception e){Crashlytics.logException(e);}
		}

		@Override
		public void onRewardedVideoAdLeftApplication() {
		}
		@Override
		public void onRewardedVideoAdFailedToLoad(int error) {
			try {
				// Runs both for real load failures and for the fallback runnable, which passes
				// code 25.
				if (videoTimeout != null) {
					videoTimeout.removeCallbacksAndMessages(null);
					videoTimeout = null;
				}
				String errorMsg;
				if (GameActivity.this != null) {
					videoRequested = false;
					videoPlaying = false;
					GameActivity.this.findViewById(R.id.gameDR_tvLoadingVideo).setVisibility(View.INVISIBLE);
					GameActivity.this.findViewById(R.id.gameDR_btnWatchVideo).setVisibility(View.VISIBLE);
					GameActivity.this.findViewById(R.id.gameOver_tvLoadingVideo).setVisibility(View.INVISIBLE);
					GameActivity.this.findViewById(R.id.gameOver_btnWatchVideo).setVisibility(View.VISIBLE);
					// When nobody is waiting for the video, the load is retried in the background
					// with the preload timeout. When the user asked for it, the request ends here, so
					// a later background load does not play it; with the board hidden an error
					// toast is shown instead of retrying.
					if (!videoPending) {
						// Background retries stop after adRequestCount reaches 5; for example,
						// five failed requests in a row end retrying until a user tap or a new
						// mistake asks again.
						if (adRequestCount < 5) {requestRewardedVideo(false, preloadAdTimeout);}
					} else {
						videoPending = false;
						if (board.getVisibility() != View.VISIBLE) {
							// Network and no-fill errors, and the code 25 timeout, map to their
							// own messages. Any other code is logged and shown as a generic
							// no-video message.
							switch (error) {
								case AdRequest.ERROR_CODE_NETWORK_ERROR:
									errorMsg = getString(R.string.errmsg_network_error);
									break;
								case AdRequest.ERROR_CODE_NO_FILL:
									errorMsg = getString(R.string.errmsg_rewarded_noAds);
									break;
								case 25: // control task timeout
									errorMsg = getString(R.string.errmsg_rewarded_noAds);
									break;
								default:
									String strError = String.valueOf(error);
									Crashlytics.logException(new Exception("Rewarded Ads Error code: " + strError));
									errorMsg = getString(R.string.GO_noVideo);
									break;
							}
							showToast(errorMsg);
						}
					}
				}
			}catch (Exception e){
			}

			try{
				SoodexApp.getAnalyticsManager().trackEvent(AnalyticsManager.HitCategory.ADS, "Rewarded_" + rewardSource + "_Failed_"+ String.valueOf(error));
			}catch (Exception e){
				Crashlytics.logException(e);
			}
		}

		@Override
		public void onRewardedVideoCompleted() {
		}
	};

	private void applyReward(){
		// Removes one mistake, then moves the game back to the running state for the current mode,
		// using the same pairing as onCreate: mode 1 to state 0, 2 to 3 and 3 to 4. Any other mode
		// is logged and treated as mode 1.
		game.undoMistake();

		final int mode = prefs.getInt("sp16b", 1);
		switch (mode) {
			case 1:
				game.setGameState(0);
				break;
			case 2:
				game.setGameState(3);
				break;
			case 3:
				game.setGameState(4);
				break;
			default:
				Crashlytics.logException(new Exception("onRewarded wrong validation mode: " + String.valueOf(mode)));
				game.setGameState(0);
				break;
		}
		// The board is unlocked and resumeBoard hides the game-over and rewarded panels and
		// restarts the timer.
		board.setReadOnly(false);
        try {
            resumeBoard();
        }catch (Exception e){
        }
		SoodexApp.setUserProperty("useRewardedAds", "True");
	}

	@Override
	public void onRatingChanged(int newRating) {

	}

	private GameSession.GameListener gameListener = new GameSession.GameListener() {
        @Override
        public void onCellChanged(Cell cell, boolean valid, boolean boardSolved) {
            // The correct-entry sound plays only with validationMode 1. A wrong entry always plays
            // a sound and refreshes the stars.
            if (valid) {
                if (validationMode == 1) {
                    SoodexApp.getSoundPlayer().playRight();
                }
            } else {
                SoodexApp.getSoundPlayer().playWrong();
                updateStars();
            }
        }

        @Override
        public void onHint(int level) {
            updateStars();
        }

        @Override
        public void onGameFinished(boolean restored) {
			AchievementManager achievementManager = new AchievementManager(GameActivity.this);
			int[] bonuses = achievementManager.unlockAchievements();
            showGameOver(bonuses, true);
			SoodexApp.getAnalyticsManager().trackEvent(AnalyticsManager.HitCategory.ADS, "GameOverRewarded_Shown");
        }

		@Override
        public void onMistakesChanged(int mistake) {
            // With the stars preference on, the first mistake opens phase 1 and shows the offer at
            // once if a video is ready, or preloads one. Each later mistake preloads, which
            // requestRewardedVideo skips while one is loading or loaded.
            if(SoodexApp.getPrefsManager().getBoolean("sp19a", true)) {
	            if (mistake == 1) {
		            rewardPhase = 1;
		            if (rewardedVideoAd.isLoaded()) {
			            showWatchAdBanner();
		            } else {
			            requestRewardedVideo(false, preloadAdTimeout);
		            }
	            }
	            if (mistake >= 2) {
		           requestRewardedVideo(false,preloadAdTimeout);
	            }
            }

        }

        @Override
        public void onNearlySolved() {
	        // Preloads the interstitial under the same conditions as onCreate, so it can be ready
	        // when the game ends.
	        if(!AppRateDialog.shouldShow(GameActivity.this)) {
                if (GameProgress.getCycleCount() > 1) {
                    loadInterstitial();
                }
             }
        }
    };
}
