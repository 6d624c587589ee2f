// Stand-in for the uni-app host runtime: its statistics reporter, logging what it would send.
package io.dcloud;

import android.content.Context;
import android.util.Log;

class StatReporter {
    static void report(Context context, String appId, String event, String extra) {
        Log.i("StatReporter", event);
    }
}
