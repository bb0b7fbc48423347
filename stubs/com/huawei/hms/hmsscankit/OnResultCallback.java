/* Stand-in for the Scan Kit, which no registry serves: only the members the plug-in calls, the codes drawn and read by ZXing. */
package com.huawei.hms.hmsscankit;

import com.huawei.hms.ml.scan.HmsScan;

/** Gets the codes of a camera frame. */
public interface OnResultCallback {
    void onResult(HmsScan[] result);
}
