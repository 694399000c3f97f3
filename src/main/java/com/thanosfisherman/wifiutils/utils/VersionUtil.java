/*
 * Provides a lazily created shared instance that offers an intent for the Wi-Fi settings panel and
 * a check for API level 29 or newer.
 */
package com.thanosfisherman.wifiutils.utils;

import android.content.Intent;
import android.os.Build;

public class VersionUtil {

    private static VersionUtil mInstance = null;

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each creating an instance.
     */
    public static VersionUtil INSTANCE() {
        if (mInstance == null) {
            synchronized (VersionUtil.class) {
                if (mInstance == null) {
                    mInstance = new VersionUtil();
                }
            }
        }

        return mInstance;
    }

    public Intent getPanelIntent() {
        return new Intent("android.settings.panel.action.WIFI");
    }

    /**
     * Build.VERSION_CODES.Q is API level 29, so this is true on Android 10 and later.
     */
    public boolean is29AndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
