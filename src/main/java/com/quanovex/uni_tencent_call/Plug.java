/*
 * Bridges JavaScript calls from a Weex page to TRTC audio and video calling. openCall checks a
 * JSON options object, fills in defaults and packs them into the shared intentParm extras. It then
 * shows a ringing CallFloatingView, or starts a call activity through onJoinRoom once camera and
 * microphone are granted. joinRoom and joinCaptureRoom instead enter an audio-call room with this
 * module's own TRTCCloud and listener, which report to roomCallback. The screen-capture methods
 * use the instance handed to TRTCCloudClass, and the static setRteurn and setAllRteurn report
 * through the callback saved by the latest openCall.
 */
package com.quanovex.uni_tencent_call;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quanovex.uni_tencent_call.style2.VoiceOneByOneActivity;
import com.quanovex.uni_tencent_call.utils.PermissionStatus;
import com.quanovex.uni_tencent_call.widgets.CallFloatingView;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;
import com.tencent.trtc.TRTCStatistics;

import io.dcloud.PandoraEntry;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * One instance serves one Weex page. The call-screen path (openCall, onJoinRoom, the ring window)
 * and the in-module room path (joinRoom, trtcCloud, the listener) keep separate fields and
 * separate callbacks, and they meet only in the static _jsCallback and in TRTCCloudClass.
 */
public class Plug extends WXModule {
    private String TAG = "chatPlug";
    /**
     * Replaced by every openCall, so the static setRteurn and setAllRteurn and the pause and
     * resume checks report to the latest call's callback. Being static, it is shared by all Plug
     * instances, and a call screen can report without holding a module reference.
     */
    private static JSCallback _jsCallback;
    /**
     * Written by each openCall from the isCloudMixture option. Being static, it holds the latest
     * call's value for every instance.
     */
    public static boolean isCloudMixture;
    /**
     * Set from TRTCCloud.sharedInstance by joinRoomData or joinCaptureRoom. exitRoom and a
     * received kick command set it back to null. The room-control methods do nothing while it is
     * null.
     */
    private TRTCCloud trtcCloud;
    private TRTCCloudDef.TRTCParams trtcParams;
    private TRTCCloudListenerImpl trtcListener;
    /**
     * Set by joinRoom and joinCaptureRoom. Every TRTCCloudListenerImpl event and the pre-M
     * microphone failure are reported to it.
     */
    private JSCallback roomCallback;
    /**
     * User IDs known to be in the room. It starts with this user's own ID at each join, gains each
     * remote user on entry and loses them on exit. The whole list is sent with codes 101 and 102.
     */
    private JSONArray UserList_live;
    /**
     * Built fresh by each openCall. onJoinRoom sets its target class, the ring window's buttons
     * change extras on it before launch, and onActivityResume reuses its component.
     */
    private Intent intentParm;
    private TRTCMainActivity activity;
    /**
     * The ID this side joined with. onRecvCustomCmdMsg compares incoming command text against it
     * to decide whether this user was removed.
     */
    private String myuserid;
    private JSONObject opendata;
    /**
     * Set to true just before a kick-driven exitRoom and reset to false at each join. onExitRoom
     * uses it to choose between code 3 (removed) and code 1 (left).
     */
    private boolean isout = false;
    /**
     * Not null only while the incoming-call ring window is showing. openCarmer opens the call
     * screen after a permission grant only when this is null, and close reports and dismisses the
     * window when it is set.
     */
    private CallFloatingView callFloatingView;

