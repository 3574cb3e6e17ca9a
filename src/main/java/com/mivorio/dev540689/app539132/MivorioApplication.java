package com.mivorio.dev540689.app539132;

import android.app.Application;
import android.content.Context;
import android.support.v7.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The app's Application (the manifest's android:name). It keeps the application context for code
 * that has none at hand and starts analytics with the user's choice.
 */
public class MivorioApplication extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // Collection follows enable_analytics (on until the user switches it off, as the setting's
        // default says) and stays off while background data is restricted.
        boolean enabled = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("enable_analytics", true) && !ConnectionChecker.isRestricted(this);
        Analytics.firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Analytics.firebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
    }

    /** The application context; null before the application has been created. */
    static Context getAppContext() {
        return appContext;
    }
}
