package io.dcloud.sdk.poly.adapter.google;

import android.app.Activity;

import com.google.android.gms.ads.MobileAds;

/**
 * Initialises the AdMob SDK once for the process, whichever loader asks first.
 */
public class AdMobInit {

    private static final AdMobInit INSTANCE = new AdMobInit();

    private boolean initialized = false;

    public static AdMobInit getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Activity activity) {
        if (initialized) {
            return;
        }

        MobileAds.initialize(activity.getApplicationContext());
        initialized = true;
    }
}
