/*
 * 腾讯实时音视频 SDK TXCloudVideoView 的替身：真 SDK 只能在带原生库的设备上连腾讯云运行。
 * 这里是一个不画视频的 FrameLayout，记下它正在显示哪个用户的流（TRTCCloud 替身设置）。
 */
package com.tencent.rtmp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.widget.FrameLayout;

public class TXCloudVideoView extends FrameLayout {
    private String userId;

    public TXCloudVideoView(Context context) {
        super(context);
    }

    public TXCloudVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** 渲染用的 TextureView 放进本视图 */
    public void addVideoView(TextureView view) {
        addView(view);
    }

    /** 显示的流所属的用户：本地预览为本人（未进房时为空串），没有流时为 null */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    /** 真 SDK 在这里释放渲染资源；这里没有可释放的 */
    public void onDestroy() {
    }
}
