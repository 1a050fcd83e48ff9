/*
 * Decides which achievements the player has earned from game progress and stored preference
 * counters, pays their coin rewards, and pushes each locally unlocked slot to Play Games.
 * unlockAchievements checks the slots listed in indexes, and each condition helper marks its slot
 * 1 as a side effect. displayUnshown then promotes that slot to 2, and the status array is saved
 * as a joined string under "sp_cg006". loadFromGames first reconciles that array with the server's
 * view, then displays anything still pending.
 */
package com.valtetor.sudoku.services;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.valtetor.library.CommonUtils;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku3.R;

/**
 * Tracks 19 achievement slots. THRESHOLDS, REWARD_POINTS, NAME_RES_IDS and status are all
 * indexed by slot and must stay 19 long. A slot is marked 1 locally, then 2 once Play Games
 * accepts the unlock.
 */
public class AchievementManager {
    /**
     * Running total of reward points for the current unlockAchievements pass; it is reset at the
     * start of each pass and read by meetsPointsCondition.
     */
    int earnedPoints;
	//threshold to reach for each achievement index
	private static final int[] THRESHOLDS = new int[] { 
			10, 50, 100, 250, 500, 1000,
			2, 3, 4, 5,
			50, 100, 250, 500, 1000,
			4,
			1000,
			5000, 10000 };

    private static final int[] REWARD_POINTS = new int[] { 
    	50, 100, 150, 200, 250, 500,
    	100, 250, 500, 1000,
    	50, 100, 150, 200, 250,	
    	50,
    	0, 0,   	
    	0};
    
	private static final int[] NAME_RES_IDS = new int[] {
			R.string.achievement_casual,
			R.string.achievement_amateur,
			R.string.achievement_veteran,
			R.string.achievement_expert,
			R.string.achievement_master,
			0,0,0,0,0,
			0,0,0,0,0,
			R.string.achievement_gold_fever, 
			R.string.achievement_piggy_bank_full,
			R.string.achievement_safe_box_full,
			R.string.achievement_bank_full
	};
	
    /**
     * Only these slots are evaluated by unlockAchievements, in this order. Slots 16 to 18 come
     * last so that points granted earlier in the same pass count toward their coin thresholds.
     */
    private int[] indexes = new int[] { 
    	0, 1, 2, 3, 4, 15, 16, 17, 18 //achievements that could be checked
    };
	
    //0 - locked, 1 - unlocked, but not displayed on GPlay, 2 - unlocked on GPlay
    private int[] status = new int[19];
	
	private Context context;
	private AchievementsClient gamesClient;

	/**
	 * Loads the saved status from the preference string. If the resulting array isn't 19 long, it
	 * is logged, replaced by all-locked slots and the saved string is dropped, so later indexing
	 * by slot stays in range.
	 */
	public AchievementManager(Context context) {
		this.context = context;

        CommonUtils.fillInts(SoodexApp.getPrefsManager().getString("sp_cg006", null), status);

        if(status.length != 19) {
            try { SoodexApp.logException(new Throwable("vecAchievementStatus LENGTH:" +String.valueOf(status.length))); } catch(Exception ex) {}

            status = new int[19];

            SoodexApp.getPrefsManager().remove("sp_cg006");
        }
	}

	/**
	 * Unlocks the achievements whose conditions are met.
	 * @return the number of newly unlocked achievements and the points earned.
	 */
	public int[] unlockAchievements() {
        // Element 0 counts the newly unlocked slots; element 1 holds the reward points they earn.
        int[] newCount = new int[2];

        earnedPoints = 0;

		for(int theI=0;theI < indexes.length;theI++) {
            int theIndex = indexes[theI];

			// Slots already at 1 or 2 are skipped, so each reward is paid at most once, provided
			// status is saved.
			if (status[theIndex] == 0 && meetsCondition(theIndex)){
                earnedPoints += REWARD_POINTS[theIndex];

                newCount[0]++;

                newCount[1] = earnedPoints;
			}			
		}

        // Display runs before the save, so slots promoted to 2 are persisted in the same write.
        if( SoodexApp.getSignedInAccount() != null )
            displayUnshown(Games.getAchievementsClient(context, SoodexApp.getSignedInAccount()));

        SoodexApp.getPrefsManager().putString("sp_cg006", CommonUtils.joinInts(status));

        // Coins are granted only after every condition is checked. For that reason
        // meetsPointsCondition adds earnedPoints itself instead of relying on the coin balance.
        if (earnedPoints > 0)
            GameProgress.addCoins(context, earnedPoints);

        return newCount;
	}

