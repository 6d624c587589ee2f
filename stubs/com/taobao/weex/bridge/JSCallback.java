// Stand-in for the uni-app (Weex) host runtime: a page callback; invoke answers once,
// invokeAndKeepAlive keeps it for more answers.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
