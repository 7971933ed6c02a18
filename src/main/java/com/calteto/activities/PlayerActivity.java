/*
 * Shows the playback screen for one radio station and drives PlayerService through it. onCreate
 * reads the station and its group from saved state or the intent, fills the views, then starts and
 * binds the service. The binding installs a listener whose callbacks update the play button,
 * status and metadata text, and may replace the current station. Play, previous and next taps go
 * out as broadcasts rather than service calls. The seek bar and the system music volume are kept
 * in step in both directions, and the options menu toggles favorites, opens the wake-up screen or
 * deletes a user-added station.
 */
package com.calteto.activities;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.calteto.utils.AdsHelper;
import com.calteto.utils.PreferencesHelper;
import com.calteto.utils.LocaleApplier;
import com.calteto.models.Station;
import com.calteto.models.StationGroup;
import com.calteto.services.PlayerService;

import swmr.dancehall.pro.R;

public class PlayerActivity extends AppCompatActivity {
	/**
	 * Null until onCreateOptionsMenu runs, so updateFavoriteIcon checks it before use.
	 */
	private MenuItem favoriteItem;
	private Station station;
	/**
	 * Decides in onBackPressed between finishing and opening MainActivity.
	 */
	private boolean launchedFromParent;
	private StationGroup.GroupType groupType;
	private String group;
	private ImageView stationImage;
	private TextView titleText;
	private TextView locationText;
	private TextView genresText;
	private TextView statusText;
	private TextView metadataText;
	private ImageView playImage;
	private ImageView volumeImage;
	private SeekBar volumeSeekBar;
	private PlayerService playerService;
	private ContentObserver volumeObserver;
	/**
	 * Once connected, gives the service a listener so playback events reach this screen's views,
	 * then asks the service to start or report its state.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			playerService = ((PlayerService.PlayerBinder) service).getService();
			playerService.setListener(new PlayerService.PlayerListener() {
				@Override
				public void onTitleChanged(final String title) {
					// The text update is posted to the UI thread, so the service may call this
					// callback from another thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							metadataText.setText(title);
						}
					});
				}

				@Override
				public void onPlaybackStarted() {
					playImage.setVisibility(View.VISIBLE);
					playImage.setImageResource(R.drawable.ic_pause);
					statusText.setText(R.string.playing);
					// Records the stream URL as played each time playback starts.
					PreferencesHelper.markPlayed(PlayerActivity.this, station.getStreamUrl());
				}

				@Override
				public void onPlaybackStopped() {
					if (playImage.getVisibility() != View.VISIBLE) {
						playImage.setVisibility(View.VISIBLE);
					}
					playImage.setImageResource(R.drawable.ic_play);
					statusText.setText(R.string.stopped);
				}

				@Override
				public void onPlaybackReconnecting() {
					// While reconnecting, the play button is hidden and so takes no taps; the
					// pause icon is already set for when it reappears.
					if (playImage.getVisibility() != View.INVISIBLE) {
						playImage.setVisibility(View.INVISIBLE);
					}
					playImage.setImageResource(R.drawable.ic_pause);
					statusText.setText(R.string.connecting);
				}

				@Override
				public void onPlaybackError() {
					statusText.setText(R.string.connection_error);
				}

				@Override
				public void onStationChanged(final Station station) {
					playImage.setVisibility(View.INVISIBLE);
					statusText.setText(R.string.connecting);
					// The field is replaced so the menu, favorite toggle, wake-up extras and saved
					// state all follow the station the service now plays.
					PlayerActivity.this.station = station;
					updateStationInfo();
				}

				@Override
				public void onPlayerClosed() {
					// The service asked to close the player, so the screen finishes with it.
					finish();
				}
			});
			// Starts a station that the service marked new; otherwise it only reports the current
			// play state, so a rebind after the activity is recreated leaves playback as it is.
			playerService.startOrReportPlayback();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {

		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LocaleApplier.apply(this);
		setContentView(R.layout.activity_player);
		setSupportActionBar(findViewById(R.id.toolbar));

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		volumeSeekBar = findViewById(R.id.activity_player_sound_seekBar);
		volumeImage = findViewById(R.id.activity_player_sound_imageView);

		volumeSeekBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.colorPrimaryPlayer), PorterDuff.Mode.SRC_IN);
		volumeSeekBar.getThumb().setColorFilter(getResources().getColor(R.color.colorPrimaryDarkPlayer), PorterDuff.Mode.SRC_IN);

		final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// The seek bar range equals the music stream's volume steps, so each progress value is a
		// volume index.
		volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

		final int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		volumeSeekBar.setProgress(volume);
		updateVolumeIcon(volume, volumeSeekBar.getMax());
		volumeImage.setColorFilter(Color.WHITE);

		volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
				// Flag 0 changes the volume without the system volume panel; this also runs when
				// the observer below sets progress, writing back the same value.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);

				updateVolumeIcon(progress, seekBar.getMax());
			}

			@Override
			public void onStartTrackingTouch(final SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(final SeekBar seekBar) {

			}
		});

		stationImage = findViewById(R.id.activity_player_station_imageView);
		titleText = findViewById(R.id.activity_player_title_textView);
		locationText = findViewById(R.id.activity_player_location_textView);
		genresText = findViewById(R.id.activity_player_genres_textView);
		statusText = findViewById(R.id.activity_player_status_textView);
		metadataText = findViewById(R.id.activity_player_metadata_textView);

		// After recreation the saved station is used instead of the intent's, because
		// onStationChanged may have replaced it since launch.
		if (savedInstanceState != null) {
			station = savedInstanceState.getParcelable("station");
		} else {
			// The station arrives either as a parcelable or as bytes decoded by Station.fromBytes;
			// the parcelable wins when both are present.
			station = getIntent().hasExtra("station") ? getIntent().<Station>getParcelableExtra("station") : Station.fromBytes(getIntent().getByteArrayExtra("station_bytes"));
		}

		launchedFromParent = getIntent().getBooleanExtra("launched_from_parent", false);
		// The group type is likewise a serializable enum or, failing that, an ordinal; with
		// neither extra the ordinal defaults to 0, the first GroupType constant.
		groupType = getIntent().hasExtra("group_type") ? (StationGroup.GroupType) getIntent().getSerializableExtra("group_type") :
				StationGroup.GroupType.values()[getIntent().getIntExtra("group_type_ordinal", 0)];
		group = getIntent().getStringExtra("group");
		playImage = findViewById(R.id.activity_player_play_imageView);
		final ImageView previousImage = findViewById(R.id.activity_player_previous_imageView);
		final ImageView nextImage = findViewById(R.id.activity_player_next_imageView);

		playImage.setColorFilter(getResources().getColor(R.color.colorPrimaryDarkPlayer));
		previousImage.setColorFilter(getResources().getColor(R.color.colorPrimaryDarkPlayer));
		nextImage.setColorFilter(getResources().getColor(R.color.colorPrimaryDarkPlayer));

		playImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Controls are sent as broadcasts with plain action names, not as calls on
				// playerService.
				sendBroadcast(new Intent("play"));
			}
		});

		previousImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				sendBroadcast(new Intent("previous"));
			}
		});

		nextImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				sendBroadcast(new Intent("next"));
			}
		});

		updateStationInfo();

		// Runs after the fields above are set, since startPlayerService copies station, groupType
		// and group into the service intent.
		startPlayerService();

		//show the banner ad when ads are enabled
		if (AdsHelper.areAdsEnabled()) {
			final AdView adView = findViewById(R.id.adView);
			adView.setVisibility(View.VISIBLE);

			final AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice(getResources().getString(R.string.test_device_1))
					.addTestDevice(getResources().getString(R.string.test_device_2))
					.build();
			adView.loadAd(adRequest);
		}

		//listen to volume changes
		getApplicationContext().getContentResolver().registerContentObserver(
				Settings.System.CONTENT_URI,
				true,
				volumeObserver = new ContentObserver(null) {
					@Override
					public void onChange(final boolean selfChange) {
						final int streamVolume = ((AudioManager) getSystemService(AUDIO_SERVICE)).getStreamVolume(
								AudioManager.STREAM_MUSIC);
						volumeSeekBar.setProgress(streamVolume);
					}
				});
	}

	/**
	 * Picks one of four icons by thirds of the range, using integer division; with max 15, 0 is
	 * off, 1 to 4 mute, 5 to 9 down and 10 to 15 up.
	 */
	private void updateVolumeIcon(final int progress, final int max) {
		if (progress == 0) {
			volumeImage.setImageResource(R.drawable.ic_volume_off);
		} else if (progress < (max / 3)) {
			volumeImage.setImageResource(R.drawable.ic_volume_mute);
		} else if (progress < (max / 3) * 2) {
			volumeImage.setImageResource(R.drawable.ic_volume_down);
		} else {
			volumeImage.setImageResource(R.drawable.ic_volume_up);
		}
	}

