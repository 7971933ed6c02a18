package com.calteto;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;

import com.calteto.activities.MainActivity;

import org.junit.Test;

import swmr.dancehall.pro.R;

/**
 * Starts the app as Android's launcher would, under Robolectric, against stubs/stations.json
 * served on loopback, and prints what the main screen shows. Run it with
 * mvn -q test -Dtest=Launcher (the normal test run leaves it out).
 */
public class Launcher extends AppHarness {

    @Test
    public void launch() {
        // Returns once loading has ended, so the tabs and list below exist.
        MainActivity activity = startMain();

        System.out.println("Title: " + activity.getTitle());
        TabLayout tabs = activity.findViewById(R.id.fragment_stations_tabLayout);
        StringBuilder tabTitles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Three tabs print as "A | B | C".
            tabTitles.append(i == 0 ? "" : " | ").append(tabs.getTabAt(i).getText());
        }
        System.out.println("Tabs: " + tabTitles);
        System.out.println("Stations:");
        // The first list in the layout with this id is the one on the Alphabetical page.
        RecyclerView list = activity.findViewById(R.id.fragment_all_stations_recyclerView);
        for (String name : rows(list, R.id.item_station_name_textView)) {
            System.out.println("  " + name);
        }
    }
}
