/*
 * The download runs on a background thread in doInBackground, where every HTTP, read or JSON
 * failure collapses into a null result. onPostExecute then runs on the main thread: a non-null
 * list replaces StationNavigator's stations, and a null one leaves the earlier stations in place.
 * The listener is told in both cases, so it must check StationNavigator itself to learn whether
 * anything loaded.
 */
package com.calteto.tasks;

import android.os.AsyncTask;

import com.calteto.config.Settings;
import com.calteto.models.Station;
import com.calteto.utils.StationNavigator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Downloads the station list from Settings.stationsUrl, hands it to StationNavigator sorted by
 * name, and reports on the main thread whether or not it loaded. A failure stores nothing.
 */
public class StationsLoadTask extends AsyncTask<Void, Void, List<Station>> {

    private final OnLoadFinishedListener listener;

    public StationsLoadTask(OnLoadFinishedListener listener) {
        this.listener = listener;
    }

    @Override
    protected List<Station> doInBackground(Void... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(Settings.stationsUrl).openConnection();
            try {
                // Any status other than 200 counts as a failure and yields null.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                JSONArray array = new JSONArray(read(connection.getInputStream()));
                List<Station> stations = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    // optString gives "" for a missing key, so none of these fields is ever null.
                    stations.add(new Station.StationBuilder()
                            .setName(item.optString("name"))
                            .setCountry(item.optString("country"))
                            .setCounty(item.optString("county"))
                            .setCity(item.optString("city"))
                            .setGenres(item.optString("genres"))
                            .setStreamUrl(item.optString("stream_url"))
                            .setImageUrl(item.optString("image_url"))
                            .build());
                }
                // Sorts ignoring case, so "beat" comes before "Calypso". Collections.sort is
                // stable, so names that differ only in case keep the server's order.
                Collections.sort(stations, new Comparator<Station>() {
                    @Override
                    public int compare(Station first, Station second) {
                        return first.getName().compareToIgnoreCase(second.getName());
                    }
                });
                return stations;
            } finally {
                // Runs on every path through the inner try, including the early return for a bad
                // status.
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /**
     * Collects every byte before decoding as UTF-8, so a multi-byte character split across two
     * reads is still decoded whole. The stream is closed even if a read fails.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(List<Station> stations) {
        if (stations != null) {
            StationNavigator.setStations(stations);
        }
        listener.onLoadFinished();
    }

    public interface OnLoadFinishedListener {
        void onLoadFinished();
    }
}
