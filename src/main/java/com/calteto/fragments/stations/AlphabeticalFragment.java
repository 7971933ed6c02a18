/*
 * Stations page listing every station from StationNavigator, with search support. The page keeps
 * its own list, cachedStations, which is also the list the adapter displays. filter replaces its
 * contents with search results, and reload restores the full list.
 */
package com.calteto.fragments.stations;

import com.calteto.utils.StationNavigator;
import com.calteto.models.Station;
import com.calteto.models.StationGroup;

import java.util.ArrayList;
import java.util.List;

import swmr.dancehall.pro.R;

public class AlphabeticalFragment extends StationsPageFragment {
    /**
     * Same list object that createAdapter hands to the adapter, so once built it is only cleared
     * and refilled, never replaced.
     */
    private List<Station> cachedStations;

    @Override
    public int getIconRes() {
        return R.drawable.ic_alphabetical;
    }

    @Override
    public int getTitleRes() {
        return R.string.alphabetical;
    }

    @Override
    protected List<Station> getStations() {
        // An empty cache is treated as unbuilt, so a call after an empty search result refills it
        // with all stations.
        if (cachedStations == null || cachedStations.isEmpty()) {
            rebuildStations();
        }

        return cachedStations;
    }

    @Override
    protected StationGroup.GroupType getGroupType() {
        return StationGroup.GroupType.ALPHABETICAL;
    }

    public void filter(String query) {
        // Does nothing until createAdapter has built the list and adapter.
        if ((cachedStations != null) && (adapter != null)) {
            cachedStations.clear();
            cachedStations.addAll(StationNavigator.search(query));
            adapter.notifyDataSetChanged();
        }
    }

    public void reload() {
        if (adapter != null) {
            rebuildStations();
            adapter.notifyDataSetChanged();
        }
    }

    private void rebuildStations() {
        if (cachedStations == null) {
            cachedStations = new ArrayList<>();
        } else {
            cachedStations.clear();
        }

        // getStations is null-checked, so the list stays empty when no stations are loaded.
        if (StationNavigator.getStations() != null) {
            cachedStations.addAll(StationNavigator.getStations());
        }
    }
}