    //application是否在前台 true:在前台 false:在后台
    public boolean IsForeground(Context mContext) {
        // getRunningTasks lists only this app's own tasks since Android 5; the process importance tells.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        // getMyMemoryState fills info for this process only. Only IMPORTANCE_FOREGROUND counts, so
        // a process that is merely visible (IMPORTANCE_VISIBLE) is treated as being in the
        // background.
        ActivityManager.getMyMemoryState(info);
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
    @JSMethod(uiThread = true)
    public void openApp() {
        // The entry activity is started only when the process is not already in the foreground, so
        // calling this while the app is in front does nothing.
        boolean flag = IsForeground(mWXSDKInstance.getContext());
        if(!flag){
            Intent intent = new Intent(mWXSDKInstance.getContext(), PandoraEntry.class);
            // SINGLE_TOP reuses the entry activity if it is already on top instead of stacking a
            // copy. NEW_TASK lets the start work from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            mWXSDKInstance.getContext().startActivity(intent);
        }
    }
    /**
     * Shared by openCall, the ring window's listener and close. It starts and stops vibration and
     * the ring sound, so every path that ends the ring calls both cancelVibrator and stop.
     */
    final PermissionStatus permissionStatus = new PermissionStatus();
    /**
     * Replies once with codes 2 or 3 for bad input. Everything else about the call is reported
     * later through _jsCallback, and the callback is saved first so those later reports, including
     * the ring window's code 7, reach it.
     */
    @JSMethod(uiThread = true)
    public void openCall(JSONObject data,JSCallback callback) {
        _jsCallback = callback;
        Integer sdkAppId = getSdkAppId();
        // Both lowercase and camelCase keys are read, and the camelCase value wins when it is set.
        // For example, {"roomid":5,"roomId":9} gives 9, while a missing or 0 "roomId" keeps 5.
        // userId and userSig replace only when they are non-empty.
        int roomid  = data.getIntValue("roomid");
        String userid  =data.getString("userid");
        String usersig  = data.getString("usersig");
        int tmproomId = data.getIntValue("roomId");
        if(tmproomId > 0){
            roomid = tmproomId;
        }
        String tmpuserId  =data.getString("userId");
        if(!TextUtils.isEmpty(tmpuserId)){
            userid = tmpuserId ;
        }
        String tmpuserSig  = data.getString("userSig");
        if(!TextUtils.isEmpty(tmpuserSig)){
            usersig = tmpuserSig;
        }
        String strRoomId = data.getString("strRoomId");
        String privateMapKey = data.getString("privateMapKey");
        String username = data.getString("username");
        String useravatar = data.getString("useravatar");
        String myname = data.getString("myname");
        String myavatar = data.getString("myavatar");
        // typenum chooses the screen in onJoinRoom: 0 is a group call, 1 and 2 are one-to-one
        // calls picked by callType, and 3 is the one-to-one voice activity. It also decides below
        // whether the ring window may show.
        int typenum = data.getIntValue("type");
        String  callTypeStr = data.getString("callType");//可选video/voice二者取一
        String wait = data.getString("wait");
        String prompt = data.getString("prompt");
        boolean isAudioType  = data.getBooleanValue("isAudioType");
        int isShowBackIcon  = data.getIntValue("isShowBackIcon");
        JSONObject setbeautyStyle  = data.getJSONObject("setBeautyStyle");//美颜设置
        JSONObject dataBut  = data.getJSONObject("buttons");//按钮控制
        int isShowFloat  = data.getIntValue("isshowFloat");//是否后台显示小画面
        int orientation  = data.getIntValue("orientation");//UI方向
        int setVideoRotation  = data.getIntValue("setVideoRotation");//视频采集图像旋转  默认为0
        int videoEncoderRotation  = data.getIntValue("setVideoEncoderRotation");//0是正常显示，1是向右旋转90度，2向右选中180度，3向右旋转270度  默认为0
        int setVideoResolutionMode  = data.getIntValue("setVideoResolutionMode");//视频分辨率模式

        boolean isEnableVideo  = data.getBooleanValue("isEnableVideo");//默认false
        int minImageMode  = data.getIntValue("minImageMode");//预览图片最小模式 0:Min 1：Medium 2:Max  默认为0
        int maxImageMode  = data.getIntValue("maxImageMode");//预览图片最大模式 0:Min 1：Medium 2:Max

        boolean isCall = data.getBooleanValue("isCall");//是否主动拨打，true:主动拨打(对方需要弹出接听界面)

        String AudioPath = data.getString("AudioPath");//振动/提示音频路径
        // Turns a missing AudioPath into an empty string. A non-empty path is read again and kept
        // unchanged.
        AudioPath = TextUtils.isEmpty(AudioPath) ? "" : data.getString("AudioPath");
        boolean enableVibrator = data.getBooleanValue("enableVibrator");//是否关闭手机振动 默认false: 开启
        boolean enableAudio = data.getBooleanValue("enableAudio");//是否关闭系统提示音 默认false: 开启
        boolean hideTabVoice = data.getBooleanValue("hideTabVoice");//是否启用切换语音功能按钮
        boolean enableGSensor = data.getBooleanValue("enableGSensor");//按钮控件是否开启重力感应
        String minWinText = data.getString("minWinText");//小窗口标题文字，如‘多人视频/等待接听/呼叫中’等
        String videoResolutionStr = data.getString("videoResolution");//编码分辨率 如：960x540 默认为：960x540
        isCloudMixture = data.getBooleanValue("isCloudMixture");//多人视频是否开启云混流 仅适用于多人视频通话
        JSONObject float_style = data.getJSONObject("floatWinStyle");
        boolean blurEffect = data.getBooleanValue("disableBlur");//是否禁用加载图片背景虚化

        // Without a "buttons" object, the five controls float, beauty, videoEnable, mic and camera
        // are all sent as 0.
        if (dataBut == null){
            dataBut =  new JSONObject();
            dataBut.put("float",0);
            dataBut.put("beauty",0);
            dataBut.put("videoEnable",0);
            dataBut.put("mic",0);
            dataBut.put("camera",0);
        }
        int videoFps = data.getIntValue("videoFps");
        int videoBitrate = data.getIntValue("videoBitrate");
        // getIntValue yields 0 for a missing key, so an absent or 0 value becomes 15 fps or 850
        // bitrate. Any other number, negative ones included, is passed through as given.
        if (videoFps == 0){
            videoFps = 15;
        }
        if (videoBitrate == 0){
            videoBitrate = 850;
        }

        // Without a setBeautyStyle object, style 1 with beauty 6, whiteness 4 and ruddiness 3 is
        // used.
        if (setbeautyStyle == null){
            setbeautyStyle = new JSONObject();
            setbeautyStyle.put("beautyStyle",1);
            setbeautyStyle.put("beautyLevel",6);
            setbeautyStyle.put("whitenessLevel",4);
            setbeautyStyle.put("ruddinessLevel",3);
        }
        JSONObject btuText = new JSONObject();
        JSONObject re_data = new JSONObject();
        /**
         * code 返回码:
         * 1: 用户主动退出了当前通话
         * 2: sdkAppId 不能为空
         * 3:参数错误 检查参数
         * 4: 成功进入房间
         * 5: 有新的用户加入了当前房间
         * 6: 退出房间回调 有用户离开了当前房间
         * 7: 用户拒绝接听
         * 8: 进入房间失败
         * */
        if(sdkAppId == null){
            // getSdkAppId returns null when the manifest meta-data lacks the key. Each of the
            // checks here answers with invoke rather than invokeAndKeepAlive, ending that one
            // reply, and returns before any intent or ring is prepared.
            re_data.put("code", 2);
            re_data.put("msg", "sdkAppId 不能为空,如没有请到腾讯云申请");
            callback.invoke(re_data);
            return;
        }
        // Only 0 counts as a missing numeric room here. For example, roomid 0 with strRoomId "r1"
        // passes, and roomid 0 with no strRoomId fails with code 3.
        if(roomid == 0 && TextUtils.isEmpty(strRoomId)){
            re_data.put("code", 3);
            re_data.put("msg", "roomid 和 strRoomId 房间参数至少要填写一个");
            callback.invoke(re_data);
            return;
        }
        if(TextUtils.isEmpty(userid)){
            re_data.put("code", 3);
            re_data.put("msg", "userid 用户ID参数不能为空");
            callback.invoke(re_data);
            return;
        }
        if(TextUtils.isEmpty(usersig)){
            re_data.put("code", 3);
            re_data.put("msg", "usersig 用户sig参数不能为空");
            callback.invoke(re_data);
            return;
        }

        // callType is 2 (video) unless callType is exactly "voice", which gives 3. Any other
        // string, such as "Voice", also stays 2.
        int callType = 2;
        if (TextUtils.isEmpty(callTypeStr) || callTypeStr.equals("video")){
            callType = 2;
        }else if (callTypeStr.equals("voice")){
            callType = 3;
        }

        if (TextUtils.isEmpty(wait)){
            wait= "正在等待对方接受邀请...";
        }
        if (TextUtils.isEmpty(prompt)){
            prompt= "通话中...";
        }

        String cancelText = data.getString("cancelButtonText");
        String hangUpText = data.getString("hangUpText");
        String leftButtonText = data.getString("leftButtonText");
        String rightButtonText = data.getString("rightButtonText");

        if (TextUtils.isEmpty(cancelText)){
            cancelText= "取消";
        }
        if (TextUtils.isEmpty(hangUpText)){
            hangUpText= "挂断";
        }
        // Each button text is a "|"-separated list of labels for the call screen. The voice
        // default has two labels where video has three, because video adds the switch-to-voice and
        // switch-camera actions. callType is only ever 2 or 3, so one branch always runs when the
        // text is empty.
        if (TextUtils.isEmpty(leftButtonText)){
            if (callType == 2){
                leftButtonText= "拒绝|切换到语音|静音";
            }else if (callType == 3){
                leftButtonText= "拒绝|静音";
            }
        }
        if (TextUtils.isEmpty(rightButtonText)){
            if (callType == 2){
                rightButtonText= "接听|切换摄像头|免提";
            }else if (callType == 3){
                rightButtonText= "接听|免提";
            }
        }
        btuText.put("cancelText",cancelText);
        btuText.put("hangUpText",hangUpText);
        btuText.put("leftButtonText",leftButtonText);
        btuText.put("rightButtonText",rightButtonText);

        // The permission check runs before the ringing view is built. A false result may mean a
        // system dialog was just opened, and in that case the call screen is started later from
        // onRequestPermissionsResult, or by the ring window's accept or tap.
        boolean hasPermission = checkPermission();

        // A caller-given minWinText is kept as is. Otherwise one-to-one calls show "等待接听" when
        // isCall is true and "呼叫中" when it is false.
        if (TextUtils.isEmpty(minWinText)){
            // typenum 0 is a group call.
            if (typenum != 0){
                if(isCall){
                    minWinText= "等待接听";
                }else{
                    minWinText= "呼叫中";
                }
            }else{
                minWinText= "多人视频";
            }
        }

        // The resolution stays a "WIDTHxHEIGHT" string, for example "960x540", and is parsed by
        // whatever screen reads the extra.
        if (TextUtils.isEmpty(videoResolutionStr)){
            videoResolutionStr = "960x540";
        }

        int endTime = data.getIntValue("endTime");
        // All options travel as extras, so the activity chosen in onJoinRoom reads them by these
        // exact keys. The JSON objects are flattened to strings with toJSONString because an
        // Intent cannot carry them directly.
        intentParm = new Intent();
        intentParm.putExtra("roomId", roomid);//房间id
        intentParm.putExtra("userId", userid);//用户id
        intentParm.putExtra("sdkAppId", sdkAppId);//sdkAppId
        intentParm.putExtra("userSig", usersig);//userSig
        intentParm.putExtra("username", username);//对方名称
        intentParm.putExtra("typenum", typenum);//0:群组，1:一对一
        intentParm.putExtra("avatar", useravatar);//对方头像
        intentParm.putExtra("myname", myname);//自己名称
        intentParm.putExtra("myavatar", myavatar);//自己头像
        intentParm.putExtra("callType", callType);//callType 3: 语音 2: 视频
        intentParm.putExtra("wait", wait);//等待对方接受邀请
        intentParm.putExtra("prompt", prompt);//通话中

        intentParm.putExtra("btuText", btuText.toJSONString());
        intentParm.putExtra("isAudioType", isAudioType);
        intentParm.putExtra("isShowBackIcon", isShowBackIcon);
        intentParm.putExtra("setBeautyStyle", setbeautyStyle.toJSONString());//美颜设置
        intentParm.putExtra("videoFps", videoFps);//默认为15
        intentParm.putExtra("videoBitrate", videoBitrate);//默认为850
        intentParm.putExtra("buttons", dataBut.toJSONString());//加入开启关闭控制
        intentParm.putExtra("isshowFloat", isShowFloat);
        intentParm.putExtra("isorientation", orientation);//UI方向
        intentParm.putExtra("strRoomId", strRoomId);//字符串房间号
        intentParm.putExtra("privateMapKey", privateMapKey);//私密房间鉴权

        intentParm.putExtra("setVideoRotation", setVideoRotation);
        intentParm.putExtra("videoEncoderRotation", videoEncoderRotation);
        intentParm.putExtra("videoResolutionMode", setVideoResolutionMode);
        intentParm.putExtra("isEnableVideo", isEnableVideo);
        intentParm.putExtra("minImageMode", minImageMode);
        intentParm.putExtra("maxImageMode", maxImageMode);

        // isCall is stored under both "isCall" and "isCalls". The ring window's accept handler
        // overwrites only "isCall" for typenum 2, so "isCalls" keeps the value openCall received.
        intentParm.putExtra("isCall", isCall);

        intentParm.putExtra("AudioPath", AudioPath);
        intentParm.putExtra("enableVibrator", enableVibrator);
        intentParm.putExtra("enableAudio", enableAudio);
        intentParm.putExtra("hideTabVoice", hideTabVoice);
        intentParm.putExtra("enableGSensor", enableGSensor);
        intentParm.putExtra("minWinText", minWinText);
        intentParm.putExtra("videoResolution", videoResolutionStr);
        intentParm.putExtra("isCalls", isCall);
        intentParm.putExtra("endTime", endTime);
        intentParm.putExtra("blurred",blurEffect);
        // The ring window is used only for typenum 2 or 3 with isCall true on an unlocked screen.
        // For example, typenum 1 never rings, and on a locked screen the call screen opens
        // directly when the permissions are already held.
        if((typenum == 2 || typenum == 3) && isCall && !isScreenLocked()){//当前是视频一对一聊天 或者音频一对一语音聊天，且屏幕未锁
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Without overlay permission on Android 6 and later, there is no ring, vibration
                // or sound. The call screen opens at once if camera and microphone were already
                // granted; otherwise the grant callback opens it.
                if(!checkFloatPermission()){
                    if(hasPermission){
                        onJoinRoom();
                    }
                    return;
                }
            }
            // Vibration and the ring sound start unless enableVibrator or enableAudio is true.
            // Both are stopped again by every ring-window button and by close.
            if(!enableVibrator){
                permissionStatus.setVibrator(mWXSDKInstance.getContext());
            }
            if(!enableAudio){
                permissionStatus.player(mWXSDKInstance.getContext(),AudioPath);//音频路径
            }
            // The window shows the other party's name and avatar with the wait text. typenum and
            // floatWinStyle shape its layout, and it stays up until one of the three listener
            // callbacks below runs or close dismisses it.
            callFloatingView = new CallFloatingView(mWXSDKInstance.getContext() ,username,useravatar,wait,typenum,float_style);
            callFloatingView.setButtonClickListener(new CallFloatingView.OnButtonClickListener() {
                @Override
                public void closeButtonClick() {
                    // Rejecting reports code 7 to the openCall callback while keeping nothing
                    // open. Clearing callFloatingView marks the ring as over for openCarmer and
                    // close.
                    JSONObject re_data = new JSONObject();
                    re_data.put("code", 7);
                    re_data.put("msg", "用户拒绝接听");
                    _jsCallback.invoke(re_data);
                    permissionStatus.cancelVibrator();
                    permissionStatus.stop();
                    callFloatingView = null;
                }
                @Override
                public void acceptButtonClick() {
                    // Accepting changes the intent before launch. For typenum 2 the video screen
                    // receives isCall false instead of the openCall value, and for typenum 3 it
                    // receives an extra "fromTo" of 1.
                    intentParm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    permissionStatus.cancelVibrator();
                    permissionStatus.stop();
                    callFloatingView = null;
                    if(typenum == 2){//一对一视频
                        intentParm.putExtra("isCall", false);
                    }else if(typenum == 3){//一对一语音
                        intentParm.putExtra("fromTo", 1);
                    }
                    // The permissions are checked now, so a grant made while the ring was up
                    // counts; without them they are asked for again and their grant opens the screen.
                    if(checkPermission()){
                        onJoinRoom();
                    }
                }
                @Override
                public void linearLayoutClick() {
                    // Tapping the window body opens the call screen with the extras exactly as
                    // openCall built them, unlike accept, which changes them first.
                    intentParm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    permissionStatus.cancelVibrator();
                    permissionStatus.stop();
                    callFloatingView = null;
                    if(checkPermission()){
                        onJoinRoom();
                    }
                }
            });
            // Returning here leaves the call screen unopened until a button on the ring window is
            // used or close is called.
            return;
        }
        // When the permissions are missing, checkPermission has already asked for them, and
        // onRequestPermissionsResult with code 1005 calls openCarmer, which opens the screen.
        if(hasPermission){
            onJoinRoom();
        }
    }

