/*
 * A Weex component whose host view is a full-size TXCloudVideoView, into which script can start or
 * stop rendering a remote user's sub video stream. Both script methods read the TRTCCloud held
 * statically in TRTCCloudClass, so it must be set before they are called. On success each replies
 * with code 0, the userId and msg "ok". Destroying the activity clears the shared instance and
 * callback for every user of TRTCCloudClass.
 */
package com.quanovex.uni_tencent_call;

import android.content.Context;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;

public class SubViewComponent extends WXComponent<TXCloudVideoView> {

    private String TAG = SubViewComponent.class.getSimpleName();

    private TXCloudVideoView txCloudVideoView;

    public SubViewComponent(WXSDKInstance instance, WXVContainer parent, int type, BasicComponentData basicComponentData) {
        super(instance, parent, type, basicComponentData);
    }

    public SubViewComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected TXCloudVideoView initComponentHostView(Context context) {
        // The view is kept in a field so startRemoteView can pass this same view to TRTC as its
        // render target.
        txCloudVideoView = new TXCloudVideoView(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        txCloudVideoView.setLayoutParams(params);
        return txCloudVideoView;
    }

    /**
     * 显示远端画面
     */

    @JSMethod
    public void startRemoteView(JSONObject options, JSCallback callback) {
        TRTCCloud trtcCloud = TRTCCloudClass.getTrtcCloud();
        // With no shared instance, or with an empty userId below, the method returns without
        // invoking the callback, so script waiting on it gets no reply.
        if (trtcCloud == null) return;
        String userId = options.getString("userId");
        if (TextUtils.isEmpty(userId)) return;
        TRTCCloudDef.TRTCRenderParams _params = new TRTCCloudDef.TRTCRenderParams();
        // The sub stream is used both here and in stopRemoteView; the two must match or stopping
        // leaves the stream rendering.
        _params.fillMode = TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FILL;
        // Render params are set before rendering starts; FILL mode covers the whole view, cropping
        // video whose aspect ratio differs from it.
        trtcCloud.setRemoteRenderParams(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB, _params);
        trtcCloud.startRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB, txCloudVideoView);
        JSONObject reults = new JSONObject();
        reults.put("code",0);
        reults.put("userId",userId);
        reults.put("msg","ok");
        // The reply echoes the userId so script can tell which user's view was started.
        callback.invoke(reults);
    }

    /**
     * 停止显示远端画面
     */
    @JSMethod
    public void stopRemoteView(JSONObject options, JSCallback callback) {
        TRTCCloud trtcCloud = TRTCCloudClass.getTrtcCloud();
        if (trtcCloud == null) return;
        String userId = options.getString("userId");
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        // Unlike startRemoteView, no view is passed; TRTC identifies the stream by userId and
        // stream type alone.
        trtcCloud.stopRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB);
        JSONObject reults = new JSONObject();
        reults.put("code",0);
        reults.put("userId",userId);
        reults.put("msg","ok");
        callback.invoke(reults);
    }

    /**
     * 当Activity 销毁 触发
     */
    @Override
    public void onActivityDestroy() {
        // The page is gone: the shared TRTCCloud and callback are cleared.
        TRTCCloudClass.setTrtcCloud(null);
        TRTCCloudClass.setCallback(null);
    }

}
