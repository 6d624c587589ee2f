/*
 * Shows a call in progress as a small window drawn over other apps, which the user can drag and
 * which snaps to the left or right screen edge on release. The constructor inflates one of two
 * layouts by typeNum (2 builds a video surface and a name, 3 an avatar) and leaves the view GONE.
 * show must run first, because it adds the view to the WindowManager, finds timeText and sets
 * isShow, which hideLoading and showLoading check. A Timer thread posts message 0 each second to
 * handler, whose setTime formats and steps the shared mTimeVal counter. dismiss stops the timer
 * and removes the window.
 */
package com.quanovex.uni_tencent_call.style2;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.quanovex.uni_tencent_call.R;
import com.quanovex.uni_tencent_call.utils.PermissionStatus;
import com.makeramen.roundedimageview.RoundedImageView;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;

import java.util.Formatter;
import java.util.Timer;
import java.util.TimerTask;

public class Style2FloatingView extends FrameLayout {
    /**
     * Window position and flags; because gravity is START|TOP, x and y are pixels from the
     * top-left corner, and show, onTouchEvent and MoveToTheSide all write them.
     */
    private WindowManager.LayoutParams mLayoutParams;
    private WindowManager mWindowManager;
    /**
     * Screen width in pixels, read once in init; the right-edge position is this width minus 100
     * dp.
     */
    private int mWidthPixels;
    /**
     * Raw screen coordinates of the press point, kept until release to tell a click from a drag.
     */
    private int mStartX;
    private int mStartY;
    /**
     * Last raw touch point; each move adds only the change since this point to the window
     * position.
     */
    private int mStopX;
    private int mStopY;
    /**
     * Press and release times in milliseconds; their difference is tested against the 300 ms click
     * limit.
     */
    private long mCurrentTime;
    private long mLastTime;
    private boolean isShow = false;
    /**
     * True while the gesture counts as a drag; onTouchEvent returns it so a drag is consumed and
     * fires no click.
     */
    private boolean isMove;
    private int typeNum;
    /**
     * Set once a remote video view is built; setVideo does nothing while it is true, and
     * hideLoading and dismiss clear it.
     */
    private boolean ishowVideo = false;
    private Timer timer = null;
    private TimerTask task = null;
    /**
     * Seconds shown by the timer; counts down while mEndTime is positive, otherwise up.
     */
    private int mTimeVal;
    private int mEndTime;
    private TRTCCloud mTrtcCloud;

