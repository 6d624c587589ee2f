// Stand-in for the uni-app host runtime: its splash screen, which this stand-in does not draw.
package io.dcloud.feature.internal.splash;

public class SplashHelper {
    public static void show(String name) {
    }
}
