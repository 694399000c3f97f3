/*
 * Stand-in for the AdMob SDK (an ad service): what its full-screen ads share. A load answers on
 * the main looper, with an ad when the ad unit id is given, else a LoadAdError; show runs
 * showing, impression, the reward if any, then dismissal through the content callback.
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.function.Consumer;

public abstract class FullScreenAd {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private FullScreenContentCallback fullScreenContentCallback;

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    /** Also answers the native ad loader's loads. */
    protected static void answerLoad(String adUnitId, Runnable loaded, Consumer<LoadAdError> failed) {
        MAIN.post(() -> {
            if (TextUtils.isEmpty(adUnitId)) {
                failed.accept(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid ad unit ID", "com.google.android.gms.ads"));
            } else {
                loaded.run();
            }
        });
    }

    protected void present(Activity activity, Runnable reward) {
        MAIN.post(() -> {
            FullScreenContentCallback callback = fullScreenContentCallback;
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
                callback.onAdImpression();
            }
            if (reward != null) reward.run();
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
    }
}
