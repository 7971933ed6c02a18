/*
 * Shared base for the genre and location pages. Both use the same layout and RecyclerView id, and
 * createAdapter builds a GroupsAdapter from the subclass's groups and icon. getGroups is called
 * once each time the view is created.
 */
package com.calteto.fragments.grouped;

import android.support.v7.widget.RecyclerView;

import com.calteto.adapters.GroupsAdapter;
import com.calteto.fragments.BaseRecyclerFragment;
import com.calteto.models.StationGroup;

import java.util.List;

import swmr.dancehall.pro.R;

public abstract class GroupPageFragment extends BaseRecyclerFragment {
    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_grouped_stations_page;
    }

    @Override
    protected int getRecyclerViewId() {
        return R.id.fragment_grouped_stations_page_recyclerView;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return new GroupsAdapter(getContext(), getGroups(), getIconRes());
    }

    protected abstract List<StationGroup> getGroups();
}
