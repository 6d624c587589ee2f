// Stand-in for the uni-app (Weex) host runtime: what the host knows of a component tag.
package com.taobao.weex.ui.action;

public class BasicComponentData {
    public final String mRef;

    public BasicComponentData(String ref, String componentType) {
        mRef = ref;
    }
}
