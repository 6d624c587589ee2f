/*
 * 腾讯直播播放 SDK TXLiveConstants 的替身：真 SDK 只能在带原生库的设备上拉流播放。
 * 这里只有本项目和 TXLivePlayer 替身用到的常量。
 */
package com.tencent.rtmp;

public class TXLiveConstants {
    public static final int RENDER_MODE_FULL_FILL_SCREEN = 0, RENDER_MODE_ADJUST_RESOLUTION = 1;
    public static final int RENDER_ROTATION_PORTRAIT = 0, RENDER_ROTATION_LANDSCAPE = 270;
    public static final int PLAY_EVT_CONNECT_SUCC = 2001, PLAY_EVT_PLAY_BEGIN = 2004, PLAY_EVT_PLAY_END = 2006,
            PLAY_EVT_PLAY_LOADING = 2007, PLAY_EVT_STREAM_SWITCH_SUCC = 2015;
    // 事件参数的键
    public static final String EVT_MSG = "EVT_MSG", EVT_PLAY_URL = "EVT_PLAY_URL";
    // 网络状态的键
    public static final String NET_STATUS_SERVER_IP = "SERVER_IP";
}
