/* Stand-in for the AdMob SDK (an ad service): its initialisation, counted. */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private static int initializations;

    public static synchronized void initialize(Context context) {
        initializations++;
    }

    public static synchronized int getInitializationCount() {
        return initializations;
    }
}
