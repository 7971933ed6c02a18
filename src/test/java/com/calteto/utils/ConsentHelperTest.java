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
public class ConsentHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void recentsKeepTheLastTenNewestFirstEachOnce() {
        for (int i = 0; i < 12; i++) {
            ConsentHelper.markPlayed(app, "http://s/" + i);
        }
        ConsentHelper.markPlayed(app, "http://s/5");
        assertEquals(10, ConsentHelper.getRecents(app).size());
        assertEquals(Arrays.asList("http://s/5", "http://s/11", "http://s/10"), ConsentHelper.getRecents(app).subList(0, 3));
        assertEquals("http://s/2", ConsentHelper.getRecents(app).get(9));
    }

    @Test
    public void deletingAnAddedStationNeedsTheSameUrlAndName() {
        Station first = new Station.StationBuilder().setName("One").setStreamUrl("http://s/1").setImageUrl("").setGenres("").build();
        Station sameUrl = new Station.StationBuilder().setName("Two").setStreamUrl("http://s/1").setImageUrl("").setGenres("").build();
        ConsentHelper.addStation(app, first);
        ConsentHelper.addStation(app, sameUrl);
        ConsentHelper.deleteAddedStation(app, sameUrl);
        assertEquals(1, ConsentHelper.getAddedStations(app).size());
        assertEquals("One", ConsentHelper.getAddedStations(app).get(0).getName());
        assertNull(ConsentHelper.getAddedStations(app).get(0).getImageUrl());
    }

    @Test
    public void oneTimeAlarmHasNoDays() {
        ConsentHelper.saveAlarm(app, "One", 1000L, Arrays.asList(2, 6));
        ConsentHelper.saveAlarm(app, "One", 2000L, null);
        assertNull(ConsentHelper.getAlarmDays(app));
        assertEquals(2000L, ConsentHelper.getAlarmTime(app));
    }
}
