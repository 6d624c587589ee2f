/*
 * Holds one vibrator and one media player for an incoming-call alert. setVibrator starts a
 * repeating pattern and cancelVibrator stops it. player starts a looping ringtone after releasing
 * any earlier one, and stop releases it. dip2px is a separate conversion. Both stop methods do
 * nothing when nothing is running, and they clear their field so they can be called repeatedly.
 */
package com.quanovex.uni_tencent_call.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;

/**
 * 来电提醒：循环震动与循环铃声；另有 dp 转 px。
 */
public class PermissionStatus {
    private static final String TAG = "PermissionStatus";
    private Vibrator vibrator;
    private MediaPlayer mediaPlayer;

    public PermissionStatus() {
    }

    /**
     * 开始循环震动：停 1 秒、震 1 秒，反复。
     */
    public void setVibrator(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // The repeat index 0 makes the pattern loop from its start until cancel() is called.
        vibrator.vibrate(new long[]{1000, 1000}, 0);
    }

    public void cancelVibrator() {
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    /**
     * 循环播放 path 处的铃声；path 为空时播放系统默认铃声。放不了只记日志。
     */
    public void player(Context context, String path) {
        // Any player already running is stopped and released first, so only one ringtone plays at
        // a time.
        stop();
        mediaPlayer = new MediaPlayer();
        try {
            if (TextUtils.isEmpty(path)) {
                mediaPlayer.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            } else {
                mediaPlayer.setDataSource(path);
            }
            // Looping is set before prepare and start, so the ringtone repeats until stop() is
            // called. The synchronous prepare blocks until the source is ready.
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            Log.e(TAG, "铃声播放失败: " + path, e);
            // The player is released and the field cleared on failure, so stop() afterwards finds
            // nothing to stop.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 10 dp at
        // density 2.75 is 27.5, and 27.5 + 0.5 = 28 px.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
