/*
 * Robolectric tests that drive HWScanModule and the HWScan element through HostExample.
 * HostExample plays the page, answers permission requests, runs the screens the plug-in opens and
 * passes their results back. Each test draws QR pictures with ScanUtil, sets one as the camera
 * frame or the gallery pick, makes calls, and then checks the callbacks and events that the host
 * recorded. open gives each test a fresh host, and closeCamera clears the camera property
 * afterwards.
 */
package com.syvemex.uniplugin_hwscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HWScanTest {
    /**
     * Prefix every generated photo must carry; decode checks it and strips it before reading the
     * Base64.
     */
    private static final String JPEG = "data:image/jpeg;base64,";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HostExample host;

    @Before
    public void open() {
        // A fresh host per test, so callbacks and events start empty.
        host = new HostExample().open();
    }

    @After
    public void closeCamera() {
        // System properties are process-wide; without clearing, the next test's view would read
        // this test's frame.
        System.clearProperty(RemoteView.CAMERA_PROPERTY);
    }

    /** A picture file: the QR codes of the contents side by side on a ground of one colour. */
    private File picture(int ground, String... contents) throws Exception {
        // Each code gets a 220-pixel cell, made of a 20-pixel margin and a 200-pixel code, plus 20
        // pixels at the right. Two codes give a picture 460 by 240. With no contents, max keeps
        // one empty cell, so a blank picture is 240 wide.
        Bitmap picture = Bitmap.createBitmap(20 + 220 * Math.max(contents.length, 1), 240, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(ground);
        for (int i = 0; i < contents.length; i++) {
            canvas.drawBitmap(ScanUtil.buildBitmap(contents[i], HmsScan.QRCODE_SCAN_TYPE, 200, 200, null), 20 + 220 * i, 20, null);
        }
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the drawn modules reach the reader unchanged.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private void camera(File frame) {
        // The view reads this file as its frame when it starts and each time scanning resumes.
        System.setProperty(RemoteView.CAMERA_PROPERTY, frame.getPath());
    }

    private void hwScan(String scanOptions) throws Exception {
        // Wraps the options under scanOptions, the argument shape that hwScan takes.
        host.call("hwScan", JSON.parseObject("{scanOptions: " + scanOptions + "}"));
    }

    private static String decode(String dataUri) {
        assertTrue(dataUri, dataUri.startsWith(JPEG));
        Bitmap bitmap = HWScanUtils.base64ToBitmap(dataUri.substring(JPEG.length()));
        // The value of the first code found, after checking that the data URI is JPEG.
        return ScanUtil.decodeWithBitmap(null, bitmap, null)[0].getOriginalValue();
    }

    private String lastResult() {
        // The newest callback, since earlier steps may already have answered.
        return host.callbacks.get(host.callbacks.size() - 1).getString("result");
    }

    @Test
    public void generatingCodeAnswersAPhotoOfTheCode() throws Exception {
        host.call("generatingCode", JSON.parseObject("{content: 'hello', codeType: 'QR', width: 300, height: 300}"));
        assertEquals("success", host.callbacks.get(0).getString("msg"));
        assertEquals("hello", decode(host.callbacks.get(0).getString("photo")));
    }

    @Test
    public void generatingCodeRefusesWhatItCantDraw() throws Exception {
        // Each call fails for a different reason: no height, empty content, empty type, unknown
        // type, and letters for EAN-13. Each answers once, and only the first three messages are
        // checked.
        host.call("generatingCode", JSON.parseObject("{content: 'a', codeType: 'QR', width: 300}"));
        host.call("generatingCode", JSON.parseObject("{content: '', codeType: 'QR', width: 300, height: 300}"));
        host.call("generatingCode", JSON.parseObject("{content: 'a', codeType: '', width: 300, height: 300}"));
        host.call("generatingCode", JSON.parseObject("{content: 'a', codeType: 'Nope', width: 300, height: 300}"));
        host.call("generatingCode", JSON.parseObject("{content: 'letters', codeType: 'EAN-13', width: 300, height: 300}"));
        assertEquals(5, host.callbacks.size());
        assertEquals("[{\"msg\":\"请传入生成码的宽高\"}, {\"msg\":\"content不能为空\"}, {\"msg\":\"codeType不能为空\"}]",
                host.callbacks.subList(0, 3).toString());
    }

    @Test
    public void defaultModeAnswersTheKitScreensCode() throws Exception {
        camera(picture(Color.WHITE, "kit"));
        hwScan("{scanMode: 'defaultMode', scanType: ['QR']}");
        // defaultMode answers with the code, and afterwards the page itself is back in front.
        assertEquals("[{\"result\":\"kit\"}]", host.callbacks.toString());
        assertTrue(host.front() == host.page.get());
    }

    @Test
    public void refusedPermissionStartsNothing() throws Exception {
        // Every permission request is denied, so no scan screen opens and no callback comes.
        host.allow = false;
        camera(picture(Color.WHITE, "kit"));
        hwScan("{scanMode: 'defaultMode'}");
        assertEquals(Collections.emptyList(), host.callbacks);
        assertTrue(host.front() == host.page.get());
    }

    @Test
    public void customizedModeSendsCameraCodesAndAnswersAPickedPicture() throws Exception {
        camera(picture(Color.WHITE, "camera"));
        hwScan("{scanMode: 'customizedMode', scanType: ['QR']}");
        // The camera's code arrives by broadcast while the customized screen stays in front. The
        // album tap then returns the picked code, which closes the screen.
        assertEquals("[{\"result\":\"camera\"}]", host.callbacks.toString());
        assertTrue(host.front() instanceof CustomizedActivity);

        host.gallery = picture(Color.WHITE, "album");
        host.tap("album");
        assertEquals("album", lastResult());
        // The second callback also carries the picked picture as a JPEG data URI.
        assertEquals("album", decode(host.callbacks.get(1).getString("photo")));
        assertTrue(host.front() == host.page.get());
    }

    @Test
    public void receiverIsUnregisteredWhenTheActivityIsDestroyed() throws Exception {
        hwScan("{scanMode: 'customizedMode'}");
        host.close();
        // Sent after close, this must reach no callback; idling the main looper delivers it first,
        // so the empty list shows the receiver is gone.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(HWScanModule.MyReceiver.ACTION).putExtra("result", "late"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), host.callbacks);
    }

    @Test
    public void multiProcessorModeAnswersAListOrOneCode() throws Exception {
        camera(picture(Color.WHITE, "left", "right"));
        hwScan("{scanMode: 'multiProcessorMode'}");
        // A set compares the two values without depending on the order in which the reader finds
        // them.
        assertEquals(new HashSet<>(Arrays.asList("left", "right")), new HashSet<>(host.callbacks.get(0).getJSONArray("result")));

        camera(picture(Color.WHITE, "one"));
        hwScan("{scanMode: 'multiProcessorMode'}");
        // With one code, "result" is a plain string instead of a list.
        assertEquals("one", lastResult());
    }

    @Test
    public void bitmapModeReadsThePickedPictureOfTheTypesAsked() throws Exception {
        host.gallery = picture(Color.WHITE, "picked");
        // An EAN-13 reader cannot see the QR code, so nothing answers. In the next call 'Nope' is
        // dropped and QR reads the code.
        hwScan("{scanMode: 'BitmapMode', scanType: ['EAN-13']}");
        assertEquals(Collections.emptyList(), host.callbacks);
        hwScan("{scanMode: 'BitmapMode', scanType: ['Nope', 'QR']}");
        assertEquals("[{\"result\":\"picked\"}]", host.callbacks.toString());
        // Order follows the input names, with the unknown name skipped.
        assertEquals(Arrays.toString(new int[]{HmsScan.QRCODE_SCAN_TYPE, HmsScan.EAN13_SCAN_TYPE}),
                Arrays.toString(HWScanUtils.scanTypeConversion(JSON.parseArray("['QR', 'Nope', 'EAN-13']"))));
    }

    @Test
    public void base64ModeReadsThePicture() throws Exception {
        Bitmap bitmap = BitmapFactory.decodeFile(picture(Color.WHITE, "base64").getPath());
        // Round trip through bitmapToBase64. Text that gives no bitmap answers nothing, so the
        // count stays at 1.
        hwScan("{scanMode: 'Base64', pictureBase64: '" + HWScanUtils.bitmapToBase64(bitmap) + "'}");
        assertEquals("[{\"result\":\"base64\"}]", host.callbacks.toString());
        hwScan("{scanMode: 'Base64', pictureBase64: 'no picture'}");
        assertEquals(1, host.callbacks.size());
    }

    @Test
    public void picturesWithNoCodeAnswerNothing() throws Exception {
        // A picture with no code, so each path that reads a picture must stay silent.
        host.gallery = picture(Color.WHITE);
        hwScan("{scanMode: 'BitmapMode'}");
        host.element(new JSONObject());
        host.method("pictureScan");
        assertEquals(Collections.emptyList(), host.callbacks);
        assertEquals(Collections.emptyList(), host.events);
    }

    @Test
    public void componentScansAgainAfterSleepTimeOnlyWhileContinue() throws Exception {
        camera(picture(Color.WHITE, "code"));
        // The first result comes at once, and the next comes two seconds later, so the count is 1
        // after one second and 2 after two.
        host.element(JSON.parseObject("{continue: true, sleepTime: 2, scanType: ['QR']}"));
        host.waitSeconds(1);
        assertEquals(Collections.nCopies(1, "scanResult {\"result\":\"code\"}"), scans());
        host.waitSeconds(1);
        assertEquals(2, scans().size());
        // A stopped page takes no frames however long it waits; starting again reads a frame at
        // once.
        host.page.pause().stop();
        host.waitSeconds(2);
        assertEquals(2, scans().size());
        host.page.restart().start().resume();
        assertEquals(3, scans().size());

        open();
        // On a fresh page with continue false, the element scans only once, whatever its
        // sleepTime.
        host.element(JSON.parseObject("{continue: false, sleepTime: 1}"));
        host.waitSeconds(3);
        assertEquals(1, scans().size());
    }

    @Test
    public void componentScanTypeLeavesOtherCodesUnread() throws Exception {
        camera(picture(Color.WHITE, "code"));
        host.element(JSON.parseObject("{scanType: ['EAN-13', 'Nope']}"));
        assertEquals(Collections.emptyList(), scans());
        // After the page is recreated, it again holds an HWSanFragment under hw_scan.
        assertTrue(host.page.recreate().get().getFragmentManager().findFragmentById(R.id.hw_scan) instanceof HWSanFragment);
    }

    private List<String> scans() {
        // Removes non-scanResult events, such as light events, from the host's own list, so later
        // checks see the trimmed list.
        host.events.removeIf(event -> !event.startsWith("scanResult"));
        return host.events;
    }

    @Test
    public void torchSwitchesAndIsOfferedInTheDark() throws Exception {
        // A black frame is below the darkness threshold, so the torch is offered, and switchLight
        // reports it on.
        camera(picture(Color.BLACK));
        host.element(new JSONObject());
        host.method("switchLight");
        assertEquals(Arrays.asList("lightVisible {\"result\":true}", "lightType {\"lightType\":true}"), host.events);

        ImageView flash = host.page.get().findViewById(R.id.flush_btn);
        // Each tap toggles the torch button's icon: off after the first tap, on after the second.
        host.tap("flush_btn");
        assertEquals(R.drawable.flashlight_off, shadowOf(flash.getDrawable()).getCreatedFromResId());
        host.tap("flush_btn");
        assertEquals(R.drawable.flashlight_on, shadowOf(flash.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pictureScanFiresTheCodeOfThePickedPicture() throws Exception {
        host.gallery = picture(Color.WHITE, "picture");
        host.element(new JSONObject());
        host.method("pictureScan");
        // pictureScan reads the gallery pick and fires its code as a scanResult event, not as a
        // callback.
        assertEquals(Collections.singletonList("scanResult {\"result\":\"picture\"}"), host.events);
    }

    @Test
    public void pausedScanningHandsNothingOnUntilResumed() throws Exception {
        host.element(JSON.parseObject("{sleepTime: 100}"));
        // Pausing before the frame exists keeps the restarted view's read from firing; resumeScan
        // reads the frame again and fires.
        host.method("pauseScan");
        camera(picture(Color.WHITE, "code"));
        host.page.pause().stop().restart().start().resume();
        assertEquals(Collections.emptyList(), scans());
        host.method("resumeScan");
        assertEquals(Collections.singletonList("scanResult {\"result\":\"code\"}"), scans());
    }
}
