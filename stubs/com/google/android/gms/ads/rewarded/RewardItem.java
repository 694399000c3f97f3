/* Stand-in for the AdMob SDK (an ad service): the reward a user earned. */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