    //判断屏幕是否被锁
    private boolean isScreenLocked() {
        // inKeyguardRestrictedInputMode is true while the keyguard is shown, which makes openCall
        // skip the ring window.
        KeyguardManager keyguardManager = (KeyguardManager) mWXSDKInstance.getContext().getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * On Android 6 and later the method returns true only when both CAMERA and RECORD_AUDIO are
     * granted. Otherwise it starts the system request and returns false, and the answer arrives in
     * onRequestPermissionsResult. The context is cast to Activity, so the Weex instance must run
     * inside an Activity.
     */
    private boolean checkPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> deniedList = new ArrayList<>();
            int check = ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.CAMERA);
            if (check != PackageManager.PERMISSION_GRANTED) {
                deniedList.add(Manifest.permission.CAMERA);
            }
            check = ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.RECORD_AUDIO);
            if (check != PackageManager.PERMISSION_GRANTED) {
                deniedList.add(Manifest.permission.RECORD_AUDIO);
            }
            if (deniedList.size() == 0) {
                return true;
            } else {
                // Both permissions are requested even when only one is missing, so the result
                // array holds CAMERA at index 0 and RECORD_AUDIO at index 1, the two slots
                // onRequestPermissionsResult reads.
                ActivityCompat.requestPermissions((Activity) (mWXSDKInstance.getContext()), new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 1005);
                return false;
            }
        }else{
            // Before Android 6 there is no runtime dialog. The CheckAudioPermission probes decide,
            // and a failure is reported through _jsCallback with code "-1" as a string plus a
            // toast.
            boolean voicePermission = CheckAudioPermission.isVoicePermission();
            boolean cameraUse = CheckAudioPermission.isCameraCanUse();
            if (!voicePermission || !cameraUse) {
                JSONObject re_data = new JSONObject();
                try {
                    re_data.put("code", "-1");
                    re_data.put("msg", "请到设置-应用权限管理中开启应用:摄像头/录音权限，才可正常使用");
                } catch (Exception e) {
                }
                Toast.makeText(mWXSDKInstance.getContext(), "请到设置-应用权限管理中开启应用:摄像头/录音权限，才可正常使用", Toast.LENGTH_SHORT).show();
                _jsCallback.invoke(re_data);
                return false;
            }else{
                return true;
            }
        }
    }

    /**
     * This is the entry used after the camera and microphone grant (code 1005). It opens the call
     * screen from the intent already prepared by openCall; while the ring window is up, its
     * accept or tap opens it instead.
     */
    private void openCarmer(){
        if(callFloatingView == null){
            onJoinRoom();
        }
    }

    /**
     * 关闭当前页面
     */
    @JSMethod(uiThread = true)
    public void close() {
        // A local broadcast, so only receivers in this app that register "trtc_close-<package>"
        // react and no other app can send it. "close" and "tip" share the one action and differ
        // in the "state" extra.
        Intent intent = new Intent("trtc_close-"+ mWXSDKInstance.getContext().getPackageName());
        // The "close" state asks the receiving call screen to finish itself.
        intent.putExtra("state", "close");
        LocalBroadcastManager.getInstance(mWXSDKInstance.getContext()).sendBroadcast(intent);
        // Any ring still sounding is stopped, even when no ring window exists.
        if(permissionStatus != null){
            permissionStatus.cancelVibrator();
            permissionStatus.stop();
        }
        // A close during ringing counts as a hang-up: setRteurn 8 sends code 1 with "当前视频通话,被挂断",
        // then the window is dismissed and forgotten.
        if(callFloatingView != null){
            setRteurn(8, "00:00", null);
            callFloatingView.dismiss();
            callFloatingView = null;
        }
    }
    @JSMethod(uiThread = true)
    public void showTipText(String msg) {
        // Uses the same action as close. The "tip" state and the msg extra ask the open call
        // screen to show the text instead of closing.
        Intent intent = new Intent("trtc_close-"+ mWXSDKInstance.getContext().getPackageName());
        intent.putExtra("state", "tip");
        intent.putExtra("msg", msg);
        LocalBroadcastManager.getInstance(mWXSDKInstance.getContext()).sendBroadcast(intent);
    }

    /**
     * 读取 meta-data 中的 tencenttrtc:appid (sdkAppId)
     * */
    private Integer getSdkAppId(){
        // The result is 0 when the package has no meta-data at all or lookup fails, and null when
        // the meta-data lacks the key. The manifest value must be an integer, because it is cast
        // to Integer.
        ApplicationInfo appInfo;
        Integer appId = 0;
        try {
            appInfo = mWXSDKInstance.getContext().getPackageManager().getApplicationInfo(mWXSDKInstance.getContext().getPackageName(), PackageManager.GET_META_DATA);
            if(appInfo != null && appInfo.metaData != null){
                appId = (Integer)appInfo.metaData.get("tencenttrtc:appid");
            }
        } catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        return appId;
    }

    /**
     * 通话中状态回调给前端
     * */
    public static void setAllRteurn(Integer msg,JSONObject data){
        // Maps status numbers to codes: 1 gives 1, 2 gives 4, 3 gives 6 and 4 gives 5, and 3 and 4
        // also carry data as "info". For example, (3, {"userId":"u2"}) sends
        // {"code":6,"info":{"userId":"u2"},"msg":"有用户离开了当前房间"}. Any other number except 10 sends
        // an empty object.
        JSONObject re_data = new JSONObject();
        if(msg == 1 ){//主动挂断
            re_data.put("code", 1);
            re_data.put("msg", "用户主动退出了当前通话");
        }
        if(msg == 2 ){//成功进入房间
            re_data.put("code", 4);
            re_data.put("msg", "成功进入房间");
        }
        if(msg == 3 ){//有用户离开了当前房间
            re_data.put("code", 6);
            re_data.put("info", data);
            re_data.put("msg", "有用户离开了当前房间");
        }
        if(msg == 4 ){//有新的用户加入了当前房间
            re_data.put("code", 5);
            re_data.put("info", data);
            re_data.put("msg", "有新的用户加入了当前房间");
        }
        // Status 10 skips the mapping: data goes unchanged to the screen-share callback when one
        // is set and to the openCall callback. invokeAndKeepAlive keeps both usable for later
        // events.
        if(msg == 10 ){// 返回当前对象方法
            JSCallback getcallback = TRTCCloudClass.getCallback();
            if (getcallback != null) {
                getcallback.invokeAndKeepAlive(data);
            }
            _jsCallback.invokeAndKeepAlive(data);
        }else{
            _jsCallback.invokeAndKeepAlive(re_data);
        }
    }

    /**
     * 通话中状态回调给前端
     * msg 类型:
     * 1:主动挂断
     * 2:成功进入房间
     * 3:对方已挂断当前通话
     * 4:有新的用户加入了当前房间
     * 8:视频通话默认,被挂断
     * */
    public static void setRteurn(Integer msg, String time, JSONObject data){
        // Status numbers map to codes: 1 gives 1 with time, 2 gives 4, 3 gives 6 with time, 4
        // gives 5, 8 gives 1, 9 gives 7 and 11 gives 8. For example, (3, "01:23", null) sends
        // {"code":6,"time":"01:23","msg":"对方已挂断当前通话"}. Numbers outside these and 10, 101 and 102
        // send an empty object.
        Log.i("data_Name", " msg == " + msg + "=="+ time);
        JSONObject re_data = new JSONObject();
        if(msg == 1 ){//主动挂断
            re_data.put("code", 1);
            re_data.put("time", time);
            re_data.put("msg", "用户主动退出了当前通话");
        }
        if(msg == 2 ){//成功进入房间
            re_data.put("code", 4);
            re_data.put("msg", "成功进入房间");
        }
        if(msg == 3 ){//对方已挂断当前通话
            re_data.put("code", 6);
            re_data.put("time", time);
            re_data.put("msg", "对方已挂断当前通话");
        }
        if(msg == 4 ){//有新的用户加入了当前房间
            re_data.put("code", 5);
            re_data.put("msg", "有新的用户加入了当前房间");
        }
        if(msg == 8 ){//视频通话默认,被挂断
            re_data.put("code", 1);
            re_data.put("msg", "当前视频通话,被挂断");
        }
        if(msg == 9 ){//用户拒绝接听
            re_data.put("code", 7);
            re_data.put("msg", "用户拒绝接听");
        }
        if(msg == 11 ){//本地加入房间失败
            re_data.put("code", 8);
            re_data.put("msg", "进入房间失败");
        }
        if(msg == 10 ){// 返回当前对象方法
            JSCallback getcallback = TRTCCloudClass.getCallback();
            if (getcallback != null) {
                getcallback.invokeAndKeepAlive(data);
            }
            _jsCallback.invokeAndKeepAlive(data);
        }else if(msg == 101 || msg == 102 ){// 退出房间及加入房间回调
            _jsCallback.invokeAndKeepAlive(data);
        }else{
            _jsCallback.invokeAndKeepAlive(re_data);
        }
    }

    /*创建房间*/
    private void onJoinRoom() {
        // The screen is chosen from the extras openCall stored, so this needs a prior openCall.
        // For example, typenum 0 opens the group screen, typenum 2 with callType 3 opens
        // TRTCMainActivity_OneByOneVoice, and typenum 3 opens VoiceOneByOneActivity whatever the
        // callType.
        if(intentParm.getExtras().getInt("typenum")==0){// 0:群组（多人会议）
            intentParm.setClass(mWXSDKInstance.getContext(), TRTCMainActivity.class);
        }else if(intentParm.getExtras().getInt("typenum")==1 || intentParm.getExtras().getInt("typenum")==2){// 1/2:一对一
            if(intentParm.getExtras().getInt("callType")==3){                //3: 语音 2: 视频
                intentParm.setClass(mWXSDKInstance.getContext(),TRTCMainActivity_OneByOneVoice.class);//一对一语音
            }else{
                intentParm.setClass(mWXSDKInstance.getContext(),TRTCMainActivity_OneByOneVideo.class);//一对一视频
            }
        }else if(intentParm.getExtras().getInt("typenum")==3){//3:语音
            intentParm.setClass(mWXSDKInstance.getContext(), VoiceOneByOneActivity.class);//音频单对单
        }
        // The call screen gets its own task and is kept out of the recent-apps list. The same
        // intent object is reused, so the flags collect on intentParm.
        intentParm.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK);
        mWXSDKInstance.getContext().startActivity(intentParm);
    }

    /**
     * 打开悬浮窗设置
     * */
    @JSMethod(uiThread = true)
    public void floatPermission() {
        // Opens the system page where the user grants "draw over other apps" for this package.
        // openFloatSetting does the same.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + mWXSDKInstance.getContext().getPackageName()));
        mWXSDKInstance.getContext().startActivity(intent);
    }
    /**
     * 回到后台时，如果没开启悬浮窗权限 则通知前端
     * */
    @Override
    public void onActivityPause(){
        // Warns JS with code -1 only when the floating window service is running and the app
        // cannot draw overlays, because the floating window would then have nowhere to show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(FloatingService.isStart){
                if(!Settings.canDrawOverlays(mWXSDKInstance.getContext())){
                    if(_jsCallback != null){
                        JSONObject re_data = new JSONObject();
                        re_data.put("code", -1);
                        re_data.put("msg", "当前应用没有开启悬浮窗权限，无法使用悬浮窗功能，可以引导用户开通权限");
                        _jsCallback.invokeAndKeepAlive(re_data);
                    }
                }
            }
        }
    }

    /**
     * When the user comes back from the background page without overlay permission, JS gets code
     * -1 and the call screen is brought back after 1000 ms. The relaunch intent carries only the
     * "istask" extra, not the original call options.
     */
    @Override
    public void onActivityResume(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(FloatingService.isbackpage){
                if(!checkFloatPermission()){
                    if(_jsCallback != null){
                        JSONObject re_data = new JSONObject();
                        re_data.put("code", -1);
                        re_data.put("msg", "当前应用没有开启悬浮窗权限，无法使用悬浮窗功能，可以引导用户开通权限");
                        _jsCallback.invokeAndKeepAlive(re_data);
                    }
                    // new Handler() binds to the looper of the thread running onActivityResume, so
                    // the delayed start runs on that same thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // onJoinRoom set the call screen's class on intentParm; the same screen is reopened.
                            Intent intent = new Intent();
                            intent.setComponent(intentParm.getComponent());
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("istask",true);
                            mWXSDKInstance.getContext().startActivity(intent);
                        }
                    }, 1000);
                }
            }
        }
    }

    @Override
    public void onActivityDestroy(){
        // The floating window is dismissed through the local broadcast, and any open call screen
        // through the local close broadcast. After that, the room is left if this module joined
        // one.
        LocalBroadcastManager.getInstance(mWXSDKInstance.getContext()).sendBroadcast(new Intent(FloatingService.ACTION_DISMISS_FLOATING));
        Intent intent = new Intent("trtc_close-"+ mWXSDKInstance.getContext().getPackageName());
        intent.putExtra("state", "close");
        LocalBroadcastManager.getInstance(mWXSDKInstance.getContext()).sendBroadcast(intent);

        // Only the room joined through joinRoom or joinCaptureRoom is left here. The field is not
        // cleared, so a later exitRoom call would leave again.
        if (trtcCloud != null) {
            trtcCloud.exitRoom();
        }
    }

    // Request code for permissions.
    private static final int REQ_PERMISSION_CODE = 0x1000;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1005 comes from checkPermission and code 1006 from checkAudioPermission. A denial
        // only shows a toast, so JS is not told and the call screen or join stays pending.
        if (requestCode == 1005) {
            if (grantResults.length < 1) {
                return;
            }
            boolean granted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
            // Both the camera slot and the microphone slot must be granted. For example, [GRANTED,
            // DENIED] shows the toast and opens nothing.
            granted = granted && grantResults[1] == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                openCarmer();
            } else {
                Toast.makeText(mWXSDKInstance.getContext(), "需要开启权限摄像头/录音权限-才可以正常使用", Toast.LENGTH_SHORT).show();
            }
        }else if (requestCode == 1006) {
            if (grantResults.length < 1) {
                return;
            }
            boolean granted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
            if (granted) {
                // The join resumes with the data joinRoom saved, because the grant arrives in a
                // later callback with no reference to it.
                joinRoomData(joinDataJson);
            } else {
                Toast.makeText(mWXSDKInstance.getContext(), "需要开启权限麦克风权限-才可以正常使用", Toast.LENGTH_SHORT).show();
            }
        }
    }

    //检查麦克风权限
    private boolean checkAudioPermission() {
        // Works like checkPermission but only for RECORD_AUDIO, with request code 1006. Before
        // Android 6 a failure goes to roomCallback rather than _jsCallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> deniedList = new ArrayList<>();
            int check = ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.RECORD_AUDIO);
            if (check != PackageManager.PERMISSION_GRANTED) {
                deniedList.add(Manifest.permission.RECORD_AUDIO);
            }
            if (deniedList.size() == 0) {
                return true;
            } else {
                ActivityCompat.requestPermissions((Activity) (mWXSDKInstance.getContext()), new String[]{Manifest.permission.RECORD_AUDIO}, 1006);
                return false;
            }
        } else {
            boolean voicePermission = CheckAudioPermission.isVoicePermission();
            if (!voicePermission) {
                JSONObject re_data = new JSONObject();
                try {
                    re_data.put("code", "-1");
                    re_data.put("msg", "请到设置-应用权限管理中开启应用:麦克风权限，才可正常使用");
                } catch (Exception e) {
                }
                Toast.makeText(mWXSDKInstance.getContext(), "请到设置-应用权限管理中开启应用:麦克风权限，才可正常使用", Toast.LENGTH_SHORT).show();
                roomCallback.invoke(re_data);
                return false;
            } else {
                return true;
            }
        }
    }
    /**
     * Holds the last joinRoom data so the grant callback for code 1006 can finish the join.
     */
    private JSONObject joinDataJson;
    /**
     * Saves the callback and data before the permission check, so a grant arriving later can still
     * join and report. Without microphone permission nothing is joined until the user grants it.
     */
    @JSMethod(uiThread = false)
    public void joinRoom(JSONObject joinData,JSCallback callback) {//加入房间(语音单对单/单对群聊)
        roomCallback = callback;
        joinDataJson = joinData;
        if (checkAudioPermission()) {
            joinRoomData(joinData);
        }
    }

    /**
     * Joining is skipped without any callback when userid or usersig is empty or neither roomid
     * (1 or more) nor strRoomId is given.
     */
    private void joinRoomData(JSONObject joinData){
        // The roomid check uses less than 1, so 0 and negative numbers both count as missing. For
        // example, roomid -5 with no strRoomId returns silently, as do an empty userid or usersig,
        // with no reply to roomCallback.
        Integer sdkAppId = getSdkAppId();
        Integer roomid  = joinData.getIntValue("roomid");//房间ID
        String userid  = joinData.getString("userid");//用户ID
        String usersig  = joinData.getString("usersig");
        String strRoomId  = joinData.getString("strRoomId");
        String privateMapKey  = joinData.getString("privateMapKey");
        if(TextUtils.isEmpty(userid) || TextUtils.isEmpty(usersig) || (roomid< 1 && TextUtils.isEmpty(strRoomId))){
            return;
        }
        if(sdkAppId == null){
            JSONObject re_data = new JSONObject();
            re_data.put("code", 2);
            re_data.put("msg", "sdkAppId 不能为空,如没有请到腾讯云申请");
            roomCallback.invoke(re_data);
            return;
        }
        isout = false;
        // A non-empty string room ID wins over the numeric one. For example, roomid 7 with
        // strRoomId "r1" enters room "r1".
        if(!TextUtils.isEmpty(strRoomId)){
            trtcParams = new TRTCCloudDef.TRTCParams(sdkAppId,userid,usersig, strRoomId,privateMapKey,"");
        }else{
            trtcParams = new TRTCCloudDef.TRTCParams(sdkAppId,userid,usersig, roomid,privateMapKey,"");
        }
        // sharedInstance returns the SDK's single TRTCCloud, so setting a new listener here
        // replaces the one from any earlier join.
        trtcListener =new TRTCCloudListenerImpl(mWXSDKInstance.getContext());
        trtcCloud = TRTCCloud.sharedInstance(mWXSDKInstance.getContext());
        trtcCloud.setListener(trtcListener);
        //开启麦克风采集并把采集到的音频推送到云端  2: 默认音质模式
        trtcCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_DEFAULT);
        trtcCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER);
        // The member list is rebuilt on every join, so users from an earlier room do not carry
        // over.
        UserList_live = new JSONArray(); //在线人数
        UserList_live.add(userid);
        myuserid = userid;
        trtcCloud.enterRoom(trtcParams, TRTCCloudDef.TRTC_APP_SCENE_AUDIOCALL); //语音通话类型
        // Handing the instance to TRTCCloudClass lets startScreenCapture and the other capture
        // methods find it without this module's field.
        TRTCCloudClass.setTrtcCloud(trtcCloud);
    }


    /**
     * Follows the same validation and room choice as joinRoomData. It skips the microphone
     * permission check, local audio start and speaker routing, so only screen sharing is expected
     * to be sent.
     */
    @JSMethod(uiThread = false)
    public void joinCaptureRoom(JSONObject joinData,JSCallback callback) {//(采集屏幕使用sdk)加入房间
        roomCallback = callback;
        Integer sdkAppId = getSdkAppId();
        Integer roomid  = joinData.getIntValue("roomid");//房间ID
        String userid  = joinData.getString("userid");//用户ID
        String usersig  = joinData.getString("usersig");
        String strRoomId  = joinData.getString("strRoomId");
        String privateMapKey  = joinData.getString("privateMapKey");
        if(TextUtils.isEmpty(userid) || TextUtils.isEmpty(usersig) || (roomid< 1 && TextUtils.isEmpty(strRoomId))){
            return;
        }
        if(sdkAppId == null){
            JSONObject re_data = new JSONObject();
            re_data.put("code", 2);
            re_data.put("msg", "sdkAppId 不能为空,如没有请到腾讯云申请");
            roomCallback.invoke(re_data);
            return;
        }
        isout = false;
        if(!TextUtils.isEmpty(strRoomId)){
            trtcParams = new TRTCCloudDef.TRTCParams(sdkAppId,userid,usersig, strRoomId,privateMapKey,"");
        }else{
            trtcParams = new TRTCCloudDef.TRTCParams(sdkAppId,userid,usersig, roomid,privateMapKey,"");
        }
        trtcListener =new TRTCCloudListenerImpl(mWXSDKInstance.getContext());
        trtcCloud = TRTCCloud.sharedInstance(mWXSDKInstance.getContext());
        trtcCloud.setListener(trtcListener);
        trtcCloud.enterRoom(trtcParams, TRTCCloudDef.TRTC_APP_SCENE_AUDIOCALL); //语音通话类型
        UserList_live = new JSONArray(); //在线人数
        UserList_live.add(userid);
        myuserid = userid;
        TRTCCloudClass.setTrtcCloud(trtcCloud);
    }
    @JSMethod(uiThread = false)
    public void startScreenCapture(JSCallback callback) {//开始共享屏幕
        // The screen goes out on the sub stream at a fixed 1280x720 portrait, 10 fps and 1200
        // kbps; enableAdjustRes false keeps the resolution from changing. Sending on the sub
        // stream leaves the main stream free for the camera.
        TRTCCloudDef.TRTCScreenShareParams params = new TRTCCloudDef.TRTCScreenShareParams();
        TRTCCloudDef.TRTCVideoEncParam encParams = new TRTCCloudDef.TRTCVideoEncParam();
        encParams.videoResolution = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1280_720;
        encParams.videoResolutionMode = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT;
        encParams.videoFps = 10;
        encParams.enableAdjustRes = false;
        encParams.videoBitrate = 1200;

        // The instance comes from TRTCCloudClass, so sharing works after either join method, even
        // if this module's own field was cleared.
        TRTCCloud trtcCloud = TRTCCloudClass.getTrtcCloud();
        if(trtcCloud != null){
            // This callback owns the capture events (101 to 104) and the sub-stream changes.
            TRTCCloudClass.setCallback(callback);
            trtcCloud.startScreenCapture(TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB, encParams, params);
            JSONObject re_data = new JSONObject();
            re_data.put("code", 0);
            re_data.put("msg", "ok");
            callback.invokeAndKeepAlive(re_data);
        }else{
            JSONObject re_data = new JSONObject();
            re_data.put("code", 102);
            re_data.put("msg", "未加入房间，无法共享屏幕");
            callback.invoke(re_data);
        }
    }
    @JSMethod(uiThread = false)
    public void stopScreenCapture() {//停止共享屏幕
        // Does nothing without a stored instance. The stop, pause and resume below report their
        // results through the listener as codes 104, 102 and 103.
        TRTCCloud trtcCloud = TRTCCloudClass.getTrtcCloud();
        if(trtcCloud != null){
            trtcCloud.stopScreenCapture();
        }
    }
    @JSMethod(uiThread = false)
    public void pauseScreenCapture() {//暂停共享屏幕
        TRTCCloud trtcCloud = TRTCCloudClass.getTrtcCloud();
        if(trtcCloud != null){
            trtcCloud.pauseScreenCapture();
        }
    }
    @JSMethod(uiThread = false)
    public void resumeScreenCapture() {//恢复共享屏幕
        TRTCCloud trtcCloud = TRTCCloudClass.getTrtcCloud();
        if(trtcCloud != null){
            trtcCloud.resumeScreenCapture();
        }
    }

    @JSMethod(uiThread = true)
    public void exitRoom() {//退出房间
        // Leaves only this module's room. The listener then reports code 1, because isout is
        // false. The instance handed to TRTCCloudClass is not changed here.
        if (trtcCloud != null){
            trtcCloud.exitRoom();
            trtcCloud = null;
        }
    }
    @JSMethod(uiThread = true)
    public void muteLocalAudio(JSONObject data,JSCallback callback) {//打开或者关闭本地音频的采集和上行
        // mute 0, or a missing "mute", starts local audio and replies code 0. Any other value
        // stops it and replies code 1. Nothing is replied when no room is joined.
        int mutelucal  = data.getIntValue("mute");//(0 / 1)
        JSONObject re_data = new JSONObject();
        if(trtcCloud != null){
            if(mutelucal == 0){
                trtcCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_DEFAULT);
                re_data.put("code", 0);
                re_data.put("msg", "本地音频已开启");
                callback.invokeAndKeepAlive(re_data);
            }else{
                trtcCloud.stopLocalAudio();
                re_data.put("code", 1);
                re_data.put("msg", "本地音频已关闭");
                callback.invokeAndKeepAlive(re_data);
            }
        }
    }
    @JSMethod(uiThread = true)
    public void setAudioRoute(JSONObject data,JSCallback callback) {//修改当前的语音通话模式
        // The route number goes to the SDK unchanged. The reply is code 0 for 0 and code 1 for
        // anything else, so for example 5 is passed on as 5 but reported as the earpiece.
        int route_status  = data.getIntValue("route");
        JSONObject re_data = new JSONObject();
        if(trtcCloud != null){
            if(route_status == 0){//开启扬声器
                trtcCloud.setAudioRoute(route_status);
                re_data.put("code", 0);
                re_data.put("msg", "已开启扬声器");
                callback.invokeAndKeepAlive(re_data);
            }else{//开启听筒
                trtcCloud.setAudioRoute(route_status);
                re_data.put("code", 1);
                re_data.put("msg", "已开启听筒");
                callback.invokeAndKeepAlive(re_data);
            }
        }
    }


    @JSMethod(uiThread = true)
    public void muteRemoteAudio(JSONObject data,JSCallback callback) {//禁言操作 id:用户id/全部，mute:0为禁言 其他:取消禁言
        String userid  = data.getString("userid");
        int mute  = data.getIntValue("mute");
        JSONObject re_data = new JSONObject();
        if(TextUtils.isEmpty(userid)){
            return;
        }
        if(trtcCloud != null){
            if(userid.equals("all")){
                if(mute == 0){//禁止所有人发言
                    trtcCloud.muteAllRemoteAudio(true);
                    re_data.put("code", 0);
                    re_data.put("msg", "禁止所有人发言");
                    callback.invokeAndKeepAlive(re_data);
                }else{//开启所有人发言
                    trtcCloud.muteAllRemoteAudio(false);
                    re_data.put("code", 0);
                    re_data.put("msg", "开启所有人发言");
                    callback.invokeAndKeepAlive(re_data);
                }
            }else{
                if(mute == 0){//禁止发言
                    trtcCloud.muteRemoteAudio(userid, true);
                    re_data.put("code", 1);
                    re_data.put("msg", "禁止发言");
                    callback.invokeAndKeepAlive(re_data);
                }else{//开启发言
                    trtcCloud.muteRemoteAudio(userid, false);
                    re_data.put("code", 1);
                    re_data.put("msg", "开启发言");
                    callback.invokeAndKeepAlive(re_data);
                }
            }
        }
    }

    @JSMethod(uiThread = true)
    public void removeUser(JSONObject data,JSCallback callback) {//踢出用户
        String userid  = data.getString("userid");//all(所有人)或指定人
        JSONObject re_data = new JSONObject();
        if(TextUtils.isEmpty(userid)){
            return;
        }
        if(trtcCloud != null){
            if(trtcCloud.sendCustomCmdMsg(2, userid.getBytes(), true, false)){//这里userId 为房间内成员id
                re_data.put("code", 0);
                re_data.put("msg", "踢出用户成功");
                callback.invokeAndKeepAlive(re_data);
            }else{
                re_data.put("code", 1);
                re_data.put("msg", "踢出用户失败");
                callback.invokeAndKeepAlive(re_data);
            }
        }
    }

    /**
     * Turns SDK events into JSON replies. Room and user events go to roomCallback, and
     * screen-capture events go to the callback stored in TRTCCloudClass. Some codes are reused
     * between the two callbacks with different meanings, so a 104 on roomCallback is a video
     * change while on the capture callback it is a stop.
     */
    class TRTCCloudListenerImpl extends TRTCCloudListener implements TRTCCloudListener.TRTCVideoRenderListener{
        public TRTCCloudListenerImpl(Context context) {
            super();
        }

        /**
         * 加入房间
         * @param elapsed 加入房间耗时，单位毫秒（ms）
         */
        @Override
        public void onEnterRoom(long elapsed) {
            Log.i(TAG,"加入房间:elapsed==="+elapsed);
            if (elapsed < 0) {// 进房失败：错误已由 onError 回调
                return;
            }
            // Success replies code 0 without the elapsed time, which is only logged.
            JSONObject re_data = new JSONObject();
            re_data.put("code", 0);
            re_data.put("msg", "进入房间成功");
            roomCallback.invokeAndKeepAlive(re_data);
        }

        /**
         * 离开房间
         * @param reason 离开房间原因
         */
        @Override
        public void onExitRoom(int reason) {
            Log.i(TAG,"离开房间:elapsed==="+reason);
            // A kick sets isout before calling exitRoom, so this callback reports code 3. A normal
            // exitRoom reports code 1.
            if(isout){
                JSONObject re_data = new JSONObject();
                re_data.put("code", 3);
                re_data.put("msg", "被踢出房间");
                roomCallback.invokeAndKeepAlive(re_data);
            }else{
                JSONObject re_data = new JSONObject();
                re_data.put("code", 1);
                re_data.put("msg", "离开房间成功");
                roomCallback.invokeAndKeepAlive(re_data);
            }
        }

        /**
         * SDK 错误回调
         * @param errCode 错误码
         * @param errMsg 错误信息
         * @param extraInfo 扩展信息字段
         */
        @Override
        public void onError(int errCode, String errMsg, Bundle extraInfo) {
            Log.i(TAG,"错误:errCode==="+errCode+"===="+errMsg);
            JSONObject re_data = new JSONObject();
            // Every error is code 2 with the SDK's errCode. Three codes get a fixed Chinese
            // errMsg, and any other code passes on the SDK's own message.
            if(errCode == -100013){
                re_data.put("code", 2);
                re_data.put("msg", "错误原因");
                re_data.put("errCode", errCode);
                re_data.put("errMsg", "欠费导致服务暂停");
                roomCallback.invokeAndKeepAlive(re_data);
            }else if(errCode == -102005){
                re_data.put("code", 2);
                re_data.put("msg", "错误原因");
                re_data.put("errCode", errCode);
                re_data.put("errMsg", "房间不存在");
                roomCallback.invokeAndKeepAlive(re_data);
            }else if(errCode == -102003){
                re_data.put("code", 2);
                re_data.put("msg", "错误原因");
                re_data.put("errCode", errCode);
                re_data.put("errMsg", "签名错误");
                roomCallback.invokeAndKeepAlive(re_data);
            }else{
                re_data.put("code", 2);
                re_data.put("msg", "错误原因");
                re_data.put("errCode", errCode);
                re_data.put("errMsg", errMsg);
                roomCallback.invokeAndKeepAlive(re_data);
            }
        }

        /**
         * SDK 警告回调
         * @param errCode 警告码
         * @param errMsg 警告信息
         * @param extraInfo 扩展信息字段
         */
        @Override
        public void onWarning(int errCode, String errMsg, Bundle extraInfo) {
            Log.i(TAG, "sdk callback onWarning");
        }


        /**
         * 远端用户进房通知
         * @param userId 用户 ID
         */
        @Override
        public void onRemoteUserEnterRoom(String userId) {
            // For example, after user "a" joins and "b" enters, the reply is code 101 with
            // "newsUserid":"b" and "list":["a","b"].
            UserList_live.add(userId);
            JSONObject re_data = new JSONObject();
            re_data.put("code", 101);
            re_data.put("msg", "有用户加入房间");
            re_data.put("newsUserid",userId);
            re_data.put("list",UserList_live);
            roomCallback.invokeAndKeepAlive(re_data);
        }

        /**
         * 远端用户离开房间通知
         * @param userId 用户 ID
         * @param reason 离开原因
         */
        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            // JSONArray.remove drops the first matching ID. The reply is code 102 with the
            // remaining list.
            UserList_live.remove(userId);
            JSONObject re_data = new JSONObject();
            re_data.put("code", 102);
            re_data.put("msg", "有用户离开房间");
            re_data.put("outUserid",userId);
            re_data.put("list",UserList_live);
            roomCallback.invokeAndKeepAlive(re_data);
        }
        @Override
        public void onUserVideoAvailable(String userId,boolean available) {
            Log.e("SubStreamAvailable", "===开启屏幕共享后==0=");
            // Code 104 reports a remote user's camera video starting or stopping. It goes only to
            // roomCallback.
            JSONObject re_data = new JSONObject();
            re_data.put("code", 104);
            re_data.put("msg", "对方"+(available ? "开启" : "关闭")+"了视频");
            re_data.put("outUserid",userId);
            re_data.put("available",available);
            roomCallback.invokeAndKeepAlive(re_data);
        }

        @Override
        public void onUserSubStreamAvailable(String userId, boolean available) {
            Log.e("SubStreamAvailable", "===开启屏幕共享后==1=");
            // Code 105 marks a remote screen share starting or stopping. It also goes to the
            // screen-share callback, so a page that only called startScreenCapture learns of it
            // too.
            JSONObject re_data = new JSONObject();
            re_data.put("code", 105);
            re_data.put("msg", "对方"+(available ? "开启" : "关闭")+"了屏幕共享");
            re_data.put("outUserid",userId);
            re_data.put("available",available);
            roomCallback.invokeAndKeepAlive(re_data);

            JSCallback getcallback = TRTCCloudClass.getCallback();
            if (getcallback != null) {
                getcallback.invokeAndKeepAlive(re_data);
            }
        }

        @Override
        public void onUserAudioAvailable(String userId,boolean available) {
            // Code 103 reports a remote user's audio becoming available or unavailable. The
            // message text says "本地" even though it is about the remote user named in "userid".
            JSONObject re_data = new JSONObject();
            re_data.put("code", 103);
            re_data.put("msg", available ? "本地音频已开启" : "本地音频已关闭");
            re_data.put("available",available);
            re_data.put("userid",userId);
            roomCallback.invokeAndKeepAlive(re_data);
        }

        /**
         * 本地用户开始屏幕采集
         *
         */
        @Override
        public void onScreenCaptureStarted(){
            // Capture events are sent only when startScreenCapture has stored a callback. They use
            // codes 101 for start, 102 for pause, 103 for resume and 104 for stop.
            Log.e("TRTCCloudListener", "==开始分享屏幕=");
            JSCallback getcallback = TRTCCloudClass.getCallback();
            if (getcallback != null) {
                JSONObject data = new JSONObject();
                data.put("code", 101);
                data.put("msg", "屏幕分享开启");
                getcallback.invokeAndKeepAlive(data);
            }
        }

        /**
         * 本地用户暂停屏幕采集
         *
         */
        @Override
        public void onScreenCapturePaused(){
            Log.e("TRTCCloudListener", "==暂停分享屏幕=");
            JSCallback getcallback = TRTCCloudClass.getCallback();
            if (getcallback != null) {
                JSONObject data = new JSONObject();
                data.put("code", 102);
                data.put("msg", "屏幕分享暂停");
                getcallback.invokeAndKeepAlive(data);
            }
        }
        /**
         * 本地用户恢复屏幕采集
         *
         */
        @Override
        public void onScreenCaptureResumed(){
            Log.e("TRTCCloudListener", "==恢复分享屏幕=");
            JSCallback getcallback = TRTCCloudClass.getCallback();
            if (getcallback != null) {
                JSONObject data = new JSONObject();
                data.put("code", 103);
                data.put("msg", "屏幕分享恢复");
                getcallback.invokeAndKeepAlive(data);
            }
        }
        /**
         * 本地用户停止屏幕采集
         *
         */
        @Override
        public void onScreenCaptureStopped(int reason){
            Log.e("TRTCCloudListener", "==停止分享屏幕=");
            JSCallback getcallback = TRTCCloudClass.getCallback();
            if (getcallback != null) {
                JSONObject data = new JSONObject();
                data.put("code", 104);
                data.put("msg", "屏幕分享停止");
                getcallback.invokeAndKeepAlive(data);
            }
        }

        @Override
        public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] message){
            // The payload is decoded with the default charset, matching removeUser's getBytes.
            // cmdID is not checked, so any custom message whose text equals this user's ID or
            // "all" makes this side leave. The null check keeps a second matching message from
            // calling exitRoom again.
            String msg = new String(message);
            if(myuserid.equals(msg)){//退出对应id
                if(trtcCloud != null){
                    isout = true;
                    trtcCloud.exitRoom();
                    trtcCloud = null;
                }
            }
            if(msg.equals("all")){//退出全部
                if(trtcCloud != null){
                    isout = true;
                    trtcCloud.exitRoom();
                    trtcCloud = null;
                }
            }
            Log.i(TAG,"接收自定义消息===" + userId + "==msg=="+msg);
        }

        @Override
        public void onConnectOtherRoom(String userId, int errCode, String errMsg) {
        }

        @Override
        public void onDisConnectOtherRoom(int errCode, String errMsg) {
        }

        /**
         * 第一帧视频数据到达
         * userId        - 视频源用户 ID
         */
        public void onFirstVideoFrame(String userId, int width, int height) {
        }

        /**
         * 网络质量：统计当前网络的上行和下行质量
         *  localQuality          - 上行网络质量
         *  remoteQuality         - 下行网络质量
         */
        @Override
        public void onNetworkQuality(TRTCCloudDef.TRTCQuality localQuality, ArrayList<TRTCCloudDef.TRTCQuality> remoteQuality) {
        }

        /**
         * 自定义渲染视频帧回调
         * userId         - 用户 ID
         * streamType     - 视频流类型
         */
        @Override
        public void onRenderVideoFrame(String userId, int streamType, TRTCCloudDef.TRTCVideoFrame frame) {
        }

        /**
         * 开始向 CDN 推流的事件回调
         * @param errCode 错误码
         * @param msg     错误信息
         */
        @Override
        public void onStartPublishCDNStream(int errCode, String msg){
        }

        /**
         * 云端质量统计
         * @param statis 统计数据，包括本地和远程的上下行统计数据
         */
        @Override
        public void onStatistics(TRTCStatistics statis) {
        }

        @Override
        public void onStopPublishCDNStream(int errCode, String msg){
        }

        /**
         * 声音大小回调
         * @param userVolumes 每一路说话人的音量大小，取值范围0 - 100。
         * @param totalVolume 所有说话人混音后的最终音量大小，取值范围0 - 100。
         */
        @Override
        public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {
        }

    }

    /*------悬浮功能----*/
    @JSMethod(uiThread = false)
    public boolean isFloatPermission(){
        // Returns the overlay check synchronously to JS. uiThread false lets Weex hand back the
        // boolean.
        return checkFloatPermission();
    }

    /**
     * 打开悬浮窗设置
     * */
    @JSMethod(uiThread = false)
    public void openFloatSetting() {
        // Opens the system overlay-permission page for this package, the same as floatPermission.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + mWXSDKInstance.getContext().getPackageName()));
        mWXSDKInstance.getContext().startActivity(intent);
    }

    /**
     * Reads the app-op through a reflective checkOpNoThrow call and returns true only for
     * MODE_ALLOWED. Any failure, including a null ops object on versions before KitKat, falls into
     * the catch and gives false.
     */
    private boolean canBackgroundStart(Context context) {
        AppOpsManager ops = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        }
        try {
            int op = 10021;
            // ops.checkOpNoThrow(op, uid, packageName)
            Method method = ops.getClass().getMethod("checkOpNoThrow", int.class, int.class, String.class);
            Integer result = (Integer) method.invoke(ops, op, android.os.Process.myUid(), context.getPackageName());
            return result == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * On Android 6 and later, Settings.canDrawOverlays is called reflectively and any failure
     * gives false. From KitKat up to Android 6 the app-op is checked instead, and older versions
     * always return true.
     */
    private boolean checkFloatPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean result = false;
            try {
                Method method = Settings.class.getDeclaredMethod("canDrawOverlays", Context.class);
                result = (Boolean) method.invoke(null, mWXSDKInstance.getContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return checkOverlayAppOp(mWXSDKInstance.getContext());
        }
        return true;
    }

    /**
     * Returns true only when checkOp returns MODE_ALLOWED. A missing service, a missing method,
     * any other mode or any exception all give false.
     */
    private boolean checkOverlayAppOp(Context context) {
        boolean result = false;
        try {
            Object appOps = context.getSystemService(Context.APP_OPS_SERVICE);
            if (appOps == null) {
                return false;
            }
            Method method = appOps.getClass().getMethod("checkOp", int.class, int.class, String.class);
            if (method == null) {
                return false;
            }
            // 24: OP_SYSTEM_ALERT_WINDOW
            if ((Integer) method.invoke(appOps, 24, Binder.getCallingUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED) {
                result = true;
            }
        }catch(Exception e){
        }
        return result;
    }

    @JSMethod(uiThread = false)
    public String getVersion() {
        // Returns a fixed string to JS. Nothing in the module reads it.
        return "2023-09-05版本";
    }
}
