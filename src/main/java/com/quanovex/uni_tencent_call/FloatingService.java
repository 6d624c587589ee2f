/*
 * Keeps a floating mini call window alive while the user leaves the call screen, and reopens that
 * screen when the window is tapped. The call activities hand over the TRTC engine, the remote user
 * id and a fallback text through setTRTCCloud and the static fields before they start the service.
 * onCreate builds the window from typefloat and listens for local show and dismiss broadcasts.
 * onStartCommand wires the tap handler, moves video rendering into the window and schedules its
 * display. setUpdateTime pushes the call timer into it, and onDestroy clears all shared static
 * state so the next call starts empty.
 */
package com.quanovex.uni_tencent_call;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quanovex.uni_tencent_call.widgets.VoiceFloatingView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;

import io.dcloud.PandoraEntryActivity;

import java.util.List;

public class FloatingService extends Service {

    /**
     * Shown by onStartCommand when no timer text exists yet.
     */
    private static String minWinText;

    private static VoiceFloatingView mVoiceFloatingView;

    /**
     * Latest call timer text. Empty means the call has not started, so a status text is shown
     * instead.
     */
    public static String timeText="";

    public static String ACTION_SHOW_FLOATING="action_show_floating";

    public static String ACTION_DISMISS_FLOATING="action_dismiss_floating";

    private static TRTCCloud trtcCloud;

    private static String userid;

    public static int typefloat; //1视频通话 0 语音通话
    /**
     * Chooses the status text for a show broadcast before the timer starts: true gives "等待接听",
     * false gives "呼叫中".
     */
    public static boolean typeState;

    /**
     * Picks the activity a tap reopens: 1 opens the one-to-one video screen, 2 the one-to-one
     * voice screen, and any other value opens TRTCMainActivity.
     */
    public static int typeid;

    /**
     * True from onCreate until onDestroy, so callers can tell whether the window service is
     * already running.
     */
    public static boolean isStart = false;

    public static boolean isbackpage;

