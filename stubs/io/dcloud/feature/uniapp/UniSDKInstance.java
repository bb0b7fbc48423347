/* Stand-in for the uni-app runtime (the host that loads this plug-in), which no registry serves: only what the plug-in calls and a host needs. */
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

/** One page of the app: its Activity, and where its components' events go. */
public class UniSDKInstance {
    /** The page's side of a component's fireEvent. */
    public interface EventListener {
        void onEvent(String type, Map<String, Object> params);
    }

    private final Context context;
    private final EventListener eventListener;

    public UniSDKInstance(Context context, EventListener eventListener) {
        this.context = context;
        this.eventListener = eventListener;
    }

    public Context getContext() {
        return context;
    }

    public void fireEvent(String type, Map<String, Object> params) {
        eventListener.onEvent(type, params);
    }
}
