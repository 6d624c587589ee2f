/*
 * Shows a one-to-one audio call, sending every room action to VoiceService as a toType command and
 * redrawing from the CallState and local close/tip broadcasts. The static step moves from ringing
 * or waiting to calling when the remote user enters, and show() derives every button's visibility
 * and the status text from step, time, muted and handsFree. The stored call intent and static
 * state let a page recreated from the floating window resume the same call without sending join
 * again. The protected hooks isRinging, onRemoteEnter, showFloat and hideFloat are called from
 * onCreate, the receiver, minimize and comeBack.
 */
package com.quanovex.uni_tencent_call;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

/**
 * 一对一语音通话页面
 * 通话由 VoiceService 负责（进房、铃声、计时、上报），本页面只发命令并显示它广播的状态。
 * 通话状态放在静态字段里，页面从悬浮窗（istask）重新创建时可以恢复。
 * 样式2（style2.VoiceOneByOneActivity）继承本页面，只改写 protected 方法。
 */
public class TRTCMainActivity_OneByOneVoice extends Activity implements View.OnClickListener {

    /**
     * Values for step.
     */
    protected static final int RINGING = 0, WAITING = 1, CALLING = 2;
    protected static int step;              // 0 响铃中，1 等待对方，2 通话中
    protected static String remoteId;       // 对方 userId
    protected static String time;           // 通话时间 mm:ss，未收到前为 null
    private static Intent callIntent;       // 本次通话的参数
    /**
     * Reset to false on each new call; the service applies the real mute and route, and the page
     * keeps these only for the selected state.
     */
    private static boolean muted, handsFree;

    private JSONObject btu;
    private View back;
    private TextView status, tip, reject, accept, hangUp, mute, speaker;

    /**
     * String.valueOf turns a missing state into "null", which matches no case, so such intents are
     * ignored.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msg = intent.getStringExtra("msg");
            switch (String.valueOf(intent.getStringExtra("state"))) {
                case "onEnterRoom":
                    // An elapsed value of 0 or less counts as failure, and end() tells the service
                    // to exit the room.
                    if (intent.getLongExtra("elapsed", 0) <= 0) {//进房失败
                        end();
                    }
                    break;
                case "onExitRoom":
                case "onRemoteUserLeaveRoom":
                // "close" comes from the local trtc_close broadcast.
                case "close":
                    finish();
                    break;
                case "onRemoteUserEnterRoom"://对方进入，开始通话
                    onRemoteEnter(intent.getStringExtra("userId"));
                    break;
                case "onRecvCustomCmdMsg":
                    // This switch has no shared show() call, so each case that changes the display
                    // redraws itself.
                    time = msg;
                    show();
                    break;
                case "tip":
                    tip.setText(msg);
                    tip.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restore happens after system recreation or when the floating window reopened the page
        // with istask.
        boolean restore = savedInstanceState != null || getIntent().getBooleanExtra("istask", false);
        if (restore && callIntent != null) {
            // Restores the original intent so getIntent() and the extras copied by service() stay
            // those of the call.
            setIntent(callIntent);
        } else {
            restore = false;
            callIntent = getIntent();
            // The starting step comes from isRinging, which subclasses can override.
            step = isRinging() ? RINGING : WAITING;
            remoteId = time = null;
            muted = handsFree = false;
        }
        Intent in = getIntent();
        setRequestedOrientation(in.getIntExtra("isorientation", 0) == 1
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_one_by_one_voice);
        status = findViewById(R.id.voice_status);
        tip = findViewById(R.id.voice_tip);
        back = button(R.id.voice_back);
        reject = button(R.id.voice_reject);
        accept = button(R.id.voice_accept);
        hangUp = button(R.id.voice_hangup);
        mute = button(R.id.voice_mute);
        speaker = button(R.id.voice_speaker);

        btu = JSON.parseObject(in.getStringExtra("btuText"));
        // Ringing buttons use the first label and talking toggles the last.
        reject.setText(label("leftButtonText", false));
        mute.setText(label("leftButtonText", true));
        accept.setText(label("rightButtonText", false));
        speaker.setText(label("rightButtonText", true));
        // The back icon shows only when isShowBackIcon is 1, and onBackPressed depends on it.
        back.setVisibility(in.getIntExtra("isShowBackIcon", 0) == 1 ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.voice_name)).setText(in.getStringExtra("username"));
        String avatar = in.getStringExtra("avatar");
        Glide.with(this).load(avatar).placeholder(R.drawable.avater)
                .error(R.drawable.avater).into((RoundImageView) findViewById(R.id.voice_avatar));
        // The backdrop is a separate load of the same avatar; a failed load shows the default
        // drawable.
        RequestBuilder<Drawable> backdrop = Glide.with(this).load(avatar).error(R.drawable.avater);
        if (!in.getBooleanExtra("blurred", false)) {//缩小加载再拉伸，得到虚化背景
            // Loads at 5% of the view size, so stretching it blurs the image.
            backdrop = backdrop.sizeMultiplier(0.05f);
        }
        backdrop.into((ImageView) findViewById(R.id.voice_backdrop));

        IntentFilter filter = new IntentFilter("CallState-" + getPackageName());
        registerReceiver(receiver, filter);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("trtc_close-" + getPackageName()));
        show();
        // Three paths: a restored page only dismisses the float, an already answered call joins at
        // once, and anything else sends a plain join.
        if (restore) {
            comeBack();
        } else if (in.getBooleanExtra("isCall", false) && step != RINGING) {//已在来电窗口接听
            answer();
        } else {//响铃中 VoiceService 只保存房间参数
            startService(service("join"));
        }
    }

    /**
     * 是否以响铃（等待本机接听）状态开始
     */
    protected boolean isRinging() {
        return getIntent().getBooleanExtra("isCall", false);
    }

