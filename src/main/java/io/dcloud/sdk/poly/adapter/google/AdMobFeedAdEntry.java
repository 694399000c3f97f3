/*
 * Holds one loaded native ad and turns it into a TemplateView for the feed ad layer.
 * AdMobFeedAdLoader creates an entry and calls load, which registers the native-ad and listener
 * callbacks on the builder and starts the request. The loaded ad lands in mNativeAd, and the
 * outcome goes to the AdLoadListener. render then wraps mNativeAd in a new TemplateView, and
 * getExpressAdView hands that view out but refuses one that is already attached to a parent.
 * destroy releases the native ad and drops the view.
 */
package io.dcloud.sdk.poly.adapter.google;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;

import io.dcloud.sdk.core.entry.DCloudAOLSlot;
import io.dcloud.sdk.core.module.DCBaseAOL;
import io.dcloud.sdk.core.util.MainHandlerUtil;
import io.dcloud.sdk.poly.adapter.google.template.TemplateView;

public class AdMobFeedAdEntry extends DCBaseAOL {


    /**
     * Set by the forNativeAd callback in load. It is null before that and after destroy, and
     * isValid relies on this.
     */
    public NativeAd mNativeAd;
    /**
     * Created by render. It is null before render and after destroy, so getExpressAdView may
     * return null.
     */
    public TemplateView mTemplateView;

    public AdMobFeedAdEntry(DCloudAOLSlot slot, Activity activity) {
        super(slot, activity);
    }

    @Override
    public boolean isValid() {
        return mNativeAd != null;
    }

    @Override
    public View getExpressAdView(Activity activity) {
        // A view that already has a parent cannot be added to another one, so the show-error
        // callback is raised and null is returned instead.
        if (this.mTemplateView != null && this.mTemplateView.getParent() != null) {
            if (getFeedAdCallback() != null) {
                getFeedAdCallback().onShowError();
            }
            return null;
        } else {
            return this.mTemplateView;
        }
    }

    @Override
    public void render() {
        // When the current view is already attached, render ends with both render-fail and
        // show-error callbacks and leaves mTemplateView unchanged.
        if (mTemplateView != null && mTemplateView.getParent() != null) {
            if (getFeedAdCallback() != null) {
                getFeedAdCallback().onRenderFail();
                getFeedAdCallback().onShowError();
            }
            return;
        }

        if (mNativeAd == null) {
            if (getFeedAdCallback() != null) {
                getFeedAdCallback().onRenderFail();
            }
            return;
        }
        // Each successful render builds a new view from the same native ad, passing the feed type
        // taken from the base class.
        mTemplateView = new TemplateView(getActivity(), getFeedType());
        mTemplateView.setNativeAd(mNativeAd);
        if (mTemplateView == null) {
            if (getFeedAdCallback() != null) {
                getFeedAdCallback().onRenderFail();
            }
            return;
        }
        if (getFeedAdCallback() != null) {
            // onRenderSuccess is posted to the main handler, so when render runs on the main
            // thread the callback fires only after render has returned.
            MainHandlerUtil.getMainHandler().post(() -> {
                getFeedAdCallback().onRenderSuccess();
            });

        }
    }

    @Override
    public void destroy() {
        // Clearing the field after destroying the ad means a second destroy call skips the native
        // ad.
        if (mNativeAd != null) {
            mNativeAd.destroy();
            mNativeAd = null;
        }
        mTemplateView = null;
    }

    @Override
    public String getType() {
        return "gg";
    }

    public void load(AdLoader.Builder builder, AdLoadListener adLoadListener) {
        // forNativeAd stores the ad and reports success. Failures arrive through onAdFailedToLoad
        // on the AdListener below instead.
        builder.forNativeAd(nativeAd -> {
                    AdMobFeedAdEntry.this.mNativeAd = nativeAd;
                    if (adLoadListener != null) {
                        adLoadListener.onAdLoaded();
                    }
                }

        ).
                withAdListener(new AdListener() {
                    // Clicks, closes and impressions map to onClicked, onClosed with an empty
                    // string, and onShow on the feed callback. Each one is skipped when no
                    // callback is set.
                    @Override
                    public void onAdClicked() {
                        if (getFeedAdCallback() != null) {
                            getFeedAdCallback().onClicked();
                        }
                    }

                    @Override
                    public void onAdClosed() {
                        if (getFeedAdCallback() != null) {
                            getFeedAdCallback().onClosed("");
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        if (adLoadListener != null) {
                            adLoadListener.onAdLoadFail(loadAdError);
                         }
                    }

                    @Override
                    public void onAdImpression() {
                        if (getFeedAdCallback() != null) {
                            getFeedAdCallback().onShow();
                        }
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                    }
                });

        // The builder must be built only after both callbacks above are registered. Each call to
        // load sends one default request.
        AdLoader adLoader = builder.build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }


    /**
     * Implemented by AdMobFeedAdLoader so it learns the outcome of load.
     */
    public interface AdLoadListener {
        void onAdLoaded();

        void onAdLoadFail(LoadAdError loadAdError);
    }
}
