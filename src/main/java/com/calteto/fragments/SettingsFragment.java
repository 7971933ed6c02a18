/*
 * Builds the settings screen from the settings XML and wires three entries by key. Changing the
 * language sends a "language_changed" broadcast and recreates the activity, while the FAQ and eupp
 * entries open URLs from string resources in a viewer app. Each key must exist in the XML, or
 * findPreference returns null.
 */
package com.calteto.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import swmr.dancehall.pro.R;

public class SettingsFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings);

        ListPreference language = (ListPreference) findPreference("language");
        language.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The broadcast goes out before recreate so receivers hear of the change;
                // returning true lets the preference keep the new value.
                Intent intent = new Intent();
                intent.setAction("language_changed");
                getActivity().sendBroadcast(intent);
                getActivity().recreate();

                return true;
            }
        });

        Preference faq = findPreference("faq");
        faq.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String url = getResources().getString(R.string.faq_url);
                // ACTION_VIEW hands the URL to whichever app handles it; returning true marks the
                // click as handled.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);

                return true;
            }
        });

        Preference eupp = findPreference("eupp");
        eupp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String url = getResources().getString(R.string.eupp_url);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);

                return true;
            }
        });
    }
}
