// Stand-in for the uni-app (Weex) host runtime: a container component.
package com.taobao.weex.ui.component;

import android.view.ViewGroup;

public abstract class WXVContainer<T extends ViewGroup> extends WXComponent<T> {
}
