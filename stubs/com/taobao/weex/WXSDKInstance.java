// Stand-in for the uni-app (Weex) host runtime: one page instance on its Context.
package com.taobao.weex;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** Where the page receives a component's event; the host's page script takes it from here. */
    public void fireEvent(String ref, String type, Map<String, Object> params) {
        // This only logs here, while Weex hands the event on to the page.
        Log.i("WXSDKInstance", ref + " " + type + " " + params);
    }
}
