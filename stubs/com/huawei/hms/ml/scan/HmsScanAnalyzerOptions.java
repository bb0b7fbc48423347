/* Stand-in for the Scan Kit, which no registry serves: only the members the plug-in calls, the codes drawn and read by ZXing. */
package com.huawei.hms.ml.scan;

/** Which code types a scan looks for. */
public class HmsScanAnalyzerOptions {
    /** The HmsScan type bits; 0 is every type. */
    public final int scanTypes;

    private HmsScanAnalyzerOptions(int scanTypes) {
        this.scanTypes = scanTypes;
    }

    public static class Creator {
        private int scanTypes;

        public Creator setHmsScanTypes(int type, int... moreTypes) {
            scanTypes = type;
            for (int more : moreTypes) {
                scanTypes |= more;
            }
            return this;
        }

        /** The look of the Kit's own screen, which the stand-in doesn't draw. */
        public Creator setViewType(int viewType) {
            return this;
        }

        /** Pictures and camera frames are read alike here. */
        public Creator setPhotoMode(boolean photoMode) {
            return this;
        }

        public HmsScanAnalyzerOptions create() {
            return new HmsScanAnalyzerOptions(scanTypes);
        }
    }
}
