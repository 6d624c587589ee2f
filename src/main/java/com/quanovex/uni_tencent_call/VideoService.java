/*
 * Runs one TRTC audio/video call as an Android service. Commands arrive as start intents, selected
 * by the "toType" extra. SDK events go back out two ways: as "CallState-<package>" broadcasts and
 * as numeric codes passed to Plug.setRteurn. Once a remote user joins, a one-second timer formats
 * the elapsed time, sends it to the peer and can end the call at a limit. The service shares state
 * with FloatingService through its static fields and local broadcasts. onCreate must set up
 * trtcCloud before any command, and onDestroy tears down the room, timer, floating window and
 * receiver.
 */
package com.quanovex.uni_tencent_call;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ParseException;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSONObject;
import com.quanovex.uni_tencent_call.utils.PermissionStatus;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;

/**
 * TRTC视频通话服务
 * <p>
 * 可以实现的功能：
 * 1、开启和关闭悬浮窗
 * 2、开启设备震动，有用户加入房间时停止震动
 * 3、开启铃声，可以选择自定义铃声，可设置到达一定时间结束通话
 * 4、倒计时通话时间
 */

public class VideoService extends Service {
    // 视频通话
    private TRTCCloud trtcCloud;                     // TRTC SDK 视频通话房间类

    /**
     * Listener attached to trtcCloud in onCreate; it handles room, user, message and video events.
     */
    private TRTCCloudListenerImpl trtcListener;
    /**
     * These window fields cache the last showFloatingView command, so onUserVideoAvailable can
     * rebuild the floating window with the same settings.
     */
    private boolean iscallPageSate;
    private String time;
    /**
     * Set to true when a remote user enters and to false when they leave; passed to
     * showFloatingView to choose the window layout.
     */
    private boolean isjoin;
    private String minWinText;
    /**
     * Layout selector for the window: 3 gives a typefloat 0 window, 2 is used when remote video
     * becomes available, and any other value gives typefloat 1.
     */
    private int callType;
    private String OneUserId;


    //权限类
    private PermissionStatus permissionStatus;

    private String TAG = "VideoService";
    /**
     * Call limit in seconds, read once on the first "join" command; the call ends when elapsed
     * seconds reach it, and any value of 0 or below means no limit.
     */
    private int endTime;//倒计时结束，0为不限制时间
    /**
     * When true, this side starts the call timer once a remote user enters; otherwise it only
     * shows times received from the peer.
     */
    private boolean isCalls;
    private VideoReceiver videoReceiver;

