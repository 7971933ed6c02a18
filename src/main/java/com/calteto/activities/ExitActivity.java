package com.calteto.activities;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started in a new, cleared task when the app exits, so that an interstitial shows over it; it
 * has no content and ends itself and its task at once.
 */
public class ExitActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Ends the task as well, so the exit leaves no empty screen behind in recents.
        finishAndRemoveTask();
    }
}
