package com.mivorio.dev540689.app539132;

import java.util.Locale;

/**
 * Formats a playback position for the time display.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * The position in milliseconds as "m:ss", or "h:mm:ss" from one hour on. Seconds are
     * truncated, and a negative position (-1: none known) shows as "0:00".
     */
    public static String format(int millis) {
        int totalSeconds = millis > 0 ? millis / 1000 : 0;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
