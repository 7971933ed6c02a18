/*
 * Stations page showing recent stations from StationNavigator.getRecents; each resume copies the
 * latest list into the adapter's list and refreshes the display.
 */
package com.calteto.fragments.stations;

import com.calteto.utils.StationNavigator;
import com.calteto.models.Station;
import com.calteto.models.StationGroup;

import java.util.List;

import swmr.dancehall.pro.R;

public class RecentsFragment extends StationsPageFragment {
    @Override
    public int getIconRes() {
        return R.drawable.ic_recent;
    }

    @Override
    public int getTitleRes() {
        return R.string.recents;
    }

    @Override
    protected List<Station> getStations() {
        return StationNavigator.getRecents(getContext());
    }

    @Override
    protected StationGroup.GroupType getGroupType() {
        return StationGroup.GroupType.RECENT;
    }

    @Override
    public void onResume() {
        super.onResume();

        reload();
    }

    public void reload() {
        List<Station> recents = getStations();

        // Leaves the list untouched when called before the view exists, while stations and adapter
        // are still null, or when getRecents returns null.
        if ((recents != null) && (stations != null) && (adapter != null)) {
            stations.clear();
            stations.addAll(recents);
            adapter.notifyDataSetChanged();
        }
    }
}
