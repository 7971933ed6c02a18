/*
 * Base for pages that list stations and open the player. createAdapter stores the subclass's list
 * and a StationsAdapter in protected fields, which subclasses later refill in place and refresh. A
 * click starts PlayerActivity with the station and the page's group type, then asks the host,
 * which must be an InterstitialAdActivity, to show an interstitial.
 */
package com.calteto.fragments.stations;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.calteto.activities.InterstitialAdActivity;
import com.calteto.activities.PlayerActivity;
import com.calteto.adapters.StationsAdapter;
import com.calteto.fragments.BaseRecyclerFragment;
import com.calteto.models.Station;
import com.calteto.models.StationGroup;

import java.util.List;

import swmr.dancehall.pro.R;

public abstract class StationsPageFragment extends BaseRecyclerFragment {
    /**
     * Null until createAdapter runs during view creation; FavoritesFragment and RecentsFragment
     * check for that before reloading.
     */
    protected List<Station> stations;
    protected RecyclerView.Adapter adapter;

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_stations_page;
    }

    @Override
    protected int getRecyclerViewId() {
        return R.id.fragment_all_stations_recyclerView;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        stations = getStations();

        adapter = new StationsAdapter(getContext(), stations, new StationsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The station is read from a fresh getStations call, and the size check skips any
                // position that list no longer has, for example position 3 of a three-item list.
                if (getStations().size() > position) {
                    Intent intent = new Intent(getContext(), PlayerActivity.class);
                    intent.putExtra("launched_from_parent", true);
                    intent.putExtra("station", getStations().get(position));
                    intent.putExtra("group_type", getGroupType());
                    StationsPageFragment.this.startActivity(intent);

                    InterstitialAdActivity parentActivity = (InterstitialAdActivity) getActivity();
                    parentActivity.showInterstitial();
                }
            }
        });

        return adapter;
    }

    protected abstract List<Station> getStations();

    protected abstract StationGroup.GroupType getGroupType();
}
