package com.mivorio.dev540689.app539132;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * All state is static and shared across the process; it outlives a restart only through
 * persistRequestCode.
 */
public final class RequestCodes {
    /**
     * Request code counter used for uniqueness in intents.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);

    /**
     * Last saved value of the request code.
     * Used to detect changes needing to be persisted.
     */
    private static int lastSavedCode = 0;

    /**
     * Provides the next request code.
     * @return unique request code
     */
    public static int nextRequestCode() {
        // The increment is atomic, so concurrent callers get distinct codes; past
        // Integer.MAX_VALUE it wraps to negative values.
        return requestCounter.incrementAndGet();
    }

    /**
     * Restores the last saved value for the request counter.
     * If no value was saved, a timestamp-based starting value is used.
     * @param context any valid context e.g. application or activity
     */
    public static void restoreRequestCode(Context context) {
        // Only seeds the counter when no code has been handed out yet, so a live counter is never
        // overwritten.
        if (requestCounter.get() == 0) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs != null) {
                int savedValue = prefs.getInt("last_request_code", 0);
                // 0 also serves as the "nothing saved" marker, matching the getInt default.
                if (savedValue != 0) {
                    requestCounter.set(savedValue);
                } else {
                    // no saved value; use the lower 32 bits of the current time in milliseconds
                    // as a starting point
                    int uniquePrefix = (int)(System.currentTimeMillis() & 0xffffffffL);
                    // The int cast keeps the low 32 bits and may go negative, e.g. 0x100000005
                    // becomes 5.
                    requestCounter.set(uniquePrefix);
                }
            }
        }
    }

    /**
     * Persist the current value of the allocated request code.
     * Saving is skipped if the value hasn't changed since the last save.
     * @param context any valid context e.g. application or activity
     */
    public static void persistRequestCode(Context context) {
        if (requestCounter.get() != lastSavedCode) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs != null) {
                if (requestCounter.get() == 0) {
                    // no codes allocated, just provide a consistent startup value
                    requestCounter.incrementAndGet();
                }
                int currentCode = requestCounter.get();
                prefs.edit().putInt("last_request_code", currentCode).apply();
                // Records what was written, so later calls skip the write until the counter moves.
                lastSavedCode = currentCode;
            }
        }
    }
}
