/*
 * Reads the group's type and name from the launching intent, fetches that group's stations once
 * from StationNavigator, and lists them. The adapter and the click handler share one list object,
 * so a tapped position indexes exactly the row that was shown. A tap starts the player with the
 * station and passes along the group's type and name.
 */
package com.calteto.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.calteto.adapters.StationsAdapter;
import com.calteto.models.Station;
import com.calteto.models.StationGroup;
import com.calteto.utils.StationNavigator;
import com.calteto.utils.LocaleApplier;

import java.util.List;

import swmr.dancehall.pro.R;

/**
 * Lists the stations of one genre or location. Opening one plays it inside that group and sets
 * RESULT_OK, so that MainActivity shows its stations page on return.
 */
public class GroupStationsActivity extends AppCompatActivity {

    /**
     * Set once in onCreate from the intent extras, and passed on unchanged with every tapped
     * station.
     */
    private StationGroup.GroupType groupType;
    private String group;
    private List<Station> stations;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView so that the layout inflates with the strings of the chosen
        // language.
        LocaleApplier.apply(this);
        setContentView(R.layout.activity_group_stations);

        groupType = (StationGroup.GroupType) getIntent().getSerializableExtra("group_type");
        group = getIntent().getStringExtra("group");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(group);

        // Built once from the data as it stands now and not refreshed while this screen stays
        // open, so stations that change meanwhile only show on the next visit.
        stations = StationNavigator.getGroupStations(this, groupType, group);

        RecyclerView recyclerView = findViewById(R.id.activity_group_stations_recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new StationsAdapter(this, stations, new StationsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(GroupStationsActivity.this, PlayerActivity.class);
                intent.putExtra("station", stations.get(position));
                intent.putExtra("group_type", groupType);
                intent.putExtra("group", group);
                intent.putExtra("launched_from_parent", true);
                startActivity(intent);

                setResult(RESULT_OK);
            }
        }));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow only finishes this screen. The caller gets RESULT_CANCELED unless a station
        // was opened first.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
