/*
 * 腾讯实时音视频 SDK（LiteAVSDK_TRTC）TRTCCloud 的替身：真 SDK 只能在带原生库的设备上连腾讯云运行。
 * 这里没有音视频和网络：进程内的“云”按 sdkAppId + 房间号记下房间里的客户端，
 * 每个事件都由各客户端的调用（进房、退房、发布、停止、自定义消息）算出，回调投递到主线程。
 */
package com.tencent.trtc;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.liteav.device.TXDeviceManager;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TRTCCloud {
    // 进程内的云：房间键 -> 房间里的客户端
    private static final Map<String, List<TRTCCloud>> ROOMS = new HashMap<>();
    private static TRTCCloud shared;
    // state 的下标：摄像头预览、视频静音、麦克风、音频静音、屏幕分享、分享暂停
    private static final int PREVIEW = 0, VIDEO_MUTED = 1, AUDIO = 2, AUDIO_MUTED = 3, CAPTURE = 4, CAPTURE_PAUSED = 5;
    private static final String LOCAL = "local";
    // 说话人的音量（没有真实声音，发布且未被静音即为此值）
    private static final int VOICE_VOLUME = 50;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final TXDeviceManager deviceManager = new TXDeviceManager();
    private final TXBeautyManager beautyManager = new TXBeautyManager();
    private final boolean[] state = new boolean[6];
    // 哪个画面显示哪路流：LOCAL 为本地预览，远端为 "userId/流类型"
    private final Map<String, TXCloudVideoView> views = new HashMap<>();
    private final Set<String> mutedUsers = new HashSet<>();
    private TRTCCloudListener listener;
    private String room, userId;
    private boolean allMuted;
    private int audioRoute, volumeInterval, seq;

    /**
     * The context is ignored here, while the real SDK uses it to set itself up on the device.
     */
    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (shared == null) {
            shared = new TRTCCloud();
        }
        return shared;
    }

    /** 销毁单例：离开房间（其他人收到离开），之后不再回调 */
    public static synchronized void destroySharedInstance() {
        if (shared != null) {
            shared.listener = null;
            shared.leave();
            shared = null;
        }
    }

    /** 同一进程里的另一个客户端 */
    public TRTCCloud createSubCloud() {
        return new TRTCCloud();
    }

    public void setListener(TRTCCloudListener listener) {
        this.listener = listener;
    }

    public void enterRoom(TRTCCloudDef.TRTCParams p, int scene) {
        long start = SystemClock.elapsedRealtime();
        int code = 0;
        String msg = null;
        if (p == null || p.sdkAppId <= 0) {
            code = -100010;
            msg = "sdkAppId 无效";
        } else if (TextUtils.isEmpty(p.userId) || TextUtils.isEmpty(p.userSig)) {
            code = -100018;
            msg = "userId 或 userSig 无效";
        } else if (p.roomId <= 0 && TextUtils.isEmpty(p.strRoomId)) {
            code = -100001;
            msg = "房间号无效";
        }
        if (code != 0) {
            post("onError", code, msg);
            post("onEnterRoom", (long) code);
            return;
        }
        leave();
        List<TRTCCloud> others;
        synchronized (ROOMS) {
            userId = p.userId;
            room = p.sdkAppId + (p.roomId > 0 ? "#" + p.roomId : "$" + p.strRoomId);
            List<TRTCCloud> members = ROOMS.get(room);
            if (members == null) {
                ROOMS.put(room, members = new ArrayList<>());
            }
            others = new ArrayList<>(members);
            members.add(this);
        }
        if (views.get(LOCAL) != null) {
            views.get(LOCAL).setUserId(userId);
        }
        post("onEnterRoom", Math.max(1, SystemClock.elapsedRealtime() - start));
        for (TRTCCloud other : others) {
            greet(other);
            other.greet(this);
        }
        enableAudioVolumeEvaluation(volumeInterval);
    }

    public void exitRoom() {
        if (leave()) {
            post("onExitRoom");
        }
    }

    public void startLocalPreview(boolean frontCamera, TXCloudVideoView view) {
        deviceManager.switchCamera(frontCamera);
        bind(LOCAL, view, userId == null ? "" : userId);
        set(PREVIEW, true);
    }

    public void stopLocalPreview() {
        bind(LOCAL, null, null);
        set(PREVIEW, false);
    }

    public void updateLocalView(TXCloudVideoView view) {
        if (state[PREVIEW]) {
            bind(LOCAL, view, userId == null ? "" : userId);
        }
    }

    public void muteLocalVideo(boolean mute) {
        set(VIDEO_MUTED, mute);
    }

    /**
     * The quality value is ignored here; the real SDK uses it to choose the audio capture and
     * encoding mode.
     */
    public void startLocalAudio(int quality) {
        set(AUDIO, true);
    }

    public void stopLocalAudio() {
        set(AUDIO, false);
    }

    public void muteLocalAudio(boolean mute) {
        set(AUDIO_MUTED, mute);
    }

    public void startRemoteView(String userId, int streamType, TXCloudVideoView view) {
        bind(userId + "/" + streamType, view, userId);
    }

    public void updateRemoteView(String userId, int streamType, TXCloudVideoView view) {
        startRemoteView(userId, streamType, view);
    }

    public void stopRemoteView(String userId) {
        for (int type = 0; type < 3; type++) {
            stopRemoteView(userId, type);
        }
    }

    public void stopRemoteView(String userId, int streamType) {
        bind(userId + "/" + streamType, null, null);
    }

    public void stopAllRemoteView() {
        for (Iterator<Map.Entry<String, TXCloudVideoView>> it = views.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, TXCloudVideoView> e = it.next();
            if (!LOCAL.equals(e.getKey())) {
                e.getValue().setUserId(null);
                it.remove();
            }
        }
    }

    /**
     * Ignored here; the real SDK applies these render settings to the remote user's view.
     */
    public void setRemoteRenderParams(String userId, int streamType, TRTCCloudDef.TRTCRenderParams params) {
    }

    public void muteRemoteAudio(String userId, boolean mute) {
        if (mute) {
            mutedUsers.add(userId);
        } else {
            mutedUsers.remove(userId);
        }
    }

    public void muteAllRemoteAudio(boolean mute) {
        allMuted = mute;
        mutedUsers.clear();
    }

    public boolean isRemoteAudioMuted(String userId) {
        return allMuted || mutedUsers.contains(userId);
    }

    /** 0 扬声器，1 听筒 */
    public void setAudioRoute(int route) {
        audioRoute = route;
    }

    public int getAudioRoute() {
        return audioRoute;
    }

    public TXDeviceManager getDeviceManager() {
        return deviceManager;
    }

    public TXBeautyManager getBeautyManager() {
        return beautyManager;
    }

    /**
     * Encoder parameters, encoder rotation and local view rotation are ignored here, while the
     * real SDK applies them to the video it sends and shows.
     */
    public void setVideoEncoderParam(TRTCCloudDef.TRTCVideoEncParam param) {
    }

    public void setVideoEncoderRotation(int rotation) {
    }

    public void setLocalViewRotation(int rotation) {
    }

    /** 在房间里且间隔大于 0 时，每隔 intervalMs 回调一次发布了音频的成员的音量 */
    public void enableAudioVolumeEvaluation(int intervalMs) {
        volumeInterval = intervalMs;
        main.removeCallbacks(volumeTick);
        if (room != null && intervalMs > 0) {
            main.postDelayed(volumeTick, intervalMs);
        }
    }

    /** 云端混流配置，null 为停止混流 */
    public void setMixTranscodingConfig(TRTCCloudDef.TRTCTranscodingConfig config) {
    }

    /**
     * Starts at once, always as the sub stream, ignoring streamType and both parameter objects;
     * the real SDK first asks the user for screen-capture permission and sends on the stream type
     * it is given.
     */
    public void startScreenCapture(int streamType, TRTCCloudDef.TRTCVideoEncParam encParam, TRTCCloudDef.TRTCScreenShareParams params) {
        set(CAPTURE_PAUSED, false);
        set(CAPTURE, true);
        post("onScreenCaptureStarted");
    }

    public void stopScreenCapture() {
        if (state[CAPTURE]) {
            set(CAPTURE_PAUSED, false);
            set(CAPTURE, false);
            post("onScreenCaptureStopped");
        }
    }

    public void pauseScreenCapture() {
        if (state[CAPTURE] && !state[CAPTURE_PAUSED]) {
            set(CAPTURE_PAUSED, true);
            post("onScreenCapturePaused");
        }
    }

    public void resumeScreenCapture() {
        if (state[CAPTURE_PAUSED]) {
            set(CAPTURE_PAUSED, false);
            post("onScreenCaptureResumed");
        }
    }

    /** 房间外返回 false；否则房间里的其他人都收到这条消息 */
    public boolean sendCustomCmdMsg(int cmdID, byte[] data, boolean reliable, boolean ordered) {
        if (room == null) {
            return false;
        }
        seq++;
        for (TRTCCloud other : others()) {
            other.post("onRecvCustomCmdMsg", userId, cmdID, seq, data);
        }
        return true;
    }

    // 对外发布的流：视频、音频、辅流（屏幕分享）
    private boolean[] published() {
        return new boolean[]{state[PREVIEW] && !state[VIDEO_MUTED], state[AUDIO] && !state[AUDIO_MUTED],
                state[CAPTURE] && !state[CAPTURE_PAUSED]};
    }

    // 改一个状态，发布的流有变化时告诉房间里的其他人
    private void set(int index, boolean value) {
        boolean[] before = published();
        state[index] = value;
        boolean[] now = published();
        for (TRTCCloud other : others()) {
            for (int kind = 0; kind < 3; kind++) {
                if (before[kind] != now[kind]) {
                    other.post("available", userId, kind, now[kind]);
                }
            }
        }
    }

    // to 得知本端在房间里，以及本端已发布的流
    private void greet(TRTCCloud to) {
        to.post("onRemoteUserEnterRoom", userId);
        boolean[] now = published();
        for (int kind = 0; kind < 3; kind++) {
            if (now[kind]) {
                to.post("available", userId, kind, true);
            }
        }
    }

    // 离开房间，其他人收到离开；不在房间时返回 false
    private boolean leave() {
        if (room == null) {
            return false;
        }
        main.removeCallbacks(volumeTick);
        List<TRTCCloud> others = others();
        synchronized (ROOMS) {
            List<TRTCCloud> members = ROOMS.get(room);
            members.remove(this);
            if (members.isEmpty()) {
                ROOMS.remove(room);
            }
            room = null;
        }
        for (TRTCCloud other : others) {
            other.post("onRemoteUserLeaveRoom", userId);
        }
        stopAllRemoteView();
        return true;
    }

    private List<TRTCCloud> others() {
        synchronized (ROOMS) {
            List<TRTCCloud> list = new ArrayList<>();
            if (room != null) {
                list.addAll(ROOMS.get(room));
                list.remove(this);
            }
            return list;
        }
    }

    // key 这路流改由 view 显示（view 为 null 即停止），view 原来显示的流不再显示
    private void bind(String key, TXCloudVideoView view, String streamUserId) {
        TXCloudVideoView old = views.remove(key);
        if (old != null) {
            old.setUserId(null);
        }
        if (view != null) {
            views.values().remove(view);
            views.put(key, view);
            view.setUserId(streamUserId);
        }
    }

    private final Runnable volumeTick = new Runnable() {
        @Override
        public void run() {
            if (room == null || volumeInterval <= 0) {
                return;
            }
            ArrayList<TRTCCloudDef.TRTCVolumeInfo> volumes = new ArrayList<>();
            int total = 0;
            List<TRTCCloud> members = others();
            members.add(0, TRTCCloud.this);
            for (TRTCCloud member : members) {
                if (member.published()[1]) {
                    TRTCCloudDef.TRTCVolumeInfo info = new TRTCCloudDef.TRTCVolumeInfo();
                    boolean self = member == TRTCCloud.this;
                    info.userId = self ? "" : member.userId;
                    info.volume = !self && isRemoteAudioMuted(member.userId) ? 0 : VOICE_VOLUME;
                    total = Math.max(total, info.volume);
                    volumes.add(info);
                }
            }
            if (listener != null) {
                listener.onUserVoiceVolume(volumes, total);
            }
            main.postDelayed(this, volumeInterval);
        }
    };

    // 按调用时的监听者把回调投递到主线程
    private void post(final String event, final Object... args) {
        final TRTCCloudListener l = listener;
        if (l == null) {
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                deliver(l, event, args);
            }
        });
    }

    private static void deliver(TRTCCloudListener l, String event, Object[] a) {
        switch (event) {
            case "onError":
                l.onError((Integer) a[0], (String) a[1], new Bundle());
                break;
            case "onEnterRoom":
                l.onEnterRoom((Long) a[0]);
                break;
            case "onExitRoom":
                l.onExitRoom(0);
                break;
            case "onRemoteUserEnterRoom":
                l.onRemoteUserEnterRoom((String) a[0]);
                break;
            case "onRemoteUserLeaveRoom":
                // The reason is always 0 here, even when a member leaves through
                // destroySharedInstance; in the real SDK the reason also tells a timeout or a kick
                // apart.
                l.onRemoteUserLeaveRoom((String) a[0], 0);
                break;
            case "available":
                String user = (String) a[0];
                boolean on = (Boolean) a[2];
                int kind = (Integer) a[1];
                if (kind == 0) {
                    l.onUserVideoAvailable(user, on);
                } else if (kind == 1) {
                    l.onUserAudioAvailable(user, on);
                } else {
                    l.onUserSubStreamAvailable(user, on);
                }
                break;
            case "onRecvCustomCmdMsg":
                l.onRecvCustomCmdMsg((String) a[0], (Integer) a[1], (Integer) a[2], (byte[]) a[3]);
                break;
            case "onScreenCaptureStarted":
                l.onScreenCaptureStarted();
                break;
            case "onScreenCapturePaused":
                l.onScreenCapturePaused();
                break;
            case "onScreenCaptureResumed":
                l.onScreenCaptureResumed();
                break;
            default:
                // The stop reason is always 0 here; the real SDK also reports 1 when another app
                // takes over the screen share.
                l.onScreenCaptureStopped(0);
        }
    }
}
