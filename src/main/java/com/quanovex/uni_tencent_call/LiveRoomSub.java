/*
 * Shows either a local camera preview or one remote user's video from a shared TRTCCloud instance,
 * in a full-size cloud video view. The host FrameLayout starts with one video view at index 0. The
 * radius property can swap it for an inflated layout, and later preview and remote calls render
 * into whichever view txCloudVideoView points to. Every TRTC call fetches the instance through
 * TRTCCloudClass.getTrtcCloud() and is skipped when that returns null. startSubPreview stores its
 * callback and opens the camera at once if permissions are granted; otherwise
 * onRequestPermissionsResult opens it for request code 1007.
 */
package com.quanovex.uni_tencent_call;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;

import java.util.ArrayList;
import java.util.List;

public class LiveRoomSub extends WXComponent<FrameLayout> {

    /**
     * The log tag is LiveRoom's simple name, shared with LivePlayView.
     */
    private String TAG=LiveRoom.class.getSimpleName();

    // 加入直播间之前，可以先开启摄像头预览页面
    private TXCloudVideoView txCloudVideoView;
    /**
     * Chooses the camera that openCarmer starts. switchSubCamera flips it even before any preview,
     * which changes the camera the preview will start with.
     */
    private boolean frontCamera=true;


    public LiveRoomSub(WXSDKInstance instance, WXVContainer parent, int type, BasicComponentData basicComponentData) {
        super(instance, parent, type, basicComponentData);
    }

