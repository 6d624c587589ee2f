/*
 * 腾讯直播播放 SDK ITXLivePlayListener 的替身：真 SDK 只能在带原生库的设备上拉流播放。
 * 这里是 TXLivePlayer 替身在主线程上回调的接口。
 */
package com.tencent.rtmp;

import android.os.Bundle;

public interface ITXLivePlayListener {
    void onPlayEvent(int event, Bundle param);

    void onNetStatus(Bundle status);
}
