// Stand-in for the uni-app host runtime: a plug-in's hook that the host runs when the
// application starts.
package io.dcloud.weex;

import android.app.Application;

public interface AppHookProxy {
    void onCreate(Application application);
}
