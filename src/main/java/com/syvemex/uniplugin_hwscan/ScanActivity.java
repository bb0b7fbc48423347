package com.syvemex.uniplugin_hwscan;

import android.app.Activity;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.hmsscankit.RemoteView;

/**
 * CustomizedActivity和MulitiprocessorActivity的共同部分：RemoteView及其生命周期。
 */
abstract class ScanActivity extends Activity {
    RemoteView remoteView;
    /**
     * The types that the "scanOptions" extra names in scanType; none gives an empty array.
     */
    int[] scanTypes = new int[0];

    /**
     * Builds the RemoteView as HWSanFragment builds its own: the first type is the primary format,
     * and no type gives format 0.
     */
    void createRemoteView(boolean continuously, Bundle savedInstanceState) {
        JSONObject scanOptions = JSON.parseObject(getIntent().getStringExtra("scanOptions"));
        if (scanOptions != null && scanOptions.containsKey("scanType")) {
            scanTypes = HWScanUtils.scanTypeConversion(scanOptions.getJSONArray("scanType"));
        }
        remoteView = new RemoteView.Builder().setContext(this)
                .setFormat(scanTypes.length > 0 ? scanTypes[0] : 0, scanTypes)
                .setContinuouslyScan(continuously).build();
        remoteView.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        remoteView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        remoteView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        remoteView.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        remoteView.onStop();
    }

    @Override
    protected void onDestroy() {
        remoteView.onDestroy();
        super.onDestroy();
    }
}
