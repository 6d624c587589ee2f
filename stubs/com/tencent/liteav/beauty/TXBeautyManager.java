/*
 * 腾讯实时音视频 SDK TXBeautyManager 的替身：真 SDK 只能在带原生库的设备上运行。
 * 这里没有画面可处理，设置美颜风格和各级别不做任何事。
 */
package com.tencent.liteav.beauty;

public class TXBeautyManager {
    public void setBeautyStyle(int beautyStyle) {
    }

    public void setBeautyLevel(float beautyLevel) {
    }

    public void setWhitenessLevel(float whitenessLevel) {
    }

    public void setRuddyLevel(float ruddyLevel) {
    }
}