	/**
	 * Does nothing until both the menu and the station exist; a stored favorite gets the filled
	 * heart and a remove title, any other stream the outline heart and an add title.
	 */
	private void updateFavoriteIcon() {
		if (favoriteItem != null && station != null) {
			final String streamUrl = station.getStreamUrl();
			if (streamUrl != null) {
				if (PreferencesHelper.isFavorite(this, streamUrl)) {
					favoriteItem.setIcon(R.drawable.ic_heart_filled);
					favoriteItem.setTitle(R.string.remove_from_favorites);
				} else {
					favoriteItem.setIcon(R.drawable.ic_heart);
					favoriteItem.setTitle(R.string.add_to_favorites);
				}
			}
		}
	}

	/**
	 * Called from onCreate and when the service changes station; refreshes every station view and
	 * resets the status to connecting. With no station nothing changes.
	 */
	private void updateStationInfo() {
		if (station != null) {
			if (station.getImageUrl() != null) {
				Picasso.with(this)
						.load(station.getImageUrl())
						.into(stationImage, new Callback() {
							@Override
							public void onSuccess() {
							}

							@Override
							public void onError() {
								// A failed image load falls back to the launcher icon, the same
								// image used when the station has no image URL.
								stationImage.setImageResource(R.mipmap.ic_launcher);
							}
						});
			} else {
				stationImage.setImageResource(R.mipmap.ic_launcher);
			}

			// Clears old track metadata so it is not shown under a new station.
			metadataText.setText("");
			titleText.setText(station.getName());
			locationText.setText(station.getLocation());
			genresText.setText(station.getGenreText());
			statusText.setText(R.string.connecting);
			playImage.setImageResource(R.drawable.ic_pause);

			updateFavoriteIcon();
		}
	}

