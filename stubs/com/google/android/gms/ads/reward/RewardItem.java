// Stand-in for AdMob's RewardItem (com.google.android.gms.ads.reward): the reward handed to
// onRewarded when a rewarded video has been watched.
package com.google.android.gms.ads.reward;

/**
 * No getType or getAmount here, unlike AdMob's.
 */
public interface RewardItem {
}
