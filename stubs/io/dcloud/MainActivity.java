// Stand-in for the uni-app host runtime: the host's main activity, which runs one start-up pass
// (AppInitRunnable) when it is created.
package io.dcloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends Activity {
    public Activity that = this;
    public String appId;
    public String logTag;
    public boolean initDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AppInitRunnable(this, savedInstanceState).run();
    }

    /** Reads the app id that the launcher intent carries. */
    public static void access$13000(MainActivity activity, Intent intent) {
        activity.appId = intent.getStringExtra("appid");
    }

    /** Hands over to the init step. */
    public static void access$13900(MainActivity activity, InitCallback callback) {
        callback.onInitFinished();
    }
}
