/*
 * Base for list pages: onCreateView inflates the subclass layout, finds its RecyclerView and gives
 * it a vertical LinearLayoutManager and the adapter from createAdapter. Subclasses supply the
 * layout, the RecyclerView id and the adapter, and createAdapter runs again each time the view is
 * created.
 */
package com.calteto.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseRecyclerFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutRes(), container, false);

        RecyclerView recyclerView = view.findViewById(getRecyclerViewId());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        RecyclerView.Adapter adapter = createAdapter();

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        return view;
    }

    /**
     * Icon and title are public so the fragments holding these pages can read them; GroupsFragment
     * sets its tab icons from getIconRes.
     */
    public abstract int getIconRes();

    public abstract int getTitleRes();

    protected abstract int getLayoutRes();

    protected abstract int getRecyclerViewId();

    protected abstract RecyclerView.Adapter createAdapter();
}
