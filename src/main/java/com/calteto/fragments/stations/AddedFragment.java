/*
 * Stations page for the user's own added stations, read from PreferencesHelper. onResume refills
 * the list, so a station saved on the add screen shows when the user comes back.
 */
package com.calteto.fragments.stations;

import com.calteto.utils.PreferencesHelper;
import com.calteto.models.Station;
import com.calteto.models.StationGroup;

import java.util.List;

import swmr.dancehall.pro.R;

public class AddedFragment extends StationsPageFragment {
    @Override
    public int getIconRes() {
        return R.drawable.ic_added;
    }

    @Override
    public int getTitleRes() {
        return R.string.added;
    }

    @Override
    protected List<Station> getStations() {
        return PreferencesHelper.getAddedStations(getContext());
    }

    @Override
    protected StationGroup.GroupType getGroupType() {
        return StationGroup.GroupType.ADDED;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list is refilled in place because the adapter holds this same list object from
        // createAdapter.
        stations.clear();
        stations.addAll(getStations());
        adapter.notifyDataSetChanged();
    }
}
