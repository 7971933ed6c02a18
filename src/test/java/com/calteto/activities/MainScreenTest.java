/*
 * Checks the main screen's station list loaded from the loopback server: the tabs and sorted
 * names, the error page when loading fails or the list is empty, search filtering, refresh from
 * the server, and the bottom bar's page colours across a recreate. Each test starts the main
 * screen through AppHarness and, where needed, changes the served JSON or the server before doing
 * so.
 */
package com.calteto.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.calteto.AppHarness;
import com.calteto.utils.StationNavigator;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import swmr.dancehall.pro.R;

public class MainScreenTest extends AppHarness {

    /**
     * The ten station names from stubs/stations.json in the order the Alphabetical tab lists them.
     */
    private static final List<String> ALL = Arrays.asList("Berlin Dub Station", "Birmingham Yard Radio",
            "Brixton Sound System", "Flatbush Dancehall", "Kingston Vibes FM", "Miami Soca Link",
            "Montego Bay Riddims", "Ocho Rios Roots", "Port of Spain Carnival", "Toronto Island Pulse");

    /**
     * Idles first so pending list updates are drawn before the rows are read.
     */
    private List<String> stationNames(MainActivity activity) {
        idle();
        return rows((RecyclerView) activity.findViewById(R.id.fragment_all_stations_recyclerView), R.id.item_station_name_textView);
    }

    @Test
    public void startListsStationsByNameUnderFourTabs() {
        MainActivity activity = startMain();

        TabLayout tabs = activity.findViewById(R.id.fragment_stations_tabLayout);
        assertEquals(4, tabs.getTabCount());
        assertEquals(Arrays.asList("Alphabetical", "Favorites", "Recents", "Added"), Arrays.asList(
                tabs.getTabAt(0).getText().toString(), tabs.getTabAt(1).getText().toString(),
                tabs.getTabAt(2).getText().toString(), tabs.getTabAt(3).getText().toString()));
        assertEquals(ALL, stationNames(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_main_bottom_navigation_view).getVisibility());
    }

    @Test
    public void serverDownShowsErrorPageAndRetryLoads() throws Exception {
        // Stopping the server before the start makes the load fail, so the error fragment shows
        // and the bottom bar stays gone.
        server.stop(0);
        MainActivity activity = startMain();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("error_fragment"));
        assertEquals(View.GONE, activity.findViewById(R.id.activity_main_bottom_navigation_view).getVisibility());

        // startServer binds a new port and points Settings.stationsUrl at it, so the retry loads
        // from the new address; waiting for the list view covers the asynchronous load.
        startServer();
        activity.findViewById(R.id.fragment_error_retry_button).performClick();
        waitFor(() -> activity.findViewById(R.id.fragment_all_stations_recyclerView) != null);
        assertEquals(ALL, stationNames(activity));
    }

    @Test
    public void badListStoresNothingAndShowsTheErrorPage() {
        // An empty stations array counts as a bad list: the error page shows and nothing is
        // stored, since setUpApp cleared the cache.
        stationsJson = "{\"stations\": []}";
        MainActivity activity = startMain();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("error_fragment"));
        assertNull(StationNavigator.getStations());
    }

    @Test
    public void searchFiltersTheListAndClosingRestoresIt() {
        MainActivity activity = startMain();
        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);

        // The upper-case query still finds "Montego Bay Riddims", so the filter ignores case;
        // collapsing the search brings back all ten.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("BAY", false);
        assertEquals(Collections.singletonList("Montego Bay Riddims"), stationNames(activity));

        search.collapseActionView();
        assertEquals(ALL, stationNames(activity));
    }

    @Test
    public void refreshReloadsTheListFromTheServer() {
        MainActivity activity = startMain();
        // Replacing the first "[" inserts one station at the head of the stations array, which the
        // later checks rely on being the first bracket in the JSON.
        stationsJson = stationsJson.replaceFirst("\\[", "[{\"name\": \"Accra Riddim Radio\", \"country\": \"Ghana\","
                + " \"genres\": \"Dancehall\", \"stream_url\": \"http://127.0.0.1:9/accra\"},");

        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        // The wait also needs a non-empty list, because the list view can exist before the
        // reloaded rows appear.
        waitFor(() -> activity.findViewById(R.id.fragment_all_stations_recyclerView) != null
                && !stationNames(activity).isEmpty());
        // The new name sorts before Berlin, so it comes first and the list grows from 10 to 11.
        assertEquals("Accra Riddim Radio", stationNames(activity).get(0));
        assertEquals(11, stationNames(activity).size());
    }

    @Test
    public void bottomBarSwitchesPagesWithTheirColoursAndKeepsThemOnRecreate() {
        MainActivity activity = startMain();
        BottomNavigationView bar = activity.findViewById(R.id.activity_main_bottom_navigation_view);

        // Each page sets the title, the drawer background and, for Groups, the status bar colour.
        bar.setSelectedItemId(R.id.action_groups);
        idle();
        assertEquals("Groups", activity.getTitle().toString());
        assertEquals(activity.getResources().getColor(R.color.colorPrimaryGroups), drawerColour(activity));
        assertEquals(activity.getResources().getColor(R.color.colorPrimaryDarkGroups), activity.getWindow().getStatusBarColor());

        bar.setSelectedItemId(R.id.action_add);
        idle();
        assertEquals("Add station", activity.getTitle().toString());
        assertEquals(activity.getResources().getColor(R.color.colorPrimaryAddStation), drawerColour(activity));

        // After a recreate the Add page stays selected with its save button and colour; going back
        // to stations restores the primary colour and the full list.
        main.recreate();
        idle();
        MainActivity recreated = main.get();
        assertEquals(R.id.action_add, ((BottomNavigationView) recreated.findViewById(R.id.activity_main_bottom_navigation_view)).getSelectedItemId());
        assertNotNull(recreated.findViewById(R.id.fragment_add_station_save_button));
        assertEquals(recreated.getResources().getColor(R.color.colorPrimaryAddStation), drawerColour(recreated));

        ((BottomNavigationView) recreated.findViewById(R.id.activity_main_bottom_navigation_view)).setSelectedItemId(R.id.action_stations);
        idle();
        assertEquals(recreated.getResources().getColor(R.color.colorPrimary), drawerColour(recreated));
        assertEquals(ALL, stationNames(recreated));
    }

    /**
     * Only works while the drawer list's background is a ColorDrawable, as the cast needs.
     */
    private static int drawerColour(MainActivity activity) {
        return ((ColorDrawable) activity.findViewById(R.id.activity_main_navigation_drawer_listView).getBackground()).getColor();
    }
}
