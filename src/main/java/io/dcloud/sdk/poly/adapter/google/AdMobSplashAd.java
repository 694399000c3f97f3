/*
 * Loads and shows a portrait app-open ad for a slot, using it as a splash. load posts the request
 * to the main handler and records the load time along with the ad. isValid accepts the ad only
 * within four hours of that time. show attaches a content callback and shows the ad on the main
 * thread, posting there when called from another thread. showIn reuses show, taking the
 * container's context as the activity.
 */
package io.dcloud.sdk.poly.adapter.google;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import io.dcloud.sdk.core.entry.DCloudAOLSlot;
import io.dcloud.sdk.core.module.DCBaseAOLLoader;
import io.dcloud.sdk.core.util.AOLErrorUtil;
import io.dcloud.sdk.core.util.MainHandlerUtil;

import java.util.Date;

public class AdMobSplashAd extends DCBaseAOLLoader {

    public AppOpenAd appOpenAd;


    /**
     * Milliseconds since the epoch at the last successful load, or zero before any load.
     */
    public long loadTime = 0;

    /**
     * Check if ad exists and can be shown.
     */
    @Override
    public boolean isValid() {
        // 1000 * 60 * 60 * 4 is 14,400,000 ms, so an ad loaded at time t stays valid until t +
        // 14,399,999 ms.
        return appOpenAd != null && (new Date().getTime() - this.loadTime) < (1000 * 60 * 60 * 4);
    }

    public AdMobSplashAd(DCloudAOLSlot dCloudAOLSlot, Activity activity) {
        super(dCloudAOLSlot, activity);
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
        MainHandlerUtil.getMainHandler().post(() -> {
            AppOpenAd.load(getActivity(), getSlotId(), new AdRequest.Builder().build(), AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, new AppOpenAd.AppOpenAdLoadCallback() {
                @Override
                public void onAdLoaded(AppOpenAd appOpenAd) {
                    AdMobSplashAd.this.appOpenAd = appOpenAd;
                    // The load time is recorded together with the ad so that isValid can measure
                    // the ad's age.
                    loadTime = (new Date()).getTime();
                    loadSuccess();
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    loadFail(loadAdError.getCode(), loadAdError.getMessage());
                }
            });
        });

    }



    @Override
    public void show(Activity activity) {
        // An ad loaded more than four hours ago is no longer valid and is reported as -5008.
        if (isValid()) {
            // Validity is checked before the activity here, so an expired ad with a null activity
            // reports -5008, not -5014.
            if (activity != null) {
                appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdClicked() {
                        if (getVideoAdCallback() != null) {
                            getVideoAdCallback().onClick();
                        }
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // An app-open ad shows once; the next show needs a new load.
                        appOpenAd = null;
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
                    public void onAdShowedFullScreenContent() {
                        // For this ad, onShow fires on the showed event rather than on the
                        // impression.
                        if (getVideoAdCallback() != null) {
                            getVideoAdCallback().onShow();
                        }
                    }
                });


                // On the main thread the ad shows at once. From any other thread the show is
                // posted to the main handler and runs later.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    appOpenAd.show(activity);
                } else {
                    MainHandlerUtil.getMainHandler().post(() -> {
                        appOpenAd.show(activity);
                    });
                }
            } else {
                if (getVideoAdCallback() != null) {
                    getVideoAdCallback().onShowError(-5014, AOLErrorUtil.getErrorMsg(-5014));
                }
            }
        } else {
            if (getVideoAdCallback() != null) {
                getVideoAdCallback().onShowError(-5008, AOLErrorUtil.getErrorMsg(-5008));
            }
        }

    }

    @Override
    public void showIn(ViewGroup viewGroup) {
        // The container is used only for its context. That context must be an Activity; any other
        // context makes the cast throw ClassCastException.
        show((Activity) viewGroup.getContext());
    }
}
