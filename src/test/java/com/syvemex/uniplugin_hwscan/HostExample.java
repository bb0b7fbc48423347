package com.syvemex.uniplugin_hwscan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * The host's part of the uni-app runtime, and no more: one page (an Activity under Robolectric)
 * holding HWScanModule and the HWScan element, run from a JSON list of calls:
 * {"module": name, "args": {..}}, {"element": {props}}, {"method": name}, {"tap": id name},
 * {"wait": seconds}. Start it with
 * mvn test -Dtest=HostExample -Dpage=page.json [-Dgallery=picture] [-Dhwscan.camera=frame].
 * The user allows each permission request and picks the gallery file; each screen that the
 * plug-in opens runs, and its result goes back as the runtime forwards it.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    public final List<JSONObject> callbacks = new ArrayList<>();
    public final List<String> events = new ArrayList<>();
    /** Whether the user allows the permissions asked for. */
    public boolean allow = true;
    /** The picture that the user picks in the gallery; null: the user backs out. */
    public File gallery;
    private HWScanModule module;
    private HWScan component;
    ActivityController<Activity> page;
    private UniSDKInstance instance;
    private PermissionsRequest answered;
    /** The screens open above the page, the front one first, each with what started it. */
    private final Deque<Screen> screens = new ArrayDeque<>();

    /**
     * The phone's MediaStore reads the picked picture as Android does, where Robolectric's own
     * shadow answers a blank one; robolectric.properties names it.
     */
    @Implements(MediaStore.Images.Media.class)
    public static class PictureReader {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final IntentForResult request;

        Screen(ActivityController<? extends Activity> controller, IntentForResult request) {
            this.controller = controller;
            this.request = request;
        }
    }

    @Test
    public void run() throws Exception {
        String galleryPath = System.getProperty("gallery");
        gallery = galleryPath == null ? null : new File(galleryPath);
        open();
        byte[] calls = Files.readAllBytes(Paths.get(System.getProperty("page")));
        for (Object call : JSON.parseArray(new String(calls, StandardCharsets.UTF_8))) {
            JSONObject step = (JSONObject) call;
            if (step.containsKey("module")) {
                call(step.getString("module"), step.getJSONObject("args"));
            } else if (step.containsKey("element")) {
                element(step.getJSONObject("element"));
            } else if (step.containsKey("method")) {
                method(step.getString("method"));
            } else if (step.containsKey("tap")) {
                tap(step.getString("tap"));
            } else if (step.containsKey("wait")) {
                waitSeconds(step.getIntValue("wait"));
            }
        }
        close();
    }

    /** Opens the page with the module on it. */
    public HostExample open() {
        page = Robolectric.buildActivity(Activity.class).setup();
        instance = new UniSDKInstance(page.get(), (type, params) -> {
            String event = type + " " + JSON.toJSONString(params.get("detail"));
            events.add(event);
            System.out.println("event " + event);
        });
        module = new HWScanModule();
        module.mUniSDKInstance = instance;
        return this;
    }

    /** Calls a module method with its argument object. */
    public void call(String name, JSONObject args) throws Exception {
        jsMethod(module, name).invoke(module, args, (UniJSCallback) data -> {
            callbacks.add((JSONObject) data);
            System.out.println("callback " + JSON.toJSONString(data));
        });
        settle();
    }

    /** Creates the HWScan element with its props and shows it in the page. */
    public void element(JSONObject props) throws Exception {
        component = new HWScan(instance, new AbsVContainer(), new AbsComponentData());
        page.get().setContentView(component.getHostView());
        for (Method setter : HWScan.class.getMethods()) {
            UniComponentProp prop = setter.getAnnotation(UniComponentProp.class);
            if (prop != null && props.containsKey(prop.name())) {
                setter.invoke(component, (Object) props.getObject(prop.name(), setter.getGenericParameterTypes()[0]));
            }
        }
        settle();
    }

    /** Calls a method of the element. */
    public void method(String name) throws Exception {
        jsMethod(component, name).invoke(component);
        settle();
    }

    /** The user's touch on a view of the front screen. */
    public void tap(String idName) {
        Activity front = front();
        int id = front.getResources().getIdentifier(idName, "id", front.getPackageName());
        front.findViewById(id).performClick();
        settle();
    }

    public void waitSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        settle();
    }

    /** Closes the page; the runtime tells the module and the element. */
    public void close() {
        module.onActivityDestroy();
        if (component != null) {
            component.onActivityDestroy();
        }
        page.pause().stop().destroy();
    }

    public Activity front() {
        return screens.isEmpty() ? page.get() : screens.peek().controller.get();
    }

    private static Method jsMethod(Object target, String name) {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                return method;
            }
        }
        throw new IllegalArgumentException("no JS method " + name);
    }

    /** Runs what is due, then answers requests, opens and closes screens until all is quiet. */
    private void settle() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = answerPermissions() || openScreen() || closeScreen();
        }
    }

    private boolean answerPermissions() {
        PermissionsRequest request = shadowOf(page.get()).getLastRequestedPermission();
        if (request == null || request == answered) {
            return false;
        }
        answered = request;
        int[] grants = new int[request.requestedPermissions.length];
        Arrays.fill(grants, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
        if (component != null) {
            component.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
        }
        return true;
    }

    /** The front screen started an activity for result: the gallery answers, a screen opens. */
    private boolean openScreen() {
        IntentForResult request = shadowOf(front()).getNextStartedActivityForResult();
        if (request == null) {
            return false;
        }
        if (Intent.ACTION_PICK.equals(request.intent.getAction())) {
            Intent picked = gallery == null ? null : new Intent().setData(Uri.fromFile(gallery));
            deliver(front(), request.requestCode, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, picked);
            return true;
        }
        if (request.intent.getComponent() == null) {
            return true; // the permission dialog, which answerPermissions answers
        }
        try {
            Class<? extends Activity> type = Class.forName(request.intent.getComponent().getClassName()).asSubclass(Activity.class);
            screens.push(new Screen(Robolectric.buildActivity(type, request.intent).setup(), request));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /** A screen that finished goes, and its result goes to the one below it. */
    private boolean closeScreen() {
        Screen screen = screens.peek();
        if (screen == null || !screen.controller.get().isFinishing()) {
            return false;
        }
        screens.pop();
        Activity activity = screen.controller.get();
        screen.controller.pause().stop().destroy();
        deliver(front(), screen.request.requestCode, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        return true;
    }

    private void deliver(Activity to, int requestCode, int resultCode, Intent data) {
        if (to != page.get()) {
            shadowOf(to).callOnActivityResult(requestCode, resultCode, data);
            return;
        }
        module.onActivityResult(requestCode, resultCode, data);
        if (component != null) {
            component.onActivityResult(requestCode, resultCode, data);
        }
    }
}
