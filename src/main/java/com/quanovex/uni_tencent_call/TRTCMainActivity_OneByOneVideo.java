/*
 * Shows a one-to-one video call while VideoService does the ringing, timing and reporting: the
 * page sends it toType commands and reacts to its CallState broadcasts and to the join() callback.
 * The static step decides the whole layout in show(): accepting moves ringing to waiting, and the
 * remote user entering moves the call to talking. Call state lives in static fields, so a page
 * recreated from the floating window or from a saved instance reuses the stored intent and step
 * instead of starting a new call. Minimizing hands the call to the floating window through
 * VideoService, and comeBack binds the local and remote video to this page again.
 */
package com.quanovex.uni_tencent_call;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;

/**
 * 一对一视频通话页面
 * 通话由 VideoService 负责（铃声、计时、上报），本页面负责进房、画面和按钮。
 * 通话状态放在静态字段里，页面被系统回收后从悬浮窗（istask）重新打开时可以恢复。
 */
public class TRTCMainActivity_OneByOneVideo extends Activity implements VideoService.OnsetState, View.OnClickListener {

    private static final String TAG = "OneByOneVideo";
    /**
     * Public so TRTCMainActivity can set the lens before handing off to the floating window.
     */
    public static boolean frontCamera = true;   // 是否前置摄像头
    /**
     * Reset on each new call and passed as isjoin when minimizing.
     */
    public static boolean isjoin;               // 对方是否在房间
    /**
     * Set from onBg broadcasts; true only when msg is "bg".
     */
    public static boolean iosbg;                // 对方是否切到后台

    private static Intent callIntent;           // 本次通话的参数
    private static int step;                    // 0 响铃中，1 等待对方，2 通话中
    private static String remoteId;             // 对方 userId
    /**
     * Filled from custom command messages; callTime falls back to "00:00" while it is null.
     */
    private static String time;                 // 通话时间，未收到前为 null
    /**
     * voice means local video is muted and the preview stopped; speaker starts true on each new
     * call.
     */
    private static boolean voice, muted, speaker, remoteVideo;

    private TRTCCloud trtcCloud;
    private JSONObject btu;
    private TXCloudVideoView bigView, localView;
    private View info, toggles, back;
    private TextView status, tip, reject, accept, hangUp, toVoice, mute, camera, handsFree;

