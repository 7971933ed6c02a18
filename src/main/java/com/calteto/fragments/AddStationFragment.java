/*
 * Builds the form for entering a custom radio station, checks it on save and stores it. A click
 * reads every field, requires a non-empty name and an http or https URL, then builds a Station,
 * saves it through PreferencesHelper, shows a toast and notifies the listener given to
 * setListener. When the checkbox is ticked, it also opens an email app with the station details
 * filled in. The host activity must be a MainActivity, since the toolbar and drawer are handed to
 * it.
 */
package com.calteto.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.calteto.activities.MainActivity;
import com.calteto.utils.PreferencesHelper;
import com.calteto.models.Station;

import swmr.dancehall.pro.R;

public class AddStationFragment extends Fragment {
    /**
     * Optional callback run after a station is saved; it stays null unless setListener was called,
     * and onClick checks for that.
     */
    private OnStationAddedListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_station, container, false);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // The cast requires the fragment to be hosted by MainActivity; any other host throws
        // ClassCastException here.
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.setToolbar(toolbar);
        mainActivity.setTitle(R.string.add_station);
        mainActivity.setupDrawerToggle(toolbar);

        // setStatusBarColor exists only from API 21, so older devices keep their default status
        // bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDarkAddStation));
        }

        final TextInputEditText nameEditText = view.findViewById(R.id.fragment_add_station_name_textInputEditText);
        final TextInputEditText urlEditText = view.findViewById(R.id.fragment_add_station_url_textInputEditText);
        final TextInputEditText imageUrlEditText = view.findViewById(R.id.fragment_add_station_image_url_textInputEditText);
        final TextInputEditText genresEditText = view.findViewById(R.id.fragment_add_station_genre_textInputEditText);
        final TextInputEditText locationEditText = view.findViewById(R.id.fragment_add_station_location_textInputEditText);
        final TextInputLayout nameLayout = view.findViewById(R.id.fragment_add_station_name_textInputLayout);
        final TextInputLayout urlLayout = view.findViewById(R.id.fragment_add_station_url_textInputLayout);
        final CheckBox emailDeveloperCheckBox = view.findViewById(R.id.fragment_add_station_email_developer_checkBox);
        Button saveStationButton = view.findViewById(R.id.fragment_add_station_save_button);

        saveStationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts false and becomes true only when the name passes, and the URL check can
                // then set it back to false, so both fields must pass before anything is saved.
                // Both checks always run, so both error messages can show at once.
                boolean fieldsValid = false;

                String name = nameEditText.getText().toString().trim();
                String streamUrl = "";
                String imageUrl = "";
                String genres = "";
                String location = "";

                if (name.isEmpty()) {
                    nameLayout.setErrorEnabled(true);
                    nameLayout.setError(getResources().getString(R.string.name_required));
                } else {
                    nameLayout.setErrorEnabled(false);
                    fieldsValid = true;
                }

                String url = urlEditText.getText().toString().trim();

                if (url.isEmpty() || !(url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://"))) {
                    fieldsValid = false;
                    urlLayout.setErrorEnabled(true);
                    urlLayout.setError(getResources().getString(R.string.url_required));
                } else {
                    urlLayout.setErrorEnabled(false);
                    // streamUrl stays empty unless the URL is valid, and it is only used when
                    // fieldsValid is true.
                    streamUrl = url;
                }

                // These three fields are optional and are saved as typed, trimmed and possibly
                // empty.
                imageUrl = imageUrlEditText.getText().toString().trim();
                genres = genresEditText.getText().toString().trim();
                location = locationEditText.getText().toString().trim();

                if (fieldsValid) {
                    Station station = new Station.StationBuilder()
                            .setName(name)
                            .setStreamUrl(streamUrl)
                            .setImageUrl(imageUrl)
                            .setGenres(genres)
                            .setCity(location)
                            .build();
                    PreferencesHelper.addStation(getContext(), station);
                    Toast.makeText(getContext(), R.string.station_added_successfully, Toast.LENGTH_SHORT).show();

                    // Notified only after addStation has returned, so a listener that reloads
                    // stations runs after the save.
                    if (listener != null) {
                        listener.onStationAdded();
                    }

                    if (emailDeveloperCheckBox.isChecked()) {
                        String message = "Package : " + getActivity().getPackageName() + "\n";
                        message += "Name : " + name + "\n";
                        message += "URL : " + streamUrl  + "\n";
                        message += "Image URL : " + imageUrl  + "\n";
                        message += "Genres : " + genres + "\n";
                        message += "Location : " + location;

                        // ACTION_SENDTO with a bare mailto: URI targets email apps; the recipient,
                        // subject and body come from the extras below.
                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                        intent.setData(Uri.parse("mailto:"));
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { getResources().getString(R.string.developer_email) });
                        intent.putExtra(Intent.EXTRA_SUBJECT, "New Radio Station");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                        startActivity(intent);
                    }
                }
            }
        });

        return view;
    }

    public void setListener(OnStationAddedListener listener) {
        this.listener = listener;
    }

    public interface OnStationAddedListener {
        void onStationAdded();
    }
}
