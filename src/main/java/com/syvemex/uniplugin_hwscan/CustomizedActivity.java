/*
 * Scanning screen for customizedMode, with two ways to read codes. ScanActivity builds a
 * continuous RemoteView, which goes into the rim frame, and each code it reads is broadcast while
 * the screen stays open. The album button opens the gallery, and onActivityResult decodes the
 * picked image with the scanTypes that createRemoteView read from the intent. Only a picked image
 * that holds a code ends the screen with a result.
 */
package com.syvemex.uniplugin_hwscan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.FrameLayout;

import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import java.io.IOException;

/**
 * customizedMode的扫码页面：相机扫到的码以MyReceiver.ACTION广播，扫码继续；相册选图扫到码后带着
 * "result"和图片URI "potho"返回。
 */
public class CustomizedActivity extends ScanActivity {
    /**
     * Request code for the gallery pick; onActivityResult ignores results that carry any other
     * code.
     */
    final int REQUEST_CODE_PHOTO = 4371;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customized);
        // true keeps the view scanning after each result, so the callback can fire for many
        // frames; this call also fills scanTypes, which onActivityResult reuses.
        createRemoteView(true, savedInstanceState);
        remoteView.setOnResultCallback(result -> {
            for (HmsScan hmsScan : result) {
                // setPackage keeps the broadcast inside this app; one broadcast per code, so a
                // frame holding two codes sends two intents.
                Intent intent = new Intent(HWScanModule.MyReceiver.ACTION).setPackage(getPackageName());
                sendBroadcast(intent.putExtra("result", hmsScan.getOriginalValue()));
            }
        });
        ((FrameLayout) findViewById(R.id.rim)).addView(remoteView);
        findViewById(R.id.album).setOnClickListener(v -> {
            Intent intentPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intentPhoto.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(intentPhoto, REQUEST_CODE_PHOTO);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Backing out of the gallery, another request or missing data leaves the screen open with
        // the camera still scanning.
        if (requestCode != REQUEST_CODE_PHOTO || resultCode != RESULT_OK || data == null) {
            return;
        }
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
            HmsScanAnalyzerOptions options = new HmsScanAnalyzerOptions.Creator()
                    .setHmsScanTypes(scanTypes.length > 0 ? scanTypes[0] : 0, scanTypes).setPhotoMode(true).create();
            HmsScan[] result = ScanUtil.decodeWithBitmap(this, bitmap, options);
            // A picture with no code leaves the screen open; when there are several codes, only
            // the first one is returned.
            if (result.length > 0) {
                Intent intent = new Intent().putExtra("result", result[0].getOriginalValue());
                setResult(RESULT_OK, intent.putExtra("potho", data.getData().toString()));
                finish();
            }
        } catch (IOException e) {
            // An unreadable picture is only logged, and the screen stays open.
            e.printStackTrace();
        }
    }
}
