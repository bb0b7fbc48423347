/*
 * Exposes the HWSanFragment scanner as a uni-app native component. initComponentHostView asks for
 * camera and storage permissions and builds a vertical LinearLayout host holding the inflated
 * root_layout. It then commits the fragment into the hw_scan container and subscribes to its
 * OnLightListener, turning each callback into a fired event with a detail map. The continue,
 * sleepTime and scanType props and the JS methods forward to the fragment once it exists. Activity
 * results are passed down to the fragment so gallery picks get decoded.
 */
package com.syvemex.uniplugin_hwscan;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.huawei.hms.ml.scan.HmsScan;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HWScan extends UniComponent<LinearLayout> {


    /**
     * Matched in onRequestPermissionsResult to recognise the request made in
     * initComponentHostView.
     */
    final int CAMERA_REQ_CODE = 2;
    /**
     * Equals the number of permissions requested, so both grant slots can be indexed.
     */
    final int PERMISSIONS_LENGTH = 2;
    final String TAG = "HWScanComponent";


    Context mContext;
    LinearLayout mContentViewRootView;
    private HWSanFragment fragment;

    public HWScan(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);

    }

    @Override
    protected void onCreate() {
        super.onCreate();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("TAG", "onRequestPermissionsResult: ");
        // The fragment is created in initComponentHostView without waiting for this result; a full
        // grant is only logged.
        if (requestCode == CAMERA_REQ_CODE) {
            if (grantResults.length == PERMISSIONS_LENGTH && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                Log.d("TAG", "onRequestPermissionsResult: 进来");

            }
        }
    }

    @Override
    protected LinearLayout initComponentHostView(Context context) {
        Log.d(TAG, "setScanType: 设置属性先进来吗2");
        // The context is cast to Activity, so the component must be created with an Activity
        // context.
        Activity activity = (Activity) context;
        activity.requestPermissions(new String[]{Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE}, CAMERA_REQ_CODE);
        mContext = context;
        View view = activity.getLayoutInflater().inflate(R.layout.root_layout, null);

        mContentViewRootView = new LinearLayout(context);
        mContentViewRootView.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mContentViewRootView.setLayoutParams(params);

        // commit() queues the transaction for the main thread rather than running it at once, so
        // the fragment's onCreate comes after the listener registration below.
        FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();

        fragment = new HWSanFragment(context);
        transaction.replace(R.id.hw_scan, fragment).commit();

        // Each event wraps its data in params.detail, e.g. a decoded string s fires scanResult
        // with {detail: {result: s}}.
        fragment.setmOnLightListener(new HWSanFragment.OnLightListener() {
            @Override
            public void lightStatus(boolean lightStatus) {
                Map<String, Object> params = new HashMap<>();
                Map<String, Object> detail = new HashMap<>();
                detail.put("lightType", lightStatus);
                params.put("detail", detail);
                fireEvent("lightType", params);
            }

            @Override
            public void scanResult(String result) {
                Map<String, Object> params = new HashMap<>();
                Map<String, Object> detail = new HashMap<>();
                detail.put("result", result);
                params.put("detail", detail);
                fireEvent("scanResult", params);

            }

            @Override
            public void onLightVisible(boolean visible) {
                Map<String, Object> params = new HashMap<>();
                Map<String, Object> detail = new HashMap<>();
                // The visibility flag goes under the key result, not a name of its own.
                detail.put("result", visible);
                params.put("detail", detail);
                fireEvent("lightVisible", params);
            }
        });

        mContentViewRootView.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        return mContentViewRootView;
    }

    /**
     * Values that arrive before the fragment exists are dropped; the fragment reads the flag in
     * its onCreate and again on each result.
     */
    @UniComponentProp(name = "continue")
    public void setContinue(boolean conti) {
        Log.d(TAG, "setContinue: " + conti);
        if (fragment != null) {
            fragment.setContinuous(conti);
        }

    }

    /**
     * Takes seconds; the fragment multiplies by 1000 when posting the resume.
     */
    @UniComponentProp(name = "sleepTime")
    public void setSleepTime(int sleepTime) {
        Log.d(TAG, "sleepTime: " + sleepTime);
        if (fragment != null) {
            fragment.setSleepTime(sleepTime);
        }
    }

    /**
     * Maps names to HmsScan constants in this fixed check order, not the input order, so ["QR",
     * "Code128"] yields [CODE128, QR] and CODE128 becomes the fragment's primary format. Unknown
     * names are ignored and repeats add once; if none match, the empty list makes the fragment use
     * format 0.
     */
    @UniComponentProp(name = "scanType")
    public void setScanType(List<String> scanType) {
        Log.d(TAG, "setScanType: 设置属性先进来吗");
        List<Integer> scanTypes = new ArrayList<>();


        if (scanType.contains("Code128")) {
            scanTypes.add(HmsScan.CODE128_SCAN_TYPE);
        }
        if (scanType.contains("Code39")) {
            scanTypes.add(HmsScan.CODE39_SCAN_TYPE);
        }
        if (scanType.contains("Code93")) {
            scanTypes.add(HmsScan.CODE93_SCAN_TYPE);
        }
        if (scanType.contains("Codabar")) {
            scanTypes.add(HmsScan.CODABAR_SCAN_TYPE);
        }
        if (scanType.contains("EAN-13")) {
            scanTypes.add(HmsScan.EAN13_SCAN_TYPE);
        }
        if (scanType.contains("EAN-8")) {
            scanTypes.add(HmsScan.EAN8_SCAN_TYPE);
        }
        if (scanType.contains("ITF14")) {
            scanTypes.add(HmsScan.ITF14_SCAN_TYPE);
        }
        if (scanType.contains("UPC-A")) {
            scanTypes.add(HmsScan.UPCCODE_A_SCAN_TYPE);
        }
        if (scanType.contains("UPC-E")) {
            scanTypes.add(HmsScan.UPCCODE_E_SCAN_TYPE);
        }
        if (scanType.contains("QR")) {
            scanTypes.add(HmsScan.QRCODE_SCAN_TYPE);
        }
        if (scanType.contains("PDF417")) {
            scanTypes.add(HmsScan.PDF417_SCAN_TYPE);
        }
        if (scanType.contains("Aztec")) {
            scanTypes.add(HmsScan.AZTEC_SCAN_TYPE);
        }
        if (scanType.contains("DataMatrix")) {
            scanTypes.add(HmsScan.DATAMATRIX_SCAN_TYPE);
        }
        if (fragment != null) {
            fragment.setScanTypes(scanTypes);
        }

    }

    @UniJSMethod
    public void switchLight() {
        if (fragment != null) {
            fragment.switchLight();
        }
    }

    @UniJSMethod
    public void pictureScan() {
        if (fragment != null) {
            fragment.pictureScanOperation();
        }
    }

    @UniJSMethod
    public void pauseScan() {
        if (fragment != null) {
            if (fragment.getRemoteView() != null) {
                fragment.pauseContinuouslyScan();
            }
        }
    }

    @UniJSMethod
    public void resumeScan() {
        if (fragment != null) {
            if (fragment.getRemoteView() != null) {
                fragment.resumeContinuouslyScan();
            }
        }
    }


    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        Log.d("TAG", "onActivityDestroy: ");
    }

    @Override
    public void onActivityStart() {
        super.onActivityStart();
        Log.d(TAG, "onActivityStart: ");

    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        Log.d(TAG, "onActivityResume: ");

    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
        Log.d(TAG, "onActivityPause: ");

    }

    @Override
    public void onActivityStop() {
        super.onActivityStop();

    }

    /**
     * Needed because pictureScanOperation starts the picker from the activity; the fragment
     * filters on its own request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: 进来了");
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }

    }

}
