/* Stand-in for the uni-app ad layer (host program): what an ad network's adapter gives it. */
package io.dcloud.sdk.core.adapter;

import android.app.Activity;

import io.dcloud.sdk.core.DCloudAOLManager;
import io.dcloud.sdk.core.entry.DCloudAOLSlot;
import io.dcloud.sdk.core.module.DCBaseAOLLoader;

public interface IAdAdapter {
    DCBaseAOLLoader getAd(Activity activity, DCloudAOLSlot slot);

    String getAdapterSDKVersion();

    String getSDKVersion();

    boolean isSupport();

    void setPersonalAd(boolean personalAd);

    void updatePrivacyConfig(DCloudAOLManager.PrivacyConfig privacyConfig);
}
