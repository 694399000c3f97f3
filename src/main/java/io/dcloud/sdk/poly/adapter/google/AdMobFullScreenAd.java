/*
 * Loads and shows an interstitial ad for a slot and translates its events into the base loader's
 * video-ad callbacks. load posts the request to the main handler and stores the ad in
 * interstitialAd on success. show checks the activity and isValid, attaches a content callback and
 * then shows the ad. Dismissal clears interstitialAd, so a dismissed ad is not shown again.
 */
package io.dcloud.sdk.poly.adapter.google;

import android.app.Activity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import io.dcloud.sdk.core.entry.DCloudAOLSlot;
import io.dcloud.sdk.core.module.DCBaseAOLLoader;
import io.dcloud.sdk.core.util.AOLErrorUtil;
import io.dcloud.sdk.core.util.MainHandlerUtil;

public class AdMobFullScreenAd extends DCBaseAOLLoader {


    /**
     * Non-null between a successful load and dismissal; isValid depends on it.
     */
    public InterstitialAd interstitialAd;

    public AdMobFullScreenAd(DCloudAOLSlot dCloudAOLSlot, Activity activity) {
        super(dCloudAOLSlot, activity);
    }

    @Override
    public boolean isValid() {
        return interstitialAd != null;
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
        // The load runs on the main handler. Its callbacks call loadSuccess, or call loadFail with
        // the SDK code and message.
        MainHandlerUtil.getMainHandler().post(() -> InterstitialAd.load(getActivity(), getSlotId(), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                AdMobFullScreenAd.this.interstitialAd = interstitialAd;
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
        // A null activity ends the call with error -5014 before the ad is checked.
        if (activity == null) {
            if (getVideoAdCallback() != null) {
                getVideoAdCallback().onShowError(-5014, AOLErrorUtil.getErrorMsg(-5014));
            }
            return;
        }

        // When no ad is loaded, the call ends with -5008 instead.
        if (isValid()) {
            // A new content callback is set on every show, replacing any earlier one, and it is
            // set before show so the showing's events reach it.
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdClicked() {
                    if (getVideoAdCallback() != null) {
                        getVideoAdCallback().onClick();
                    }
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // An interstitial shows once; the next show needs a new load.
                    interstitialAd = null;
                    if (getVideoAdCallback() != null) {
                        getVideoAdCallback().onClose();
                    }
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    if (getVideoAdCallback() != null) {
                        // Show failures are reported as -5100 with a message that joins type,
                        // code, message and domain; with type gg, for example, it begins
                        // "type:gg;code:".
                        getVideoAdCallback().onShowError(-5100, "type:" + getType() + ";code:" + adError.getCode() + ";message:" + adError.getMessage() + ";domain:" + adError.getDomain());
                    }
                }

                @Override
                public void onAdImpression() {
                    // For this ad, onShow is triggered by the impression, not by the showed event.
                    if (getVideoAdCallback() != null) {
                        getVideoAdCallback().onShow();
                    }
                }


                @Override
                public void onAdShowedFullScreenContent() {
                    // The showed event triggers no callback here.
                    super.onAdShowedFullScreenContent();
                }
            });
            interstitialAd.show(activity);
        } else {
            if (getVideoAdCallback() != null) {
                getVideoAdCallback().onShowError(-5008, AOLErrorUtil.getErrorMsg(-5008));
            }
        }

    }
}
