/*
 * Shows the settings layout under a localized title, with an up button that closes the screen.
 */
package com.calteto.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.calteto.utils.LocaleApplier;

import swmr.dancehall.pro.R;

public class SettingsActivity extends AppCompatActivity {
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// The language is applied before super.onCreate so the views created afterwards use it.
		LocaleApplier.apply(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.settings);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The up arrow finishes this activity rather than navigating to a parent; other items get
		// the default handling.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
}