    public LiveRoomSub(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected FrameLayout initComponentHostView(Context context) {
        // At first the host holds only this video view, at index 0.
        FrameLayout.LayoutParams layoutParams=new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        FrameLayout frameLayout=new FrameLayout(context);
        txCloudVideoView = new TXCloudVideoView(context);
        txCloudVideoView.setLayoutParams(layoutParams);
        frameLayout.addView(txCloudVideoView, 0);
        return frameLayout ;
    }

    /**
     * Handles the "radius" property. A value that parses as true (case-insensitive "true")
     * replaces the view, and any other value changes nothing.
     */
    @WXComponentProp(name = "radius")
    public void muted(String muted) {
        if(Boolean.parseBoolean(muted)){
            // Index 0 is removed first, so the inflated layout takes its place. inflate with a
            // root attaches the layout and returns the host, so findViewById searches the whole
            // host.
            getHostView().removeViewAt(0);
            //载入拆分的播放布局
            FrameLayout.LayoutParams layoutParams=new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View view=inflater.inflate(R.layout.live_room_sub_video_view, getHostView());

            txCloudVideoView = view.findViewById(R.id.txvideoView);
            txCloudVideoView.setLayoutParams(layoutParams);
        }

    }

    //-----------------------------------拆分子产品------------------------------------------------------------------------------
    private JSCallback carmerCallback;

    @JSMethod
    public void startSubPreview(JSCallback callback){
        carmerCallback=callback;

        // If a permission is missing, openCarmer runs only after the user grants both permissions.
        // If not, the callback is never invoked.
        if(checkCameraPermission()){
            openCarmer();
        }

    }


    @JSMethod
    public void stopSubPreview(JSCallback callback){
        // Without a TRTCCloud instance this does nothing and never invokes the callback.
        TRTCCloud trtcCloud=TRTCCloudClass.getTrtcCloud();
        if(trtcCloud!=null){
            //关闭TRTC本地视频的采集和预览
            trtcCloud.stopLocalPreview();
            //关闭TRTC音频的本地采集和上行
            trtcCloud.stopLocalAudio();
            if(callback!=null){
                JSONObject jsonObject=new JSONObject();
                jsonObject.put("code",0);
                jsonObject.put("msg","ok");
                callback.invoke(jsonObject);
            }
        }
    }

    @JSMethod
    public void updateSubPreview(JSCallback callback){
        TRTCCloud trtcCloud=TRTCCloudClass.getTrtcCloud();
        if(trtcCloud!=null){
            // Points the local preview at the current view, for example after the radius swap. The
            // reply is ok even when no TRTCCloud instance exists.
            trtcCloud.updateLocalView(txCloudVideoView);
        }
        if(callback!=null){
            JSONObject jsonObject=new JSONObject();
            jsonObject.put("code",0);
            jsonObject.put("msg","ok");
            callback.invoke(jsonObject);
        }
    }

    @JSMethod
    public void switchSubCamera(JSCallback callback){
        // The flag toggles even without a TRTCCloud instance, and the reply reports its new value.
        frontCamera=!frontCamera;
        TRTCCloud trtcCloud=TRTCCloudClass.getTrtcCloud();
        if(trtcCloud!=null){
            trtcCloud.getDeviceManager().switchCamera(frontCamera);
        }
        if(callback!=null){
            JSONObject jsonObject=new JSONObject();
            jsonObject.put("code",0);
            jsonObject.put("msg","ok");
            jsonObject.put("frontCamera",frontCamera);
            callback.invoke(jsonObject);
        }
    }

    @JSMethod
    public void startSubRemoteView(JSONObject jsonObject, JSCallback callback){
        String userId=jsonObject.getString("userId");
        // streamType 0 selects the big stream and any other value the sub stream. A missing key
        // reads as 0, so it also selects the big stream.
        int type=jsonObject.getIntValue("streamType")==0?TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG:TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB;

        TRTCCloud trtcCloud=TRTCCloudClass.getTrtcCloud();
        if(trtcCloud!=null){
            // The callback, if given, is invoked only when a TRTCCloud instance exists.
            trtcCloud.startRemoteView(userId,type,txCloudVideoView);
            JSONObject resultjson=new JSONObject();
            resultjson.put("code",0);
            resultjson.put("msg","ok");
            if(callback!=null){
                callback.invoke(resultjson);
            }
        }
    }

    @JSMethod
    public void updateSubRemoteView(JSONObject jsonObject, JSCallback callback){
        String userId=jsonObject.getString("userId");
        int type=jsonObject.getIntValue("streamType")==0?TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG:TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB;

        TRTCCloud trtcCloud=TRTCCloudClass.getTrtcCloud();
        if(trtcCloud!=null){
            // Moves the given user's stream to the current view, with the same streamType rule as
            // startSubRemoteView.
            trtcCloud.updateRemoteView(userId,type,txCloudVideoView);
            JSONObject resultjson=new JSONObject();
            resultjson.put("code",0);
            resultjson.put("msg","ok");
            if(callback!=null){
                callback.invoke(resultjson);
            }
        }
    }

    @JSMethod
    public void stopSubRemoteView(JSONObject jsonObject, JSCallback callback){
        String userId=jsonObject.getString("userId");
        int type=jsonObject.getIntValue("streamType")==0?TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG:TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB;

        TRTCCloud trtcCloud=TRTCCloudClass.getTrtcCloud();
        if(trtcCloud!=null){
            // Stops the given user's stream. No view is needed for this.
            trtcCloud.stopRemoteView(userId,type);
            JSONObject resultjson=new JSONObject();
            resultjson.put("code",0);
            resultjson.put("msg","ok");
            if(callback!=null){
                callback.invoke(resultjson);
            }
        }
    }

    /**
     * Returns true only when both camera and microphone are available. On Android M and later, any
     * missing permission triggers one request for both under code 1007 and returns false. Earlier
     * versions rely on the CheckAudioPermission checks and show a toast when either fails.
     */
    private boolean checkCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionList = new ArrayList<>();
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.CAMERA);
            }
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.RECORD_AUDIO);
            }
            if (permissionList.size() != 0) {
                // The context is cast to Activity, because the permission request needs one.
                ActivityCompat.requestPermissions((Activity)getContext(), new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 1007);
                return false;
            }
        } else {
            boolean hasCameraPermisson = CheckAudioPermission.isCameraCanUse();
            boolean hasAudioPermission = CheckAudioPermission.isVoicePermission();

            if (!hasCameraPermisson || !hasAudioPermission) {
                Toast.makeText(getContext(), "请到设置-应用权限管理中开启应用:摄像头/麦克风权限，才可正常使用", Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults follow the order of the request, camera first and then microphone. size
        // counts how many were denied, and the camera opens only when it is 0.
        if (requestCode == 1007) {
            int size = 0;
            if (grantResults.length >= 1) {
                int cameraResult = grantResults[0];
                //摄像头权限
                boolean cameraGranted = cameraResult == PackageManager.PERMISSION_GRANTED;

                int audioResult = grantResults[1];
                //语音权限
                boolean audioGranted = audioResult == PackageManager.PERMISSION_GRANTED;

                if (!cameraGranted) {
                    size++;
                }
                if (!audioGranted) {
                    size++;
                }
                if (size == 0) {
                    openCarmer();
                } else {
                    Toast.makeText(getContext(), "需要开启权限摄像头/麦克风权限-才可以正常使用", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    //开启摄像头
    private void openCarmer(){
        // Starts camera preview and microphone only when a TRTCCloud instance exists, using the
        // camera chosen by frontCamera.
        TRTCCloud trtcCloud=TRTCCloudClass.getTrtcCloud();
        if(trtcCloud!=null){
            //启动摄像头视频采集和预览
            trtcCloud.startLocalPreview(frontCamera,txCloudVideoView);
            //启动麦克风
            trtcCloud.startLocalAudio(0);
        }
        // Replies ok only when a TRTCCloud instance exists and the preview was started.
        if(trtcCloud!=null&&carmerCallback!=null){
            JSONObject jsonObject=new JSONObject();
            jsonObject.put("code",0);
            jsonObject.put("msg","ok");
            carmerCallback.invoke(jsonObject);
        }
    }




}
