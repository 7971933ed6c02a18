/*
 * A compact player bar that binds to PlayerService when it is running and shows the current
 * station's name, image, stream metadata and favorite state. Taps on the bar open PlayerActivity,
 * the heart toggles a favorite stored through PreferencesHelper, and the play button sends a
 * "play" broadcast. refresh() starts the binding; onServiceConnected then calls
 * registerPlaybackListener, which redraws through updateDisplay and installs a listener that
 * switches the play icon. The service field is shared by all handlers: the connection sets it, and
 * a disconnect or onPlayerClosed clears it.
 */
package com.calteto.views;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.IBinder;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.calteto.activities.PlayerActivity;
import com.calteto.utils.PreferencesHelper;
import com.calteto.models.Station;
import com.calteto.models.StationGroup;
import com.calteto.services.PlayerService;

import swmr.dancehall.pro.R;

/**
 * A view that shows the currently playing station, with actions to toggle playback
 * and to mark the station as favorite.
 */
public class MiniPlayerView extends RelativeLayout {

    /**
     * Null until the connection arrives and again after a disconnect or onPlayerClosed; every
     * click handler does nothing while it is null.
     */
    private PlayerService service;
    private ActionClickListener actionClickListener;
    private ImageView stationImageView;
    private ImageView favoriteImageView;
    private ImageView playImageView;
    private TextView titleTextView;
    private TextView metadataTextView;
    /**
     * Holds the result of bindService, so onDetachedFromWindow knows whether an unbind is owed
     * even if the service reference has been cleared.
     */
    private boolean bound;


    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The bar becomes visible as soon as the binding arrives, before any station is known;
            // updateDisplay fills in the content afterwards.
            MiniPlayerView.this.setVisibility(View.VISIBLE);
            MiniPlayerView.this.service = ((PlayerService.PlayerBinder) service).getService();
            registerPlaybackListener();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            MiniPlayerView.this.setVisibility(View.GONE);
            MiniPlayerView.this.service = null;
        }

    };

    public MiniPlayerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        inflate(context, R.layout.view_mini_player, this);
        // The bar stays hidden until a service connection makes it visible.
        this.setVisibility(GONE);

        //Reference views
        stationImageView = findViewById(R.id.mini_player_view_station_imageView);
        favoriteImageView = findViewById(R.id.mini_player_view_action_favorite_imageView);
        playImageView = findViewById(R.id.mini_player_view_action_play_imageView);
        titleTextView = findViewById(R.id.mini_player_view_title_textView);
        metadataTextView = findViewById(R.id.mini_player_view_metadata_textView);

        //Tint heart and play button with the theme's primary color
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getContext().getTheme();
        // Passing true resolves references, so typedValue.data holds the final color value rather
        // than a resource reference.
        theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);
        int color = typedValue.data;
        favoriteImageView.setColorFilter(color);
        playImageView.setColorFilter(color);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (service != null) {
                    //Launch player activity for this station
                    Intent intent = new Intent(getContext(), PlayerActivity.class);
                    intent.putExtra("station", service.getStation());
                    intent.putExtra("group_type", StationGroup.GroupType.ALPHABETICAL);
                    intent.putExtra("launched_from_parent", true);
                    getContext().startActivity(intent);
                }
            }
        });

        favoriteImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (service != null) {
                    String url = service.getStation().getStreamUrl();
                    // This reads the stored state and writes its negation, so two taps return to
                    // the original value.
                    PreferencesHelper.setFavorite(getContext(), url, !PreferencesHelper.isFavorite(getContext(), url));
                    // The state is read again after writing, so the icon shows what was actually
                    // stored.
                    favoriteImageView.setImageResource(PreferencesHelper.isFavorite(getContext(), url) ? R.drawable.ic_heart_filled_white : R.drawable.ic_heart_white);
                    if (actionClickListener != null) {
                        actionClickListener.onActionClick();
                    }
                }
            }
        });

        playImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (service != null) {
                    // The icon is not changed here; it follows the onPlaybackStarted and
                    // onPlaybackStopped callbacks once the service reacts.
                    getContext().sendBroadcast(new Intent("play"));
                }
            }
        });
        // Calling refresh from the constructor binds at once when the service is already running.
        refresh();
    }

    /**
     * Update the displayed station.
     */
    private void updateDisplay() {
        // When there is no service or no station, the views keep whatever they last showed.
        if (service != null) {
            Station station = service.getStation();
            if (station != null) {
                this.setVisibility(VISIBLE);
                titleTextView.setText(station.getName());

                //Display favorite state
                favoriteImageView.setImageResource(PreferencesHelper.isFavorite(getContext(), station.getStreamUrl()) ? R.drawable.ic_heart_filled_white : R.drawable.ic_heart_white);

                // A null or empty URL sets the local radio icon directly; otherwise Picasso shows
                // that icon as a placeholder until the image loads.
                if (station.getImageUrl() != null && !station.getImageUrl().isEmpty()) {
                    Picasso.with(getContext()).load(station.getImageUrl())
                            .placeholder(R.drawable.ic_radio_grey)
                            .into(stationImageView);
                } else {
                    stationImageView.setImageResource(R.drawable.ic_radio_grey);
                }
            }
        }
    }

    public void refresh() {
        if (PlayerService.isServiceRunning(getContext())) {
            if (service == null) {
                Intent intent = new Intent(getContext(), PlayerService.class);
                // Flag 0 omits BIND_AUTO_CREATE, so binding never starts the service; that is why
                // the isServiceRunning check comes first.
                bound = getContext().bindService(intent, serviceConnection, 0);
            }
        }
        // While bound, each refresh installs a new listener and reports the play state again, and
        // then sets the button from the current player state.
        if (service != null && playImageView != null && (service.player != null)) {
            registerPlaybackListener();
            // The play button is shown while the player is active or stopped and kept invisible
            // otherwise, so it keeps its place in the layout.
            playImageView.setVisibility(service.player.isActive() || service.isStopped()
                            ? VISIBLE
                            : INVISIBLE
            );
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unbinds whenever a binding was made, also before the connection arrived and after a
        // disconnect or onPlayerClosed cleared the service reference.
        if (bound) {
            // Resetting bound prevents a second unbind on a later detach.
            getContext().unbindService(serviceConnection);
            bound = false;
        }
    }


    /**
     * Register player listener to the player service.
     */
    private void registerPlaybackListener() {
        updateDisplay();
        service.setListener(new PlayerService.PlayerListener() {
            @Override
            public void onTitleChanged(final String title) {
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        metadataTextView.setText(title);
                    }
                });
            }

            @Override
            public void onPlaybackStarted() {
                playImageView.setVisibility(VISIBLE);
                playImageView.setImageResource(R.drawable.ic_pause);
            }

            @Override
            public void onPlaybackStopped() {
                playImageView.setVisibility(VISIBLE);
                playImageView.setImageResource(R.drawable.ic_play);
            }

            @Override
            public void onPlaybackReconnecting() {
                // The button is hidden while the stream reconnects, but its icon is left on pause
                // so it reappears correctly if playback resumes.
                playImageView.setVisibility(INVISIBLE);
                playImageView.setImageResource(R.drawable.ic_pause);
            }

            @Override
            public void onPlaybackError() {
                // Only visibility changes here, so the previous icon is kept for when the button
                // shows again.
                playImageView.setVisibility(INVISIBLE);
            }

            @Override
            public void onStationChanged(Station station) {
                // The button stays hidden until the service reports the new station's play state,
                // while updateDisplay redraws its name, image and heart.
                playImageView.setVisibility(INVISIBLE);
                updateDisplay();
            }

            @Override
            public void onPlayerClosed() {
                // The service reference is cleared but bound stays true, so the binding is still
                // released when the view detaches.
                MiniPlayerView.this.setVisibility(GONE);
                MiniPlayerView.this.service = null;
            }

        });
        // Starts a station that the service marked new; otherwise it only reports the current
        // play state, so a refresh while bound leaves playback as it is.
        service.startOrReportPlayback();
    }

    /**
     * Set a listener for the favorite action.
     *
     * @param actionClickListener the action click listener.
     */
    public void setActionClickListener(ActionClickListener actionClickListener) {
        this.actionClickListener = actionClickListener;
    }

    /**
     * Called only after the heart toggles a favorite, so a host screen can refresh its own
     * favorite display.
     */
    public interface ActionClickListener {

        /**
         * Called when action button is clicked.
         */
        void onActionClick();
    }

}
