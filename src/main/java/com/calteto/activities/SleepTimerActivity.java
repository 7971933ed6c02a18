/*
 * Lets the user set a sleep timer of up to 23 hours 59 minutes and shows its countdown from
 * SleepTimerService. Setting a time starts the service with the hours and minutes as extras and
 * binds without auto-create. The connection installs a listener that updates the countdown text
 * and returns to the set view when the timer finishes. On create, a running service is found by
 * class name, rebound and shown as a countdown; otherwise the set view appears. The two layouts
 * alternate, one visible and the other gone.
 */
package com.calteto.activities;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.calteto.services.SleepTimerService;

import swmr.dancehall.pro.R;

public class SleepTimerActivity extends AppCompatActivity {
	/**
	 * Package-private; set from bindService's result and again on connection, and checked by
	 * onDestroy before unbinding.
	 */
	boolean serviceBound;
	private NumberPicker hourPicker;
	private NumberPicker minutePicker;
	private Button setButton;
	private Button cancelButton;
	private View setLayout;
	private View timerViewLayout;
	private TextView timeText;
	private SleepTimerService timerService;
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			// Also set by each bindService call, so onDestroy unbinds even before a connection
			// arrives.
			serviceBound = true;
			timerService = ((SleepTimerService.SleepTimerBinder) service).getService();
			timerService.setListener(new SleepTimerService.SleepTimerListener() {
				@Override
				public void onTimerTick(final String time) {
					// Shows the countdown string exactly as the service formats it.
					timeText.setText(time);
				}

				@Override
				public void onTimerFinished() {
					showSetView();
				}
			});
			// A cancel tapped before the connection arrived left the set view showing; the timer
			// that setListener may just have started is cancelled now.
			if (setLayout.getVisibility() == View.VISIBLE) {
				timerService.cancelTimer();
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {

		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sleep_timer);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		final Intent intent = new Intent(this, SleepTimerService.class);

		setLayout = findViewById(R.id.activity_sleep_timer_set_layout);

		hourPicker = findViewById(R.id.activity_sleep_timer_hour_numberPicker);
		minutePicker = findViewById(R.id.activity_sleep_timer_minute_numberPicker);

		hourPicker.setMinValue(0);
		hourPicker.setMaxValue(23);

		minutePicker.setMinValue(0);
		minutePicker.setMaxValue(59);

		setButton = findViewById(R.id.activity_sleep_timer_set_button);
		setButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final int hours = hourPicker.getValue();
				final int minutes = minutePicker.getValue();

				// Both pickers start at 0, so the sum is positive exactly when either is non-zero;
				// 0 h 0 m is rejected with a toast.
				if (hours + minutes > 0) {
					intent.putExtra(SleepTimerService.HOURS_EXTRA, hours);
					intent.putExtra(SleepTimerService.MINUTES_EXTRA, minutes);

					// Started before binding because flag 0 does not create the service;
					// startService creates it and keeps it running after unbind.
					startService(intent);
					serviceBound = bindService(intent, serviceConnection, 0);

					showTimerView();
				} else {
					Toast.makeText(
							SleepTimerActivity.this,
							R.string.enter_valid_time,
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		timerViewLayout = findViewById(R.id.activity_sleep_timer_view_layout);

		timeText = findViewById(R.id.activity_sleep_timer_time_textView);

		cancelButton = findViewById(R.id.activity_sleep_timer_cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Before onServiceConnected, timerService is still null; the connection then
				// cancels the timer itself.
				if (timerService != null) {
					timerService.cancelTimer();
				}

				showSetView();
			}
		});

		if (isServiceRunning()) {
			// A timer already running is rebound so its ticks reach this new screen.
			serviceBound = bindService(intent, serviceConnection, 0);
			showTimerView();
		} else {
			showSetView();
		}
	}

	private boolean isServiceRunning() {
		final ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service; a match on SleepTimerService's class
		// name means a timer is active.
		for (final ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (service.service.getClassName().equals(SleepTimerService.class.getName())) {
				return true;
			}
		}

		return false;
	}

	private void showTimerView() {
		setLayout.setVisibility(View.GONE);
		timerViewLayout.setVisibility(View.VISIBLE);
	}

	private void showSetView() {
		timerViewLayout.setVisibility(View.GONE);
		setLayout.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Only unbinds; a started timer keeps running, and the next onCreate finds and rebinds it.
		if (serviceBound) {
			unbindService(serviceConnection);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
}
