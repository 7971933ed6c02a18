package com.calteto.activities;

import android.support.v7.widget.Toolbar;

/**
 * A screen whose fragments bring their own toolbar.
 */
public abstract class BaseActivity extends InterstitialAdActivity {

    /**
     * Makes the fragment's toolbar this activity's action bar.
     */
    public void setToolbar(Toolbar toolbar) {
        // Replaces any toolbar set before, so the latest call's toolbar holds the title and menu.
        setSupportActionBar(toolbar);
    }
}
