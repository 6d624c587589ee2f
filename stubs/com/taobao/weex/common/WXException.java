// Stand-in for the uni-app (Weex) host runtime.
package com.taobao.weex.common;

public class WXException extends Exception {
    public WXException(String message) {
        super(message);
    }
}
