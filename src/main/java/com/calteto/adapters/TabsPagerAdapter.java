/*
 * Serves a fixed array of list fragments as pager pages, one per element, and titles each tab from
 * the fragment's own title resource. FragmentPagerAdapter calls getItem only when no fragment
 * exists yet for a position, so these instances are used when a page is first created.
 */
package com.calteto.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.calteto.fragments.BaseRecyclerFragment;

/**
 * Pages of list fragments; page i is fragments[i], titled with its title resource.
 */
public class TabsPagerAdapter extends FragmentPagerAdapter {

    private final Context context;
    private final BaseRecyclerFragment[] fragments;

    public TabsPagerAdapter(Context context, FragmentManager fragmentManager, BaseRecyclerFragment[] fragments) {
        super(fragmentManager);
        this.context = context;
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(fragments[position].getTitleRes());
    }
}
