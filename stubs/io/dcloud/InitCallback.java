// Stand-in for the uni-app host runtime: the callback the init step answers once it is done.
package io.dcloud;

class InitCallback {
    private final AppInitRunnable runnable;

    InitCallback(AppInitRunnable runnable) {
        this.runnable = runnable;
    }

    void onInitFinished() {
        runnable.activity.initDone = true;
    }
}
