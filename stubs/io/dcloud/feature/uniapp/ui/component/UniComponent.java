/* Stand-in for the uni-app runtime (host program): base of a native component on a page. */
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.View;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class UniComponent<T extends View> {
    public UniSDKInstance mUniSDKInstance;
    private final Set<String> events = new HashSet<>();
    private T hostView;

    public UniComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        this.mUniSDKInstance = instance;
    }

    protected abstract T initComponentHostView(Context context);

    /** The runtime creates the host view once, when the page lays the component out. */
    public T getHostView() {
        if (hostView == null) {
            hostView = initComponentHostView(mUniSDKInstance.getContext());
        }
        return hostView;
    }

    public void addEvent(String event) {
        events.add(event);
    }

    /** Only events that the page bound reach it. */
    public void fireEvent(String type, Map<String, Object> params) {
        if (events.contains(type)) {
            mUniSDKInstance.fireEvent(type, params);
        }
    }

    public void destroy() {
    }
}
