package com.mivorio.dev540689.app539132;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The app's analytics. Screens log what the user does as category/action/label events, which go
 * to Firebase Analytics while the user allows it: MivorioApplication starts firebaseAnalytics with
 * collection set from the enable_analytics preference, and AnalyticsPrefs switches collection when
 * the user changes that preference.
 */
final class Analytics {

    /** The app's Firebase Analytics; null until MivorioApplication has started it. */
    static FirebaseAnalytics firebaseAnalytics;

    private Analytics() {
    }

    /**
     * Logs one event named by its category (e.g. "Radio"), with the action (e.g. "Play") and the
     * label, when there is one, as its parameters. Without a Firebase instance nothing is logged;
     * while collection is off, Firebase drops the event.
     */
    static void logEvent(String category, String action, String label) {
        FirebaseAnalytics firebase = firebaseAnalytics;
        if (firebase == null) {
            return;
        }
        Bundle params = new Bundle();
        params.putString("action", action);
        if (label != null) {
            params.putString("label", label);
        }
        firebase.logEvent(category, params);
    }
}
