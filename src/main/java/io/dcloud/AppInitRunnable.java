/*
 * Runnable that carries out a MainActivity's startup sequence: path and image-loader setup, a stat
 * report, intent handling, splash display, then further initialization through an InitCallback.
 */
package io.dcloud;

import android.os.Bundle;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.feature.internal.splash.SplashHelper;

class AppInitRunnable implements Runnable {
    final MainActivity activity;
    final Bundle bundle;

    AppInitRunnable(MainActivity activity, Bundle bundle) {
        this.activity = activity;
        this.bundle = bundle;
    }

    @Override
    public void run() {
        DeviceInfo.initPath(this.activity.that);
        // Both image loader variants are set up from the same activity context.
        ImageLoaderUtil.initImageLoader(this.activity.that);
        ImageLoaderUtil.initImageLoaderL(this.activity.that);
        StatReporter.report(this.activity, null, "ba_pull", null);
        MainActivity.access$13000(this.activity, this.activity.getIntent());
        // log tag is derived from the app id
        this.activity.logTag = "Main_Path_" + this.activity.appId;
        SplashHelper.show("Main_App");
        Logger.d(this.activity.logTag, "onCreate appid=" + this.activity.appId);
        // The callback is given this runnable itself.
        MainActivity.access$13900(this.activity, new InitCallback(this));
    }
}