    /**
     * Routes a slot to its condition check, and unknown slots never unlock. Each helper sets the
     * slot's status to 1 whenever it returns true.
     */
    private boolean meetsCondition(int index) {
        switch(index) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                return meetsCountCondition(index);
            case 15:
                return meetsSpecialCondition();
            case 6:
            case 7:
            case 8:
            case 9:
                return meetsLevelCondition(index);
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                return meetsCustomCondition(index);
            case 16: //piggy bank
            case 17: //safe box
            case 18: //bank
                return meetsPointsCondition(index);
            default:
                return false;
        }
    }

    private boolean meetsCountCondition(int index) {
        if(GameProgress.getGamesWon() >= THRESHOLDS[index]) {
            status[index] = 1;
            return true;
        }

        return false;
    }

    private boolean meetsPointsCondition(int index) {
        // Example: with 900 coins, if slots 0 and 1 unlock in this pass (50 + 100 points), 900 +
        // 150 = 1050 reaches slot 16's threshold of 1000, so it unlocks too.
        if(GameProgress.getCoins()+earnedPoints >= THRESHOLDS[index]) {
            status[index] = 1;
            return true;
        }
        return false;
    }

    private boolean meetsSpecialCondition() {
        // Exact equality: this unlocks only when the stored "sp6" value (default 1) is exactly
        // slot 15's threshold of 4, not when it is above it.
        if(SoodexApp.getPrefsManager().getInt("sp6",1) == THRESHOLDS[15]) {
            status[15] = 1;
            return true;
        }
        return false;
    }

    private boolean meetsCustomCondition(int index) {
        // "sp8c" defaults to 0, so with no saved value none of slots 10 to 14 unlock.
        if(SoodexApp.getPrefsManager().getInt("sp8c",0) >= THRESHOLDS[index]) {
            status[index] = 1;
            return true;
        }
        return false;
    }

    private boolean meetsLevelCondition(int index) {
        if(GameProgress.getUnlockTier() >= THRESHOLDS[index]) {
            status[index] = 1;
            return true;
        }
        return false;
    }

    /**
     * Unlocks every slot at status 1 on Play Games, using the slot's string resource as the
     * achievement ID. A slot moves to 2 only if unlock doesn't throw; otherwise it stays at 1 and
     * is retried on the next call. Status is not saved here, so callers persist it.
     */
    public void displayUnshown(AchievementsClient client) {
		if(client == null || context == null)
			return;
		
		for(int theI=0;theI < status.length;theI++) {
			if(status[theI] == 1){
                try {
                    client.unlock(context.getString(NAME_RES_IDS[theI]));

                    status[theI] = 2;
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                }
			}
		}
	}

    /**
     * Removes only the saved string. The status array of a live instance keeps its values and is
     * written back on its next save.
     */
    public static void clearSaved() {
        SoodexApp.getPrefsManager().remove("sp_cg006");
    }

    public void loadFromGames(AchievementsClient client) {
        //save client so that achievements displayed on games upon change
        gamesClient = client;

        // Passing false lets the client answer from cached data rather than forcing a server
        // reload.
        gamesClient.load(false).addOnCompleteListener(new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
            @Override
            public void onComplete(Task<AnnotatedData<AchievementBuffer>> task) {
                if(task.isSuccessful()) {
                    int pos;
                    for (Achievement achiev : task.getResult().get()) {
                        pos = findIndexByName(achiev.getAchievementId());

                        if(pos >= 0 && pos < 19) {
                            // Server-unlocked slots become 2. A slot marked 2 locally that the
                            // server reports as not unlocked drops back to 1, so displayUnshown
                            // unlocks it again.
                            if (achiev.getState() == Achievement.STATE_UNLOCKED && status[pos] != 2)
                                status[pos] = 2; //already unlocked on GPlay
                            else if(status[pos] == 2 && achiev.getState() != Achievement.STATE_UNLOCKED) {
                                //reset to be ready to display
                                status[pos] = 1;
                            }
                        }
                    }
                    // The buffer is released once read; the reconciled status is then saved before
                    // pending slots are displayed.
                    task.getResult().get().release();

                    SoodexApp.getPrefsManager().putString("sp_cg006",CommonUtils.joinInts(status));

                    displayUnshown(gamesClient);
                }
            }
        });
    }

    /**
     * Matches a server achievement ID against each slot's string resource, ignoring case. Slots
     * whose resource is 0 are skipped, and -1 means no match, which the caller ignores.
     */
    private int findIndexByName(String name) {
        for(int theI=0;theI < 19; theI++) {
        	if(NAME_RES_IDS[theI] > 0) {
        		if(context.getString(NAME_RES_IDS[theI]).equalsIgnoreCase(name))
                	return theI;
        	} 
        }

        return -1;
    }

}
