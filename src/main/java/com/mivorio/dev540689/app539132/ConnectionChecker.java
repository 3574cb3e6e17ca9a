package com.mivorio.dev540689.app539132;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

/**
 * Checks on the device's data connection.
 */
final class ConnectionChecker {

    private ConnectionChecker() {
    }

    /**
     * True when the user restricts this app's background data (Data Saver on and the app not on
     * its allowed list, Android 7 and later); the app then sends no analytics.
     */
    static boolean isRestricted(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }
        ConnectivityManager connectivity =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivity != null && connectivity.getRestrictBackgroundStatus()
                == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }
}
