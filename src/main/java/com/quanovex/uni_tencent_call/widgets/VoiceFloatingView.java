/*
 * Provides the draggable floating window shown after a call is minimised. The constructor inflates
 * it and prepares its window parameters (start-top gravity, 250 px down) without adding it. show
 * adds it once when overlay drawing is allowed, and dismiss removes it. setForm switches between
 * the video box and the voice icon. onTouchEvent moves the window by the finger's raw deltas and
 * snaps it to the nearer side on release. overlayParams and canShow are also used by
 * CallFloatingView and the style-2 voice screen.
 */
package com.quanovex.uni_tencent_call.widgets;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quanovex.uni_tencent_call.R;
import com.tencent.rtmp.ui.TXCloudVideoView;

/**
 * 通话最小化后的悬浮窗：typefloat 1 显示视频（远端大画面、本地小画面），其他显示语音图标；
 * 可拖动，松手后贴靠较近的屏幕一侧。拖动期间 isMove 为 true，点击监听据此忽略拖动。
 */
public class VoiceFloatingView extends FrameLayout {
    /**
     * This flag is public so click handling elsewhere can tell a drag from a tap. It is set once
     * movement passes the touch slop.
     */
    public boolean isMove;
    private final WindowManager mWindowManager;
    /**
     * A single params object is reused for every updateViewLayout, so x and y always hold the
     * window's current position.
     */
    private final WindowManager.LayoutParams mLayoutParams;
    private final TXCloudVideoView mVideoView;
    private final TXCloudVideoView mLocalVideoView;
    private final TextView mText;
    private boolean isShow;
    /**
     * The down point decides whether a drag has started, and the last point gives each move's
     * delta.
     */
    private int mDownX, mDownY, mLastX, mLastY;

    public VoiceFloatingView(Context context, int typefloat) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.voice_floating_view, this);
        mVideoView = findViewById(R.id.float_video);
        mLocalVideoView = findViewById(R.id.float_local_video);
        mText = findViewById(R.id.float_text);
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mLayoutParams = overlayParams(WindowManager.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.TOP);
        // Because the gravity includes TOP, y counts pixels down from the top edge.
        mLayoutParams.y = 250;
        setForm(typefloat);
    }

    /** 浮窗的窗口参数：API 26 起用 TYPE_APPLICATION_OVERLAY，之前用 TYPE_PHONE；不抢焦点，不拦截窗外触摸 */
    static WindowManager.LayoutParams overlayParams(int width, int gravity) {
        // The caller chooses the width; the height is always wrap content. RGBA_8888 lets the
        // window have transparent pixels.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.RGBA_8888);
        params.gravity = gravity;
        return params;
    }

    public TXCloudVideoView getVideoView() {
        return mVideoView;
    }

    public TXCloudVideoView getlocalVideoView() {
        return mLocalVideoView;
    }

    private void setForm(int typefloat) {
        findViewById(R.id.float_video_box).setVisibility(typefloat == 1 ? VISIBLE : GONE);
        findViewById(R.id.float_icon).setVisibility(typefloat == 1 ? GONE : VISIBLE);
    }

    /** 能否加悬浮窗：API 23 起要有悬浮窗权限 */
    public static boolean canShow(Context context) {
        // Settings.canDrawOverlays exists only from API 23, so earlier versions return true before
        // the call is reached.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /** 没有悬浮窗权限时不加窗口 */
    public void show(int typefloat, String text) {
        // The form and text are updated on every call, even when the window is already showing or
        // cannot be added. isShow ensures addView runs only once.
        setForm(typefloat);
        mText.setText(text);
        if (!isShow && canShow(getContext())) {
            isShow = true;
            mWindowManager.addView(this, mLayoutParams);
        }
    }

    public void setUpdateTime(String time) {
        // Only the text changes; the window is neither added nor removed here.
        mText.setText(time);
    }

    public void dismiss() {
        if (isShow) {
            isShow = false;
            mWindowManager.removeView(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isMove = false;
                mDownX = mLastX = x;
                mDownY = mLastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Touch slop is the system distance below which finger movement still counts as a
                // tap.
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(x - mDownX) > slop || Math.abs(y - mDownY) > slop) {
                    isMove = true;
                }
                if (isMove) {
                    // The window moves by the delta since the previous event, clamped at 0 so it
                    // cannot go past the left or top edge. For example, if x is 100 and the finger
                    // goes from 300 to 280, x becomes 80.
                    mLayoutParams.x = Math.max(0, mLayoutParams.x + x - mLastX);
                    mLayoutParams.y = Math.max(0, mLayoutParams.y + y - mLastY);
                    mWindowManager.updateViewLayout(this, mLayoutParams);
                }
                // The last point is updated even before a drag starts, so the first drag step
                // moves only by the movement since the previous event, not by the full distance
                // from the down point.
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_UP:
                if (isMove) {
                    //贴靠较近的一侧
                    int screenWidth = getResources().getDisplayMetrics().widthPixels;
                    // The side is chosen by the finger's raw x, not the window's centre. For
                    // example, on a 1080 px screen a release at x 700 is past 540, so x becomes
                    // 1080 minus the view's width.
                    mLayoutParams.x = x > screenWidth / 2 ? screenWidth - getWidth() : 0;
                    mWindowManager.updateViewLayout(this, mLayoutParams);
                }
                break;
        }
        // isMove 保持到下一次按下，之后到达的点击由 FloatingService 据此忽略
        return super.onTouchEvent(event);
    }
}
