/*
 * Holds one TRTCCloud and one JSCallback in static fields shared by the whole process; setters
 * replace them, and getters return the current value, which is null until set or after being
 * cleared.
 */
package com.quanovex.uni_tencent_call;

import com.taobao.weex.bridge.JSCallback;
import com.tencent.trtc.TRTCCloud;

/*
* 当前模块只能存在一个实例
* */
public class TRTCCloudClass {

    private static TRTCCloud trtcCloud = null;
    // 全局的回调
    private static JSCallback callback = null;

    public static void setTrtcCloud(TRTCCloud trtcCloud) {

        TRTCCloudClass.trtcCloud = trtcCloud;
    }

    public static TRTCCloud getTrtcCloud() {

        return trtcCloud;
    }

    public static void setCallback(JSCallback callback) {
        TRTCCloudClass.callback = callback;
    }

    public static JSCallback getCallback() {
        return callback;
    }
}