    public VideoService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Dispatches on the "toType" extra, where null or empty counts as no command; an unknown value
     * does nothing but still returns START_NOT_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String toType = intent.getStringExtra("toType");
        Log.e(TAG,"===toType==="+toType);
        toType = TextUtils.isEmpty(toType) ? "" : toType;
        if (toType.equals("join")) {
            // isstate guards the setup so that vibration and ringtone start only once, even if
            // "join" is sent again.
            if (!isstate) {//只在第一次加入时读取震动和铃声设置
                isstate = true;
                boolean enableVibrator = intent.getBooleanExtra("enableVibrator", false);
                boolean enableAudio = intent.getBooleanExtra("enableAudio", false);
                String AudioPath = intent.getStringExtra("AudioPath");
                endTime = intent.getIntExtra("endTime", 0);//设置多少秒结束通话，0为不限制时间
                isCalls = intent.getBooleanExtra("isCalls", false);
                // Vibration starts when "enableVibrator" is false or missing, and the ringtone
                // below follows the same rule with "enableAudio".
                if (!enableVibrator) {
                    //震动
                    permissionStatus.setVibrator(this);
                }
                if (!enableAudio) {
                    permissionStatus.player(this, AudioPath);
                }
            }
            // Expects a listener registered through setState(...) before the first "join"; it is
            // called on every join, not only the first.
            setState.join();
        } else
        if (toType.equals("stopPlay")) {
            stopPlayer();
        } else
        if (toType.equals("exitRoom")) {
            // stopSelf leads to onDestroy, which exits the room and cleans up.
            stopSelf();
        }else if (toType.equals("showFloatingView")) {
            iscallPageSate = intent.getBooleanExtra("iscallPageSate", false);
            time = intent.getStringExtra("time");
            isjoin = intent.getBooleanExtra("isjoin", false);
            minWinText = intent.getStringExtra("minWinText");
            callType = intent.getIntExtra("callType", 0);
            OneUserId = intent.getStringExtra("OneUserId");
            showFloatingView(iscallPageSate,time,isjoin,minWinText,callType,OneUserId);
        }else if (toType.equals("dismissFloatingView")) {
            dismissFloatingView();
        }
        // Not restarted after its process is killed: the call is gone, and a restart has no intent.
        return START_NOT_STICKY;
    }

    /**
     * Does nothing unless FloatingService reports it is running; when it is, a local broadcast
     * tells it to hide, and then the service is stopped.
     */
    private void dismissFloatingView(){
        if (FloatingService.isStart) {
            LocalBroadcastManager.getInstance(VideoService.this).sendBroadcast(new Intent(FloatingService.ACTION_DISMISS_FLOATING));
            stopService(new Intent(this, FloatingService.class));
        }
    }

    /**
     * Writes layout choices into FloatingService's static fields before showing it. A joined call
     * off the call page gets typefloat 1, or 0 when callType is 3; every other case gets typefloat
     * 3. The time text is copied only when joined.
     */
    private void showFloatingView(boolean iscallPageSate,String time,boolean isjoin,String minWinText,int callType,String OneUserId) {
        FloatingService.typeid = 1;
        FloatingService.setTRTCCloud(trtcCloud, OneUserId, minWinText);
        FloatingService.typeState = iscallPageSate;
        if (!iscallPageSate && isjoin) {
            if (callType != 3) {
                FloatingService.typefloat = 1;
            } else {
                FloatingService.typeid = 1;
                FloatingService.typefloat = 0;
            }
        } else {
            FloatingService.typefloat = 3;
        }
        if (isjoin)
            FloatingService.timeText = time;
        // After 300 ms, a FloatingService that is already running is told to show again by
        // broadcast; otherwise the service is started. Its static fields are set before either
        // happens.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (FloatingService.isStart) {
                    Intent intent = new Intent(FloatingService.ACTION_SHOW_FLOATING);
                    LocalBroadcastManager.getInstance(VideoService.this).sendBroadcast(intent);
                } else
                    startService(new Intent(VideoService.this, FloatingService.class));
            }
        }, 300);
    }
    /**
     * Static callback used by the "join" command; setState(...) replaces it.
     */
    public static OnsetState setState;


    private boolean isstate = false;

    /**
     * Teardown order: stop the ringtone and vibration, leave the room and stop video, dismiss the
     * window, cancel the timer and unregister the close receiver.
     */
    @Override
    public void onDestroy() {
        Log.e(TAG,"===停止服务====");
        stopPlayer();
        trtcCloud.exitRoom();
        trtcCloud.stopAllRemoteView();//停止订阅远端视频
        trtcCloud.stopLocalPreview();//停止摄像头预览
        // trtcCloud is cleared after exitRoom, so any later sendCallTime tick would have no
        // instance; the timer is therefore cancelled in this same method.
        trtcCloud = null;
        dismissFloatingView();
        if (null != timeHandler) {
            timeHandler.removeCallbacks(runnable);
        }
        TRTCMainActivity_OneByOneVideo.isjoin=false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(videoReceiver);
    }

    /**
     * Gets the SDK's shared TRTCCloud, attaches the listener and hands the instance to
     * TRTCCloudClass for other code to use.
     */
    @Override
    public void onCreate() {
        trtcListener = new TRTCCloudListenerImpl();
        //TRTCCloud
        trtcCloud = TRTCCloud.sharedInstance(this);
        trtcCloud.setListener(trtcListener);
        permissionStatus = new PermissionStatus();

        TRTCCloudClass.setTrtcCloud(trtcCloud);

        videoReceiver = new VideoReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // The receiver listens for "trtc_close-<package>" so a close request can be sent to this
        // service by local broadcast.
        intentFilter.addAction("trtc_close-" + getPackageName());
        LocalBroadcastManager.getInstance(this).registerReceiver(videoReceiver, intentFilter);
    }

    /**
     * Called when a remote user enters, when a "stopPlay" command arrives and in onDestroy.
     */
    private void stopPlayer() {
        //停止所有震动和声音
        permissionStatus.stop();

        permissionStatus.cancelVibrator();
    }


    public static void setState(OnsetState setState) {
        VideoService.setState = setState;
    }

    public interface OnsetState {

        void join();
    }

    //============================通话计时================================
    private String timeMsg = "00:00";

    //计时任务
    static Handler timeHandler = new Handler();//计时
    /**
     * Set when a remote user enters, and every tick measures from it; it is static, so it is
     * shared by all instances.
     */
    static Date beginDate = null; // 记录开始时间
    /**
     * Reposts itself every 1000 ms until removeCallbacks is called, either when the time limit is
     * reached or in onDestroy.
     */
    Runnable runnable = new Runnable() {
        public void run() {
            Date endDate = new Date(); // 记录结束时间
            sendCallTime(beginDate, endDate);
            timeHandler.postDelayed(this, 1000);
        }
    };

    /**
     * 用于本地主动通话时间回调
     * beginDate 开始时间
     * endDate 结束时间
     */
    private void sendCallTime(Date beginDate, Date endDate) {
        // Both dates go through a string and back, so the difference is in whole seconds and
        // milliseconds are dropped.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long diff = 0;
        try {
            Date d1 = format.parse(datetimeToString(beginDate));
            Date d2 = format.parse(datetimeToString(endDate));

            diff = d2.getTime() - d1.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (java.text.ParseException e) {
            e.printStackTrace();
        }
        // Splits diff into days, hours, minutes and seconds. Example: diff 3725000 ms gives 0
        // days, 1 hour, 2 minutes and 5 seconds (3725 - 3600 - 120).
        long days = diff / (1000 * 60 * 60 * 24);
        long hours = (diff - days * (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
        long min = (diff - days * (1000 * 60 * 60 * 24) - hours * (1000 * 60 * 60)) / (1000 * 60);
        long sencond = diff / 1000 - days * 24 * 60 * 60 - hours * 60 * 60 - min * 60;
        // The first field is total minutes, not minutes within the hour, so 3725000 ms prints as
        // "62:05" and 100 minutes as "100:00".
        String time = new Formatter().format("%02d:%02d", diff / (1000 * 60), sencond).toString();
        // 把计时作为自定义消息（id 为 1）发送给对方
        //单向只有自己计时
        trtcCloud.sendCustomCmdMsg(1, time.getBytes(), false, false);
        // setTimeShow may call stopSelf when the limit is reached; the send above has already
        // happened.
        setTimeShow(time);
        //设置全局timeMsg
        timeMsg = time;
        // Sent as a global broadcast, using the same "onRecvCustomCmdMsg" state that is used for
        // times received from the peer.
        Intent intent = new Intent("CallState-" + getPackageName());
        intent.putExtra("state", "onRecvCustomCmdMsg");//返回消息
        intent.putExtra("msg", time);
        sendBroadcast(intent);
    }

    private static String datetimeToString(Date mDate) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(mDate);
    }

    /**
     * 设置通话时间
     */
    private void setTimeShow(String time) {
        // Expects "min:sec" as built by sendCallTime. "62:05" gives 5 + 62 * 60 = 3725 seconds.
        String[] split = time.split(":");
        int mTimeShow = Integer.parseInt(split[1]) + Integer.parseInt(split[0]) * 60;
        // With endTime 4000 and 3725 elapsed, 275 seconds remain and the window shows "04:35".
        // With endTime 3600, the result is -125, so the call ends.
        if (endTime > 0) {
            //计算结束剩余时间
            int mEndTime = endTime - mTimeShow;
            //计算结束
            if (mEndTime <= 0) {
                timeHandler.removeCallbacks(runnable);
                //时间到结束通话事件
                JSONObject data = new JSONObject();
                data.put("code", 102);
                data.put("msg", "倒计时通话到时结束");
                data.put("time", time);
                // timeMsg still holds the previous tick's text here, because sendCallTime assigns
                // it only after this call.
                Plug.setRteurn(102, timeMsg, data);
                stopSelf();
                return;
            }
            //设置剩余时间
            int min = mEndTime / 60;
            int sec = mEndTime % 60;
            FloatingService.setUpdateTime(new Formatter().format("%02d:%02d", min, sec).toString());
        } else {
            //设置通话时间
            FloatingService.setUpdateTime(time);
        }

        // Code 101 is reported on every tick, except on the tick that ends the call through the
        // limit, since that path returns early.
        JSONObject data = new JSONObject();
        data.put("code", 101);
        data.put("msg", "正在通话时长");
        data.put("time", mTimeShow);
        data.put("timeMsg", time);
        Plug.setRteurn(101, time, data);
    }


    /**
     * 腾讯云事件监听类
     */
    class TRTCCloudListenerImpl extends TRTCCloudListener implements TRTCCloudListener.TRTCVideoRenderListener {

        /**
         * In TRTC, a positive result is the time taken to enter the room in milliseconds; any
         * other value is reported to Plug as code 11 instead of 2.
         */
        @Override
        public void onEnterRoom(long result) {
            Intent intent = new Intent("CallState-" + getPackageName());
            intent.putExtra("state", "onEnterRoom");//加入房间状态
            intent.putExtra("elapsed", result);
            sendBroadcast(intent);
            if (result > 0) {
                Plug.setRteurn(2, timeMsg, null);
            } else {
                Plug.setRteurn(11, timeMsg, null);
            }
        }

        @Override
        public void onExitRoom(int reason) {
            Intent intent = new Intent("CallState-" + getPackageName());
            intent.putExtra("state", "onExitRoom");//房间退出
            intent.putExtra("reason", reason);
            sendBroadcast(intent);
        }

        @Override
        public void onError(int errCode, String errMsg, Bundle extraInfo) {
            Intent intent = new Intent("CallState-" + getPackageName());
            intent.putExtra("state", "onError");//错误
            intent.putExtra("errCode", errCode);
            intent.putExtra("errMsg", errMsg);
            sendBroadcast(intent);
        }

        @Override
        public void onWarning(int warningCode, String warningMsg, Bundle extraInfo) {
            Log.d(TAG, "sdk callback onWarning");
        }

        @Override
        public void onRemoteUserEnterRoom(String userId) {//有用户加入房间
            // The static flag on TRTCMainActivity_OneByOneVideo is also read by
            // onUserVideoAvailable to decide whether the floating window is rebuilt.
            isjoin = true;
            TRTCMainActivity_OneByOneVideo.isjoin=true;
            OneUserId = userId;
            Intent intent = new Intent("CallState-" + getPackageName());
            intent.putExtra("state", "onRemoteUserEnterRoom");
            intent.putExtra("userId", userId);
            sendBroadcast(intent);
            //停止播放
            stopPlayer();

            if (isCalls) {
                //开始计时
                beginDate = new Date();
                // Removing any pending tick first keeps a single timer chain, even if a remote
                // user enters more than once.
                timeHandler.removeCallbacks(runnable);
                timeHandler.postDelayed(runnable, 1000);//每秒执行一次runnable
            }

            Plug.setRteurn(4, timeMsg, null);
        }

        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {//有用户离开房间
            // A remote user leaving ends this call: Plug gets code 3, and then the service stops.
            isjoin = false;
            TRTCMainActivity_OneByOneVideo.isjoin=false;
            FloatingService.isbackpage=false;
            Intent intent = new Intent("CallState-" + getPackageName());
            intent.putExtra("state", "onRemoteUserLeaveRoom");
            intent.putExtra("userId", userId);
            intent.putExtra("reason", reason);
            sendBroadcast(intent);

            Plug.setRteurn(3, timeMsg, null);
            stopSelf();
        }

        @Override
        public void onRecvCustomCmdMsg(String userId, int cmdId, int seq, byte[] message) {//接收到对方发送的CMD消息
            // Payloads "bg" and "af" are forwarded as an "onBg" state; any other payload is
            // treated as the peer's "min:sec" timer text.
            String time = new String(message);
            if (time.equals("bg") || time.equals("af")) {
                Intent intent = new Intent("CallState-" + getPackageName());
                intent.putExtra("state", "onBg");
                intent.putExtra("msg", time);
                sendBroadcast(intent);
                return;
            }
            // Timer text from the peer is stored and shown before it is checked, so a badly
            // formatted payload is still displayed.
            timeMsg = time;
            FloatingService.setUpdateTime(time);
            Intent intent = new Intent("CallState-" + getPackageName());
            intent.putExtra("state", "onRecvCustomCmdMsg");//返回消息
            intent.putExtra("msg", time);
            sendBroadcast(intent);

            String[] split = time.split(":");
            // Payloads without a colon, or with parts that are not numbers, stop here without a
            // report to Plug.
            if (split.length < 2) {
                return;
            }
            int mTimeShow;
            try {
                mTimeShow = Integer.parseInt(split[1].trim()) + Integer.parseInt(split[0].trim()) * 60;
            } catch (NumberFormatException e) {
                Log.w(TAG, "onRecvCustomCmdMsg: unexpected time format");
                return;
            }
            JSONObject data = new JSONObject();
            data.put("code", 101);
            data.put("msg", "正在通话时长");
            data.put("time", mTimeShow);
            data.put("timeMsg", time);
            Plug.setRteurn(101, time, data);
            // Applies the same limit rule as setTimeShow, but based on the peer's time, so the
            // receiving side also stops when the limit is reached.
            if (endTime > 0) {
                //计算结束剩余时间
                int mEndTime = endTime - mTimeShow;
                //计算结束
                if (mEndTime <= 0) {
                    //时间到结束通话事件
                    data = new JSONObject();
                    data.put("code", 102);
                    data.put("msg", "倒计时通话到时结束");
                    data.put("time", time);
                    Plug.setRteurn(102, timeMsg, data);
                    stopSelf();
                }
            }
        }

        @Override
        public void onUserVideoAvailable(String userId, final boolean available) {//有用户是否开启摄像头
            Intent intent = new Intent("CallState-" + getPackageName());
            intent.putExtra("state", "onUserVideoAvailable");
            intent.putExtra("userId", userId);
            intent.putExtra("available", available);
            sendBroadcast(intent);
            // The window is rebuilt only when FloatingService is running, iosbg is false and the
            // static isjoin is true.
            if (FloatingService.isStart) {
                if (TRTCMainActivity_OneByOneVideo.iosbg) {
                    return;
                }
                if (TRTCMainActivity_OneByOneVideo.isjoin) {
                    dismissFloatingView();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // After the window is dismissed, a 500 ms delay passes before it is
                            // shown again; callType becomes 2 for available video and 3 otherwise,
                            // which changes typefloat.
                            callType = available ? 2 : 3;
                            showFloatingView(iscallPageSate, time, isjoin, minWinText, callType, OneUserId);
                        }
                    }, 500);
                }
            }
        }

        @Override
        public void onNetworkQuality(TRTCCloudDef.TRTCQuality localQuality, ArrayList<TRTCCloudDef.TRTCQuality> remoteQuality) {

        }

        @Override
        public void onRenderVideoFrame(String userId, int streamType, TRTCCloudDef.TRTCVideoFrame frame) {

        }
    }

    /**
     * Handles "trtc_close-<package>" broadcasts registered in onCreate; only the state "close"
     * reports code 8 and stops the service.
     */
    class VideoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra("state");
            if ("close".equals(state)) {
                Plug.setRteurn(8, timeMsg, null);
                stopSelf();
            }
        }
    }

}
