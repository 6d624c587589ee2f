/*
 * Shows an incoming-call card across the top of the screen as soon as it is constructed. The
 * constructor fills in the avatar, name, waiting text and call type, wires the clicks, and adds
 * the view to the window manager. A click on reject, accept or anywhere else on the card first
 * removes the window, then calls the matching listener method if one is set. isShow guards the
 * removal so dismiss can be called more than once.
 */
package com.quanovex.uni_tencent_call.widgets;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.quanovex.uni_tencent_call.R;

/**
 * 来电浮窗：构造即显示在屏幕顶部，拒绝、接听、点击卡片都会关闭浮窗并通知监听者。
 * floatStyle 由页面传入，目前不读取其中任何字段。
 */
public class CallFloatingView extends FrameLayout implements View.OnClickListener {
    private final WindowManager mWindowManager;
    /**
     * This is true from the addView in the constructor until the first dismiss, and it keeps
     * removeView from running twice.
     */
    private boolean isShow;
    private OnButtonClickListener mListener;

    public interface OnButtonClickListener {
        void closeButtonClick();
        void acceptButtonClick();
        void linearLayoutClick();
    }

    public CallFloatingView(Context context, String username, String avatar, String wait, int typenum, JSONObject floatStyle) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.call_floating_view, this);
        // The same drawable shows while loading and replaces an avatar that fails to load.
        Glide.with(context).load(avatar).placeholder(R.drawable.avater).error(R.drawable.avater)
                .into((ImageView) findViewById(R.id.call_avatar));
        ((TextView) findViewById(R.id.call_name)).setText(username);
        ((TextView) findViewById(R.id.call_wait)).setText(wait);
        ((TextView) findViewById(R.id.call_type)).setText(typenum == 2 ? R.string.widget_video_call : R.string.widget_voice_call);
        findViewById(R.id.call_reject).setOnClickListener(this);
        findViewById(R.id.call_accept).setOnClickListener(this);
        // The root listener catches taps on the card outside the two buttons, and those taps
        // report linearLayoutClick.
        setOnClickListener(this);
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The card is full width with wrap-content height and top gravity; overlayParams sets the
        // window type and flags.
        mWindowManager.addView(this, VoiceFloatingView.overlayParams(WindowManager.LayoutParams.MATCH_PARENT, Gravity.TOP));
        isShow = true;
    }

    public void setButtonClickListener(OnButtonClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        // The window is removed before the listener check, so the card closes even when no
        // listener is set.
        dismiss();
        if (mListener == null) {
            return;
        }
        if (v.getId() == R.id.call_reject) {
            mListener.closeButtonClick();
        } else if (v.getId() == R.id.call_accept) {
            mListener.acceptButtonClick();
        } else {
            mListener.linearLayoutClick();
        }
    }

    public void dismiss() {
        if (isShow) {
            isShow = false;
            mWindowManager.removeView(this);
        }
    }
}
