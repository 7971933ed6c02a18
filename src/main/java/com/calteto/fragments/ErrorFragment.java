/*
 * Shows an error screen whose retry button asks the hosting activity to load the stations again
 * through retryLoadStations. The host must be a MainActivity for the cast in the click handler to
 * succeed.
 */
package com.calteto.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.calteto.activities.MainActivity;

import swmr.dancehall.pro.R;

public class ErrorFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_error, container, false);

        Button retryButton = view.findViewById(R.id.fragment_error_retry_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).retryLoadStations();
            }
        });

        return view;
    }
}
