/*
 * Stand-in for the app's ad service, which is not rebuilt here. The splash hand-over runs its
 * callback at once and the banner calls show nothing.
 */
package com.mivorio.dev540689.app539132;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    public static void onSplashCreate(SplashScreenActivity activity) {
    }

    public static void onSplashStart(SplashScreenActivity activity) {
    }

    public static void onSplashDestroy(SplashScreenActivity activity) {
    }

    /** No splash ad: the callback that opens the next activity runs at once. */
    public static void showSplashAd(SplashScreenActivity activity, Runnable onDone) {
        onDone.run();
    }

    /** No banner: the ad layout is left as it is. */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
