/*
 * 腾讯实时音视频 SDK（LiteAVSDK_TRTC）TRTCCloudDef 的替身：真 SDK 只能在带原生库的设备上连腾讯云运行。
 * 这里只有本项目用到的常量、参数类和字段；TRTCCloud 替身只用进房参数，其余参数收下不存。
 */
package com.tencent.trtc;

import java.util.ArrayList;

/**
 * Holds the SDK constants and parameter classes the project uses; the TRTCParams constructor that
 * takes an int room id passes null as strRoomId to the other constructor and then sets roomId.
 */
public class TRTCCloudDef {
    public static final int TRTC_APP_SCENE_VIDEOCALL = 0, TRTC_APP_SCENE_AUDIOCALL = 2;
    public static final int TRTC_VIDEO_STREAM_TYPE_BIG = 0, TRTC_VIDEO_STREAM_TYPE_SMALL = 1, TRTC_VIDEO_STREAM_TYPE_SUB = 2;
    public static final int TRTC_VIDEO_RENDER_MODE_FILL = 0;
    public static final int TRTC_VIDEO_RESOLUTION_MODE_LANDSCAPE = 0, TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT = 1;
    public static final int TRTC_VIDEO_RESOLUTION_160_120 = 50, TRTC_VIDEO_RESOLUTION_320_240 = 56,
            TRTC_VIDEO_RESOLUTION_480_360 = 60, TRTC_VIDEO_RESOLUTION_640_480 = 62, TRTC_VIDEO_RESOLUTION_960_720 = 64,
            TRTC_VIDEO_RESOLUTION_320_180 = 104, TRTC_VIDEO_RESOLUTION_640_360 = 108, TRTC_VIDEO_RESOLUTION_960_540 = 110,
            TRTC_VIDEO_RESOLUTION_1280_720 = 112, TRTC_VIDEO_RESOLUTION_1920_1080 = 114;
    public static final int TRTC_AUDIO_QUALITY_SPEECH = 1, TRTC_AUDIO_QUALITY_DEFAULT = 2;
    public static final int TRTC_AUDIO_ROUTE_SPEAKER = 0, TRTC_AUDIO_ROUTE_EARPIECE = 1;
    public static final int TRTC_TranscodingConfigMode_Manual = 1;

    /** 进房参数：roomId 大于 0 时用数字房间号，否则用 strRoomId */
    public static class TRTCParams {
        public int sdkAppId, roomId;
        public String userId, userSig, strRoomId, privateMapKey, businessInfo;

        public TRTCParams(int sdkAppId, String userId, String userSig, int roomId, String privateMapKey, String businessInfo) {
            this(sdkAppId, userId, userSig, null, privateMapKey, businessInfo);
            this.roomId = roomId;
        }

        public TRTCParams(int sdkAppId, String userId, String userSig, String strRoomId, String privateMapKey, String businessInfo) {
            this.sdkAppId = sdkAppId;
            this.userId = userId;
            this.userSig = userSig;
            this.strRoomId = strRoomId;
            this.privateMapKey = privateMapKey;
            this.businessInfo = businessInfo;
        }
    }

    public static class TRTCVideoEncParam {
        public int videoResolution, videoResolutionMode, videoFps, videoBitrate;
        public boolean enableAdjustRes;
    }

    public static class TRTCScreenShareParams {
    }

    public static class TRTCRenderParams {
        public int fillMode;
    }

    /**
     * In this stub it has no fields, unlike the SDK's class, which carries a user id and a quality
     * grade.
     */
    public static class TRTCQuality {
    }

    /** 自定义渲染的视频帧：这里没有画面，不会产生 */
    public static class TRTCVideoFrame {
    }

    /** 音量：userId 为空表示本地用户 */
    public static class TRTCVolumeInfo {
        public String userId;
        public int volume;
    }

    public static class TRTCTranscodingConfig {
        public int mode, videoWidth, videoHeight, videoFps, videoBitrate;
        public ArrayList<TRTCMixUser> mixUsers;
    }

    public static class TRTCMixUser {
        public String userId;
        public int x, y, width, height, zOrder;
    }
}
