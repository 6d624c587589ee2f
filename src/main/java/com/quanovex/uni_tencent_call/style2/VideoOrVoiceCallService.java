/*
 * Runs as a bound service that owns the shared TRTCCloud instance for a call and the floating call
 * window. onCreate obtains the instance, which the binder hands to clients and floatShow passes
 * into the window. floatShow builds the window once and shows it after 300 ms, while hideLoading,
 * showLoading and floatDismiss reach it only after it exists. Tapping the window brings the app
 * forward if needed, opens VoiceOneByOneActivity and dismisses the window. onDestroy cancels a
 * pending show, removes the window and destroys the shared TRTC instance.
 */
package com.quanovex.uni_tencent_call.style2;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;

import com.tencent.trtc.TRTCCloud;

import io.dcloud.PandoraEntryActivity;

public class VideoOrVoiceCallService extends Service {
    /**
     * Returned from every onBind; clients reach the service and the TRTCCloud through it.
     */
    private final IBinder iBinder = new CallServiceBind();
    private Style2FloatingView style2FloatingView;
    private TRTCCloud trtcCloud;
    /**
     * Uses the main thread's looper, since the service is constructed there, so the delayed show
     * touches views on that thread.
     */
    private final Handler handler = new Handler();

    public class CallServiceBind extends Binder{
        public VideoOrVoiceCallService getService(){return VideoOrVoiceCallService.this;}
        public TRTCCloud getTrtcCloud(){
            return trtcCloud;
        }
    }

    public void floatShow(String mUserAvatar,String mUserName, int type, String mUserId, int callStatus, int mTimeVal, int mEndTime){
        // The window and its typeNum are fixed on the first call; later calls reuse it whatever
        // type they pass.
        if (style2FloatingView == null){
            style2FloatingView = new Style2FloatingView(this,type);
            style2FloatingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When the app is in the background, its launcher activity is started first
                    // through a PendingIntent to bring the task forward.
                    if (!IsForeground(VideoOrVoiceCallService.this)) {
                        Intent intent = new Intent(VideoOrVoiceCallService.this, PandoraEntryActivity.class);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.setAction(Intent.ACTION_MAIN);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        PendingIntent pendingIntent = PendingIntent.getActivity(VideoOrVoiceCallService.this, 0, intent, 0);
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            e.printStackTrace();
                        }
                    }

                    Intent intent = new Intent(VideoOrVoiceCallService.this,VoiceOneByOneActivity.class);
                    // NEW_TASK is required to start an activity from a Service context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                    style2FloatingView.dismiss();
                }
            });
        }
        // show runs 300 ms later, unless the service is destroyed first, and the arguments are
        // captured now. Calling floatShow twice before dismiss would addView the same view twice.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                style2FloatingView.show(mUserAvatar,mUserName,trtcCloud,mUserId,callStatus,mTimeVal,mEndTime);
            }
        },300);

    }
    public void floatDismiss(){
        if (style2FloatingView != null){
            style2FloatingView.dismiss();
        }
    }
    public void hideLoading(String userId,int timeVal,int endTime,String userName){
        if(style2FloatingView != null){
            style2FloatingView.hideLoading(userId,timeVal,endTime,userName);
        }
    }
    public void showLoading() {
        if(style2FloatingView != null){
            style2FloatingView.showLoading();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    @Override
    public void onCreate() {
        // Released in onDestroy through destroySharedInstance.
        trtcCloud = TRTCCloud.sharedInstance(this);
    }

    /**
     * Returns true only when one of this app's activities is on top. getRunningTasks lists only
     * the caller's own tasks since Android 5, so the process importance is read instead.
     */
    public boolean IsForeground(Context mContext) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.e("TRTCCloud","==注消服务========");
        // Drops a show still waiting on floatShow's delay, so it cannot add the window after the
        // service is gone.
        handler.removeCallbacksAndMessages(null);
        floatDismiss();
        //停止视频通话
        TRTCCloud.destroySharedInstance();
    }
}
