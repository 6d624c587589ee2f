// Stand-in for the uni-app host runtime: the app's entry activity, brought forward by the
// plug-in.
package io.dcloud;

import android.app.Activity;

public class PandoraEntry extends Activity {
}
