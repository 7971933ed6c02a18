/*
 * Screen with tabbed genre and location pages. onCreateView hands the toolbar to the hosting
 * MainActivity, colours the status bar on API 21 and up, and fills a ViewPager with the two pages
 * through TabsPagerAdapter. It then links the TabLayout to the pager and gives each tab the icon
 * of the page at the same index.
 */
package com.calteto.fragments.grouped;

import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calteto.activities.MainActivity;
import com.calteto.adapters.TabsPagerAdapter;
import com.calteto.fragments.BaseRecyclerFragment;

import swmr.dancehall.pro.R;

public class GroupsFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_grouped_stations, container, false);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.setToolbar(toolbar);
        mainActivity.setTitle(getResources().getString(R.string.groups));
        mainActivity.setupDrawerToggle(toolbar);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDarkGroups));
        }

        ViewPager viewPager = view.findViewById(R.id.fragment_grouped_stations_viewPager);

        GenreFragment genreFragment = new GenreFragment();
        LocationFragment locationFragment = new LocationFragment();

        BaseRecyclerFragment[] fragments = new BaseRecyclerFragment[] { genreFragment, locationFragment };
        // Uses the child fragment manager because the pages are nested inside this fragment.
        TabsPagerAdapter pagerAdapter = new TabsPagerAdapter(getContext(), getChildFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = view.findViewById(R.id.fragment_grouped_stations_tabLayout);
        // setupWithViewPager creates the tabs from the adapter, so icons can only be set after
        // this call.
        tabLayout.setupWithViewPager(viewPager);

        // Tab i shows the icon of fragments[i], so the array order decides that tab 0 is genre and
        // tab 1 is location.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            BaseRecyclerFragment fragment = fragments[i];
            tabLayout.getTabAt(i).setIcon(fragment.getIconRes());
        }

        return view;
    }
}
