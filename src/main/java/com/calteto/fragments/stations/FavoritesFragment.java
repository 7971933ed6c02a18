/*
 * Stations page showing favourites from StationNavigator.getFavorites. reload fetches them again
 * into the adapter's list, and it runs on every resume and whenever StationsFragment's mini player
 * action fires.
 */
package com.calteto.fragments.stations;

import com.calteto.utils.StationNavigator;
import com.calteto.models.Station;
import com.calteto.models.StationGroup;

import java.util.List;

import swmr.dancehall.pro.R;

public class FavoritesFragment extends StationsPageFragment {
    @Override
    public int getIconRes() {
        return R.drawable.ic_heart_filled;
    }

    @Override
    public int getTitleRes() {
        return R.string.favorites;
    }

    @Override
    protected List<Station> getStations() {
        return StationNavigator.getFavorites(getContext());
    }

    @Override
    protected StationGroup.GroupType getGroupType() {
        return StationGroup.GroupType.FAVORITE;
    }

    @Override
    public void onResume() {
        super.onResume();

        reload();
    }

    public void reload() {
        List<Station> favorites = getStations();

        // These guards cover reload being called before the view exists, while stations and
        // adapter are still null, and a null result from getFavorites.
        if ((favorites != null) && (stations != null) && (adapter != null)) {
            stations.clear();
            stations.addAll(favorites);
            adapter.notifyDataSetChanged();
        }
    }
}
