/*
 * Exposes HMS Scan Kit barcode generation and scanning to uni-app JavaScript. generatingCode works
 * on its own and answers through its own callback. hwScan stores the callback and scan options,
 * then asks for camera and storage permission. onRequestPermissionsResult picks a flow from
 * scanOptions.scanMode: it launches an activity or the image picker, or decodes a base64 image
 * right away. Results come back through onActivityResult, keyed by request code, or through
 * MyReceiver broadcasts, and go to the stored mCallback with invokeAndKeepAlive, so one callback
 * can fire several times.
 */
package com.syvemex.uniplugin_hwscan;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.hmsscankit.WriterException;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.IOException;

/**
 * 华为插件模块
 */
public class HWScanModule extends UniModule {
    private int[] res;
    /**
     * 扫码完成回调
     */
    private UniJSCallback mCallback;
    /**
     * Built on the first default-mode scan and reused after that; each scan calls setHmsScanTypes
     * on it again before creating options.
     */
    private HmsScanAnalyzerOptions.Creator creator;
    /**
     * Set only when hwScan receives a "scanOptions" key; otherwise the value from an earlier call
     * stays, and while it is null a granted permission starts nothing.
     */
    private JSONObject scanOptions;
    /**
     * Registered on the first customized-mode scan and unregistered in onActivityDestroy.
     */
    private MyReceiver receiver;
    private final String TAG = "HWScanModule";
    /**
     * Request codes let onActivityResult tell the launched flows apart; CAMERA_REQ_CODE matches
     * the permission request made in hwScan.
     */
    private final int REQUEST_CODE_SCAN = 100;
    final int CAMERA_REQ_CODE = 2;
    /**
     * Equals the two permissions requested in hwScan, so a partial result array is rejected.
     */
    final int PERMISSIONS_LENGTH = 2;
    final int CUSTOMIZED_SCAN = 0x1115;
    public final int MULTIPROCESSOR_SCAN = 0x1116;
    final int BITMAP_SCAN = 0x1117;
    /**
     * Turns the encoded bitmap into a data URI the JavaScript side can use directly.
     */
    private final String prefixStr="data:image/jpeg;base64,";

    /**
     * 生成二维码
     */
    @UniJSMethod(uiThread = true)
    public void generatingCode(JSONObject obj, UniJSCallback callback) {
        // One object carries either the failure reason or the success payload, so the caller
        // always reads "msg" first.
        JSONObject jsonObject = new JSONObject();
        // Validation failures are reported through the same callback, with the reason in "msg", and
        // so is a WriterException, with its message.
        if (!obj.containsKey("width") || !obj.containsKey("height")) {
            jsonObject.put("msg", "请传入生成码的宽高");
            callback.invokeAndKeepAlive(jsonObject);
            return;
        }
        if (!obj.containsKey("content") || TextUtils.isEmpty(obj.getString("content"))) {
            jsonObject.put("msg", "content不能为空");
            callback.invokeAndKeepAlive(jsonObject);
            return;
        }
        if (!obj.containsKey("codeType") || TextUtils.isEmpty(obj.getString("codeType"))) {
            jsonObject.put("msg", "codeType不能为空");
            callback.invokeAndKeepAlive(jsonObject);
            return;
        }
        String content = obj.getString("content");
        int width = obj.getIntValue("width");
        int height = obj.getIntValue("height");
        // Maps the caller's type name to a Scan Kit type constant through HWScanUtils.
        int codeType = HWScanUtils.searchCodeTypeWithStr(obj.getString("codeType"));
        try {
            // Throws WriterException when Scan Kit cannot encode the content at the given size or
            // type; that is reported below with its message.
            Bitmap bitmap = ScanUtil.buildBitmap(content, codeType, width, height, null);
            String photo =prefixStr+HWScanUtils.bitmapToBase64(bitmap);
            jsonObject.put("msg", "success");
            jsonObject.put("photo", photo);
            callback.invokeAndKeepAlive(jsonObject);
        } catch (WriterException e) {
            e.printStackTrace();
            jsonObject.put("msg", e.getMessage());
            callback.invokeAndKeepAlive(jsonObject);
        }
    }

