/* Stand-in for the uni-app ad layer (host program): base of a loader for one slot. */
package io.dcloud.sdk.core.module;

import android.app.Activity;
import android.view.ViewGroup;

import io.dcloud.sdk.core.entry.DCloudAOLSlot;
import io.dcloud.sdk.core.interfaces.AOLLoader;

import java.util.List;

public abstract class DCBaseAOLLoader {
    private final DCloudAOLSlot slot;
    private final Activity activity;
    private AOLLoader.LoadListener loadListener;
    private AOLLoader.VideoAOLListener videoAdCallback;

    public DCBaseAOLLoader(DCloudAOLSlot slot, Activity activity) {
        this.slot = slot;
        this.activity = activity;
    }

    public abstract boolean isValid();

    public abstract void destroy();

    public abstract String getType();

    public abstract void init(String key, String secret);

    public abstract void load();

    public void show(Activity activity) {
    }

    public void showIn(ViewGroup viewGroup) {
    }

    public Activity getActivity() {
        return activity;
    }

    public DCloudAOLSlot getSlot() {
        return slot;
    }

    public String getSlotId() {
        return slot.getAdpid();
    }

    public void setLoadListener(AOLLoader.LoadListener loadListener) {
        this.loadListener = loadListener;
    }

    public void setVideoAdCallback(AOLLoader.VideoAOLListener videoAdCallback) {
        this.videoAdCallback = videoAdCallback;
    }

    public AOLLoader.VideoAOLListener getVideoAdCallback() {
        return videoAdCallback;
    }

    public void loadSuccess() {
        loadSuccess(null);
    }

    public void loadSuccess(List<DCBaseAOL> ads) {
        if (loadListener != null) loadListener.onLoaded(ads);
    }

    public void loadFail(int code, String message) {
        if (loadListener != null) loadListener.onError(code, message);
    }
}
