/*
 * Drives the analytics checkbox through a real settings screen under Robolectric. A nested
 * fragment lets AnalyticsPrefs build its preference, and a nested activity hosts that fragment.
 * The tests then check the box, the default shared preferences and the analytics events. The
 * events are read back from the log lines under tag "FA" that begin "Logging event". A click
 * reaches the checkbox only through the fragment's list, which clickRow measures, lays out and
 * clicks.
 */
package com.mivorio.dev540689.app539132;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The analytics setting as a settings screen shows it: AnalyticsPrefs adds the checkbox to a
 * PreferenceFragmentCompat, a click stores the choice and switches analytics with it.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsPrefsTest {

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Building the preference here means the checkbox exists as soon as the fragment has
            // been committed.
            AnalyticsPrefs.setupAnalyticsPref(this);
        }
    }

    public static class SettingsActivity extends AppCompatActivity {
        SettingsFragment fragment;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme goes on before super.onCreate so the preference fragment's views are
            // inflated with the settings theme.
            setTheme(R.style.AppTheme_Settings);
            super.onCreate(savedInstanceState);
            fragment = new SettingsFragment();
            // commitNow, not commit, so the fragment and its preferences exist when setup()
            // returns and the test calls findPreference.
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment).commitNow();
        }
    }

    @Test
    public void clickingTheCheckboxStoresTheChoiceAndSwitchesAnalytics() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        CheckBoxPreference pref =
                (CheckBoxPreference) activity.fragment.findPreference("enable_analytics");
        // With background data not restricted, the checkbox starts checked and enabled; the second
        // test covers the restricted case.
        assertTrue("on by default", pref.isChecked());
        assertTrue(pref.isEnabled());

        clickRow(activity.fragment.getListView());
        assertFalse(pref.isChecked());
        assertFalse(prefs.getBoolean("enable_analytics", true));
        // Logged while analytics is off, so this Play event must not show up among the logged
        // events.
        Analytics.logEvent("Radio", "Play", "Radio145000");

        clickRow(activity.fragment.getListView());
        assertTrue(prefs.getBoolean("enable_analytics", false));
        Analytics.logEvent("Radio", "Refresh", "Radio145000");

        // The disable event goes out before collection stops; the enable event comes while it is
        // still off, and so does the Play event between the clicks.
        List<String> events = loggedEvents();
        // Exactly two events: the disable notice from the first click and the Refresh logged after
        // the second click turned analytics back on.
        assertEquals(2, events.size());
        assertTrue(events.get(0), events.get(0).contains("name=Analytics")
                && events.get(0).contains("Disabled in Prefs"));
        assertTrue(events.get(1), events.get(1).contains("name=Radio")
                && events.get(1).contains("Refresh"));
    }

    @Test
    public void restrictedBackgroundDataStoresAnalyticsOffAndLocksTheCheckbox() {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        // commit() writes synchronously, so the stored true is in place before the activity reads
        // it and the test can see it overwritten with false.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("enable_analytics", true).commit();

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBoxPreference pref =
                (CheckBoxPreference) activity.fragment.findPreference("enable_analytics");
        assertFalse(pref.isChecked());
        assertFalse(pref.isEnabled());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("enable_analytics", true));
    }

    /**
     * A RecyclerView under Robolectric has no children until it is measured and laid out, so
     * getChildAt(0) would be null without the 480 by 800 pass. The first row is then clicked, and
     * the main looper is idled so work the click posts runs before the caller asserts.
     */
    private static void clickRow(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Keeps only "FA" log messages that start with "Logging event", in log order; other lines
     * under that tag are dropped.
     */
    private static List<String> loggedEvents() {
        List<String> events = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FA")) {
            if (item.msg.startsWith("Logging event")) {
                events.add(item.msg);
            }
        }
        return events;
    }
}
