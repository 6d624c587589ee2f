/*
 * Runs the parent's one-to-one voice call, but shows its minimised floating window through
 * VideoOrVoiceCallService. onCreate binds the service, the connection stores the binder, and
 * showFloat, hideFloat and onRemoteEnter pass work to the service only while a binder is present.
 * onDestroy unbinds. The float's timing comes from the intent's endTime extra and the parent's
 * callTime text.
 */
package com.quanovex.uni_tencent_call.style2;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.quanovex.uni_tencent_call.FloatingService;
import com.quanovex.uni_tencent_call.TRTCMainActivity_OneByOneVoice;
import com.quanovex.uni_tencent_call.widgets.VoiceFloatingView;

/**
 * 样式2的一对一语音通话：通话同一对一语音页面，悬浮窗换成 VideoOrVoiceCallService 的 Style2FloatingView。
 */
public class VoiceOneByOneActivity extends TRTCMainActivity_OneByOneVoice {

    /**
     * This is null until onServiceConnected runs and null again after a disconnect, so every use
     * checks it first.
     */
    private VideoOrVoiceCallService.CallServiceBind binder;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = (VideoOrVoiceCallService.CallServiceBind) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            binder = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BIND_AUTO_CREATE creates the service if it is not already running, so the binding alone
        // brings it up.
        bindService(new Intent(this, VideoOrVoiceCallService.class), connection, BIND_AUTO_CREATE);
    }

    /**
     * fromTo 为 1：已在来电窗口接听，直接进房，不显示响铃状态
     */
    @Override
    protected boolean isRinging() {
        return super.isRinging() && getIntent().getIntExtra("fromTo", 0) != 1;
    }

    /** 没有悬浮窗权限时不显示悬浮窗 */
    @Override
    protected void showFloat() {
        if (binder != null && VoiceFloatingView.canShow(this)) {
            // The fifth argument is 1 while step equals CALLING and 0 otherwise. The time values
            // come from seconds() and endTime(), so the float starts at the current elapsed or
            // remaining time.
            binder.getService().floatShow(getIntent().getStringExtra("avatar"), getIntent().getStringExtra("username"),
                    3, remoteId, step == CALLING ? 1 : 0, seconds(), endTime());
        }
    }

    @Override
    protected void hideFloat() {
        if (binder != null) {
            binder.getService().floatDismiss();
        }
    }

    @Override
    protected void onRemoteEnter(String userId) {
        super.onRemoteEnter(userId);
        if (FloatingService.isbackpage && binder != null) {//最小化时对方进入，悬浮窗开始计时
            binder.getService().hideLoading(userId, seconds(), endTime(), getIntent().getStringExtra("username"));
        }
    }

    private int endTime() {
        // This is 0 when the intent has no endTime extra, and seconds() then counts upward.
        return getIntent().getIntExtra("endTime", 0);
    }

    /**
     * 悬浮窗显示的秒数：已通话时长（分钟可超过 59），设置了 endTime 时为剩余时长
     */
    private int seconds() {
        // callTime() must hold two numeric fields separated by a colon, and the minutes may exceed
        // 59. For example, "75:30" gives 75*60+30 = 4530 seconds. With endTime 5000 the result is
        // 470 remaining; with no endTime it is 4530.
        String[] t = callTime().split(":");
        int s = Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]);
        return endTime() > 0 ? endTime() - s : s;
    }

    @Override
    protected void onDestroy() {
        // This pairs with the bindService in onCreate so the connection does not outlive the
        // screen.
        unbindService(connection);
        super.onDestroy();
    }
}
