/* Stand-in for the AdMob SDK (an ad service): a rewarded ad; showing it earns one reward. */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd extends FullScreenAd {
    private ServerSideVerificationOptions serverSideVerificationOptions;

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        answerLoad(adUnitId, () -> callback.onAdLoaded(new RewardedAd()), callback::onAdFailedToLoad);
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
        serverSideVerificationOptions = options;
    }

    public ServerSideVerificationOptions getServerSideVerificationOptions() {
        return serverSideVerificationOptions;
    }

    /**
     * Every show grants one empty RewardItem; the SDK grants a type and amount only once earned.
     */
    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        present(activity, () -> listener.onUserEarnedReward(new RewardItem() {
        }));
    }
}
