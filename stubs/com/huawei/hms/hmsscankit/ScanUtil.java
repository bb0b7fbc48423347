/* Stand-in for the Scan Kit, which no registry serves: only the members the plug-in calls, the codes drawn and read by ZXing. */
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** Draws codes, reads them from pictures and opens the Kit's own scanning screen. */
public class ScanUtil {
    static final String SCAN_TYPES = "scanTypes";

    /** The code of one type, drawn at the given size; the option is not used here. */
    public static Bitmap buildBitmap(String content, int type, int width, int height, Object option) throws WriterException {
        List<BarcodeFormat> formats = formats(type);
        if (formats.size() != 1) {
            throw new WriterException("can't draw type " + type);
        }
        BitMatrix matrix;
        try {
            matrix = new MultiFormatWriter().encode(content, formats.get(0), width, height);
        } catch (com.google.zxing.WriterException | IllegalArgumentException e) {
            throw new WriterException(e.getMessage());
        }
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /** Every code of the options' types (null or 0: any) in the picture; none, an empty array; no picture, null. */
    public static HmsScan[] decodeWithBitmap(Context context, Bitmap bitmap, HmsScanAnalyzerOptions options) {
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        if (options != null && options.scanTypes != 0) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats(options.scanTypes));
        }
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
        try {
            Result[] found = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(image, hints);
            HmsScan[] scans = new HmsScan[found.length];
            for (int i = 0; i < found.length; i++) {
                scans[i] = new HmsScan(found[i].getText());
            }
            return scans;
        } catch (NotFoundException e) {
            return new HmsScan[0];
        }
    }

    /** Opens the Kit's own scanning screen, which answers RESULT_OK with its code under "SCAN_RESULT". */
    public static void startScan(Activity activity, int requestCode, HmsScanAnalyzerOptions options) {
        Intent intent = new Intent(activity, ScanKitActivity.class).putExtra(SCAN_TYPES, options.scanTypes);
        activity.startActivityForResult(intent, requestCode);
    }

    private static List<BarcodeFormat> formats(int scanTypes) {
        List<BarcodeFormat> formats = new ArrayList<>();
        for (BarcodeFormat format : BarcodeFormat.values()) {
            if ((scanTypes & (1 << format.ordinal())) != 0) {
                formats.add(format);
            }
        }
        return formats;
    }
}