    /**
     * One receiver serves two actions: the local trtc_close broadcast (close or tip) returns
     * early, and every other intent is a CallState event from VideoService followed by show().
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra("state");
            String msg = intent.getStringExtra("msg");
            if (intent.getAction().startsWith("trtc_close-")) {
                if ("close".equals(state)) {
                    finish();
                } else if ("tip".equals(state)) {
                    tip.setText(msg);
                    tip.setVisibility(View.VISIBLE);
                }
                return;
            }
            String userId = intent.getStringExtra("userId");
            switch (state) {
                case "onEnterRoom":
                    // An elapsed value of 0 or less counts as failure, and end() also tells the
                    // service to exit the room.
                    if (intent.getLongExtra("elapsed", 0) <= 0) {//进房失败
                        end();
                    }
                    break;
                case "onExitRoom":
                case "onRemoteUserLeaveRoom":
                    // Either side leaving closes the page.
                    finish();
                    break;
                case "onError":
                    Log.e(TAG, "onError " + intent.getIntExtra("errCode", 0) + " " + intent.getStringExtra("errMsg"));
                    break;
                case "onRemoteUserEnterRoom"://对方进入，开始通话
                    // The remote user entering starts the talking state, which shows the toggles
                    // and switches the button text to hangUpText.
                    remoteId = userId;
                    step = 2;
                    break;
                case "onRecvCustomCmdMsg":
                    time = msg;
                    break;
                case "onBg":
                    iosbg = "bg".equals(msg);
                    break;
                case "onUserVideoAvailable":
                    // remoteVideo also decides, in show, whether the avatar panel covers the big
                    // view.
                    remoteVideo = intent.getBooleanExtra("available", false);
                    if (remoteVideo) {
                        trtcCloud.startRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, bigView);
                    } else {
                        trtcCloud.stopRemoteView(userId);
                    }
                    break;
            }
            show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restore happens either after the system recreated the page or when the floating window
        // reopened it with istask.
        boolean restore = savedInstanceState != null || getIntent().getBooleanExtra("istask", false);
        if (restore && callIntent != null) {
            // setIntent makes every getIntent(), including the extras copied by service(), return
            // the original call parameters.
            setIntent(callIntent);
        } else {
            // With no stored intent this is treated as a new call.
            restore = false;
            callIntent = getIntent();
            // isCall true starts at step 0 with the accept and reject buttons; otherwise the page
            // waits for the other side.
            step = getIntent().getBooleanExtra("isCall", false) ? 0 : 1;
            remoteId = time = null;
            frontCamera = true;
            isjoin = iosbg = voice = muted = remoteVideo = false;
            speaker = true;//视频通话默认扬声器
        }
        Intent in = getIntent();
        setRequestedOrientation(in.getIntExtra("isorientation", 0) == 1
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_one_by_one_video);
        bigView = findViewById(R.id.video_big);
        localView = findViewById(R.id.video_local);
        info = findViewById(R.id.video_info);
        toggles = findViewById(R.id.video_toggles);
        back = findViewById(R.id.video_back);
        status = findViewById(R.id.video_status);
        tip = findViewById(R.id.video_tip);
        reject = button(R.id.video_reject);
        accept = button(R.id.video_accept);
        hangUp = button(R.id.video_hangup);
        toVoice = button(R.id.video_voice);
        mute = button(R.id.video_mute);
        camera = button(R.id.video_camera);
        handsFree = button(R.id.video_speaker);
        back.setOnClickListener(this);

        // btuText must hold leftButtonText, rightButtonText, hangUpText and cancelText, since
        // label and show read them all.
        btu = JSON.parseObject(in.getStringExtra("btuText"));
        // Labels are "|"-separated: position 0 is for the ringing buttons, positions 1 and 2 for
        // the talking toggles.
        reject.setText(label("leftButtonText", 0));
        toVoice.setText(label("leftButtonText", 1));
        mute.setText(label("leftButtonText", 2));
        accept.setText(label("rightButtonText", 0));
        camera.setText(label("rightButtonText", 1));
        handsFree.setText(label("rightButtonText", 2));
        if (in.getBooleanExtra("hideTabVoice", false)) {
            toVoice.setVisibility(View.GONE);
        }
        back.setVisibility(in.getIntExtra("isShowBackIcon", 0) == 1 ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.video_name)).setText(in.getStringExtra("username"));
        Glide.with(this).load(in.getStringExtra("avatar")).placeholder(R.drawable.avater)
                .error(R.drawable.avater).into((RoundImageView) findViewById(R.id.video_avatar));

        // CallState arrives as a global broadcast and close/tip as a local one, both on the same
        // receiver.
        IntentFilter filter = new IntentFilter("CallState-" + getPackageName());
        registerReceiver(receiver, filter);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("trtc_close-" + getPackageName()));
        // Registered as the callback before join is sent, so the service can call join() back.
        VideoService.setState(this);
        show();
        if (restore) {
            // A restored page sends no join; the call keeps running in the service.
            comeBack();
        } else {
            startService(service("join"));
        }
    }

    private TextView button(int id) {
        TextView v = findViewById(id);
        v.setOnClickListener(this);
        return v;
    }

    private String label(String key, int i) {
        // A missing position gives "", so "A|B" leaves the mute label empty.
        String[] s = btu.getString(key).split("\\|");
        return i < s.length ? s[i] : "";
    }

    private Intent service(String toType) {
        // Copies every current extra and adds toType, which tells the service which command to
        // run.
        return new Intent(this, VideoService.class).putExtras(getIntent()).putExtra("toType", toType);
    }

    /**
     * VideoService 收到 join 后回调：本地预览，不在响铃中则进房
     */
    @Override
    public void join() {
        // Takes the shared cloud from TRTCCloudClass; the preview starts even while ringing so the
        // user sees themselves.
        trtcCloud = TRTCCloudClass.getTrtcCloud();
        trtcCloud.startLocalPreview(frontCamera, localView);
        // While ringing, entering the room waits for accept.
        if (step != 0) {
            enterRoom();
        }
    }

