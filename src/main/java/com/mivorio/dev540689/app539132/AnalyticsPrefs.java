/*
 * Adds the analytics checkbox from an XML resource to a preference fragment and sets its behavior.
 * When ConnectionChecker reports a restricted state, the stored flag is forced off and the control
 * is locked. Otherwise a change listener logs each toggle and passes the new value on to Firebase
 * collection.
 */
package com.mivorio.dev540689.app539132;

import android.content.SharedPreferences;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Shared functionality for adding the analytics settings controls to a Preference Fragment.
 */
final class AnalyticsPrefs {

    // create and configure analytics checkbox in a common way
    static void setupAnalyticsPref(final PreferenceFragmentCompat f) {
        f.addPreferencesFromResource(R.xml.analytics_prefs);
        // The lookup yields null if the resource has no preference with this key, and setup then
        // stops quietly.
        CheckBoxPreference analyticsPref = (CheckBoxPreference) f.findPreference("enable_analytics");
        if (analyticsPref == null) {
            return;
        }
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(f.getActivity());
        if (sharedPrefs == null) {
            return;
        }
        if (ConnectionChecker.isRestricted(MivorioApplication.getAppContext())) {
            // analytics not allowed: store it as disabled and update the control
            sharedPrefs.edit().putBoolean("enable_analytics", false).commit();
            analyticsPref.setChecked(false);
            // Disabling stops the user turning analytics back on while the restriction holds.
            analyticsPref.setEnabled(false);
        } else {
            // listener to update analytics when the user changes the preference
            analyticsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // newValue is the checkbox's proposed Boolean state, which is not yet stored.
                    boolean enabled = (Boolean)newValue;
                    boolean analyticsEnabled = enabled;
                    f.getActivity();
                    if (analyticsEnabled == true) {
                        // The event is logged before collection is switched off, so the disable
                        // event is still sent.
                        Analytics.logEvent("Analytics", "Enabled in Prefs", null);
                    } else {
                        Analytics.logEvent("Analytics", "Disabled in Prefs", null);
                    }
                    // Collection is only toggled once Analytics has set up its Firebase instance.
                    if (Analytics.firebaseAnalytics != null) {
                        FirebaseAnalytics firebase = Analytics.firebaseAnalytics;
                        boolean enableAnalytics = analyticsEnabled;
                        firebase.setAnalyticsCollectionEnabled(enableAnalytics);
                    }
                    // Returning true lets the preference store the new value.
                    return true;
                }
            });
        }
    }
}
