/*
 * Converts between what callers pass in JSON and what Android or the scan library use. Scan-type
 * names become HmsScan type constants, and bitmaps travel as Base64 JPEG text. scanTypeConversion
 * relies on searchCodeTypeWithStr returning 0 for a name it does not know. bitmapToBase64 and
 * base64ToBitmap run in opposite directions, but JPEG compression can change pixels on the way.
 */
package com.syvemex.uniplugin_hwscan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.huawei.hms.ml.scan.HmsScan;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * 码类型与Base64图片的转换
 */
public class HWScanUtils {

    /**
     * The HmsScan type of each name that HWScan.setScanType knows, in the array's order. Unknown
     * names are left out.
     */
    public static int[] scanTypeConversion(JSONArray scanType) {
        // Sized for the case where every name is known; the copy at the end trims the unused tail.
        // Example: ['QR', 'Nope', 'EAN-13'] fills [QR, EAN13, 0] with count 2 and returns [QR,
        // EAN13].
        int[] types = new int[scanType.size()];
        int count = 0;
        for (int i = 0; i < scanType.size(); i++) {
            int type = searchCodeTypeWithStr(scanType.getString(i));
            // Skipping unknown names keeps 0 entries out of the array that callers pass on as
            // formats.
            if (type != 0) {
                types[count++] = type;
            }
        }
        return Arrays.copyOf(types, count);
    }

    /**
     * The HmsScan type for one name; an unknown name gives 0.
     */
    public static int searchCodeTypeWithStr(String name) {
        // Matching is exact and case-sensitive, so "qr" gives 0; a null name makes the String
        // switch throw NullPointerException.
        switch (name) {
            case "Code128":
                return HmsScan.CODE128_SCAN_TYPE;
            case "Code39":
                return HmsScan.CODE39_SCAN_TYPE;
            case "Code93":
                return HmsScan.CODE93_SCAN_TYPE;
            case "Codabar":
                return HmsScan.CODABAR_SCAN_TYPE;
            case "EAN-13":
                return HmsScan.EAN13_SCAN_TYPE;
            case "EAN-8":
                return HmsScan.EAN8_SCAN_TYPE;
            case "ITF14":
                return HmsScan.ITF14_SCAN_TYPE;
            case "UPC-A":
                return HmsScan.UPCCODE_A_SCAN_TYPE;
            case "UPC-E":
                return HmsScan.UPCCODE_E_SCAN_TYPE;
            case "QR":
                return HmsScan.QRCODE_SCAN_TYPE;
            case "PDF417":
                return HmsScan.PDF417_SCAN_TYPE;
            case "Aztec":
                return HmsScan.AZTEC_SCAN_TYPE;
            case "DataMatrix":
                return HmsScan.DATAMATRIX_SCAN_TYPE;
            default:
                return 0;
        }
    }

    /**
     * Bitmap——>JPEG的Base64字符串，不换行
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 keeps JPEG loss low; NO_WRAP leaves out line breaks, so the text fits in one
        // piece after a data-URI prefix.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Base64字符串——>Bitmap对象; not Base64 or no picture gives null.
     */
    public static Bitmap base64ToBitmap(String base64) {
        byte[] bytes;
        try {
            // DEFAULT accepts text with or without line breaks, so output from bitmapToBase64
            // decodes here; text Base64 cannot decode throws IllegalArgumentException, which
            // becomes null.
            bytes = Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // Bytes that decode but hold no image make decodeByteArray return null, so both failure
        // paths give null.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
