package com.mivorio.dev540689.app539132;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The listener's podcast settings, kept in the app's default shared preferences.
 */
final class PodcastPreferences {

    /**
     * Holds the name of a PlaybackMode constant.
     */
    static final String KEY_PLAYBACK_MODE = "playback_mode";

    private PodcastPreferences() {
    }

    /**
     * How the screens play remote episodes: streamed, or downloaded first and then played. STREAM
     * until the listener chooses otherwise; a stored name that is no longer a constant also reads
     * as STREAM.
     */
    static PlaybackMode getPlaybackMode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String name = prefs.getString(KEY_PLAYBACK_MODE, null);
        if (name != null) {
            for (PlaybackMode mode : PlaybackMode.values()) {
                if (mode.name().equals(name)) {
                    return mode;
                }
            }
        }
        return PlaybackMode.STREAM;
    }
}