	/**
	 * startService keeps the service running after onDestroy unbinds, while bindService delivers
	 * the connection above; both share one intent and its extras.
	 */
	private void startPlayerService() {
		final Intent intent = new Intent(this, PlayerService.class);
		intent.putExtra("station", station);
		intent.putExtra("group_type", groupType);
		intent.putExtra("group", group);
		// Forwards the launching intent's wake_up flag, false when absent.
		intent.putExtra("wake_up", getIntent().getBooleanExtra("wake_up", false));
		startService(intent);
		bindService(intent, serviceConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putParcelable("station", station);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Only unbinds; the started service is left running.
		unbindService(serviceConnection);
		getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.player_menu, menu);

		final MenuItem deleteItem = menu.findItem(R.id.action_delete);
		favoriteItem = menu.findItem(R.id.action_favorite);

		// User-added stations show delete instead of favorite; all other groups hide delete and
		// show the current favorite state.
		if (groupType == StationGroup.GroupType.ADDED) {
			favoriteItem.setVisible(false);
		} else {
			deleteItem.setVisible(false);
			updateFavoriteIcon();
		}

		return true;
	}

	@Override
	public void onBackPressed() {
		// Without a parent to return to, back opens MainActivity and this activity is not
		// finished.
		if (launchedFromParent) {
			finish();
		} else {
			startActivity(new Intent(this, MainActivity.class));
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.action_favorite:
				// The new state is the inverse of the stored one; it is written before the icon
				// and toast follow it.
				final boolean favorite = !PreferencesHelper.isFavorite(this, station.getStreamUrl());
				PreferencesHelper.setFavorite(this, station.getStreamUrl(), favorite);
				updateFavoriteIcon();
				if (favorite) {
					Toast.makeText(this, R.string.added_to_favorites, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, R.string.removed_from_favorites, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.action_wake_up:
				// Opens WakeUpActivity with the same station and group extras the service
				// receives.
				final Intent intent = new Intent(this, WakeUpActivity.class);
				intent.putExtra("station", station);
				intent.putExtra("group_type", groupType);
				intent.putExtra("group", group);
				startActivity(intent);
				break;
			case R.id.action_delete:
				new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth).
						setTitle(R.string.delete_added_station_title).
						setMessage(R.string.delete_added_station_message).
						setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								// On confirmation the station is removed from the user-added list
								// and the screen closes.
								PreferencesHelper.deleteAddedStation(PlayerActivity.this, station);
								finish();
							}
						}).
						setNegativeButton(android.R.string.cancel, null).
						create().
						show();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}
}
