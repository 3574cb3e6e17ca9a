package com.mivorio.dev540689.app539132;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

/**
 * The name of the station that a radio screen plays, for texts such as the share text when no
 * track is known.
 */
public final class AppConfig {

    private AppConfig() {
    }

    /**
     * The string resource that names the screen's station, its RadioN_activity_title (looked up
     * by the screen's class name); 0 when the screen has none.
     */
    public static int getStationId(Activity activity) {
        return activity.getResources().getIdentifier(
                activity.getClass().getSimpleName() + "_activity_title", "string",
                activity.getPackageName());
    }

    /**
     * The station's name for an id from getStationId; the app's name for 0 or any id that names
     * no string (such as the -1 of a screen that has not looked its id up yet).
     */
    public static String getAppName(Context context, int stationId) {
        if (stationId != 0) {
            try {
                return context.getString(stationId);
            } catch (Resources.NotFoundException e) {
                // Falls back to the app's name below.
            }
        }
        return context.getString(R.string.app_name);
    }
}
