// Stand-in for the uni-app (Weex) host runtime, which no registry serves: the component registry
// that the host creates a page's components from.
package com.taobao.weex;

import com.taobao.weex.common.WXException;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import java.util.HashMap;
import java.util.Map;

public class WXSDKEngine {
    private static final Map<String, Class<? extends WXComponent>> components = new HashMap<>();

    public static void registerComponent(String type, Class<? extends WXComponent> clazz) throws WXException {
        if (type == null || type.isEmpty() || clazz == null) {
            throw new WXException("invalid component: " + type);
        }
        components.put(type, clazz);
    }

    /** Creates the component registered under the page's tag, as the host does for each tag. */
    public static WXComponent createComponent(String type, WXSDKInstance instance, String ref) throws Exception {
        Class<? extends WXComponent> clazz = components.get(type);
        if (clazz == null) {
            throw new WXException("unknown component: " + type);
        }
        return clazz.getConstructor(WXSDKInstance.class, WXVContainer.class, BasicComponentData.class)
                .newInstance(instance, null, new BasicComponentData(ref, type));
    }
}
