/*
 * 腾讯实时音视频 SDK（LiteAVSDK_TRTC）TRTCStatistics 的替身：真 SDK 只能在带原生库的设备上连腾讯云运行。
 * 这里没有网络，没有统计数据，只是 onStatistics 的参数类型。
 */
package com.tencent.trtc;

/**
 * Empty here, while the SDK's class carries figures such as rtt and packet loss.
 */
public class TRTCStatistics {
}
