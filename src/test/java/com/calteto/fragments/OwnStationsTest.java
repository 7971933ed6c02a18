/*
 * Robolectric tests for favorites, recents and user-added stations across the player, the main
 * activity's station pages and PreferencesHelper. The assertions line up page indices as 0 for the
 * full list, 1 favorites, 2 recents and 3 added stations. A test changes state through the UI or
 * PreferencesHelper. Where a page must reload, it pauses and resumes main, then reads each row's
 * name text.
 */
package com.calteto.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import com.calteto.AppHarness;
import com.calteto.activities.MainActivity;
import com.calteto.activities.PlayerActivity;
import com.calteto.models.Station;
import com.calteto.utils.PreferencesHelper;
import com.calteto.utils.StationNavigator;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import swmr.dancehall.pro.R;

public class OwnStationsTest extends AppHarness {

    /**
     * A user station with a loopback URL on port 9 and an empty image URL. Tests store it with
     * addStation before opening screens.
     */
    private static final Station MINE = new Station.StationBuilder().setName("Yard Mix").setStreamUrl("http://127.0.0.1:9/yard")
            .setImageUrl("").setGenres("Ska").setCity("Leeds").build();

    /**
     * The player's menu is read from its Toolbar, so item visibility and icons are checked there.
     */
    private static Menu menu(PlayerActivity player) {
        return ((Toolbar) player.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void heartAddsAndRemovesTheFavorite() {
        PlayerActivity player = openFromStart(4);

        shadowOf(player).clickMenuItem(R.id.action_favorite);
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
        // The icon's source resource shows the filled heart after adding and the outline heart
        // after removing.
        assertEquals(R.drawable.ic_heart_filled, shadowOf(menu(player).findItem(R.id.action_favorite).getIcon()).getCreatedFromResId());
        shadowOf(player).clickMenuItem(R.id.action_favorite);
        assertEquals("Removed from favorites", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_heart, shadowOf(menu(player).findItem(R.id.action_favorite).getIcon()).getCreatedFromResId());
        // The favorites page is empty after the removal. After favoriting again, main is paused
        // and resumed so the page reloads with the one station.
        assertEquals(Collections.emptyList(), rows(page(main.get(), 1), R.id.item_station_name_textView));

        shadowOf(player).clickMenuItem(R.id.action_favorite);
        main.pause().resume();
        assertEquals(Collections.singletonList("Kingston Vibes FM"), rows(page(main.get(), 1), R.id.item_station_name_textView));
    }

    @Test
    public void playedStationShowsFirstAmongRecents() {
        // Berlin Dub is played, then Kingston Vibes, so after main reloads, recents list the later
        // station first.
        waitForStatus(openFromStart(0), "playing");
        waitForStatus(open(page(main.get(), 0), 4), "playing");
        main.pause().resume();
        assertEquals("Kingston Vibes FM", rows(page(main.get(), 2), R.id.item_station_name_textView).get(0));
        assertEquals("Berlin Dub Station", rows(page(main.get(), 2), R.id.item_station_name_textView).get(1));
    }

    @Test
    public void addStationChecksTheFormSavesAndShowsTheAddedPage() {
        MainActivity activity = startMain();
        ((BottomNavigationView) activity.findViewById(R.id.activity_main_bottom_navigation_view)).setSelectedItemId(R.id.action_add);
        idle();
        ((TextView) activity.findViewById(R.id.fragment_add_station_url_textInputEditText)).setText("ftp://yard");
        activity.findViewById(R.id.fragment_add_station_save_button).performClick();
        assertEquals("A name is required.", ((TextInputLayout) activity.findViewById(R.id.fragment_add_station_name_textInputLayout)).getError().toString());
        assertEquals("A stream URL starting with http:// or https:// is required.", ((TextInputLayout) activity.findViewById(R.id.fragment_add_station_url_textInputLayout)).getError().toString());
        ((TextView) activity.findViewById(R.id.fragment_add_station_name_textInputEditText)).setText("Yard Mix");
        activity.findViewById(R.id.fragment_add_station_save_button).performClick();
        assertTrue(PreferencesHelper.getAddedStations(app).isEmpty());

        ((TextView) activity.findViewById(R.id.fragment_add_station_url_textInputEditText)).setText("https://127.0.0.1:9/yard");
        ((TextView) activity.findViewById(R.id.fragment_add_station_genre_textInputEditText)).setText("Ska, Rocksteady");
        ((TextView) activity.findViewById(R.id.fragment_add_station_location_textInputEditText)).setText("Leeds");
        // With the email box checked, saving also starts an ACTION_SENDTO intent whose text lists
        // the fields as "Label : value" lines.
        activity.findViewById(R.id.fragment_add_station_email_developer_checkBox).performClick();
        activity.findViewById(R.id.fragment_add_station_save_button).performClick();
        assertEquals("The station is added.", ShadowToast.getTextOfLatestToast());
        Intent email = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Name : Yard Mix\nURL : https://127.0.0.1:9/yard"));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Genres : Ska, Rocksteady\nLocation : Leeds"));

        // After idle, main switches back to the stations tab, and its pager shows page 3 with the
        // new station.
        idle();
        assertEquals(R.id.action_stations, ((BottomNavigationView) activity.findViewById(R.id.activity_main_bottom_navigation_view)).getSelectedItemId());
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.fragment_stations_viewPager)).getCurrentItem());
        assertEquals(Collections.singletonList("Yard Mix"), rows(page(activity, 3), R.id.item_station_name_textView));
    }

    @Test
    public void addedStationCanBeDeletedFromThePlayer() {
        PreferencesHelper.addStation(app, MINE);
        PlayerActivity player = open(page(startMain(), 3), 0);
        // For an added station the favorite item is hidden and the delete item is shown.
        assertFalse(menu(player).findItem(R.id.action_favorite).isVisible());
        assertTrue(menu(player).findItem(R.id.action_delete).isVisible());

        shadowOf(player).clickMenuItem(R.id.action_delete);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(player.isFinishing());
        main.pause().resume();
        assertEquals(Collections.emptyList(), rows(page(main.get(), 3), R.id.item_station_name_textView));
        assertTrue(PreferencesHelper.getAddedStations(app).isEmpty());
    }

    @Test
    public void ownStationsOutlastARestart() {
        PreferencesHelper.addStation(app, MINE);
        PlayerActivity player = openFromStart(4);
        shadowOf(player).clickMenuItem(R.id.action_favorite);
        waitForStatus(player, "playing");
        playerScreen.pause().stop().destroy();
        main.pause().stop().destroy();

        // Clearing StationNavigator's cache before starting main again means the pages must be
        // rebuilt from what the preferences stored.
        StationNavigator.clearCache();
        MainActivity restarted = startMain();
        assertEquals(Collections.singletonList("Kingston Vibes FM"), rows(page(restarted, 1), R.id.item_station_name_textView));
        assertEquals(Collections.singletonList("Kingston Vibes FM"), rows(page(restarted, 2), R.id.item_station_name_textView));
        assertEquals(Collections.singletonList("Yard Mix"), rows(page(restarted, 3), R.id.item_station_name_textView));
        // The fresh start shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
