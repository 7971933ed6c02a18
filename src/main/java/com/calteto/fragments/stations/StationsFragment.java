/*
 * Main station browser: a toolbar, a ViewPager of four pages (alphabetical, favourites, recents,
 * added) linked to a TabLayout, and a mini player. The alphabetical and favourites pages are kept
 * in fields because other parts drive them: the search menu filters the alphabetical page and the
 * mini player's action reloads favourites. Expanding search jumps to page 0, collapsing it
 * restores the full list, and leaving page 0 collapses search. An optional selected_page_index
 * argument chooses the starting page.
 */
package com.calteto.fragments.stations;

import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.calteto.activities.MainActivity;
import com.calteto.adapters.TabsPagerAdapter;
import com.calteto.fragments.BaseRecyclerFragment;
import com.calteto.views.MiniPlayerView;

import java.lang.reflect.Field;

import swmr.dancehall.pro.R;

public class StationsFragment extends Fragment {
    private ViewPager pager;
    /**
     * Refreshed on each resume so it shows the current player state.
     */
    private MiniPlayerView miniPlayer;
    private AlphabeticalFragment alphabeticalFragment;
    private FavoritesFragment favoritesFragment;
    /**
     * Set in onCreateOptionsMenu and null until the menu is created, which onPageSelected checks
     * for.
     */
    private MenuItem searchItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stations, container, false);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.setToolbar(toolbar);
        mainActivity.setTitle(getResources().getString(R.string.app_name));
        mainActivity.setupDrawerToggle(toolbar);

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        pager = view.findViewById(R.id.fragment_stations_viewPager);

        alphabeticalFragment = new AlphabeticalFragment();
        favoritesFragment = new FavoritesFragment();

        // Order matters: search treats page 0 as the alphabetical page, and the
        // selected_page_index argument counts from this array.
        BaseRecyclerFragment[] fragments = new BaseRecyclerFragment[] {
                alphabeticalFragment,
                favoritesFragment,
                new RecentsFragment(),
                new AddedFragment()
        };
        TabsPagerAdapter pagerAdapter = new TabsPagerAdapter(getContext(), getChildFragmentManager(), fragments);
        pager.setAdapter(pagerAdapter);

        miniPlayer = view.findViewById(R.id.miniPlayerView);
        miniPlayer.setActionClickListener(new MiniPlayerView.ActionClickListener() {
            @Override
            public void onActionClick() {
                // The action may change favourites, so the favourites page reloads;
                // FavoritesFragment.reload does nothing if that page has no view yet.
                favoritesFragment.reload();
            }
        });

        Bundle bundle = getArguments();
        if (bundle != null) {
            // getInt returns 0 when the key is absent, which selects the alphabetical page.
            int selectedPageIndex = bundle.getInt("selected_page_index");
            // Set before the TabLayout is linked, so the tabs start on the pager's current page.
            pager.setCurrentItem(selectedPageIndex);
        }

        TabLayout tabLayout = view.findViewById(R.id.fragment_stations_tabLayout);
        tabLayout.setupWithViewPager(pager);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Searching only applies to the first page, so leave search mode elsewhere.
                if (position != 0) {
                    if (searchItem != null) {
                        searchItem.collapseActionView();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        miniPlayer.refresh();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reflectively clears the framework field "mChildFragmentManager" after detach; a missing field is rethrown as
        // RuntimeException and crashes instead of being ignored.
        Field childFragmentManager = null;

        try {
            childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_menu, menu);

        searchItem = menu.findItem(R.id.action_search);

        // IME_ACTION_DONE gives the keyboard a done key; submitting only clears focus, because
        // results are already filtered while typing.
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // Search results appear on the alphabetical page, so expanding search moves there
                // first.
                if (pager.getCurrentItem() != 0) {
                    pager.setCurrentItem(0);
                }

                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Collapsing brings back the full list that filtering had replaced.
                alphabeticalFragment.reload();
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke runs the search again; filter ignores it until the alphabetical
                // page has its list and adapter.
                alphabeticalFragment.filter(newText);
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();

        // Refresh asks MainActivity to reset the stations; the item is still passed to super, and
        // its result is returned.
        if (menuItemId == R.id.action_refresh) {
            ((MainActivity) getActivity()).resetStations();
        }

        return super.onOptionsItemSelected(item);
    }
}
