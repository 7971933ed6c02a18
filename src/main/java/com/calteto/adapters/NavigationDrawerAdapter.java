/*
 * Feeds the drawer one header row followed by a row for each entry of two parallel arrays of
 * titles and icons. Position 0 is always the header, and any other position p uses index p - 1 in
 * both arrays. Two view types keep recycling apart, so a header view is never reused for an entry
 * row, or the other way round.
 */
package com.calteto.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import swmr.dancehall.pro.R;

/**
 * The drawer's rows: a header with the app's name, then the nine entries that MainActivity's
 * click handler serves, in its order.
 */
public class NavigationDrawerAdapter extends BaseAdapter {

    /**
     * Parallel to ICONS: both arrays must keep the same length and order, because getView indexes
     * them with the same value.
     */
    private static final int[] TITLES = {
            R.string.remove_ads, R.string.sleep_timer, R.string.settings, R.string.send_feedback,
            R.string.rate_app, R.string.share_app, R.string.about, R.string.more_apps, R.string.exit
    };
    private static final int[] ICONS = {
            R.drawable.ic_remove_ads, R.drawable.ic_sleep_timer, R.drawable.ic_settings, R.drawable.ic_feedback,
            R.drawable.ic_rate, R.drawable.ic_share, R.drawable.ic_about, R.drawable.ic_more_apps, R.drawable.ic_exit
    };

    private final Context context;
    /**
     * Zero until setColors runs, so until then the header is painted fully transparent.
     */
    private int darkColor;

    public NavigationDrawerAdapter(Context context) {
        this.context = context;
    }

    /**
     * Colours the header with the dark colour of the page shown; the rows lie on the list's own
     * background.
     */
    public void setColors(int color, int darkColor) {
        this.darkColor = darkColor;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Nine entries plus the header gives ten rows.
        return TITLES.length + 1;
    }

    @Override
    public Object getItem(int position) {
        // Position 3, for example, gives TITLES[2], which is the settings string.
        return position == 0 ? context.getString(R.string.app_name) : context.getString(TITLES[position - 1]);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so a click handler can switch on it, with the header at
        // 0.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (position == 0) {
            View header = convertView != null ? convertView
                    : inflater.inflate(R.layout.navigation_drawer_header, parent, false);
            header.setBackgroundColor(darkColor);
            return header;
        }
        // The cast holds because view type 1 only ever recycles entry rows, which were inflated
        // and cast the same way here.
        TextView row = (TextView) (convertView != null ? convertView
                : inflater.inflate(R.layout.navigation_drawer_item, parent, false));
        row.setText(TITLES[position - 1]);
        // The icon is a relative drawable, so it sits on the start side and moves to the right in
        // right-to-left languages.
        row.setCompoundDrawablesRelativeWithIntrinsicBounds(ICONS[position - 1], 0, 0, 0);
        return row;
    }
}
