/*
 * Wraps one private SharedPreferences file whose name is the consent key, though it holds every
 * stored value. Favorites are a string set of stream URLs. Recents and added stations are JSON
 * array strings written and read through putList and getList. The alarm is spread over three keys
 * that are saved and cleared together. Every write uses apply, so the in-memory values change at
 * once while the disk write happens in the background.
 */
package com.calteto.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.calteto.models.Station;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps what the listener chose in the app's SharedPreferences, so that it lasts across starts:
 * the ads consent, favorites, recents, added stations and the wake-up alarm.
 */
public class PreferencesHelper {

    /**
     * Every key below lives in this one file, not just the consent flag.
     */
    private static final String PREFERENCES = "consent";
    private static final String CONSENT_GIVEN = "consent_given";
    private static final String FAVORITES = "favorites";
    private static final String RECENTS = "recents";
    private static final String ADDED_STATIONS = "added_stations";
    private static final String ALARM_STATION_NAME = "alarm_station_name";
    private static final String ALARM_TIME = "alarm_time";
    private static final String ALARM_DAYS = "alarm_days";
    /**
     * The most recents kept; markPlayed drops the oldest entries beyond this.
     */
    private static final int MAX_RECENTS = 10;

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static boolean isConsentGiven(Context context) {
        // False until setConsentGiven has run once; nothing in this class sets it back.
        return preferences(context).getBoolean(CONSENT_GIVEN, false);
    }

    public static void setConsentGiven(Context context) {
        preferences(context).edit().putBoolean(CONSENT_GIVEN, true).apply();
    }

    public static boolean isFavorite(Context context, String streamUrl) {
        return preferences(context).getStringSet(FAVORITES, new HashSet<String>()).contains(streamUrl);
    }

    public static void setFavorite(Context context, String streamUrl, boolean favorite) {
        // The set returned by getStringSet must not be modified, so it is copied before adding or
        // removing. Storing the new set with putStringSet is what saves the change.
        Set<String> favorites = new HashSet<>(preferences(context).getStringSet(FAVORITES, new HashSet<String>()));
        if (favorite) {
            favorites.add(streamUrl);
        } else {
            favorites.remove(streamUrl);
        }
        preferences(context).edit().putStringSet(FAVORITES, favorites).apply();
    }

    /**
     * Puts the stream first among the recents, once, keeping the last ten.
     */
    public static void markPlayed(Context context, String streamUrl) {
        // Example: with recents [a, b, c], playing b gives [b, a, c]. Playing a new d when ten are
        // stored puts d first and drops the last one.
        List<String> recents = getRecents(context);
        recents.remove(streamUrl);
        recents.add(0, streamUrl);
        while (recents.size() > MAX_RECENTS) {
            recents.remove(recents.size() - 1);
        }
        putList(context, RECENTS, recents);
    }

    /**
     * The stream URLs played, newest first.
     */
    public static List<String> getRecents(Context context) {
        return getList(context, RECENTS);
    }

    public static void addStation(Context context, Station station) {
        List<String> added = getList(context, ADDED_STATIONS);
        // Stored as Base64 text of the station's own bytes so that it fits in a JSON string.
        // Adding the same station twice keeps two copies.
        added.add(Base64.encodeToString(station.toBytes(), Base64.NO_WRAP));
        putList(context, ADDED_STATIONS, added);
    }

    /**
     * The added stations in the order added, in a new list on every call.
     */
    public static List<Station> getAddedStations(Context context) {
        List<Station> stations = new ArrayList<>();
        // Each entry is decoded afresh, so these station objects are separate from those in any
        // other list.
        for (String encoded : getList(context, ADDED_STATIONS)) {
            stations.add(Station.fromBytes(Base64.decode(encoded, Base64.NO_WRAP)));
        }
        return stations;
    }

    /**
     * Removes the added station with the same stream URL and name.
     */
    public static void deleteAddedStation(Context context, Station station) {
        List<String> added = getList(context, ADDED_STATIONS);
        for (int i = 0; i < added.size(); i++) {
            Station stored = Station.fromBytes(Base64.decode(added.get(i), Base64.NO_WRAP));
            // Both fields must match. Only the first match is removed, and when nothing matches
            // the list is written back unchanged.
            if (stored.getStreamUrl().equals(station.getStreamUrl()) && stored.getName().equals(station.getName())) {
                added.remove(i);
                break;
            }
        }
        putList(context, ADDED_STATIONS, added);
    }

    /**
     * Saves the wake-up alarm; null days mean a one-time alarm.
     */
    public static void saveAlarm(Context context, String stationName, long triggerAtMillis, List<Integer> days) {
        SharedPreferences.Editor editor = preferences(context).edit()
                .putString(ALARM_STATION_NAME, stationName)
                .putLong(ALARM_TIME, triggerAtMillis);
        if (days == null) {
            editor.remove(ALARM_DAYS);
        } else {
            // The days are kept as a JSON array string, for example [2, 6], which getAlarmDays
            // parses back.
            editor.putString(ALARM_DAYS, new JSONArray(days).toString());
        }
        editor.apply();
    }

    public static boolean isAlarmSet(Context context) {
        // The alarm counts as set exactly when its time is stored: saveAlarm always stores it and
        // clearAlarm always removes it.
        return preferences(context).contains(ALARM_TIME);
    }

    public static String getAlarmStationName(Context context) {
        return preferences(context).getString(ALARM_STATION_NAME, null);
    }

    public static long getAlarmTime(Context context) {
        // Returns 0 when no alarm is stored, so check isAlarmSet first.
        return preferences(context).getLong(ALARM_TIME, 0);
    }

    /**
     * The alarm's days of the week, or null for a one-time alarm.
     */
    public static List<Integer> getAlarmDays(Context context) {
        String days = preferences(context).getString(ALARM_DAYS, null);
        if (days == null) {
            return null;
        }
        List<Integer> result = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(days);
            for (int i = 0; i < array.length(); i++) {
                result.add(array.getInt(i));
            }
        } catch (JSONException e) {
            // Days that cannot be read give null, so the alarm reads as a one-time alarm.
            return null;
        }
        return result;
    }

    public static void clearAlarm(Context context) {
        // All three alarm keys are removed in one edit, so they go together.
        preferences(context).edit().remove(ALARM_STATION_NAME).remove(ALARM_TIME).remove(ALARM_DAYS).apply();
    }

    private static List<String> getList(Context context, String key) {
        List<String> result = new ArrayList<>();
        try {
            // A missing key reads as "[]", which gives an empty list. If reading fails partway,
            // whatever was read before the error is returned; a broken array gives nothing.
            JSONArray array = new JSONArray(preferences(context).getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                result.add(array.getString(i));
            }
        } catch (JSONException e) {
            return result;
        }
        return result;
    }

    private static void putList(Context context, String key, List<String> values) {
        preferences(context).edit().putString(key, new JSONArray(values).toString()).apply();
    }
}
