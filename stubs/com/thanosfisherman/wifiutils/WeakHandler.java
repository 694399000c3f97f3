/* Replacement for WifiUtils' WeakHandler: posts the results to the main thread. */
package com.thanosfisherman.wifiutils;

import android.os.Handler;
import android.os.Looper;

public class WeakHandler {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public boolean post(Runnable runnable) {
        return handler.post(runnable);
    }
}
