/*
 * Robolectric tests of PreferencesHelper's stored data: the recents list's cap and order, matching
 * when an added station is deleted, and a one-time alarm replacing a repeating one.
 */
package com.calteto.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.calteto.models.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PreferencesHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void recentsKeepTheLastTenNewestFirstEachOnce() {
        // Plays 0 to 11, then 5 again. 5 moves to the front without a duplicate, and the cap of
        // ten drops 0 and 1, leaving 5, 11, 10, 9, 8, 7, 6, 4, 3, 2.
        for (int i = 0; i < 12; i++) {
            PreferencesHelper.markPlayed(app, "http://s/" + i);
        }
        PreferencesHelper.markPlayed(app, "http://s/5");
        assertEquals(10, PreferencesHelper.getRecents(app).size());
        assertEquals(Arrays.asList("http://s/5", "http://s/11", "http://s/10"), PreferencesHelper.getRecents(app).subList(0, 3));
        assertEquals("http://s/2", PreferencesHelper.getRecents(app).get(9));
    }

    @Test
    public void deletingAnAddedStationNeedsTheSameUrlAndName() {
        // Both stations share a URL but differ in name. Deleting the second must leave the first,
        // so the delete matches on both fields.
        Station first = new Station.StationBuilder().setName("One").setStreamUrl("http://s/1").setImageUrl("").setGenres("").build();
        Station sameUrl = new Station.StationBuilder().setName("Two").setStreamUrl("http://s/1").setImageUrl("").setGenres("").build();
        PreferencesHelper.addStation(app, first);
        PreferencesHelper.addStation(app, sameUrl);
        PreferencesHelper.deleteAddedStation(app, sameUrl);
        assertEquals(1, PreferencesHelper.getAddedStations(app).size());
        assertEquals("One", PreferencesHelper.getAddedStations(app).get(0).getName());
        // The empty image URL given at build time comes back as null after storing.
        assertNull(PreferencesHelper.getAddedStations(app).get(0).getImageUrl());
    }

    @Test
    public void oneTimeAlarmHasNoDays() {
        // Saving again with null days clears the stored days and replaces the time with 2000.
        PreferencesHelper.saveAlarm(app, "One", 1000L, Arrays.asList(2, 6));
        PreferencesHelper.saveAlarm(app, "One", 2000L, null);
        assertNull(PreferencesHelper.getAlarmDays(app));
        assertEquals(2000L, PreferencesHelper.getAlarmTime(app));
    }
}
