/*
 * Loads and shows a rewarded ad for a slot, passing the slot's user id and extra data as
 * server-side verification options, and reports rewards to the video callback. load builds those
 * options before posting the request to the main handler, then attaches them to the ad once it
 * loads. show follows the same checks and callbacks as the interstitial loader and registers this
 * object as the reward listener. onUserEarnedReward then sends a small JSON object to the
 * callback, but only when the callback is a rewarded-video listener.
 */
package io.dcloud.sdk.poly.adapter.google;

import android.app.Activity;
import android.text.TextUtils;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;

import io.dcloud.sdk.core.entry.DCloudAOLSlot;
import io.dcloud.sdk.core.interfaces.AOLLoader;
import io.dcloud.sdk.core.module.DCBaseAOLLoader;
import io.dcloud.sdk.core.util.AOLErrorUtil;
import io.dcloud.sdk.core.util.MainHandlerUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AdMobRewardAd extends DCBaseAOLLoader implements OnUserEarnedRewardListener {

    public RewardedAd rewardedAd;

    public AdMobRewardAd(DCloudAOLSlot dCloudAOLSlot, Activity activity) {
        super(dCloudAOLSlot, activity);
    }

    @Override
    public boolean isValid() {
        return rewardedAd != null;
    }

    @Override
    public void destroy() {

    }

    @Override
    public String getType() {
        return "gg";
    }

    @Override
    public void init(String key, String secret) {
        AdMobInit.getInstance().init(getActivity());
    }

    @Override
    public void load() {
        AdRequest.Builder builder = new AdRequest.Builder();
        // The options are collected here but attached only in onAdLoaded, because they are set on
        // the loaded ad rather than on the request.
        ServerSideVerificationOptions.Builder verificationOptionsBuilder=new ServerSideVerificationOptions.Builder();
        // A null or empty user id or extra is skipped, which leaves that option unset.
        if(!TextUtils.isEmpty(getSlot().getUserId())){
            verificationOptionsBuilder.setUserId(getSlot().getUserId());
        }
        if(!TextUtils.isEmpty(getSlot().getExtra())){
            verificationOptionsBuilder.setCustomData(getSlot().getExtra());
        }
        MainHandlerUtil.getMainHandler().post(() -> RewardedAd.load(getActivity(), getSlotId(), builder.build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                // The options are set before the ad is stored, so every later show carries them.
                rewardedAd.setServerSideVerificationOptions(verificationOptionsBuilder.build());
                AdMobRewardAd.this.rewardedAd = rewardedAd;
                loadSuccess();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                loadFail(loadAdError.getCode(), loadAdError.getMessage());
            }
        }));

    }

    @Override
    public void show(Activity activity) {

        // A null activity gives -5014, and a missing ad below gives -5008, the same codes the
        // interstitial loader uses.
        if (activity == null) {
            if (getVideoAdCallback() != null) {
                getVideoAdCallback().onShowError(-5014, AOLErrorUtil.getErrorMsg(-5014));
            }
            return;
        }

        if (isValid()) {
            rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdClicked() {
                    if (getVideoAdCallback() != null) {
                        getVideoAdCallback().onClick();
                    }
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // A rewarded ad shows once; the next show needs a new load.
                    rewardedAd = null;
                    if (getVideoAdCallback() != null) {
                        getVideoAdCallback().onClose();
                    }
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    if (getVideoAdCallback() != null) {
                        getVideoAdCallback().onShowError(-5100, "type:" + getType() + ";code:" + adError.getCode() + ";message:" + adError.getMessage() + ";domain:" + adError.getDomain());
                    }
                }

                @Override
                public void onAdImpression() {
                    if (getVideoAdCallback() != null) {
                        getVideoAdCallback().onShow();
                    }
                }


                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                }
            });
            // Passing this registers the object as the listener, so onUserEarnedReward receives
            // the reward.
            rewardedAd.show(activity, this);
        } else {
            if (getVideoAdCallback() != null) {
                getVideoAdCallback().onShowError(-5008, AOLErrorUtil.getErrorMsg(-5008));
            }
        }

    }

    @Override
    public void onUserEarnedReward(RewardItem rewardItem) {
        // Only a callback of the rewarded-video listener type receives the reward; any other
        // callback type gets nothing.
        if(getVideoAdCallback() instanceof AOLLoader.RewVAOLInteractionListener){
            // The object carries only provider set to global; the RewardItem's amount and type are
            // not passed on.
            JSONObject object = new JSONObject();
            // A JSONException is ignored, and the object is passed on either way.
            try {
                object.put("provider", "global");
            } catch (JSONException e) {
            }
            ((AOLLoader.RewVAOLInteractionListener)getVideoAdCallback()).onReward(object);
        }
    }
}
