/* Stand-in for the Scan Kit, which no registry serves: only the members the plug-in calls, the codes drawn and read by ZXing. */
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

/**
 * The camera view. The camera is a device, played here by an image file that the system property
 * {@value #CAMERA_PROPERTY} names: one frame is taken when the view starts and each time scanning
 * resumes, none while the view is stopped; no property or no file, no frame. The torch is a flag.
 */
public class RemoteView extends FrameLayout {
    public static final String CAMERA_PROPERTY = "hwscan.camera";
    /** A frame whose mean brightness (0 to 255) is below this is dark. */
    private static final int DARK = 60;

    private final HmsScanAnalyzerOptions options;
    private final boolean continuously;
    private OnResultCallback resultCallback;
    private OnLightVisibleCallBack lightVisibleCallback;
    private boolean paused;
    /** Destroyed, or done after its one result without continuous scanning. */
    private boolean finished;
    private boolean started;
    private boolean light;

    private RemoteView(Context context, HmsScanAnalyzerOptions options, boolean continuously) {
        super(context);
        this.options = options;
        this.continuously = continuously;
    }

    public static class Builder {
        private final HmsScanAnalyzerOptions.Creator creator = new HmsScanAnalyzerOptions.Creator();
        private Activity context;
        private boolean continuously;

        public Builder setContext(Activity context) {
            this.context = context;
            return this;
        }

        public Builder setFormat(int type, int... moreTypes) {
            creator.setHmsScanTypes(type, moreTypes);
            return this;
        }

        public Builder setContinuouslyScan(boolean continuously) {
            this.continuously = continuously;
            return this;
        }

        public RemoteView build() {
            return new RemoteView(context, creator.create(), continuously);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
        started = true;
        scanFrame();
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
        started = false;
    }

    public void onDestroy() {
        finished = true;
    }

    public void setOnResultCallback(OnResultCallback callback) {
        resultCallback = callback;
    }

    public void setOnLightVisibleCallback(OnLightVisibleCallBack callback) {
        lightVisibleCallback = callback;
    }

    public void pauseContinuouslyScan() {
        paused = true;
    }

    public void resumeContinuouslyScan() {
        paused = false;
        scanFrame();
    }

    public boolean getLightStatus() {
        return light;
    }

    public void switchLight() {
        light = !light;
    }

    /** Reads one frame; without continuous scanning, scanning stops at the first result. */
    private void scanFrame() {
        String path = System.getProperty(CAMERA_PROPERTY);
        Bitmap frame = finished || !started || path == null ? null : BitmapFactory.decodeFile(path);
        if (frame == null) {
            return;
        }
        if (lightVisibleCallback != null) {
            lightVisibleCallback.onVisibleChanged(isDark(frame));
        }
        HmsScan[] codes = ScanUtil.decodeWithBitmap(getContext(), frame, options);
        if (codes.length > 0 && !paused && resultCallback != null) {
            finished = !continuously;
            resultCallback.onResult(codes);
        }
    }

    private static boolean isDark(Bitmap frame) {
        int w = frame.getWidth();
        int h = frame.getHeight();
        int[] pixels = new int[w * h];
        frame.getPixels(pixels, 0, w, 0, 0, w, h);
        long sum = 0;
        for (int pixel : pixels) {
            sum += (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3;
        }
        return sum < (long) DARK * pixels.length;
    }
}
