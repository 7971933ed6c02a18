/*
 * Keeps the downloaded stations in one static field shared by every screen. Search results, genre
 * and location groups, favorites, recents and per-group lists are derived from it on each call.
 * Stations the listener added come from PreferencesHelper and join only the favorites, the recents
 * and the added group; genres, locations and search use the downloaded stations alone. Before any
 * load, every derived list is empty rather than null. Previous and next rebuild the group's list
 * and step one place through it.
 */
package com.calteto.utils;

import android.content.Context;

import com.calteto.models.Station;
import com.calteto.models.StationGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds the loaded stations and builds every list the screens show from them. Each list it returns
 * is a new one, so that a page may clear and refill its own.
 */
public class StationNavigator {

    /**
     * Null until setStations runs, and again after clearCache. Readers go through loaded() or
     * getStations, both of which copy it.
     */
    private static List<Station> stations;

    /**
     * The loaded stations, or null until they are loaded.
     */
    public static List<Station> getStations() {
        return stations == null ? null : new ArrayList<>(stations);
    }

    public static void setStations(List<Station> loaded) {
        // Copied so that later changes to the caller's list do not reach the stored one.
        stations = new ArrayList<>(loaded);
    }

    public static void clearCache() {
        stations = null;
    }

    public static List<Station> search(String query) {
        List<Station> result = new ArrayList<>();
        // A case-insensitive substring match using Locale.ROOT, so results do not depend on the
        // device language. An empty query matches every station.
        String needle = query.toLowerCase(Locale.ROOT);
        for (Station station : loaded()) {
            if (station.getName().toLowerCase(Locale.ROOT).contains(needle)) {
                result.add(station);
            }
        }
        return result;
    }

    public static List<StationGroup> getGenres() {
        // An insertion-ordered map keyed by exact name, so "Reggae" and "reggae" count as two
        // groups. The first sighting creates a group and each later one increments it.
        Map<String, StationGroup> groups = new LinkedHashMap<>();
        for (Station station : loaded()) {
            if (station.getGenres() != null) {
                for (String genre : station.getGenres()) {
                    count(groups, genre, StationGroup.GroupType.GENRE);
                }
            }
        }
        return sorted(groups);
    }

    public static List<StationGroup> getLocations() {
        Map<String, StationGroup> groups = new LinkedHashMap<>();
        for (Station station : loaded()) {
            // Stations whose display location is null are skipped inside count.
            count(groups, station.getDisplayLocation(), StationGroup.GroupType.LOCATION);
        }
        return sorted(groups);
    }

    private static void count(Map<String, StationGroup> groups, String name, StationGroup.GroupType type) {
        if (name != null) {
            StationGroup group = groups.get(name);
            if (group == null) {
                groups.put(name, new StationGroup(name, type));
            } else {
                group.increment();
            }
        }
    }

    private static List<StationGroup> sorted(Map<String, StationGroup> groups) {
        List<StationGroup> result = new ArrayList<>(groups.values());
        // Groups are ordered by name ignoring case, whatever order they were met in.
        Collections.sort(result, new Comparator<StationGroup>() {
            @Override
            public int compare(StationGroup first, StationGroup second) {
                return first.getName().compareToIgnoreCase(second.getName());
            }
        });
        return result;
    }

    public static List<Station> getFavorites(Context context) {
        List<Station> result = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        // Downloaded stations come before added ones, so when both share a stream URL the
        // downloaded station is kept and the added duplicate is skipped.
        for (Station station : loadedAndAdded(context)) {
            String url = station.getStreamUrl();
            if (!seen.contains(url) && PreferencesHelper.isFavorite(context, url)) {
                seen.add(url);
                result.add(station);
            }
        }
        return result;
    }

    public static List<Station> getRecents(Context context) {
        List<Station> all = loadedAndAdded(context);
        List<Station> result = new ArrayList<>();
        // Walks the stored URLs newest first and takes the first station with each URL. A URL
        // found in neither source is dropped, so the result can be shorter than the stored list.
        for (String url : PreferencesHelper.getRecents(context)) {
            for (Station station : all) {
                if (url.equals(station.getStreamUrl())) {
                    result.add(station);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * The stations of a group, in the order its page lists them.
     */
    public static List<Station> getGroupStations(Context context, StationGroup.GroupType groupType, String group) {
        switch (groupType) {
            case FAVORITE:
                return getFavorites(context);
            case RECENT:
                return getRecents(context);
            case ADDED:
                return PreferencesHelper.getAddedStations(context);
            case GENRE: {
                List<Station> result = new ArrayList<>();
                for (Station station : loaded()) {
                    // The genre must match exactly, including case, as the names produced by
                    // getGenres do.
                    if (station.getGenres() != null && Arrays.asList(station.getGenres()).contains(group)) {
                        result.add(station);
                    }
                }
                return result;
            }
            case LOCATION: {
                List<Station> result = new ArrayList<>();
                for (Station station : loaded()) {
                    String location = station.getDisplayLocation();
                    if (location != null && location.equals(group)) {
                        result.add(station);
                    }
                }
                return result;
            }
            default:
                // Any other group type lists all the downloaded stations.
                return loaded();
        }
    }

    public static Station previousStation(Context context, Station station, StationGroup.GroupType groupType, String group) {
        return neighbour(context, station, groupType, group, -1);
    }

    public static Station nextStation(Context context, Station station, StationGroup.GroupType groupType, String group) {
        return neighbour(context, station, groupType, group, 1);
    }

    private static Station neighbour(Context context, Station station, StationGroup.GroupType groupType, String group, int step) {
        List<Station> list = getGroupStations(context, groupType, group);
        for (int i = 0; i < list.size(); i++) {
            // Stations are matched by stream URL; a station that is not in the list gives null.
            if (list.get(i).getStreamUrl().equals(station.getStreamUrl())) {
                int index = i + step;
                // There is no wrap-around: in [A, B, C], the next after C and the previous before
                // A are both null.
                return index >= 0 && index < list.size() ? list.get(index) : null;
            }
        }
        return null;
    }

    private static List<Station> loaded() {
        return stations == null ? new ArrayList<Station>() : new ArrayList<>(stations);
    }

    private static List<Station> loadedAndAdded(Context context) {
        List<Station> all = loaded();
        // Adds to the fresh copy from loaded(), so the stored stations are left untouched.
        all.addAll(PreferencesHelper.getAddedStations(context));
        return all;
    }
}
