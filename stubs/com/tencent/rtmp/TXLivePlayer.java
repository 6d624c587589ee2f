/*
 * 腾讯直播播放 SDK TXLivePlayer 的替身：真 SDK 只能在带原生库的设备上拉流播放。
 * 这里不连网络也不解码：检查地址和播放类型，按调用把播放事件投递到主线程；
 * 录制在应用外部存储的 Movies 目录写出视频文件（没有画面，为空）和由播放器视图画成的封面，截图同样画自播放器视图。
 */
package com.tencent.rtmp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.ugc.TXRecordCommon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TXLivePlayer {
    public static final int PLAY_TYPE_LIVE_RTMP = 0, PLAY_TYPE_LIVE_FLV = 1, PLAY_TYPE_VOD_HLS = 3;
    // 录制进度的回调间隔（毫秒）
    private static final int PROGRESS_INTERVAL = 500;

    public interface ITXSnapshotListener {
        void onSnapshot(Bitmap bitmap);
    }

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private TXCloudVideoView view;
    private ITXLivePlayListener playListener;
    private TXRecordCommon.ITXVideoRecordListener recordListener;
    private String url; // 为 null 时未在播放
    private int playType;
    private boolean paused;
    private long recordStart = -1; // 小于 0 时未在录制

    public TXLivePlayer(Context context) {
        this.context = context;
    }

    public void setPlayerView(TXCloudVideoView view) {
        this.view = view;
    }

    public void setPlayListener(ITXLivePlayListener listener) {
        playListener = listener;
    }

    public void setVideoRecordListener(TXRecordCommon.ITXVideoRecordListener listener) {
        recordListener = listener;
    }

    /**
     * Render mode, render rotation, volume and mute are ignored here, while the real player
     * applies them to the picture and sound it plays.
     */
    public void setRenderMode(int mode) {
    }

    public void setRenderRotation(int rotation) {
    }

    public void setVolume(int volume) {
    }

    public void setMute(boolean mute) {
    }

    /** 0 开始播放；-1 地址为空；-2 地址的协议与播放类型不符 */
    public int startPlay(String playUrl, int type) {
        if (TextUtils.isEmpty(playUrl)) {
            return -1;
        }
        if (!fits(playUrl, type)) {
            return -2;
        }
        url = playUrl;
        playType = type;
        paused = false;
        event(TXLiveConstants.PLAY_EVT_CONNECT_SUCC, "已连接服务器");
        event(TXLiveConstants.PLAY_EVT_PLAY_BEGIN, "开始播放");
        Bundle status = new Bundle();
        status.putString(TXLiveConstants.NET_STATUS_SERVER_IP, Uri.parse(url).getHost());
        post(0, status);
        return 0;
    }

    public void pause() {
        if (url != null && !paused) {
            paused = true;
            event(TXLiveConstants.PLAY_EVT_PLAY_LOADING, "暂停播放");
        }
    }

    public void resume() {
        if (url != null && paused) {
            paused = false;
            event(TXLiveConstants.PLAY_EVT_PLAY_BEGIN, "恢复播放");
        }
    }

    /**
     * clearLastFrame is ignored here; the real player uses it to decide whether the last frame
     * stays on the view.
     */
    public int stopPlay(boolean clearLastFrame) {
        if (url != null) {
            stopRecord();
            event(TXLiveConstants.PLAY_EVT_PLAY_END, "停止播放");
            url = null;
        }
        return 0;
    }

    /** 播放中换到同类型的另一个地址 */
    public int switchStream(String playUrl) {
        if (url == null || TextUtils.isEmpty(playUrl) || !fits(playUrl, playType)) {
            return -1;
        }
        url = playUrl;
        event(TXLiveConstants.PLAY_EVT_STREAM_SWITCH_SUCC, "切换成功");
        return 0;
    }

    /** 只在播放中且未在录制时开始录制，返回 0；否则 -1 */
    public int startRecord(int recordType) {
        if (url == null || recordStart >= 0) {
            return -1;
        }
        recordStart = SystemClock.uptimeMillis();
        main.postDelayed(progress, PROGRESS_INTERVAL);
        return 0;
    }

    /** 结束录制，写出视频文件和封面后回调 onRecordComplete */
    public int stopRecord() {
        if (recordStart < 0) {
            return -1;
        }
        recordStart = -1;
        main.removeCallbacks(progress);
        final TXRecordCommon.TXRecordResult result = new TXRecordCommon.TXRecordResult();
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_MOVIES);
        }
        String name = "record_" + System.currentTimeMillis();
        File video = new File(dir, name + ".mp4");
        File cover = new File(dir, name + ".jpg");
        try {
            dir.mkdirs();
            new FileOutputStream(video).close();
            FileOutputStream out = new FileOutputStream(cover);
            draw(1).compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            result.videoPath = video.getPath();
            result.coverPath = cover.getPath();
        } catch (IOException e) {
            result.retCode = -1;
            result.descMsg = "写录制文件失败：" + e.getMessage();
        }
        final TXRecordCommon.ITXVideoRecordListener l = recordListener;
        if (l != null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    l.onRecordComplete(result);
                }
            });
        }
        return 0;
    }

    /** 回调播放器视图当前大小的画面；视图还没有大小时为 null */
    public void snapshot(final ITXSnapshotListener listener) {
        final Bitmap bitmap = draw(0);
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onSnapshot(bitmap);
            }
        });
    }

    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (recordListener != null) {
                recordListener.onRecordProgress(SystemClock.uptimeMillis() - recordStart);
            }
            main.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    // 协议是否与播放类型相符：RTMP 用 rtmp，FLV 和 HLS 用 http(s)
    private static boolean fits(String playUrl, int type) {
        String scheme = String.valueOf(Uri.parse(playUrl).getScheme()).toLowerCase();
        if (type == PLAY_TYPE_LIVE_RTMP) {
            return scheme.equals("rtmp");
        }
        return (type == PLAY_TYPE_LIVE_FLV || type == PLAY_TYPE_VOD_HLS) && scheme.matches("https?");
    }

    // 播放器视图画成的位图，宽高至少为 min；为 0 时返回 null
    private Bitmap draw(int min) {
        int w = Math.max(view == null ? 0 : view.getWidth(), min);
        int h = Math.max(view == null ? 0 : view.getHeight(), min);
        if (w == 0 || h == 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        if (view != null) {
            view.draw(new Canvas(bitmap));
        }
        return bitmap;
    }

    // 事件参数带说明和当前地址
    private void event(int event, String msg) {
        Bundle param = new Bundle();
        param.putString(TXLiveConstants.EVT_MSG, msg);
        param.putString(TXLiveConstants.EVT_PLAY_URL, url);
        post(event, param);
    }

    // event 为 0 时是网络状态
    private void post(final int event, final Bundle param) {
        final ITXLivePlayListener l = playListener;
        if (l == null) {
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                if (event == 0) {
                    l.onNetStatus(param);
                } else {
                    l.onPlayEvent(event, param);
                }
            }
        });
    }
}
