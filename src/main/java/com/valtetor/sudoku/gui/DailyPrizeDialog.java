package com.valtetor.sudoku.gui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;

import com.valtetor.library.CommonUtils;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.services.AchievementManager;
import com.valtetor.sudoku.services.GameProgress;
import com.valtetor.sudoku3.R;

public class DailyPrizeDialog extends androidx.fragment.app.DialogFragment {

	private final String title = "DailyPrize";
	
	public DailyPrizeDialog(){
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setRetainInstance(true);
		getActivity().getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
		// Inflate new resource file
		getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		View rootView =  inflater.inflate(R.layout.fragment_daily_prize, container, false);
		
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		setupDayViews();
		setupCloseListeners();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// memory cleanup
		try{
			CommonUtils.recycleView(getView().findViewById(R.id.dailyPrize_rootView));
		}catch(Exception e){}
		System.gc();
	}
	
	private void setupCloseListeners(){
		// getActivity() must be a MainActivity here, or the click throws ClassCastException.
		getView().findViewById(R.id.dailyPrize_btnClose).setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
			SoodexApp.getSoundPlayer().playButtonClick();
			((MainActivity)getActivity()).handleBackPress();
		}});
		
		// Touching anywhere closes the dialog too.
		getView().findViewById(R.id.dailyPrize_rootView).setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
			SoodexApp.getSoundPlayer().playButtonClick();
			((MainActivity)getActivity()).handleBackPress();
		}});
	}
	
	
	/** Computes the day streak from the stored timestamps. Only reads the preferences. */
	public static int computeDayStreak(){
		// Returned as 1 if reading preferences throws before the stored streak is loaded.
		int streak = 1;
		try {
			// "sp4" is the current time, "sp5" is the time of the last claim, and "sp6" is the
			// stored streak.
			final long localTime = SoodexApp.getPrefsManager().getLong("sp4", 0L);
			
			// GET marker set when the prize was last claimed
			final long completedMarker = SoodexApp.getPrefsManager().getLong("sp5", 0L);
			
			// Get the current day-by-day streak
			streak = SoodexApp.getPrefsManager().getInt("sp6", 0);
			
			// GET amount of time passed since the last claim
			long delta = localTime - completedMarker;
			
			// Pivot date for how often this can be picked up. (23 hours)
			final int PIVOT_MINUTES = 23*60;
			
			// PIVOT_MINUTES is 1380. For example, 30 hours gives 1800 minutes, which is inside
			// 1380..2760, so the streak goes up by one. 50 hours gives 3000 minutes, which is
			// above 2760, so the streak resets to 1.
			long minutesPassed = delta / 1000 / 60;
			
			// Nothing claimed yet: treat it as exactly one pivot period passed
			if((completedMarker == 0) && localTime>0){
				minutesPassed = PIVOT_MINUTES;
			}
			
			// Test the time difference, should be xx or more hours
			if(minutesPassed >= PIVOT_MINUTES){
				// Check to see if the next day is a valid streak, or a single day if too much time has passed
				if( minutesPassed > (PIVOT_MINUTES * 2) ){
					// Too much time has passed, so reset back to day 1.
					streak = 1;
				} else {
					streak++;
					// Capped at 4 because coinsForDay only pays for days 1 to 4.
					if(streak > 4) streak = 4;
				}
			}
		} catch (Exception e) {
			SoodexApp.logException(e);
		}
		
		return streak;
	}
	
	
	
	/** Awards the daily prize for the current streak and records the claim. Returns false if anything fails. */
	public static boolean claimDailyPrize(final Context context){
		try {
			final int streak = computeDayStreak();
			// Store the incremented streak before the achievements read it
			SoodexApp.getPrefsManager().putInt("sp6", streak);
			
			// Only a day-4 streak unlocks achievements.
			if(streak>3){
				final AchievementManager am = new AchievementManager(context);
				am.unlockAchievements();
			}
			
			// Set marker
			SoodexApp.getPrefsManager().putLong("sp5", SoodexApp.getPrefsManager().getLong("sp4", 0L));
			
			// Now award..
			GameProgress.addCoins(context, coinsForDay(streak));
			
			// Return success
			return true;
		} catch (Exception e) {
			SoodexApp.logException(e);
		}
		// Return failure
		return false;
	}
	
	/**
	 * Days 1 to 4 pay 15, 30, 50 and 70. Anything else pays 0.
	 */
	private static int coinsForDay(final int streak){
		switch(streak){
		case 1: return 15;
		case 2: return 30;
		case 3: return 50;
		case 4: return 70;
		}
		return 0;
	}
	
	private void setupDayViews(){
		((TextView_Soodex) getView().findViewById(R.id.dailyPrize_tvDay1Coins)).setText(String.valueOf(coinsForDay(1)));
		((TextView_Soodex) getView().findViewById(R.id.dailyPrize_tvDay2Coins)).setText(String.valueOf(coinsForDay(2)));
		((TextView_Soodex) getView().findViewById(R.id.dailyPrize_tvDay3Coins)).setText(String.valueOf(coinsForDay(3)));
		((TextView_Soodex) getView().findViewById(R.id.dailyPrize_tvDay4Coins)).setText(String.valueOf(coinsForDay(4)));
		
		// Any stored value other than 2 to 4 highlights day 1.
		int currentDay = SoodexApp.getPrefsManager().getInt("sp6", 1);
        switch(currentDay){
            case 2:
                setDayBackground(R.drawable.grad_daily_enabled, getView().findViewById(R.id.dailyPrize_layDay2)); break;
            case 3:
                setDayBackground(R.drawable.grad_daily_enabled, getView().findViewById(R.id.dailyPrize_layDay3)); break;
            case 4:
                setDayBackground(R.drawable.grad_daily_enabled, getView().findViewById(R.id.dailyPrize_layDay4)); break;
            default:
                setDayBackground(R.drawable.grad_daily_enabled, getView().findViewById(R.id.dailyPrize_layDay1)); break;
        }
		
		((TextView_Soodex) getView().findViewById(R.id.dailyPrize_tvMessage)).setText(getString(R.string.DP_message).replace("%d", String.valueOf(coinsForDay(currentDay))));
	}

    /**
     * setBackgroundResource can reset padding to the drawable's own padding, so the current
     * padding is saved and put back.
     */
    private void setDayBackground(final int resource, final View layDay){
        int bottomPad = layDay.getPaddingBottom();
        int leftPad = layDay.getPaddingLeft();
        int rightPad = layDay.getPaddingRight();
        int topPad = layDay.getPaddingTop();
        layDay.setBackgroundResource(resource);
        layDay.setPadding(leftPad, topPad, rightPad, bottomPad);
    }
	
}
