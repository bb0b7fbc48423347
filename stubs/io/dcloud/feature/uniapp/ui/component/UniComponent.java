/* Stand-in for the uni-app runtime (the host that loads this plug-in), which no registry serves: only what the plug-in calls and a host needs. */
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

import java.util.Map;

/** A page element backed by a native view; the host forwards the page's Activity callbacks. */
public abstract class UniComponent<T extends View> {
    private final UniSDKInstance instance;
    private T hostView;

    public UniComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        this.instance = instance;
    }

    /** The element's view, made once by initComponentHostView, after which onCreate runs. */
    public T getHostView() {
        if (hostView == null) {
            hostView = initComponentHostView(instance.getContext());
            onCreate();
        }
        return hostView;
    }

    protected abstract T initComponentHostView(Context context);

    protected void onCreate() {
    }

    /** Sends an event to the page. */
    public void fireEvent(String type, Map<String, Object> params) {
        instance.fireEvent(type, params);
    }

    public void onActivityStart() {
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityStop() {
    }

    public void onActivityDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