    private void enterRoom() {
        // Audio and encoder settings are applied before enterRoom, using the same helpers as the
        // multi-party page.
        trtcCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_DEFAULT);
        TRTCMainActivity.setVideoParams(trtcCloud, getIntent());
        trtcCloud.enterRoom(TRTCMainActivity.roomParams(getIntent()), TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL);
    }

    /**
     * 按状态刷新界面
     */
    private void show() {
        boolean ring = step == 0;
        reject.setVisibility(ring ? View.VISIBLE : View.GONE);
        accept.setVisibility(ring ? View.VISIBLE : View.GONE);
        hangUp.setVisibility(ring ? View.GONE : View.VISIBLE);
        // Before talking, the single button cancels the call.
        hangUp.setText(btu.getString(step == 2 ? "hangUpText" : "cancelText"));
        toggles.setVisibility(step == 2 ? View.VISIBLE : View.GONE);
        // At step 2 the status shows prompt until the first custom message arrives, and the time
        // after that.
        status.setText(step != 2 ? getIntent().getStringExtra("wait")
                : time == null ? getIntent().getStringExtra("prompt") : time);
        bigView.setVisibility(voice ? View.GONE : View.VISIBLE);
        localView.setVisibility(voice ? View.GONE : View.VISIBLE);
        // The avatar panel is visible in voice mode or when the remote camera is off.
        info.setVisibility(voice || !remoteVideo ? View.VISIBLE : View.GONE);
        toVoice.setSelected(voice);
        mute.setSelected(muted);
        camera.setSelected(!frontCamera);
        handsFree.setSelected(speaker);
    }

    @Override
    public void onClick(View v) {
        if (v == reject) {//拒绝接听
            // Reject reports 9 and hang-up reports 1, each with the elapsed time; returning skips
            // show because the page is closing.
            Plug.setRteurn(9, callTime(), null);
            end();
            return;
        } else if (v == hangUp) {//取消或挂断
            Plug.setRteurn(1, callTime(), null);
            end();
            return;
        } else if (v == back) {
            minimize();
            return;
        } else if (v == accept) {//接听
            // Stops the ringtone, then enters the room at step 1; the remote user entering moves
            // the call to step 2.
            startService(service("stopPlay"));
            step = 1;
            enterRoom();
        } else if (v == toVoice) {//切换到语音
            voice = !voice;
            // Sending video and the local preview toggle together.
            trtcCloud.muteLocalVideo(voice);
            if (voice) {
                trtcCloud.stopLocalPreview();
            } else {
                trtcCloud.startLocalPreview(frontCamera, localView);
            }
        } else if (v == mute) {//静音
            muted = !muted;
            trtcCloud.muteLocalAudio(muted);
        } else if (v == camera) {//切换摄像头
            frontCamera = !frontCamera;
            trtcCloud.getDeviceManager().switchCamera(frontCamera);
        } else if (v == handsFree) {//免提
            speaker = !speaker;
            trtcCloud.setAudioRoute(speaker ? TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER : TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE);
        }
        show();
    }

    private String callTime() {
        // Gives "00:00" while no time has been received yet.
        return time == null ? "00:00" : time;
    }

    /**
     * 结束通话：通知服务退房并关闭页面
     */
    private void end() {
        // The service exits the room; the page closes without waiting.
        startService(service("exitRoom"));
        finish();
    }

    /**
     * 最小化到悬浮窗
     */
    private void minimize() {
        // Set first so onUserLeaveHint does not minimize a second time.
        FloatingService.isbackpage = true;
        Intent intent = service("showFloatingView");
        // iscallPageSate is true while ringing; callType 3 marks voice mode, otherwise 2.
        intent.putExtra("iscallPageSate", step == 0);
        intent.putExtra("time", time);
        intent.putExtra("isjoin", isjoin);
        intent.putExtra("minWinText", getIntent().getStringExtra("minWinText"));
        intent.putExtra("callType", voice ? 3 : 2);
        intent.putExtra("OneUserId", remoteId);
        startService(intent);
        moveTaskToBack(true);
    }

    /**
     * 从悬浮窗返回：关闭悬浮窗，画面回到本页面
     */
    private void comeBack() {
        // The floating window is dismissed before the views are bound to this page again.
        startService(service("dismissFloatingView"));
        FloatingService.isbackpage = false;
        trtcCloud = TRTCCloudClass.getTrtcCloud();
        // Null when the service never set the cloud, leaving nothing to bind.
        if (trtcCloud == null) {
            return;
        }
        // Moves the local preview back onto this page's view.
        trtcCloud.updateLocalView(localView);
        if (remoteId != null && remoteVideo) {
            // Restarting binds the remote stream to bigView, and only while the remote video is
            // available.
            trtcCloud.stopRemoteView(remoteId);
            trtcCloud.startRemoteView(remoteId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, bigView);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only istask intents bring the call back from the floating window.
        if (intent.getBooleanExtra("istask", false)) {
            comeBack();
        }
    }

    @Override
    protected void onUserLeaveHint() {//通话中按 Home 键
        super.onUserLeaveHint();
        // Pressing Home minimizes only while talking, when no float is already up, and when
        // isshowFloat is 1.
        if (step == 2 && !FloatingService.isbackpage && getIntent().getIntExtra("isshowFloat", 0) == 1) {
            minimize();
        }
    }

    @Override
    public void onBackPressed() {//返回键不关闭页面，有缩小按钮时最小化
        // When the back icon is hidden, the back key is ignored.
        if (back.getVisibility() == View.VISIBLE) {
            minimize();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        FloatingService.isbackpage = false;
        // Cleared only if this page is still the callback, so a newer page's registration is kept.
        if (VideoService.setState == this) {
            VideoService.setState(null);
        }
    }
}
