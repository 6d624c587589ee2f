// Stand-in for the uni-app host runtime: it sets up the host's device paths; the stand-in keeps none.
package io.dcloud.common.adapter.util;

import android.content.Context;

public class DeviceInfo {
    public static void initPath(Context context) {
    }
}
