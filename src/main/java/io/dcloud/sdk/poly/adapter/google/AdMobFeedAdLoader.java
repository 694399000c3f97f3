/*
 * Loads a single native feed ad for a slot through AdMobFeedAdEntry and reports it to the base
 * loader as a one-element list. load posts to the main handler, creates a fresh entry and passes
 * itself as that entry's listener, so the entry's load result comes back through onAdLoaded or
 * onAdLoadFail.
 */
package io.dcloud.sdk.poly.adapter.google;

import android.app.Activity;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.LoadAdError;

import io.dcloud.sdk.core.entry.DCloudAOLSlot;
import io.dcloud.sdk.core.module.DCBaseAOL;
import io.dcloud.sdk.core.module.DCBaseAOLLoader;
import io.dcloud.sdk.core.util.MainHandlerUtil;

import java.util.ArrayList;

public class AdMobFeedAdLoader extends DCBaseAOLLoader implements AdMobFeedAdEntry.AdLoadListener {

    public AdMobFeedAdEntry feedAdEntry;

    public AdMobFeedAdLoader(DCloudAOLSlot dCloudAOLSlot, Activity activity) {
        super(dCloudAOLSlot, activity);
    }

    @Override
    public boolean isValid() {
        return false;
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
        // The key and secret are not used; initialisation goes through the shared AdMobInit with
        // the activity.
        AdMobInit.getInstance().init(getActivity());
    }

    @Override
    public void load() {
        MainHandlerUtil.getMainHandler().post(() -> {
            AdLoader.Builder builder = new AdLoader.Builder(getActivity(), getSlotId());
            // Each load replaces feedAdEntry, so onAdLoaded reports whichever entry was created
            // last.
            feedAdEntry = new AdMobFeedAdEntry(getSlot(), getActivity());
            feedAdEntry.load(builder, this);
        });

    }

    @Override
    public void onAdLoadFail(LoadAdError loadAdError) {
        // The SDK error code and message are passed on unchanged.
        loadFail(loadAdError.getCode(), loadAdError.getMessage());
    }

    @Override
    public void onAdLoaded() {
        ArrayList<DCBaseAOL> result = new ArrayList<>();
        result.add(feedAdEntry);
        loadSuccess(result);
    }
}
