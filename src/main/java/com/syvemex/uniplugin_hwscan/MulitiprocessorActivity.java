/*
 * Scanning screen for multiProcessorMode. ScanActivity builds a single-shot RemoteView, which
 * fills the whole screen, and the first callback ends the screen. The caller reads "list" to know
 * whether "result" is one string or a list of strings.
 */
package com.syvemex.uniplugin_hwscan;

import android.content.Intent;
import android.os.Bundle;

import com.huawei.hms.ml.scan.HmsScan;

import java.util.ArrayList;

/**
 * multiProcessorMode的扫码页面：第一次扫到结果就返回，多个码时"list"为true、"result"为全部码值，
 * 一个码时"list"为false、"result"为它的值。
 */
public class MulitiprocessorActivity extends ScanActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // false makes the view stop after its first result, so finish() runs only once.
        createRemoteView(false, savedInstanceState);
        remoteView.setOnResultCallback(result -> {
            Intent data = new Intent().putExtra("list", result.length > 1);
            if (result.length > 1) {
                ArrayList<String> values = new ArrayList<>();
                for (HmsScan hmsScan : result) {
                    values.add(hmsScan.getOriginalValue());
                }
                data.putStringArrayListExtra("result", values);
            } else {
                // The view calls back only when a frame holds at least one code, so result[0]
                // always exists here.
                data.putExtra("result", result[0].getOriginalValue());
            }
            setResult(RESULT_OK, data);
            finish();
        });
        setContentView(remoteView);
    }
}
