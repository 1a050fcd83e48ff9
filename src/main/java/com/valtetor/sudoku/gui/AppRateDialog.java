package com.valtetor.sudoku.gui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.valtetor.library.CommonUtils;
import com.valtetor.library.views.EditText_Soodex;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.services.AnalyticsManager;
import com.valtetor.sudoku.services.GameProgress;
import com.valtetor.sudoku.services.LanguageUtil;
import com.valtetor.sudoku3.R;

/**
 * Dialog state is stored under "sp_ar001", the show count under "sp_ar003" and the last show time
 * under "sp_ar002". Any stored state above 2 (3 to 8) stops the prompt for good.
 */
public class AppRateDialog extends androidx.fragment.app.DialogFragment {

	public interface AppRateCallbacks {
		void onRatingChanged(int newRate);
	}

	private int stars=0;
	private int showCount=0;
    private AppRateCallbacks callbacks;
	/**
	 * Static, so it is shared between shouldShow and every instance. Each call to shouldShow
	 * overwrites it from preferences.
	 */
	private static int rateState=0;
	private TextView_Soodex coinsCollectedView;

	public AppRateDialog() {
	}
	
	public static boolean shouldShow(final Context context){
		rateState = SoodexApp.getPrefsManager().getInt("sp_ar001", 0);
		// States 3 to 8 are final answers. Only 0, STATE_DISMISSED and STATE_REQUEST_LATER can
		// lead to another showing.
		if(rateState > 2 || SoodexApp.isRaterEnabled() == false){
			return false;
		} else {
			if(rateState==0){
				// No vote yet: only show once the user is playing the 2nd+ cycle
				if(GameProgress.getCycleCount()<1){
					return false;
				}
			} else {
				// Dismissed and request-later states get asked again
				if(rateState!= STATE_REQUEST_LATER && rateState!= STATE_DISMISSED){
					return false;
				}
			}
			
			// check to see if it needs to display again.
			//  then if not, do not show
			long lastShown = SoodexApp.getPrefsManager().getLong("sp_ar002", 0L);
			
			// 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in an int. The wait counts
			// from the last time the dialog was shown, not from when it was dismissed.
			if(System.currentTimeMillis() >= (lastShown + (1000 * 60 * 60 * 24))){
				// Means a day or more has passed since the last show attempt, so show please.
				return true;
			} else {
				return false;
			}
		}	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        LanguageUtil.applyLocale(getActivity());
		View v = inflater.inflate(R.layout.dial_rate, container, false);

		// Format the dialog window
		getDialog().getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
		// requestFeature has to run before any content is added to the window, or Android throws.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setWindowAnimations(R.style.anim_dialogIn);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		// Neither the back key nor an outside touch cancels it, so state only changes through the
		// buttons or onDismiss.
		getDialog().setCancelable(false);
		getDialog().setCanceledOnTouchOutside(false);

		//
		// Initialize necessary settings..
		rateState = SoodexApp.getPrefsManager().getInt("sp_ar001", STATE_DO_NOTHING);
		showCount = SoodexApp.getPrefsManager().getInt("sp_ar003", 0);

		//
		// Keep the dialog non-focusable while it takes over the activity's system UI visibility;
		// focus is given back in onShow.
		getDialog().getWindow().setFlags(LayoutParams.FLAG_NOT_FOCUSABLE, LayoutParams.FLAG_NOT_FOCUSABLE);
		// The visibility flags are copied while the window is still not focusable. onShow clears
		// that flag and pushes the new attributes through updateViewLayout, because the window has
		// already been added by then. A failure there is only logged.
		int uiOptions = getActivity().getWindow().getDecorView().getSystemUiVisibility();
		getDialog().getWindow().getDecorView().setSystemUiVisibility(uiOptions);

		getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				try {
					getDialog().getWindow().clearFlags(LayoutParams.FLAG_NOT_FOCUSABLE);
                    final WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                    windowManager.updateViewLayout(getDialog().getWindow().getDecorView(), getDialog().getWindow().getAttributes());
				} catch (Exception e) {
					SoodexApp.logException(e);
				}
			}
		});
		
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		//
		// Setup the UI
		getView().findViewById(R.id.appRate_layBackground_step1).setVisibility(View.VISIBLE);
		getView().findViewById(R.id.appRate_layBackground_step2).setVisibility(View.INVISIBLE);
		getView().findViewById(R.id.appRate_layBackground_step2b).setVisibility(View.INVISIBLE);
		setupButtons();

		
		// Begin processing request to Show..
		SoodexApp.getPrefsManager().putLong("sp_ar002", System.currentTimeMillis());
		// Counted before the first-show prize check, so the first showing sees showCount == 1.
		showCount++;
		
		// After more than LOOP_TIMES showings a plain dismiss no longer brings it back, and the "no more" option is offered
		if(showCount > LOOP_TIMES){
			// Only a plain dismiss becomes STATE_TIMED_OUT (8), which ends the prompt once it is
			// saved in onDismiss. STATE_REQUEST_LATER keeps coming back.
			if(rateState==STATE_DISMISSED){
				rateState=STATE_TIMED_OUT;
			} 
			getView().findViewById(R.id.appRate_layNoMore).setVisibility(View.VISIBLE);
		}
		// A user who asked for later skips step 1 and goes straight to the rate step, with no
		// prize shown.
		if(rateState==STATE_REQUEST_LATER){
			(getView().findViewById(R.id.appRate_layBackground_step1)).setVisibility(View.INVISIBLE);
			(getView().findViewById(R.id.appRate_layPrize)).setVisibility(View.GONE);
			(getView().findViewById(R.id.appRate_layStars)).setVisibility(View.VISIBLE);
			(getView().findViewById(R.id.appRate_layBackground_step2)).setVisibility(View.VISIBLE);
		}
		
		SoodexApp.getPrefsManager().putInt("sp_ar003", showCount);
	}
	

	@Override
	public void onAttach(final Context activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the callback so we can report on its status
			this.callbacks = (AppRateCallbacks) activity;
		} catch (final ClassCastException e) {
			// The host has to implement AppRateCallbacks, otherwise attaching fails here.
			throw new ClassCastException(activity.toString() + " must implement AppRaterDialogCallbacks");
		}
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {

        super.onDismiss(dialog);

		// This runs before the state is normalised below. A dismiss from state 0 is therefore
		// reported as "Unknown" but saved as STATE_DISMISSED.
		reportRating();

		// A close with no answer is recorded as STATE_DISMISSED. An answer already chosen is kept.
		if(rateState<=0) {
			rateState = STATE_DISMISSED;
		}
		SoodexApp.getPrefsManager().putInt("sp_ar001", rateState);
		
		// report the state to the app
		if (callbacks != null)
			callbacks.onRatingChanged(rateState);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// memory cleanup
		try{
			CommonUtils.recycleView(getView().findViewById(R.id.appRate_rootView));
		}catch(Exception e){}
		System.gc();
	}
	
	private void setupButtons(){
		getView().findViewById(R.id.appRate_ivStar1).setOnClickListener(starClickListener);
		getView().findViewById(R.id.appRate_ivStar2).setOnClickListener(starClickListener);
		getView().findViewById(R.id.appRate_ivStar3).setOnClickListener(starClickListener);
		getView().findViewById(R.id.appRate_ivStar4).setOnClickListener(starClickListener);
		getView().findViewById(R.id.appRate_ivStar5).setOnClickListener(starClickListener);
		getView().findViewById(R.id.appRate_btnRate).setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
			//
			// User has completed Stars tab, and touched RATE NOW..
			//
			SoodexApp.getSoundPlayer().playButtonClick();
			try{
				SoodexApp.setUserProperty("starsRate", String.valueOf(stars));
			}catch(Exception e){
				SoodexApp.logException(e);
			}
			// Three possible actions:
			if(stars > 3) {
				// Good rating: move on to step 2
				SoodexApp.setUserProperty("sdx_goodRate", null);
				// The coin prize is given only on the first showing, so a rating made after
				// "later" earns nothing.
				if(showCount == 1){
					// give prize
					getView().findViewById(R.id.appRate_layPrize).setVisibility(View.VISIBLE);
					awardCoins();
				} else {
					// coins already awarded from previous show. don't bonus again!
					getView().findViewById(R.id.appRate_layPrize).setVisibility(View.GONE);
					getView().findViewById(R.id.appRate_layStars).setVisibility(View.VISIBLE);
				}
				getView().findViewById(R.id.appRate_layBackground_step2).setVisibility(View.VISIBLE);
			} else if(stars<3) {
				// NOT THAT HOT, TAKE FEEDBACK
				getView().findViewById(R.id.appRate_layBackground_step2b).setVisibility(View.VISIBLE);
				
				// Simulate a tap on the feedback field to open the keyboard
				getView().findViewById(R.id.appRate_etvFeedback).postDelayed(new Runnable() {@Override public void run() {
					// A synthetic down/up pair at (0,0), sent 200 ms after step 2b becomes
					// visible.
					getView().findViewById(R.id.appRate_etvFeedback).dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
					getView().findViewById(R.id.appRate_etvFeedback).dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
				}}, 200);
			}else{
				// 3 STARS - close for now
				rateState = STATE_STARS_VOTE_NO;
				dismiss();
			}
			
			// no matter what, hide step 1.
			getView().findViewById(R.id.appRate_layBackground_step1).setVisibility(View.INVISIBLE);
		}});
		
		// User gave a YES to rater
		getView().findViewById(R.id.appRate_btnYes).setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
			try {
				// Google Play Store
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
						+ SoodexApp.getAppPackageName()));
				startActivity(intent);
			} catch (final Exception error) {
				try{
					// Fall back to the web store page
					final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + SoodexApp.getAppPackageName()));
					startActivity(i);
				}catch (final Exception e){SoodexApp.logException(error); dismiss(); return;}
			}
			// Only reached when one of the two store intents started.
			rateState = STATE_VOTE_YES;
			dismiss();
		}});
		
		// User gave a REQUEST LATER to rater
		getView().findViewById(R.id.appRate_btnLater).setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
			rateState = STATE_REQUEST_LATER;
			dismiss();
		}});
		
		// User gave a NO to rater
		getView().findViewById(R.id.appRate_btnNo).setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
			rateState = STATE_VOTE_NO;
			dismiss();
		}});
		
		// User touched the button that says don't ask anymore
		getView().findViewById(R.id.appRate_btnNoMore).setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
			rateState = STATE_VOTE_NO_MAIL;
			dismiss();
		}});
		
		// User provided feedback and touched send button
		getView().findViewById(R.id.appRate_btnSend).setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
			// Set before the mail chooser opens, so it is recorded whether or not the mail is
			// actually sent.
			rateState = STATE_NO_SEND_EMAIL;
			
			// Send the feedback through the user's email application
		    String subject = String.format(getString(R.string.AR_subject), SoodexApp.getAppLabel());
		    String body = String.format(getString(R.string.AR_body), stars, ((EditText_Soodex)getView().findViewById(R.id.appRate_etvFeedback)).getText());
		    
			Intent send = new Intent(Intent.ACTION_SENDTO);
			Uri uri = Uri.fromParts("mailto", getString(R.string.AR_mailTo), null);
			send.putExtra(Intent.EXTRA_SUBJECT, subject);
			send.putExtra(Intent.EXTRA_TEXT, body);
			send.setData(uri);
			startActivity(Intent.createChooser(send, "Send email"));

			dismiss();
		}});
		
		// Observe this EditText for activation on the Send button.. may take a character to build a message now.
		//  and also, un-set the button the instant they dump out the message again.. can't send if nothing to send
		((EditText_Soodex) getView().findViewById(R.id.appRate_etvFeedback)).addTextChangedListener(new TextWatcher() {
			@Override public void afterTextChanged(Editable s) {}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// If it now holds text.. enable
				if(s.length() > 0){
					getView().findViewById(R.id.appRate_btnSend).setEnabled(true);
				}
				
				// If it now is blank.. not enabled for send
				if(s.length() == 0){
					getView().findViewById(R.id.appRate_btnSend).setEnabled(false);
				}
			}
		});
	}

	/**
	 * Each star's tag must be a numeric string from 1 to 5. Integer.valueOf throws on anything
	 * else. Picking a star is also what enables the rate button.
	 */
	View.OnClickListener starClickListener = new View.OnClickListener() {@Override public void onClick(View v) {
			SoodexApp.getSoundPlayer().playButtonClick();
			(getView().findViewById(R.id.appRate_btnRate)).setEnabled(true);
			stars = Integer.valueOf(v.getTag().toString());
			updateStarImages();
	}};
	
	/**
	 * Star 1 is always lit. Star n is lit only when stars >= n.
	 */
	private void updateStarImages(){
		((ImageView)getView().findViewById(R.id.appRate_ivStar1)).setImageResource(R.drawable.ic_star_light);
		if(stars>=2){
			((ImageView)getView().findViewById(R.id.appRate_ivStar2)).setImageResource(R.drawable.ic_star_light);
		}else{
			((ImageView)getView().findViewById(R.id.appRate_ivStar2)).setImageResource(R.drawable.ic_star_disabled);
		}
		if(stars>=3){
			((ImageView)getView().findViewById(R.id.appRate_ivStar3)).setImageResource(R.drawable.ic_star_light);
		}else{
			((ImageView)getView().findViewById(R.id.appRate_ivStar3)).setImageResource(R.drawable.ic_star_disabled);
		}
		if(stars>=4){
			((ImageView)getView().findViewById(R.id.appRate_ivStar4)).setImageResource(R.drawable.ic_star_light);
		}else{
			((ImageView)getView().findViewById(R.id.appRate_ivStar4)).setImageResource(R.drawable.ic_star_disabled);
		}
		if(stars>=5){
			((ImageView)getView().findViewById(R.id.appRate_ivStar5)).setImageResource(R.drawable.ic_star_light);
		}else{
			((ImageView)getView().findViewById(R.id.appRate_ivStar5)).setImageResource(R.drawable.ic_star_disabled);
		}
	}


	// award coins visually and the actual award
	public void awardCoins(){
		SoodexApp.getSoundPlayer().playCoins();
		int awardCount = 0;
		// AR_prizeCoins4 and AR_prizeCoins5 must hold integer strings. Any other star count awards
		// 0 coins.
		switch(stars){
		case 4: awardCount = Integer.valueOf(getString(R.string.AR_prizeCoins4)); break;
		case 5: awardCount = Integer.valueOf(getString(R.string.AR_prizeCoins5)); break;
		}
		// The coins are added before the animation, so the award stands even if the view is
		// missing.
		GameProgress.addCoins(getActivity(), awardCount);
		
        // Animate the coins added
        coinsCollectedView = (TextView_Soodex)getView().findViewById(R.id.appRate_tvCoinsCollected);
        if(coinsCollectedView != null){
            Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.ani_up_and_fade);
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {coinsCollectedView.setVisibility(View.VISIBLE);}
                @Override public void onAnimationRepeat(Animation animation) {}
                @Override public void onAnimationEnd(Animation animation) {
                    try {
                        coinsCollectedView.setVisibility(View.INVISIBLE);
                        coinsCollectedView.setAnimation(null);
                    } catch(Exception e){
                        SoodexApp.logException(e);
                    }
                }});
            coinsCollectedView.setText("+" + String.valueOf(awardCount));
            coinsCollectedView.startAnimation(a);
        }
	}
	
	/** Reports the rater outcome to analytics. */
	private void reportRating(){
		String state = "Unknown";
		switch(rateState){
		case STATE_DISMISSED: state = "Dismissed"; break;
		case STATE_REQUEST_LATER: state = "Vote Later"; break;
		case STATE_NO_SEND_EMAIL: state = "No Sent eMail"; break;
		case STATE_VOTE_NO: state = "Vote No"; break;
		case STATE_VOTE_YES: state = "Vote Yes"; break;
		case STATE_VOTE_NO_MAIL: state = "Vote good no Play"; break;
		case STATE_STARS_VOTE_NO: state = "Vote 3*"; break;
		case STATE_TIMED_OUT: state = "Dismissed 3 times"; break;
		}
		
		// showCount has already been incremented, so the first showing reports "Iteration:1".
		SoodexApp.getAnalyticsManager().trackEvent(AnalyticsManager.HitCategory.RATER, "Iteration:"+String.valueOf(showCount), state, 1L, "Rater");
		if(stars>0)
			SoodexApp.getAnalyticsManager().trackEvent(AnalyticsManager.HitCategory.RATER, "Stars", String.valueOf(stars), 1L, "Rater");
	}



	
	//
	//						Persistent values based on state of the dialog
	//========================================================================================================
	public static final int STATE_TIMED_OUT = 8;
	public static final int STATE_STARS_VOTE_NO = 7;
	public static final int STATE_VOTE_NO_MAIL = 6;
	public static final int STATE_VOTE_YES = 5;
	public static final int STATE_VOTE_NO = 4;
	public static final int STATE_NO_SEND_EMAIL = 3;
	public static final int STATE_REQUEST_LATER = 2;
	public static final int STATE_DISMISSED = 1;
	public static final int STATE_DO_NOTHING = 0;
	private static final int LOOP_TIMES = 3;
	//========================================================================================================

}