    private TextView timeText;
    /**
     * Bound to the looper of the thread that constructs the view, so setTime touches timeText
     * there rather than on the Timer thread.
     */
    Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                setTime();
            }
        }
    };


    public Style2FloatingView(Context context,int typeNum){
        super(context);
        this.typeNum = typeNum;
        init();
    }

    private void init(){
        this.setVisibility(View.GONE);
        this.isShow = false;
        mWindowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        mLayoutParams = new WindowManager.LayoutParams();

        // Overlay windows need TYPE_APPLICATION_OVERLAY from Android 8 on; older versions use
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        mLayoutParams.format = PixelFormat.RGBA_8888;
        mLayoutParams.gravity = Gravity.START|Gravity.TOP;
        // NOT_FOCUSABLE leaves key input with the app below, and NOT_TOUCH_MODAL passes touches
        // outside the window through to it.
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        mLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Only 2 and 3 inflate a layout.
        if (typeNum == 2) {
            LayoutInflater.from(getContext()).inflate(R.layout.style2_floating_video_view,this);
        }else if (typeNum == 3){
            LayoutInflater.from(getContext()).inflate(R.layout.style2_floating_view,this);
        }

        recordScreenWidth();
    }

    /**
     * Shows mTimeVal as mm:ss and then moves it one step; for example 125 shows 02:05 and becomes
     * 124 when counting down or 126 when counting up.
     */
    private void setTime(){
        int minute = mTimeVal/60;
        int second = mTimeVal%60;
        String time = new Formatter().format("%02d:%02d", minute, second).toString();
        timeText.setText(time);
        if(mEndTime > 0){
            mTimeVal--;
        }else{
            mTimeVal++;
        }
    }

    /**
     * 开始通话计时器
     */
    private void startTime() {
        // A running timer is kept, so repeated calls from show and hideLoading start only one; a
        // new mTimeVal still shows because setTime reads the field on each tick.
        if (timer != null) return;
        timeText.setVisibility(View.VISIBLE);
        timer = new Timer();
        task = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0);
            }
        };
        // The first tick fires at once, then one every 1000 ms.
        timer.schedule(task, 0, 1000);
    }

    private void stopTime() {
        if (timer != null) {
            timer.cancel();
        }
        // Clearing the reference lets a later startTime create a new Timer, since a cancelled
        // Timer cannot be scheduled again.
        timer = null;
    }

    /**
     * status > 0 means the call is connected, so the timer starts and the loading view hides;
     * timeVal is the starting second count, and a positive endTime makes it count down.
     */
    public void show(String pic,String name,TRTCCloud trtcCloud,String userId,int status,int timeVal,int endTime){
        Log.e("TRTCCloud010","===显示浮窗=userid="+userId);
        isShow = true;
        this.mTrtcCloud = trtcCloud;
        mTimeVal = timeVal;
        mEndTime = endTime;
        //设置浮窗初始位置
        mLayoutParams.x = mWidthPixels - PermissionStatus.dip2px(getContext(), 100);
        mLayoutParams.y = 250;

        // WindowManager throws if this view is already added, so show must not run again before
        // dismiss.
        mWindowManager.addView(this, mLayoutParams);

        timeText = getRootView().findViewById(R.id.timeText);

        if (typeNum == 3) {
            if (status > 0) {
                //开始计时
                startTime();
                getRootView().findViewById(R.id.loading).setVisibility(View.GONE);
            } else {
                getRootView().findViewById(R.id.loading).setVisibility(View.VISIBLE);
                timeText.setVisibility(View.GONE);
            }
            RoundedImageView userAvater = getRootView().findViewById(R.id.user_avatar);
            Glide.with(this).load(pic).error(R.drawable.avater).into(userAvater);
        }else if (typeNum == 2){
            TextView userName = getRootView().findViewById(R.id.userName);
            userName.setText(name);

            // An empty userId means no remote user yet, so the local camera preview fills the card
            // instead.
            if(TextUtils.isEmpty(userId)){
                CardView cardView = getRootView().findViewById(R.id.cardView);
                TextureView textureView = new TextureView(getContext());
                TXCloudVideoView txCloudVideoView = new TXCloudVideoView(getContext());
                txCloudVideoView.addVideoView(textureView);
                txCloudVideoView.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                cardView.addView(txCloudVideoView);
                //开启本地视频的预览，view 绑定了一个 Surface 承载视频画面
                mTrtcCloud.stopLocalPreview();
                mTrtcCloud.startLocalPreview(true, txCloudVideoView);
            }else {
                setVideo(userId);
            }

            if (status > 0) {
                startTime();
                getRootView().findViewById(R.id.loading).setVisibility(View.GONE);
                getRootView().findViewById(R.id.calling).setVisibility(View.VISIBLE);
            }
        }

        // The window stays GONE for 500 ms after being added, then shows; this Handler uses the
        // calling thread's looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.VISIBLE);
            }
        }, 500);
    }

    /**
     * 设置远程视频
     */
    private void setVideo(String userId){
        if (mTrtcCloud != null && !TextUtils.isEmpty(userId)) {
            if (!ishowVideo) {//判断是否已经显示过视频，防止重复显示过
                ishowVideo = true;
                TextureView textureView = new TextureView(getContext());
                TXCloudVideoView txCloudVideoView = new TXCloudVideoView(getContext());
                txCloudVideoView.addVideoView(textureView);
                txCloudVideoView.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                CardView cardView = getRootView().findViewById(R.id.cardView);
                // Removes earlier TextureView and TXCloudVideoView children before the new view is
                // added; other children stay.
                for (int i = 0; i < cardView.getChildCount(); i++) {
                    View videoChildView = cardView.getChildAt(i);
                    if (!(videoChildView instanceof TextureView)
                            && !(videoChildView instanceof TXCloudVideoView)){
                        continue;
                    }

                    cardView.removeView(videoChildView);
                }
                cardView.addView(txCloudVideoView);

                // Stopping first detaches the stream from any earlier view before it is bound to
                // the new one.
                mTrtcCloud.stopRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
                mTrtcCloud.startRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, txCloudVideoView);
            }
        }
    }

    /**
     * Stores the new timer values even when not shown; only when shown does it hide loading, set a
     * non-empty name, rebind video and start the timer.
     */
    public void hideLoading(String userId,int timeVal,int endTime,String userName){
        Log.e("TRTCCloud010","====vvvvvvvvvvvvvvv==用户进来=="+userId);
        mTimeVal = timeVal;
        mEndTime = endTime;
        if (isShow) {
            getRootView().findViewById(R.id.loading).setVisibility(View.GONE);
            if (typeNum == 2){
                if(!TextUtils.isEmpty(userName)) {
                    TextView userNameText = getRootView().findViewById(R.id.userName);
                    userNameText.setText(userName);
                }
                // Clearing the flag makes setVideo build a new view for this userId.
                ishowVideo = false;
                getRootView().findViewById(R.id.calling).setVisibility(View.VISIBLE);
                setVideo(userId);
            }
            startTime();
        }
    }

    /**
     * Returns to the waiting state; the timer keeps running.
     */
    public void showLoading() {
        if (isShow) {
            getRootView().findViewById(R.id.loading).setVisibility(View.VISIBLE);
            if (typeNum == 2) {
                getRootView().findViewById(R.id.calling).setVisibility(View.GONE);
            }
        }
    }

    /**
     * stopTime runs even when not shown, but removeView runs once per show because isShow is
     * cleared.
     */
    public void dismiss(){
        Log.e("TRTCCloud010","===关掉浮窗=");
        stopTime();
        if (isShow){
            isShow = false;
            // Cleared so the next show builds a new video view.
            ishowVideo = false;
            mWindowManager.removeView(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(mWindowManager != null){
            switch(event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    //初始化起点坐标
                    mStartX = mStopX = (int)event.getRawX();
                    mStartY = mStopY = (int)event.getRawY();
                    mLastTime = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_MOVE:
                    isMove = true;
                    //更新浮窗位置参数
                    int newX = (int)event.getRawX();
                    int newY = (int)event.getRawY();
                    int dx = newX - mStopX;
                    int dy = newY - mStopY;
                    // mStopX/Y follow the last move point; mStartX/Y keep the press point for ACTION_UP.
                    mStopX = newX;
                    mStopY = newY;

                    mLayoutParams.x += dx;
                    mLayoutParams.y += dy;
                    // Only the top and left are clamped, so the window cannot be dragged above or
                    // left of the screen.
                    if(mLayoutParams.y < 0){
                        mLayoutParams.y = 0;
                    }
                    if(mLayoutParams.x < 0){
                        mLayoutParams.x = 0;
                    }

                    //更新生效
                    mWindowManager.updateViewLayout(Style2FloatingView.this, mLayoutParams);
                    //更新坐标偏移量刷新
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    mStopX = (int)event.getRawX();
                    mStopY = (int)event.getRawY();
                    mCurrentTime = System.currentTimeMillis();
                    // A release within 300 ms counts as a click if both axes moved under 5 px.
                    if((mCurrentTime - mLastTime < 300)//弹起和按下的时间间隔
                            && ((Math.abs(mStartX - mStopX) < 5) && (Math.abs(mStartY - mStopY) < 5))){//位移量小于5
                        isMove = false;
                        //click
                    }else{
                        //move
                        isMove = true;
                        // A drag snaps only horizontally; y keeps its dragged value.
                        MoveToTheSide(mStopX, mStopY);
                    }
                    break;
            }
        }
        // After a click isMove is false, so super handles the event and the click listener fires;
        // after a drag the event is consumed.
        return isMove || super.onTouchEvent(event);
    }

    /**
     * Snaps to the side of release: on a 1080 px screen a release at x 700 is past 540 and goes to
     * 1080 minus 100 dp, while one at 300 goes to 0.
     */
    private void MoveToTheSide(int mStopX, int mStopY) {
        if (mStopX > mWidthPixels / 2){
            mLayoutParams.x = mWidthPixels - PermissionStatus.dip2px(getContext(), 100);
        }else{
            mLayoutParams.x = 0;
        }
        mWindowManager.updateViewLayout(Style2FloatingView.this, mLayoutParams);
        //更新坐标偏移量刷新
        invalidate();
    }

    /**
     * 记录屏幕的尺寸
     */
    private void recordScreenWidth(){
        // Read once, from init; both edge positions use this width.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(displaymetrics);
        mWidthPixels = displaymetrics.widthPixels;
    }
}
