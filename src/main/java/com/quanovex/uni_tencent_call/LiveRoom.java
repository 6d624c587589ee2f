/*
 * Exposes a TRTC remote video stream as a Weex component: the host view is a TXCloudVideoView that
 * fills its parent, and the script-callable play method tells the TRTC engine held by
 * TRTCCloudClass to render a remote user's stream into that same view.
 */
package com.quanovex.uni_tencent_call;

import android.content.Context;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;

public class LiveRoom extends WXComponent<TXCloudVideoView> {

    /**
     * The tag is this class's name.
     */
    private String TAG = LiveRoom.class.getSimpleName();
    private TXCloudVideoView videoView;

    public LiveRoom(WXSDKInstance instance, WXVContainer parent, int type, BasicComponentData basicComponentData) {
        super(instance, parent, type, basicComponentData);
    }

    public LiveRoom(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected TXCloudVideoView initComponentHostView(Context context) {
        // Kept in a field so that play can hand this exact view to startRemoteView.
        this.videoView = new TXCloudVideoView(context);
        // MATCH_PARENT has the same value in both layout classes, so the view fills its parent in
        // both directions.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        videoView.setLayoutParams(layoutParams);
        return videoView;
    }

    /**
     * 在本组件的画面里显示房间里 userId 的视频（streamType 0 为大画面，否则为辅流）
     */
    @JSMethod
    public void play(JSONObject options) {
        TRTCCloud trtcCloud = TRTCCloudClass.getTrtcCloud();
        // play does nothing when no engine is available or when userId is missing or empty.
        if (trtcCloud == null) return;
        String userId = options.getString("userId");
        if (TextUtils.isEmpty(userId)) return;
        // A missing streamType reads as 0 through getIntValue, so it selects the big stream; any
        // non-zero value, such as 1, selects the sub stream.
        int type = options.getIntValue("streamType") == 0 ? TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG : TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB;
        trtcCloud.startRemoteView(userId, type, videoView);
    }

}
