/* Stand-in for the Scan Kit, which no registry serves: only the members the plug-in calls, the codes drawn and read by ZXing. */
package com.huawei.hms.hmsscankit;

/** Told with each camera frame whether the torch should be offered (the frame is dark). */
public interface OnLightVisibleCallBack {
    void onVisibleChanged(boolean visible);
}
