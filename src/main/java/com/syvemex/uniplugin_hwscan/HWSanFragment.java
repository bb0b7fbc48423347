/*
 * Wraps a scan-kit RemoteView camera scanner in a platform Fragment and reports what it finds
 * through OnLightListener. onCreate builds the RemoteView from the formats and continuous flag set
 * so far. onViewCreated then adds that view to the inflated layout and wires the flash button.
 * Lifecycle callbacks from onStart through onDestroy are forwarded to the RemoteView. After a
 * camera result, scanning pauses when continuous is set, and a Handler resumes it sleepTime
 * seconds later. Picture scans go through the system picker, and onActivityResult decodes the
 * chosen bitmap.
 */
package com.syvemex.uniplugin_hwscan;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.huawei.hms.hmsscankit.OnLightVisibleCallBack;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;

import java.io.IOException;
import java.util.List;

public class HWSanFragment extends Fragment {
    private RemoteView remoteView;
    private ImageView flush_btn;
    private FrameLayout frameLayout;
    /**
     * Request code for the gallery pick; onActivityResult decodes only results carrying this code.
     */
    final int REQUEST_CODE_PHOTO = 4371;
    private final String TAG = "HWSanFragment";
    private Context mContext;
    private OnLightListener mOnLightListener;
    /**
     * Index 0 is shown after the light is turned on, index 1 after it is turned off.
     */
    private int[] img = {R.drawable.flashlight_on,R.drawable.flashlight_off};
    private boolean continuous = true;

    /**
     * Seconds to wait before resuming after a result; multiplied by 1000 for postDelayed.
     */
    private int sleepTime = 3;
    /**
     * Null or empty makes onCreate fall back to setFormat(0).
     */
    private List<Integer> scanTypes;
    /**
     * Created on the thread that constructs the fragment, so the delayed resume runs on that
     * thread's looper; nulled in onDestroy.
     */
    Handler handler = new Handler();

    /**
     * HWScan uses this constructor; it keeps the context, but onCreate builds the RemoteView from
     * getActivity().
     */
    public HWSanFragment(Context context) {
        Log.d(TAG, "onCreateView: onCreate0");
        mContext = context;
    }

    /**
     * The framework calls this one when it restores the fragment, e.g. after a rotation.
     */
    public HWSanFragment() {
    }

    /**
     * Read in onCreate for the builder and again on each result to decide whether to pause.
     */
    public void setContinuous(boolean conti){
        continuous = conti;
    }
    public void setSleepTime(int time){
        sleepTime = time;
    }
    public int getSleepTime() {
        return sleepTime;
    }

    public boolean getContinuous(){
        return continuous;
    }
    public RemoteView getRemoteView() {
        return remoteView;
    }
    /**
     * Takes effect only if called before onCreate, the one place scanTypes is read.
     */
    public void setScanTypes(List<Integer> types){
        scanTypes = types;
    }

        /**
         * Builds the RemoteView from the current settings and installs its callbacks;
         * getActivity() must be non-null, so the fragment must already be attached.
         */
        @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreateView: onCreate1");
        Log.d(TAG, "setContinue: 我来了"+continuous);

            /***
             * 1.通过Builder创建RemoteView实例
             * 2.指定扫描格式，或者连续扫码
             * 3.调用remoteView生命周期方法
             * 4.监听扫码结果，获取扫码返回值
             */
            RemoteView.Builder builder = new RemoteView.Builder().setContext(getActivity());


            // With no types the builder gets just 0; with types it gets the first as the primary
            // format plus the whole array, e.g. [a, b] gives setFormat(a, {a, b}).
            if(scanTypes == null || scanTypes.isEmpty()){
                builder.setFormat(0);
            }
            else {
                int [] scanTypesArr = listToArr(scanTypes);
                builder.setFormat(scanTypesArr[0],scanTypesArr);
            }

            builder.setContinuouslyScan(continuous);


            remoteView = builder.build();
            // Must come before the RemoteView's other lifecycle calls, which onStart and onResume
            // forward later.
            remoteView.onCreate(savedInstanceState);

