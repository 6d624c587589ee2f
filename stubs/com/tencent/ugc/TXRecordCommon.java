/*
 * 腾讯短视频/播放 SDK TXRecordCommon 的替身：真 SDK 只能在带原生库的设备上录制。
 * 这里是 TXLivePlayer 替身录制时回调的接口和结果。
 */
package com.tencent.ugc;

import android.os.Bundle;

public class TXRecordCommon {
    public static final int RECORD_TYPE_STREAM_SOURCE = 1;

    public interface ITXVideoRecordListener {
        void onRecordEvent(int event, Bundle param);

        void onRecordProgress(long milliSecond);

        void onRecordComplete(TXRecordResult result);
    }

    /** retCode 0 且 descMsg 为空表示成功 */
    public static class TXRecordResult {
        public int retCode;
        public String descMsg, videoPath, coverPath;
    }
}
