package com.mivorio.dev540689.app539132;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The app's main screen, opened by SplashScreenActivity: lists the radio screens that the manifest
 * declares, by their titles (each one's label, R.string.RadioN_activity_title), and opens the one
 * chosen.
 */
public class Dashboard_000 extends AppCompatActivity {

    final List<ActivityInfo> screens = new ArrayList<ActivityInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard_000);
        List<String> titles = new ArrayList<String>();
        try {
            ActivityInfo[] activities = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            Arrays.sort(activities, new Comparator<ActivityInfo>() {
                @Override
                public int compare(ActivityInfo a, ActivityInfo b) {
                    return a.name.compareTo(b.name);
                }
            });
            for (ActivityInfo activity : activities) {
                if (activity.name.matches(".*\\.Radio\\d+")) {
                    screens.add(activity);
                    titles.add(activity.loadLabel(getPackageManager()).toString());
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // our own package is always there
        }
        ListView list = findViewById(R.id.dashboard_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent().setClassName(Dashboard_000.this, screens.get(position).name));
            }
        });
    }
}
