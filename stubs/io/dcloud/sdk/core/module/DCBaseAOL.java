/* Stand-in for the uni-app ad layer (host program): base of one feed ad. */
package io.dcloud.sdk.core.module;

import android.app.Activity;
import android.view.View;

import io.dcloud.sdk.core.entry.DCloudAOLSlot;
import io.dcloud.sdk.core.interfaces.AOLLoader;

public abstract class DCBaseAOL {
    private final Activity activity;
    private AOLLoader.FeedAOLInteractionListener feedAdCallback;

    public DCBaseAOL(DCloudAOLSlot slot, Activity activity) {
        this.activity = activity;
    }

    public abstract boolean isValid();

    public abstract View getExpressAdView(Activity activity);

    public abstract void render();

    public abstract void destroy();

    public abstract String getType();

    public Activity getActivity() {
        return activity;
    }

    /** The feed's template type; the stand-in has one, 1. */
    public int getFeedType() {
        return 1;
    }

    public void setFeedAdCallback(AOLLoader.FeedAOLInteractionListener feedAdCallback) {
        this.feedAdCallback = feedAdCallback;
    }

    public AOLLoader.FeedAOLInteractionListener getFeedAdCallback() {
        return feedAdCallback;
    }
}
