/*
 * Groups page listing stations by location: its groups come from StationNavigator.getLocations,
 * and its location icon is used for the tab and passed to the adapter.
 */
package com.calteto.fragments.grouped;

import com.calteto.utils.StationNavigator;
import com.calteto.models.StationGroup;

import java.util.List;

import swmr.dancehall.pro.R;

public class LocationFragment extends GroupPageFragment {
    @Override
    protected List<StationGroup> getGroups() {
        return StationNavigator.getLocations();
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_location;
    }

    @Override
    public int getTitleRes() {
        return R.string.location;
    }
}