    /**
     * 对方进入房间，进入通话状态
     */
    protected void onRemoteEnter(String userId) {
        // Stores the remote id and redraws for the talking state.
        remoteId = userId;
        step = CALLING;
        show();
    }

    /**
     * 显示悬浮窗（minWinText 等参数随本次通话的参数一起带给 VoiceService）
     */
    protected void showFloat() {
        // isjoin is true only once the call reached CALLING; iscallPageSate is true while ringing.
        startService(service("showFloatingView").putExtra("iscallPageSate", step == RINGING)
                .putExtra("time", time).putExtra("isjoin", step == CALLING));
    }

    /**
     * 关闭悬浮窗
     */
    protected void hideFloat() {
        startService(service("dismissFloatingView"));
    }

    protected static String callTime() {
        // Gives "00:00" while no time has been received yet.
        return time == null ? "00:00" : time;
    }

    private TextView button(int id) {
        TextView v = findViewById(id);
        v.setOnClickListener(this);
        return v;
    }

    // 第一个标签是响铃时的拒绝/接听，最后一个是通话中的静音/免提
    private String label(String key, boolean last) {
        // Example: "A|B" gives A first and B last, "A" gives A for both, and "|" splits to an
        // empty array, giving "".
        String[] s = btu.getString(key).split("\\|");
        return s.length == 0 ? "" : s[last ? s.length - 1 : 0];
    }

    private Intent service(String toType) {
        // Copies every current extra and adds toType for the service to act on.
        return new Intent(this, VoiceService.class).putExtras(getIntent()).putExtra("toType", toType);
    }

    /**
     * 按状态刷新界面
     */
    private void show() {
        boolean ring = step == RINGING, call = step == CALLING;
        reject.setVisibility(ring ? View.VISIBLE : View.GONE);
        accept.setVisibility(ring ? View.VISIBLE : View.GONE);
        hangUp.setVisibility(ring ? View.GONE : View.VISIBLE);
        // Before the call connects, the single button cancels it.
        hangUp.setText(btu.getString(call ? "hangUpText" : "cancelText"));
        mute.setVisibility(call ? View.VISIBLE : View.GONE);
        speaker.setVisibility(call ? View.VISIBLE : View.GONE);
        mute.setSelected(muted);
        speaker.setSelected(handsFree);
        // Outside a call the status shows wait; in a call it shows prompt until the first time
        // arrives.
        status.setText(!call ? getIntent().getStringExtra("wait")
                : time == null ? getIntent().getStringExtra("prompt") : time);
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
            answer();
        } else if (v == mute) {//静音
            muted = !muted;
            // The service does the actual muting; the flag only drives the button state.
            startService(service("muteLocalAudio").putExtra("mute", muted));
        } else if (v == speaker) {//免提，route 为 false 时走扬声器
            handsFree = !handsFree;
            startService(service("setAudioRoute").putExtra("route", !handsFree));
        }
        show();
    }

    /**
     * 接听：VoiceService 直接进房，不再响铃
     */
    private void answer() {
        // The later putExtra calls override the copied isCall and set isbtu, so the service joins
        // without ringing.
        step = WAITING;
        startService(service("join").putExtra("isCall", false).putExtra("isbtu", true));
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
        showFloat();
        moveTaskToBack(true);
    }

    /**
     * 从悬浮窗返回
     */
    private void comeBack() {
        // Cleared so a later Home press can minimize again.
        FloatingService.isbackpage = false;
        hideFloat();
    }

    @Override
    protected void onNewIntent(Intent intent) {//悬浮窗点击或 Plug 重新打开本页面
        super.onNewIntent(intent);
        // Any new intent brings the call back from the float, whether or not istask is set.
        comeBack();
    }

    @Override
    protected void onUserLeaveHint() {//通话中按 Home 键
        super.onUserLeaveHint();
        // Pressing Home minimizes only while in a call, when no float is already up, and when
        // isshowFloat is 1.
        if (step == CALLING && !FloatingService.isbackpage && getIntent().getIntExtra("isshowFloat", 0) == 1) {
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
        // Cleared so a leftover flag cannot block auto-minimizing on a later call page.
        FloatingService.isbackpage = false;
    }
}
