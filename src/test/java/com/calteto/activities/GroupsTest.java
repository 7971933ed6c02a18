/*
 * Checks the Groups page of the main screen: genre and location tabs with station counts from
 * stubs/stations.json, a group's station list with next and previous kept inside that group, and
 * the return to the main screen through an activity result. Group screens are started for a
 * result, so the tests launch them themselves from the recorded request.
 */
package com.calteto.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calteto.AppHarness;
import com.calteto.config.Settings;
import com.calteto.models.StationGroup;
import com.calteto.services.PlayerService;
import com.calteto.utils.StationNavigator;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import swmr.dancehall.pro.R;

public class GroupsTest extends AppHarness {

    /**
     * Starts the main screen only on the first call and reuses the main controller after that, so
     * later calls in one test switch pages of the same activity.
     */
    private RecyclerView groupPage(int index) {
        MainActivity activity = main == null ? startMain() : main.get();
        ((BottomNavigationView) activity.findViewById(R.id.activity_main_bottom_navigation_view)).setSelectedItemId(R.id.action_groups);
        idle();
        return page(activity, R.id.fragment_grouped_stations_viewPager, index, R.id.fragment_grouped_stations_page_recyclerView);
    }

    /**
     * Tapping a group row starts the group screen for a result from the main screen; this returns
     * the recorded request without launching it.
     */
    private ShadowActivity.IntentForResult openGroup(int index, int row) {
        groupPage(index).getChildAt(row).performClick();
        return shadowOf(main.get()).getNextStartedActivityForResult();
    }

    @Test
    public void tabsListGenresAndCountriesWithTheirCounts() {
        // rows reads only laid-out children, so these lists depend on every group fitting on the
        // tall screen that AppHarness configures. Counts are compared as the texts shown, e.g.
        // Dancehall lists "6".
        RecyclerView genres = groupPage(0);
        assertEquals(Arrays.asList("Bashment", "Dancehall", "Dub", "Lovers Rock", "Reggae", "Roots", "Soca"),
                rows(genres, R.id.item_group_name_textView));
        assertEquals(Arrays.asList("1", "6", "1", "1", "5", "1", "2"), rows(genres, R.id.item_group_count_textView));

        RecyclerView locations = groupPage(1);
        assertEquals(Arrays.asList("Canada", "Germany", "Jamaica", "Trinidad and Tobago", "United Kingdom", "United States"),
                rows(locations, R.id.item_group_name_textView));
        assertEquals(Arrays.asList("1", "1", "3", "1", "2", "2"), rows(locations, R.id.item_group_count_textView));

        // County mode is read straight from StationNavigator without the UI; setUpApp sets COUNTRY
        // again before the next test.
        Settings.mode = Settings.Mode.COUNTY;
        List<StationGroup> counties = StationNavigator.getLocations();
        assertEquals(9, counties.size());
        assertEquals("Berlin", counties.get(0).getName());
    }

    @Test
    public void genreListsItsStationsAndPlaysWithinIt() {
        // Genre row 6 is Soca, the seventh name above, and the group screen is requested with code
        // 1.
        ShadowActivity.IntentForResult request = openGroup(0, 6);
        assertEquals(1, request.requestCode);
        ActivityController<GroupStationsActivity> group = launch(GroupStationsActivity.class, request.intent);
        assertEquals("Soca", group.get().getSupportActionBar().getTitle().toString());
        RecyclerView list = group.get().findViewById(R.id.activity_group_stations_recyclerView);
        assertEquals(Arrays.asList("Miami Soca Link", "Port of Spain Carnival"), rows(list, R.id.item_station_name_textView));

        // Opening a station sets RESULT_OK on the group screen. Next and previous move only within
        // the two Soca stations, so a second next shows the last-station toast.
        PlayerActivity player = open(list, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(group.get()).getResultCode());
        waitForStatus(player, "playing");
        app.sendBroadcast(new Intent(PlayerService.ACTION_NEXT));
        idle();
        assertEquals("Port of Spain Carnival", text(player, R.id.activity_player_title_textView));
        app.sendBroadcast(new Intent(PlayerService.ACTION_NEXT));
        idle();
        assertEquals("This is the last station.", ShadowToast.getTextOfLatestToast());
        app.sendBroadcast(new Intent(PlayerService.ACTION_PREVIOUS));
        idle();
        assertEquals("Miami Soca Link", text(player, R.id.activity_player_title_textView));
    }

    @Test
    public void comingBackFromAGroupShowsTheStationsPageWithTheMiniPlayer() {
        // Location row 2 is Jamaica, and its row 1 is Montego Bay Riddims.
        ShadowActivity.IntentForResult request = openGroup(1, 2);
        ActivityController<GroupStationsActivity> group = launch(GroupStationsActivity.class, request.intent);
        PlayerActivity player = open((RecyclerView) group.get().findViewById(R.id.activity_group_stations_recyclerView), 1);
        assertEquals("Montego Bay Riddims", text(player, R.id.activity_player_title_textView));
        waitForStatus(player, "playing");
        playerScreen.pause().stop().destroy();
        group.get().finish();

        // The group's result is handed to the main screen by hand after the player and group
        // screens close; the main screen then selects the stations item and its mini player shows
        // the playing station.
        shadowOf(main.get()).receiveResult(request.intent, shadowOf(group.get()).getResultCode(), null);
        idle();
        assertEquals(R.id.action_stations, ((BottomNavigationView) main.get().findViewById(R.id.activity_main_bottom_navigation_view)).getSelectedItemId());
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.miniPlayerView).getVisibility());
        assertEquals("Montego Bay Riddims", text(main.get(), R.id.mini_player_view_title_textView));
    }
}
