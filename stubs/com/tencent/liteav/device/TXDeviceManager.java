/*
 * 腾讯实时音视频 SDK TXDeviceManager 的替身：真 SDK 只能在带原生库的设备上运行。
 * 这里没有摄像头，只记下当前用的是前置还是后置摄像头。
 */
package com.tencent.liteav.device;

public class TXDeviceManager {
    private boolean frontCamera = true;

    public int switchCamera(boolean frontCamera) {
        this.frontCamera = frontCamera;
        return 0;
    }

    public boolean isFrontCamera() {
        return frontCamera;
    }
}