            // Only the first decoded code is used. A restored fragment has no mOnLightListener, and
            // its results and light changes go nowhere.
            remoteView.setOnResultCallback(result -> {
                    //判断是否解析到结果
                    if (result.length > 0 && mOnLightListener != null) {
                        HmsScan hmsScan = result[0];
                        Log.d(TAG, "onResult: "+hmsScan.getOriginalValue());
                        mOnLightListener.scanResult(hmsScan.getOriginalValue());
                        // This reads the current flag, not the one given to the builder, so
                        // calling setContinuous after onCreate changes only the pausing.
                        if (continuous){
                            remoteView.pauseContinuouslyScan();
                        }
                        // The resume is posted even when continuous is false; with the default
                        // sleepTime of 3 it runs 3000 ms after the result.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                resumeContinuouslyScan();
                            }
                        }, sleepTime*1000);

                    }
            });
            //设置闪光灯可见性回调
            remoteView.setOnLightVisibleCallback(new OnLightVisibleCallBack() {
                @Override
                public void onVisibleChanged(boolean visible) {
                    if (mOnLightListener != null) {
                        mOnLightListener.onLightVisible(visible);
                    }
                }
            });

    }

    /**
     * Unboxes the list into an int array in iteration order; every size goes through the same copy
     * loop, e.g. a list of three types gives a three-element array. A null element would throw on
     * unboxing.
     */
    private int[] listToArr(List<Integer> list ) {
        int[] counts = new int[list.size()];
        switch (list.size()) {

            case 2:
                int i = 0;

                for (Integer integer : list) {
                    counts[i++] = integer;
                }
                break;
            case 3:
                i = 0;
                for (Integer integer : list) {

                    counts[i++] = integer;
                }
                break;
            case 4:
                i = 0;
                for (Integer integer : list) {

                    counts[i++] = integer;
                }
                break;
            case 5:
                i = 0;
                for (Integer integer : list) {

                    counts[i++] = integer;
                }
                break;
            default:
                i = 0;
                for (Integer integer : list) {
                    counts[i++] = integer;
                }
                break;
        }
        return counts;

    }
    /***
     * 打开系统相册选择图片实现图片扫码
     */
    public void pictureScanOperation() {
        // Launched from the activity, not the fragment, so the result reaches the activity first;
        // HWScan forwards it back to onActivityResult here.
        Intent intentPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intentPhoto.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        getActivity().startActivityForResult(intentPhoto, REQUEST_CODE_PHOTO);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "setScanType: 设置属性先进来吗3");
        // With a null root, the layout's own layout_* attributes are not applied; the fragment
        // manager attaches the returned view to its container.
        return inflater.inflate(R.layout.fragment_h_w_san_fragment,null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        FrameLayout.LayoutParams frameLayoutParams =
                            new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            //添加扫描视图到布局中
        frameLayout = view.findViewById(R.id.rim);
        // remoteView was built in onCreate, which runs before onViewCreated; it fills the rim
        // frame.
        frameLayout.addView(remoteView,frameLayoutParams);
        flush_btn = view.findViewById(R.id.flush_btn);
        flush_btn.setOnClickListener(v -> {
                // Reads the state before toggling: on becomes off and shows img[1], off becomes on
                // and shows img[0]. This path does not notify mOnLightListener, unlike
                // switchLight().
                if (remoteView.getLightStatus()) {
                    //闪光灯开关
                    remoteView.switchLight();
                    flush_btn.setImageResource(img[1]);
                } else {
                    remoteView.switchLight();
                    flush_btn.setImageResource(img[0]);
                }
        });
        Log.d(TAG, "onCreateView: onViewCreated3");
    }

    /**
     * Toggles, then reports the new light state through lightStatus; needs both remoteView and
     * mOnLightListener to be set.
     */
    public void switchLight(){
        remoteView.switchLight();
        mOnLightListener.lightStatus(remoteView.getLightStatus());
    }

    /**
     * Null-guarded, so calls before onCreate do nothing.
     */
    public void pauseContinuouslyScan(){
        if(remoteView!=null){
            remoteView.pauseContinuouslyScan();
        }

    }
    public void resumeContinuouslyScan(){
        if (remoteView!=null) {
            remoteView.resumeContinuouslyScan();
        }

    }
    @Override
    public void onStart() {
        super.onStart();
        if(remoteView != null){
            remoteView.onStart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(remoteView!=null){
            remoteView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(remoteView!=null){
            remoteView.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(remoteView!=null){
            remoteView.onStop();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //图片扫码
        if (requestCode == REQUEST_CODE_PHOTO && data != null) {
            Bitmap bitmap;
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), data.getData());
                // Decodes with null options and, like the camera path, reports only the first code
                // found; an unreadable image ends in the IOException catch and is only printed.
                HmsScan[] hmsScans = ScanUtil.decodeWithBitmap(getActivity(), bitmap, null);
                if (hmsScans.length > 0) {
                    HmsScan hmsScan = hmsScans[0];
                    mOnLightListener.scanResult(hmsScan.getOriginalValue());

                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The RemoteView is destroyed before the fragment's own teardown, and a pending resume is
     * dropped.
     */
    @Override
    public void onDestroy() {
        if(remoteView != null){
            remoteView.onDestroy();
        }
        if (handler !=null){
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        super.onDestroy();
    }
    /**
     * scanResult serves both camera and picture scans, and lightStatus fires only from
     * switchLight().
     */
    public interface  OnLightListener{
        void lightStatus(boolean lightStatus);
        void scanResult(String result);
        void onLightVisible(boolean visible);
    }

    /**
     * Must be set for any result to leave the fragment; HWScan sets it right after committing the
     * fragment transaction.
     */
    public void setmOnLightListener(OnLightListener listener){
        this.mOnLightListener = listener;
    }
}
