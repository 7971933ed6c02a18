package com.calteto.activities;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;

import com.calteto.AppHarness;

import org.junit.Test;

import java.util.Arrays;

import swmr.dancehall.pro.R;

public class MainScreenTest extends AppHarness {

    @Test
    public void startListsStationsByNameUnderFourTabs() {
        MainActivity activity = startMain();

        TabLayout tabs = activity.findViewById(R.id.fragment_stations_tabLayout);
        assertEquals(4, tabs.getTabCount());
        assertEquals(Arrays.asList("Alphabetical", "Favorites", "Recents", "Added"), Arrays.asList(
                tabs.getTabAt(0).getText().toString(), tabs.getTabAt(1).getText().toString(),
                tabs.getTabAt(2).getText().toString(), tabs.getTabAt(3).getText().toString()));
        RecyclerView list = activity.findViewById(R.id.fragment_all_stations_recyclerView);
        assertEquals(Arrays.asList("Berlin Dub Station", "Birmingham Yard Radio", "Brixton Sound System",
                "Flatbush Dancehall", "Kingston Vibes FM", "Miami Soca Link", "Montego Bay Riddims",
                "Ocho Rios Roots", "Port of Spain Carnival", "Toronto Island Pulse"),
                rows(list, R.id.item_station_name_textView));
    }
}
