/* Stand-in for the uni-app runtime (the host that loads this plug-in), which no registry serves: only what the plug-in calls and a host needs. */
package io.dcloud.feature.uniapp.bridge;

/** The page's JS callback, handed in by the host. */
public interface UniJSCallback {
    /** Sends a value to JS and keeps the callback for further values. */
    void invokeAndKeepAlive(Object data);
}
