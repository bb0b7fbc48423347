/* Stand-in for the Scan Kit, which no registry serves: only the members the plug-in calls, the codes drawn and read by ZXing. */
package com.huawei.hms.hmsscankit;

/** A code that can't be drawn. */
public class WriterException extends Exception {
    public WriterException(String message) {
        super(message);
    }
}
