/*
 * Runs a one-to-one TRTC audio call as an unbound Android service that is driven by start intents
 * whose toType extra picks an action: join, exit, route audio, mute, or show or hide the floating
 * window. Engine callbacks are forwarded as "CallState-" plus package broadcasts and reported
 * through Plug.setRteurn. When the remote user joins, the ringing stops, and on the side with
 * isCalls set a one-second timer sends the elapsed "mm:ss" to the peer as a custom command. The
 * peer parses that text in onRecvCustomCmdMsg, so both sides share one clock and enforce endTime.
 * Each stopSelf path ends in onDestroy, which tears down the engine, the floating window, the
 * timer and the receiver.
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

public class VoiceService extends Service {

    private String TAG = VoiceService.class.getSimpleName();
    private PermissionStatus permissionStatus;
    private TRTCCloudDef.TRTCParams trtcParams;
    private TRTCCloud trtcCloud;
    /**
     * Taken from the join intent; only when true does onRemoteUserEnterRoom start the local timer
     * that sends time messages.
     */
    private boolean isCalls;
    /**
     * Call limit in seconds from the join intent; 0 or less means no limit. It is compared against
     * mm*60+ss of the elapsed time.
     */
    private int endTime;
    private TRTCCloudListenerImpl trtcListener;
    private VoiceReceiver voiceReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // The listener is attached to the shared engine before any room is entered, so no early
        // callback is missed.
        trtcListener = new TRTCCloudListenerImpl();
        trtcCloud = TRTCCloud.sharedInstance(this);
        trtcCloud.setListener(trtcListener);
        permissionStatus = new PermissionStatus();
        voiceReceiver = new VoiceReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("trtc_close-" + getPackageName());
        // Registered here and unregistered in onDestroy; a local receiver, so only this app's close
        // broadcast reaches it.
        LocalBroadcastManager.getInstance(this).registerReceiver(voiceReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        // Ringing and vibration stop first; the engine then leaves the room, and the listener and
        // engine references are dropped.
        stopPlayer();
        if (trtcCloud != null) {
            trtcCloud.exitRoom();
            trtcListener = null;
            trtcCloud = null;
        }
        dismissFloatingView();
        // Removing the pending tick keeps the runnable from calling sendCallTime, which uses
        // trtcCloud, after it has been set to null.
        if(timeHandler!=null){
            timeHandler.removeCallbacks(runnable);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(voiceReceiver);
    }

    private void stopPlayer() {
        if (permissionStatus != null) {
            permissionStatus.stop();
            permissionStatus.cancelVibrator();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent is expected to carry toType; a value that matches no branch below
        // does nothing.
        String toType = intent.getStringExtra("toType");
        if (toType.equals("join")) {
            int sdkAppId = intent.getIntExtra("sdkAppId", 0);
            int roomId = intent.getIntExtra("roomId", 0);
            String userId = intent.getStringExtra("userId");
            String userSig = intent.getStringExtra("userSig");
            String strRoomId = intent.getStringExtra("strRoomId");
            endTime = intent.getIntExtra("endTime", 0);
            isCalls = intent.getBooleanExtra("isCalls", false);
            boolean enableVibrator = intent.getBooleanExtra("enableVibrator", false);
            boolean enableAudio = intent.getBooleanExtra("enableAudio", false);
            String audioPath = intent.getStringExtra("AudioPath");
            // A null or empty privateMapKey becomes "".
            String privateMapKey = TextUtils.isEmpty(intent.getStringExtra("privateMapKey"))? "" : intent.getStringExtra("privateMapKey");
            // A non-empty strRoomId takes precedence: with "abc" the string-room constructor is
            // used, and otherwise the numeric roomId is used, which is 0 when absent.
            if(!TextUtils.isEmpty(strRoomId)){
                trtcParams = new TRTCCloudDef.TRTCParams(sdkAppId,userId,userSig,strRoomId, privateMapKey, "");
            }else {
                trtcParams = new TRTCCloudDef.TRTCParams(sdkAppId,userId,userSig,roomId, privateMapKey, "");
            }
            // The separate isCall flag decides entry: when it is false or absent, the microphone
            // starts at speech quality and the room is entered in the audio-call scene; when it is
            // true, trtcParams is only stored.
            if(!intent.getBooleanExtra("isCall",false)){
                trtcCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_SPEECH);
                trtcCloud.enterRoom(trtcParams, TRTCCloudDef.TRTC_APP_SCENE_AUDIOCALL);
            }
            // Alerts run only when isbtu is false; a false enableVibrator starts vibration, and a
            // false enableAudio plays the file at AudioPath.
            if (!intent.getBooleanExtra("isbtu",false)) {
                if (!enableVibrator) { //是否震动
                    permissionStatus.setVibrator(this);
                }
                if (!enableAudio) {
                    permissionStatus.player(this, audioPath);
                }
            }
        } else if (toType.equals("exitRoom")) {
            // stopSelf leads to onDestroy, which performs all cleanup.
            stopSelf();
        }else if (toType.equals("setAudioRoute")){
            boolean route = intent.getBooleanExtra("route",false);
            // A route of false selects the speaker, and true selects the earpiece.
            if(!route){
                trtcCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER);
            }else {
                trtcCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE);
            }
        }else if (toType.equals("muteLocalAudio")){
            boolean mute = intent.getBooleanExtra("mute",false);
            trtcCloud.muteLocalAudio(mute);
        }else if (toType.equals("showFloatingView")){//显示窗口
            showFloatingView(intent.getBooleanExtra("iscallPageSate",false),intent.getStringExtra("time"),intent.getBooleanExtra("isjoin",false),intent.getStringExtra("minWinText"));
        }else if (toType.equals("dismissFloatingView")) {//关闭窗口
            dismissFloatingView();
        }
        // Not restarted after its process is killed: the call is gone, and a restart has no intent.
        return START_NOT_STICKY;
    }


    /**
     * Acts only while FloatingService reports itself started: it broadcasts the dismiss action,
     * then stops that service.
     */
    private void dismissFloatingView() {
        if (FloatingService.isStart) {
            LocalBroadcastManager.getInstance(VoiceService.this).sendBroadcast(new Intent(FloatingService.ACTION_DISMISS_FLOATING));
            stopService(new Intent(this, FloatingService.class));
        }
    }

    /**
     * 显示悬浮窗
     */
    private void showFloatingView(boolean typeState,String timeText,boolean isJoin,String minWinText) {
        // FloatingService's static fields are filled before it is shown, so it reads them whether
        // it is started now or already running.
        FloatingService.typeid = 2;
        FloatingService.typefloat = 0;
        FloatingService.typeState = typeState;
        FloatingService.setTRTCCloud(null,"",minWinText);
        // The shown time is replaced only for a joined call; otherwise the previous timeText
        // stays.
        if(isJoin) { //加入进来的小窗口显示
            FloatingService.timeText = timeText;
        }
        // A running FloatingService is told to show itself by local broadcast, and otherwise it is
        // started.
        if (FloatingService.isStart) {
            Intent intent = new Intent(FloatingService.ACTION_SHOW_FLOATING);
            LocalBroadcastManager.getInstance(VoiceService.this).sendBroadcast(intent);
        } else {
            startService(new Intent(this, FloatingService.class));
        }
    }


    /**
     * Each forwarding callback sends a "CallState-" plus package intent with a state extra through
     * Context.sendBroadcast, not the local manager that the close receiver uses.
     */
    class TRTCCloudListenerImpl extends TRTCCloudListener implements TRTCCloudListener.TRTCVideoRenderListener {

        @Override
        public void onRenderVideoFrame(String userId, int streamType, TRTCCloudDef.TRTCVideoFrame frame) {
        }

        @Override
        public void onEnterRoom(long elapsed) {
            Intent intent = new Intent("CallState-" + getPackageName());
            intent.putExtra("state", "onEnterRoom");
            intent.putExtra("elapsed", elapsed);
            sendBroadcast(intent);
            // A positive elapsed value is reported with code 2, and zero or a negative value with
            // code 11; both carry the last time text.
            if (elapsed > 0) {
                Plug.setRteurn(2, timeMsg, null);
            } else {
                Plug.setRteurn(11, timeMsg, null);
            }
        }

        @Override
        public void onExitRoom(int reason) {
            Intent intent = new Intent("CallState-" + getPackageName());
            intent.putExtra("state", "onExitRoom");
            intent.putExtra("reason", reason);
            sendBroadcast(intent);
        }

        @Override
        public void onError(int errCode, String errMsg, Bundle extraInfo) {
            Intent intent = new Intent("CallState-" + getPackageName());
            intent.putExtra("state", "onError");
            intent.putExtra("errCode", errCode);
            intent.putExtra("errMsg", errMsg);
            sendBroadcast(intent);
        }

        @Override
        public void onWarning(int warningCode, String warningMsg, Bundle extraInfo) {
            Log.d(TAG, "sdk callback onWarning");
        }

        @Override
        public void onRemoteUserEnterRoom(String userId) {
            Intent intent = new Intent("CallState-" + getPackageName());
            intent.putExtra("state", "onRemoteUserEnterRoom");
            intent.putExtra("userId", userId);
            sendBroadcast(intent);
            // Ringing ends as soon as the peer arrives.
            stopPlayer();
            if(isCalls){
                // The start time is reset and any pending tick is removed before reposting, so
                // repeated joins never run two timers; the first tick comes one second later.
                beginDate = new Date();
                timeHandler.removeCallbacks(runnable);
                timeHandler.postDelayed(runnable,1000);
            }
            Plug.setRteurn(4, timeMsg, null);
        }

        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            FloatingService.isbackpage = false;
            Intent intent = new Intent("CallState-" + getPackageName());
            intent.putExtra("state", "onRemoteUserLeaveRoom");
            intent.putExtra("userId", userId);
            intent.putExtra("reason", reason);
            sendBroadcast(intent);
            Plug.setRteurn(3, timeMsg, null);
            // The remote user leaving ends this side's call as well.
            stopSelf();
        }

        @Override
        public void onNetworkQuality(TRTCCloudDef.TRTCQuality localQuality, ArrayList<TRTCCloudDef.TRTCQuality> remoteQuality) {

        }

        @Override
        public void onRecvCustomCmdMsg(String userId, int cmdId, int seq, byte[] message) {
            // Text "bg" or "af" is forwarded as an onBg state; anything else is treated as the
            // peer's "mm:ss" clock.
            String msg = new String(message);
            if(msg.equals("bg") || msg.equals("af")){
                Intent intent = new Intent("CallState-" + getPackageName());
                intent.putExtra("state", "onBg");
                intent.putExtra("msg", msg);
                sendBroadcast(intent);
            }else {
                // Text that does not split into two integer parts is ignored; "03:15" gives mm 3
                // and se 15.
                String[] times = msg.split(":");
                if (times.length != 2) {
                    return;
                }
                int se;
                int mm;
                try {
                    se = Integer.parseInt(times[1].trim());
                    mm = Integer.parseInt(times[0].trim());
                } catch (NumberFormatException e) {
                    return;
                }
                timeMsg = msg;
                FloatingService.setUpdateTime(msg);
                Intent intent = new Intent("CallState-" + getPackageName());
                intent.putExtra("state", "onRecvCustomCmdMsg");
                intent.putExtra("msg", msg);
                sendBroadcast(intent);
                // Continuing "03:15": syncTime is 3*60+15 = 195 seconds.
                int syncTime = (mm*60)+se;
                JSONObject jsonObject1 = new JSONObject();
                jsonObject1.put("code", 101);
                jsonObject1.put("msg", "正在通话时长");
                jsonObject1.put("time", syncTime);
                jsonObject1.put("timeMsg",msg);
                Plug.setRteurn(101,msg,jsonObject1);
                // With endTime 180, sysc is 180-195 = -15, so code 102 is reported and the service
                // stops.
                if(endTime>0){
                    int sysc = endTime - syncTime;
                    if(sysc<=0){
                        JSONObject jsonObject2 = new JSONObject();
                        jsonObject2.put("code", 102);
                        jsonObject2.put("msg", "倒计时通话到时结束");
                        jsonObject2.put("time", msg);
                        Plug.setRteurn(102, timeMsg, jsonObject2);
                        stopSelf();
                    }
                }
            }

        }
    }
    /**
     * Static, so the handler and start time are shared by every instance of this service.
     */
    static Handler timeHandler = new Handler();
    static Date beginDate = null;
    /**
     * Each tick reports the elapsed time and reschedules itself one second later; it stops only
     * when removed in onDestroy, in onRemoteUserEnterRoom, or in setTimeShow at the limit.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            Date endDate= new Date();
            sendCallTime(beginDate,endDate);
            timeHandler.postDelayed(this,1000);
        }
    };

    /**
     * Last elapsed or received time text, which is passed along with most Plug.setRteurn reports.
     */
    private String timeMsg = "00:00";
    /**
     * Both dates are formatted and reparsed at whole-second precision, which drops milliseconds:
     * 10:00:00.900 and 10:01:02.100 become a diff of 62000 ms, giving "01:02". sec is the
     * remainder within the minute.
     */
    private void sendCallTime(Date date1, Date date2){
        long diff = 0,hour = 0,min = 0,sec = 0;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date d1 = df.parse(datetimeToString(date1));
            Date d2 = df.parse(datetimeToString(date2));
            diff = d2.getTime() - d1.getTime();
            long days = diff / (1000 * 60 * 60 * 24);
            hour = (diff / (1000 * 60 * 60)) - days*24;
            min = ((diff / (60 * 1000)) - days*24*60 - hour*60);
            sec = diff/1000-days*24*60*60-hour*60*60-min*60;
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (java.text.ParseException e) {
            e.printStackTrace();
        }
        // Whole minutes and seconds: 1:02:03 shows as "62:03".
        String timeStr = new Formatter().format("%02d:%02d", diff / (60 * 1000), sec).toString();
        // Sent with command id 1, unreliable and unordered; the peer handles it in
        // onRecvCustomCmdMsg.
        trtcCloud.sendCustomCmdMsg(1,timeStr.getBytes(),false,false);//发送信息
        // setTimeShow runs before timeMsg is updated, so a 102 report from it carries the previous
        // tick's text.
        setTimeShow(timeStr);
        timeMsg=timeStr;
        Intent intent = new Intent("CallState-" + getPackageName());
        intent.putExtra("state", "onRecvCustomCmdMsg");
        intent.putExtra("msg", timeMsg);
        sendBroadcast(intent);
    }

    private static String datetimeToString(Date time){
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time);

    }

    /**
     * With endTime 120 and "01:30", syncTime is 90 and sysc is 30, so the floating window shows
     * the remaining "00:30". Without a limit it shows the elapsed text. At or past the limit the
     * timer stops, code 102 is reported, and the service ends.
     */
    private void setTimeShow(String timeStr){
        String[] times = timeStr.split(":");
        int se = Integer.parseInt(times[1]);
        int mm = Integer.parseInt(times[0]);
        int syncTime = (mm*60)+se;
        if(endTime>0){
            int sysc = endTime - syncTime;
            if(sysc<=0){
                timeHandler.removeCallbacks(runnable);
                JSONObject jsonObject1 = new JSONObject();
                jsonObject1.put("code", 102);
                jsonObject1.put("msg", "倒计时通话到时结束");
                jsonObject1.put("time", timeStr);
                Plug.setRteurn(102, timeMsg, jsonObject1);
                stopSelf();
                return;
            }
            int sec = sysc % 60;
            int min = (sysc - sec) / 60;
            // This local timeMsg hides the field, so the field keeps the elapsed text.
            String timeMsg = new Formatter().format("%02d:%02d", min, sec).toString();
            FloatingService.setUpdateTime(timeMsg);
        }else {
            FloatingService.setUpdateTime(timeStr);
        }
        JSONObject jsonObject1 = new JSONObject();
        jsonObject1.put("code", 101);
        jsonObject1.put("msg", "正在通话时长");
        jsonObject1.put("time", syncTime);
        jsonObject1.put("timeMsg",timeStr);
        Plug.setRteurn(101,timeStr,jsonObject1);
    }

    /**
     * A "close" state reports code 8 with the last time text and ends the service.
     */
    class VoiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra("state");
            if ("close".equals(state)){
                Plug.setRteurn(8, timeMsg, null);
                stopSelf();
            }
        }
    }

}
