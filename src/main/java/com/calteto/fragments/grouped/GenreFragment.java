/*
 * Groups page listing stations by genre: its groups come from StationNavigator.getGenres, and its
 * genre icon is used for the tab and passed to the adapter.
 */
package com.calteto.fragments.grouped;

import com.calteto.utils.StationNavigator;
import com.calteto.models.StationGroup;

import java.util.List;

import swmr.dancehall.pro.R;

public class GenreFragment extends GroupPageFragment {
    @Override
    protected List<StationGroup> getGroups() {
        return StationNavigator.getGenres();
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_genre;
    }

    @Override
    public int getTitleRes() {
        return R.string.genre;
    }
}
