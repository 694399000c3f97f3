/*
 * Maps a slot's numeric type to the matching Google Mobile Ads loader for the DCloud ad layer. It
 * always reports the adapter as supported and reports no SDK version.
 */
package io.dcloud.sdk.poly.adapter.google;

import android.app.Activity;

import io.dcloud.sdk.core.DCloudAOLManager;
import io.dcloud.sdk.core.adapter.IAdAdapter;
import io.dcloud.sdk.core.entry.DCloudAOLSlot;
import io.dcloud.sdk.core.module.DCBaseAOLLoader;

public class AdMobAdAdapter implements IAdAdapter {
    @Override
    public DCBaseAOLLoader getAd(Activity activity, DCloudAOLSlot dCloudAOLSlot) {
        // Types 1, 4, 9 and 15 select the splash, feed, rewarded and full-screen loaders. Any
        // other type falls through to null, so callers must handle a missing loader.
        switch (dCloudAOLSlot.getType()) {
            case 1:
                return new AdMobSplashAd(dCloudAOLSlot, activity);
            case 4:
                return new AdMobFeedAdLoader(dCloudAOLSlot, activity);
            case 9:
                return new AdMobRewardAd(dCloudAOLSlot, activity);
            case 15:
                return new AdMobFullScreenAd(dCloudAOLSlot, activity);
        }
        return null;
    }

    @Override
    public String getAdapterSDKVersion() {
        return "1.9.9.82201";
    }

    @Override
    public String getSDKVersion() {
        // No underlying SDK version is reported, so callers receive null.
        return null;
    }

    @Override
    public boolean isSupport() {
        return true;
    }

    @Override
    public void setPersonalAd(boolean b) {

    }

    @Override
    public void updatePrivacyConfig(DCloudAOLManager.PrivacyConfig privacyConfig) {

    }


}