    /**
     * 华为扫码;
     * 申请相机和读取存储权限，授权结果在onRequestPermissionsResult中处理。
     *
     * @param arguments 扫码配置信息
     * @param callback  扫码回调
     */
    @UniJSMethod(uiThread = true)
    public void hwScan(JSONObject arguments, UniJSCallback callback) {
        Log.d(TAG, "hwScan: " + arguments);
        mCallback = callback;
        // A null argument or one without scanOptions keeps the previous scanOptions, and the
        // permission request below still goes out.
        if (arguments != null && arguments.containsKey("scanOptions")) {
            scanOptions = arguments.getJSONObject("scanOptions");

        }
        ((Activity) mUniSDKInstance.getContext()).requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, CAMERA_REQ_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The default-mode result is an HmsScan parcel under "SCAN_RESULT"; resultCode is not
        // checked, so any returned intent with that extra is reported.
        if (requestCode == REQUEST_CODE_SCAN && data != null) {
            HmsScan obj = data.getParcelableExtra("SCAN_RESULT");
            if (obj != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("result", obj.getOriginalValue());
                mCallback.invokeAndKeepAlive(jsonObject);
            }
        }
        // The customized activity returns the text under "result" and an optional image URI under
        // the key "potho", used as it stands.
        if (requestCode == CUSTOMIZED_SCAN && resultCode == Activity.RESULT_OK && data != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("result", data.getStringExtra("result"));
            if (!TextUtils.isEmpty(data.getStringExtra("potho"))) {
                Uri uri = Uri.parse(data.getStringExtra("potho"));
                try {
                    // The image is loaded, base64-encoded, and only then recycled; recycling
                    // before encoding would leave nothing to encode.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(mUniSDKInstance.getContext().getContentResolver(), uri);
                    String photo =prefixStr+HWScanUtils.bitmapToBase64(bitmap);
                    jsonObject.put("photo", photo);
                    bitmap.recycle();
                    Log.d(TAG, "onActivityResult: "+photo );
                } catch (IOException e) {
                    // When the image cannot be read, the result is still sent, only without
                    // "photo".
                    e.printStackTrace();
                }
            }

            mCallback.invokeAndKeepAlive(jsonObject);
        }
        // Bitmap mode decodes an image picked from the gallery; scan types are rebuilt here from
        // scanOptions rather than taken from the shared creator.
        if (requestCode == BITMAP_SCAN && resultCode == Activity.RESULT_OK && data != null) {
            HmsScanAnalyzerOptions.Creator creator = new HmsScanAnalyzerOptions.Creator();
            int[] res = new int[0];
            // scanOptions is non-null here because this flow is started only from the branch that
            // checks it.
            if (scanOptions.containsKey("scanType")) {
                res = HWScanUtils.scanTypeConversion(scanOptions.getJSONArray("scanType"));
            }
            // The first type is passed as the main type and the whole array as extras, e.g.
            // converted types [a, b] become setHmsScanTypes(a, a, b); with no types, type 0 is
            // used.
            if (res.length > 0) {
                creator.setHmsScanTypes(res[0], res);
            } else {
                creator.setHmsScanTypes(0);
            }
            Uri uri = data.getData();
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(mUniSDKInstance.getContext().getContentResolver(), uri);
                creator.setPhotoMode(true);
                HmsScan[] result = ScanUtil.decodeWithBitmap(mUniSDKInstance.getContext(), bitmap, creator.create());
                // Only a first result with a non-empty value is reported; when nothing is decoded,
                // the callback is not invoked.
                if (result != null && result.length > 0 && result[0] != null && !TextUtils.isEmpty(result[0].getOriginalValue())) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("result", result[0].getOriginalValue());
                    mCallback.invokeAndKeepAlive(jsonObject);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }


        }
        // The "list" flag tells whether the activity sent a list of strings or a single string
        // under "result".
        if (requestCode == MULTIPROCESSOR_SCAN && resultCode == Activity.RESULT_OK && data != null) {
            JSONObject jsonObject = new JSONObject();
            if (data.getBooleanExtra("list", false)) {
                Log.d(TAG, "onActivityResult: " + data.getStringArrayListExtra("result"));
                jsonObject.put("result", data.getStringArrayListExtra("result"));
            } else {
                jsonObject.put("result", data.getStringExtra("result"));
            }
            mCallback.invokeAndKeepAlive(jsonObject);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //检查权限是否申请
        if (requestCode == CAMERA_REQ_CODE && grantResults.length == PERMISSIONS_LENGTH && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            if (scanOptions != null) {
                int[] res = new int[0];
                if (scanOptions.containsKey("scanType")) {
                    res = HWScanUtils.scanTypeConversion(scanOptions.getJSONArray("scanType"));
                }
                // scanMode is matched against exact, case-sensitive names; an unmatched mode does
                // nothing.
                if (scanOptions.getString("scanMode").equals("defaultMode")) {
                    if (creator == null) {
                        creator = new HmsScanAnalyzerOptions.Creator();
                    }
                    if (res.length > 0) {
                        // Same main-plus-extras pattern as Bitmap mode, applied to the shared
                        // creator.
                        creator.setHmsScanTypes(res[0], res);
                    } else {
                        creator.setHmsScanTypes(0);
                    }
                    HmsScanAnalyzerOptions options = creator.setViewType(1).create();
                    ScanUtil.startScan(((Activity) mUniSDKInstance.getContext()), REQUEST_CODE_SCAN, options);
                } else if (scanOptions.getString("scanMode").equals("customizedMode")) {
                    // Registered only once so repeated customized scans do not stack receivers; on
                    // API 33 and later RECEIVER_NOT_EXPORTED limits delivery to broadcasts from
                    // this app.
                    if (receiver == null) {
                        receiver = new MyReceiver();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            mUniSDKInstance.getContext().registerReceiver(receiver, new IntentFilter(MyReceiver.ACTION), Context.RECEIVER_NOT_EXPORTED);
                        } else {
                            mUniSDKInstance.getContext().registerReceiver(receiver, new IntentFilter(MyReceiver.ACTION));
                        }
                    }
                    Intent intent = new Intent();
                    // The options travel as a JSON string for the launched activity to parse.
                    intent.putExtra("scanOptions", JSON.toJSONString(scanOptions));
                    intent.setClass(mUniSDKInstance.getContext(), CustomizedActivity.class);
                    ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, CUSTOMIZED_SCAN);
                } else if (scanOptions.getString("scanMode").equals("multiProcessorMode")) {
                    Intent intent = new Intent();
                    intent.putExtra("scanOptions", JSON.toJSONString(scanOptions));
                    intent.putExtra("mode", 3);
                    intent.setClass(mUniSDKInstance.getContext(), MulitiprocessorActivity.class);
                    ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, MULTIPROCESSOR_SCAN);
                } else if (scanOptions.getString("scanMode").equals("BitmapMode")) {
                    // The picker result arrives in onActivityResult under BITMAP_SCAN with the
                    // chosen image URI as data.
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // setDataAndType keeps the same URI and adds an image MIME filter to the
                    // picker.
                    photoPickerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    ((Activity) mUniSDKInstance.getContext()).startActivityForResult(photoPickerIntent, BITMAP_SCAN);
                } else if (scanOptions.getString("scanMode").equals("Base64")) {
                    // Base64 mode decodes at once on this thread, with no activity, and ignores
                    // scanType: it always uses type 0 in photo mode.
                    String pictureBase64 = scanOptions.getString("pictureBase64");
                    Log.d(TAG, "onRequestPermissionsResult: " + pictureBase64 + scanOptions);
                    // Base64字符串——>Bitmap对象
                    Bitmap bitmap = HWScanUtils.base64ToBitmap(pictureBase64);
                    HmsScan[] result = ScanUtil.decodeWithBitmap(mUniSDKInstance.getContext(), bitmap, new HmsScanAnalyzerOptions.Creator().setHmsScanTypes(0).setPhotoMode(true).create());
                    if (result != null && result.length > 0 && result[0] != null && !TextUtils.isEmpty(result[0].getOriginalValue())) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("result", result[0].getOriginalValue());
                        mCallback.invokeAndKeepAlive(jsonObject);
                    }
                }
            }

        }
    }

    /**
     * Non-static so it can reach the module's mCallback; forwards the "result" extra of broadcasts
     * sent with ACTION, letting the customized flow report results before its activity finishes.
     */
    public class MyReceiver extends BroadcastReceiver {
        public static final String ACTION = "com.syvemex.uniplugin_hwscan.HWScanModule.MyReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("result");
            // A broadcast that arrives before hwScan has stored a callback is dropped.
            if (mCallback != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("result", result);
                mCallback.invokeAndKeepAlive(jsonObject);
            }

        }
    }

    @Override
    public void onActivityDestroy() {
        // Unregisters only if a customized scan registered the receiver; the field itself is not
        // cleared.
        if (receiver != null) {
            mUniSDKInstance.getContext().unregisterReceiver(receiver);
        }
        super.onActivityDestroy();
    }
}