    private final Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onCreate() {
        isStart=true;
        // typefloat is read once here, so it must be set before the service is first started.
        mVoiceFloatingView = new VoiceFloatingView(this,FloatingService.typefloat);
        IntentFilter intentFilter = new IntentFilter(ACTION_SHOW_FLOATING);
        intentFilter.addAction(ACTION_DISMISS_FLOATING);
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver,intentFilter);
    }

    private BroadcastReceiver mLocalBroadcastReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_SHOW_FLOATING.equals(intent.getAction()))
            {
                // For video calls, rendering is stopped before it is restarted, which moves both
                // streams off the call screen's views and into the window's small views. The
                // remote side is pulled as the small stream to suit the mini window.
                if (trtcCloud != null) {
                    if (typefloat == 1) {
                        trtcCloud.stopRemoteView(userid);
                        trtcCloud.stopLocalPreview();
                        trtcCloud.startLocalPreview(TRTCMainActivity_OneByOneVideo.frontCamera,FloatingService.mVoiceFloatingView.getlocalVideoView());
                        trtcCloud.startRemoteView(userid, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SMALL, mVoiceFloatingView.getVideoView());
                    }
                }
                String str="";
                if (TextUtils.isEmpty(FloatingService.timeText)){
                    if(typeState){
                        str="等待接听";
                    }else{
                        str="呼叫中";
                    }
                }else{
                    str=FloatingService.timeText;
                }
                setShow(str);
            }else if (ACTION_DISMISS_FLOATING.equals(intent.getAction())){
                // Clearing the timer here means a later show falls back to the status text until
                // setUpdateTime runs again.
                timeText ="";
                mVoiceFloatingView.dismiss();
            }
        }
    };


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // For example, with timeText empty and setTRTCCloud given "X", the window shows "X".
        String str="";
        if (TextUtils.isEmpty(FloatingService.timeText)){
            str=minWinText;
        }else{
            str=FloatingService.timeText;
        }
        mVoiceFloatingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isMove is checked before a tap reopens the call screen.
                if (!mVoiceFloatingView.isMove) {
                    // When the app is in the background, the launcher activity is first brought
                    // forward through a PendingIntent. The call screen is then started on top of
                    // it.
                    if (!IsForeground(FloatingService.this)){
                        //重新打开app
                        Intent intent = new Intent(FloatingService.this,PandoraEntryActivity.class);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.setAction(Intent.ACTION_MAIN);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        PendingIntent pi = PendingIntent.getActivity(FloatingService.this, 0, intent, 0);
                        try {
                            pi.send();
                        } catch (PendingIntent.CanceledException e) {
                            e.printStackTrace();
                        }
                    }
                    Intent intent=null;
                    if(FloatingService.typeid == 1) {
                        intent = new Intent(FloatingService.this, TRTCMainActivity_OneByOneVideo.class);
                    }else if(FloatingService.typeid == 2) {
                        intent = new Intent(FloatingService.this, TRTCMainActivity_OneByOneVoice.class);
                    }else{
                        intent = new Intent(FloatingService.this, TRTCMainActivity.class);
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The "istask" extra tells the reopened call screen that it was entered from
                    // the floating window.
                    intent.putExtra("istask",true);
                    FloatingService.this.startActivity(intent);
                    mVoiceFloatingView.dismiss();
                }
            }
        });
        // The video swap runs only when a user id is known, because stopRemoteView and
        // startRemoteView need it.
        if (trtcCloud != null && !TextUtils.isEmpty(userid) && typefloat == 1) {
            trtcCloud.stopRemoteView(userid);
            trtcCloud.stopLocalPreview();
            trtcCloud.startRemoteView(userid, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SMALL, mVoiceFloatingView.getVideoView());
            trtcCloud.startLocalPreview(TRTCMainActivity_OneByOneVideo.frontCamera,FloatingService.mVoiceFloatingView.getlocalVideoView());
        }
        setShow(str);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The timer is stored only while the window exists. Calls made before onCreate or after
     * onDestroy are dropped and leave timeText unchanged.
     */
    public static void setUpdateTime(String str)
    {
        if (mVoiceFloatingView != null) {
            timeText = str;
            mVoiceFloatingView.setUpdateTime(str);
        }
    }

    /**
     * Must be called before the service starts so that onStartCommand finds the engine, the user
     * id and the fallback text.
     */
    public static void setTRTCCloud(TRTCCloud trtcCloud,String userid,String text)
    {
        FloatingService.trtcCloud = trtcCloud;
        FloatingService.userid=userid;
        FloatingService.minWinText = text;

    }

    private void setShow(final String str){
        // The 300 ms delay gives the call activity time to release its views before the window
        // attaches. The Handler is bound to the service's main looper; onDestroy drops the show.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mVoiceFloatingView.show(typefloat,str);
            }
        },300);

    }

    /**
     * Scans up to 100 running tasks and moves the first one whose top activity belongs to this
     * package to the front. moveTaskToFront requires the REORDER_TASKS permission.
     */
    public static void setTopApp(Context context)
    {
         ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
         //获取手机中已经启动的进程（Task）
        List<ActivityManager.RunningTaskInfo> taskInfoList = am.getRunningTasks(100);
        for (ActivityManager.RunningTaskInfo task : taskInfoList)
        {
            if (task.topActivity.getPackageName().equals(context.getPackageName())){
                am.moveTaskToFront(task.id,0);
                break;
            }
        }

    }

    public boolean IsForeground(Context context) {
        // getRunningTasks lists only this app's own tasks since Android 5; the process importance
        // tells whether one of its activities is on top.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        // getMyMemoryState fills info for the calling process only.
        ActivityManager.getMyMemoryState(info);
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    @Override
    public void onDestroy() {
        // Pending delayed shows are removed before the window is dismissed and nulled. Otherwise a
        // queued run would reach a null view.
        handler.removeCallbacksAndMessages(null);
        mVoiceFloatingView.dismiss();
        mVoiceFloatingView = null;
        // Static references are cleared so that a later service instance cannot reuse a previous
        // call's engine, user or timer.
        FloatingService.trtcCloud=null;
        FloatingService.userid=null;
        FloatingService.isStart=false;
        FloatingService.timeText="";
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastReceiver);
    }


}
