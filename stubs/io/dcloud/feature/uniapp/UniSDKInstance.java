/* Stand-in for the uni-app runtime (host program): one page instance, its context and its events. */
package io.dcloud.feature.uniapp;

import android.content.Context;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.HashMap;
import java.util.Map;

public class UniSDKInstance {
    private final Context context;
    /** Where the page hears the components' events: {type, params}. */
    private final UniJSCallback eventListener;

    public UniSDKInstance(Context context, UniJSCallback eventListener) {
        this.context = context;
        this.eventListener = eventListener;
    }

    public Context getContext() {
        return context;
    }

    public void fireEvent(String type, Map<String, Object> params) {
        if (eventListener == null) return;
        Map<String, Object> event = new HashMap<>();
        event.put("type", type);
        event.put("params", params);
        eventListener.invokeAndKeepAlive(event);
    }
}
