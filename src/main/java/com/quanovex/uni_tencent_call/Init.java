/*
 * Registers four native views with the Weex engine when the app is created, so uni-app pages can
 * use them through the given tag names. A registration failure is printed and skips any
 * registrations still left.
 */
package com.quanovex.uni_tencent_call;

import android.app.Application;

import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.common.WXException;

import io.dcloud.weex.AppHookProxy;

public class Init implements AppHookProxy {

    @Override
    public void onCreate(Application application) {
        try {
            WXSDKEngine.registerComponent("capture-view", SubViewComponent.class);
            WXSDKEngine.registerComponent("liveroom", LiveRoom.class);
            WXSDKEngine.registerComponent("liveroom-sub", LiveRoomSub.class);
            WXSDKEngine.registerComponent("livePlayView", LivePlayView.class);
        } catch (WXException e) {
            e.printStackTrace();
        }
    }
}
