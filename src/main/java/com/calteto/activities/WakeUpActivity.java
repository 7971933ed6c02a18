/*
 * Lets the user pick a wake-up time and a set of weekdays for the station passed in the launching
 * intent, then schedules AlarmManager alarms that open PlayerActivity with that station and its
 * group. An empty day set gives one alarm within the next 24 hours. Otherwise each checked weekday
 * gets its own alarm that repeats every seven days. Each save first cancels the earlier alarms,
 * then stores the station name, trigger time and day list through PreferencesHelper, which
 * onCreate reads back to show the current alarm. A repeat checkbox and the seven day checkboxes
 * are kept in step by two listeners.
 */
package com.calteto.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.calteto.models.Station;
import com.calteto.models.StationGroup;
import com.calteto.utils.PreferencesHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import swmr.dancehall.pro.R;

public class WakeUpActivity extends AppCompatActivity {

    /**
     * Read from the launching intent on each Set click; both scheduling methods use its name, so
     * they must run after it is assigned.
     */
    private Station station;
    private TimePicker timePicker;
    private Button setButton;
    /**
     * Assigned only once the options menu is built, which can happen after onCreate has already
     * called showCurrentAlarm, so every use checks for null.
     */
    private MenuItem cancelMenuItem;
    private View currentAlarmLayout;
    private TextView currentAlarmTimeTextView;
    private TextView currentAlarmStationTextView;
    private TextView currentAlarmRepeatTextView;
    private CheckBox mondayCheckBox;
    private CheckBox tuesdayCheckBox;
    private CheckBox wednesdayCheckBox;
    private CheckBox thursdayCheckBox;
    private CheckBox fridayCheckBox;
    private CheckBox saturdayCheckBox;
    private CheckBox sundayCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wake_up);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        timePicker = findViewById(R.id.activity_wake_up_timePicker);
        final CheckBox repeatCheckBox = findViewById(R.id.activity_wake_up_repeat_checkBox);
        setButton = findViewById(R.id.activity_wake_up_set_button);
        currentAlarmLayout = findViewById(R.id.activity_wake_up_current_alarm_layout);
        currentAlarmTimeTextView = findViewById(R.id.activity_wake_up_current_alarm_time_textView);
        currentAlarmStationTextView = findViewById(R.id.activity_wake_up_current_alarm_station_textView);
        currentAlarmRepeatTextView = findViewById(R.id.activity_wake_up_current_alarm_repeat_textView);
        mondayCheckBox = findViewById(R.id.activity_wake_up_monday_checkBox);
        tuesdayCheckBox = findViewById(R.id.activity_wake_up_tuesday_checkBox);
        wednesdayCheckBox = findViewById(R.id.activity_wake_up_wednesday_checkBox);
        thursdayCheckBox = findViewById(R.id.activity_wake_up_thursday_checkBox);
        fridayCheckBox = findViewById(R.id.activity_wake_up_friday_checkBox);
        saturdayCheckBox = findViewById(R.id.activity_wake_up_saturday_checkBox);
        sundayCheckBox = findViewById(R.id.activity_wake_up_sunday_checkBox);

        // Restoring the saved alarm here sets the day boxes before any listener is attached, so
        // those changes do not reach the repeat box.
        if (PreferencesHelper.isAlarmSet(this)) {
            showCurrentAlarm(
                    PreferencesHelper.getAlarmStationName(this),
                    PreferencesHelper.getAlarmTime(this),
                    PreferencesHelper.getAlarmDays(this));

            // A null day list marks a one-time alarm, so repeat is shown off to match the day
            // boxes, which are all clear.
            if (PreferencesHelper.getAlarmDays(this) == null)
                repeatCheckBox.setChecked(false);
        }

        // Checking or clearing repeat sets all seven days to match. Each day change then reaches
        // dayCheckBoxListener, which finds repeat already in the matching state and does nothing.
        final CompoundButton.OnCheckedChangeListener repeatCheckBoxListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mondayCheckBox.setChecked(isChecked);
                tuesdayCheckBox.setChecked(isChecked);
                wednesdayCheckBox.setChecked(isChecked);
                thursdayCheckBox.setChecked(isChecked);
                fridayCheckBox.setChecked(isChecked);
                saturdayCheckBox.setChecked(isChecked);
                sundayCheckBox.setChecked(isChecked);
            }
        };
        repeatCheckBox.setOnCheckedChangeListener(repeatCheckBoxListener);

        // Keeps repeat in step with the days: checking any day checks repeat, and clearing the
        // last checked day clears it.
        CompoundButton.OnCheckedChangeListener dayCheckBoxListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (!repeatCheckBox.isChecked()) {
                        // The repeat listener is detached while repeat is changed here, or it
                        // would check all seven days instead of only the one the user picked.
                        repeatCheckBox.setOnCheckedChangeListener(null);
                        repeatCheckBox.setChecked(true);
                        repeatCheckBox.setOnCheckedChangeListener(repeatCheckBoxListener);
                    }
                } else {
                    if (!mondayCheckBox.isChecked()
                            && !tuesdayCheckBox.isChecked()
                            && !wednesdayCheckBox.isChecked()
                            && !thursdayCheckBox.isChecked()
                            && !fridayCheckBox.isChecked()
                            && !saturdayCheckBox.isChecked()
                            && !sundayCheckBox.isChecked()) {
                        if (repeatCheckBox.isChecked()) {
                            // Detached as above so that changing repeat does not feed back into
                            // the day boxes.
                            repeatCheckBox.setOnCheckedChangeListener(null);
                            repeatCheckBox.setChecked(false);
                            repeatCheckBox.setOnCheckedChangeListener(repeatCheckBoxListener);
                        }
                    }
                }
            }
        };
        mondayCheckBox.setOnCheckedChangeListener(dayCheckBoxListener);
        tuesdayCheckBox.setOnCheckedChangeListener(dayCheckBoxListener);
        wednesdayCheckBox.setOnCheckedChangeListener(dayCheckBoxListener);
        thursdayCheckBox.setOnCheckedChangeListener(dayCheckBoxListener);
        fridayCheckBox.setOnCheckedChangeListener(dayCheckBoxListener);
        saturdayCheckBox.setOnCheckedChangeListener(dayCheckBoxListener);
        sundayCheckBox.setOnCheckedChangeListener(dayCheckBoxListener);

        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int timePickerHour;
                int timePickerMinute;

                // TimePicker.getHour and getMinute exist from API 23; older versions use
                // getCurrentHour and getCurrentMinute.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    timePickerHour = timePicker.getHour();
                    timePickerMinute = timePicker.getMinute();
                } else {
                    timePickerHour = timePicker.getCurrentHour();
                    timePickerMinute = timePicker.getCurrentMinute();
                }

                // This calendar only carries the hour and minute for showCurrentAlarm; the
                // scheduling methods build their own trigger times.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.set(Calendar.HOUR_OF_DAY, timePickerHour);
                calendar.set(Calendar.MINUTE, timePickerMinute);

                Intent intent = new Intent(WakeUpActivity.this, PlayerActivity.class);
                intent.putExtra("wake_up", true);
                // The launching intent must carry a station parcelable and a group type. The
                // station is passed on to PlayerActivity as bytes, and the enum as its ordinal.
                station = getIntent().getParcelableExtra("station");
                intent.putExtra("station_bytes", station.toBytes());
                StationGroup.GroupType groupType = (StationGroup.GroupType)
                        getIntent().getSerializableExtra("group_type");
                intent.putExtra("group_type_ordinal", groupType.ordinal());
                intent.putExtra("group", getIntent().getStringExtra("group"));

                // Days are collected as Calendar constants, from SUNDAY = 1 to SATURDAY = 7, which
                // scheduleRepeatingAlarms also uses as request codes.
                List<Integer> dayList = new ArrayList<>();

                if (mondayCheckBox.isChecked())
                    dayList.add(Calendar.MONDAY);
                if (tuesdayCheckBox.isChecked())
                    dayList.add(Calendar.TUESDAY);
                if (wednesdayCheckBox.isChecked())
                    dayList.add(Calendar.WEDNESDAY);
                if (thursdayCheckBox.isChecked())
                    dayList.add(Calendar.THURSDAY);
                if (fridayCheckBox.isChecked())
                    dayList.add(Calendar.FRIDAY);
                if (saturdayCheckBox.isChecked())
                    dayList.add(Calendar.SATURDAY);
                if (sundayCheckBox.isChecked())
                    dayList.add(Calendar.SUNDAY);

                // Cancel old alarms
                cancelAlarms();

                // cancelAlarms has just run, so a switch from repeating to one-time, or dropping a
                // day, leaves no old alarm behind. It also clears the saved alarm, which the
                // scheduling method then stores again.
                if (dayList.isEmpty())
                    scheduleOneTimeAlarm(intent);
                else
                    scheduleRepeatingAlarms(dayList, intent);

                showCurrentAlarm(
                        station.getName(),
                        calendar.getTimeInMillis(),
                        dayList);

                Toast.makeText(
                        WakeUpActivity.this,
                        R.string.alarm_saved,
                        Toast.LENGTH_SHORT).show();

            }
        });

    }

    /**
     * Fills the current-alarm panel and the form from an alarm. Only the hour and minute are taken
     * from triggerAtMillis, the day boxes follow daysOfWeek, and a null or empty list shows as
     * off. For example, 07:05 with MONDAY and FRIDAY shows "7:05" and the repeat text with both
     * day names joined by a comma.
     */
    private void showCurrentAlarm(String stationName, long triggerAtMillis, List<Integer> daysOfWeek) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(triggerAtMillis);

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // Once an alarm exists, the button reads as an update and the cancel item is shown if the
        // menu has been built.
        setButton.setText(R.string.update_alarm);

        mondayCheckBox.setChecked(daysOfWeek != null && daysOfWeek.contains(Calendar.MONDAY));
        tuesdayCheckBox.setChecked(daysOfWeek != null && daysOfWeek.contains(Calendar.TUESDAY));
        wednesdayCheckBox.setChecked(daysOfWeek != null && daysOfWeek.contains(Calendar.WEDNESDAY));
        thursdayCheckBox.setChecked(daysOfWeek != null && daysOfWeek.contains(Calendar.THURSDAY));
        fridayCheckBox.setChecked(daysOfWeek != null && daysOfWeek.contains(Calendar.FRIDAY));
        saturdayCheckBox.setChecked(daysOfWeek != null && daysOfWeek.contains(Calendar.SATURDAY));
        sundayCheckBox.setChecked(daysOfWeek != null && daysOfWeek.contains(Calendar.SUNDAY));

        if (cancelMenuItem != null)
            cancelMenuItem.setVisible(true);

        // Day names are appended in list order, with ", " before each name after the first.
        String daysOfWeekString = "";
        if (daysOfWeek != null) {
            for (int day : daysOfWeek) {
                if (!daysOfWeekString.isEmpty())
                    daysOfWeekString += ", ";
                switch (day) {
                    case Calendar.MONDAY:
                        daysOfWeekString += getResources().getString(R.string.monday);
                        break;
                    case Calendar.TUESDAY:
                        daysOfWeekString += getResources().getString(R.string.tuesday);
                        break;
                    case Calendar.WEDNESDAY:
                        daysOfWeekString += getResources().getString(R.string.wednesday);
                        break;
                    case Calendar.THURSDAY:
                        daysOfWeekString += getResources().getString(R.string.thursday);
                        break;
                    case Calendar.FRIDAY:
                        daysOfWeekString += getResources().getString(R.string.friday);
                        break;
                    case Calendar.SATURDAY:
                        daysOfWeekString += getResources().getString(R.string.saturday);
                        break;
                    case Calendar.SUNDAY:
                        daysOfWeekString += getResources().getString(R.string.sunday);
                        break;
                    default:
                        daysOfWeekString += getResources().getString(0);
                        break;
                }
            }
        }
        if (daysOfWeekString.isEmpty())
            daysOfWeekString = getResources().getString(R.string.off);

        currentAlarmLayout.setVisibility(View.VISIBLE);
        // The hour is not padded and the minute is padded to two digits, so 7 and 5 give "7:05".
        currentAlarmTimeTextView.setText(String.format("%d:%02d", hour, minute));
        currentAlarmStationTextView.setText(stationName);
        currentAlarmRepeatTextView.setText(getResources().getString(R.string.repeat) + ": " + daysOfWeekString);
    }

    /**
     * Schedules one weekly alarm for each listed day, all at the picker's hour and minute with
     * seconds and milliseconds set to zero.
     */
    private void scheduleRepeatingAlarms(List<Integer> dayList, Intent intent) {

        int timePickerHour;
        int timePickerMinute;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePickerHour = timePicker.getHour();
            timePickerMinute = timePicker.getMinute();
        } else {
            timePickerHour = timePicker.getCurrentHour();
            timePickerMinute = timePicker.getCurrentMinute();
        }

        Calendar calendar = null;

        for (int day : dayList) {
            calendar = Calendar.getInstance();
            // Setting DAY_OF_WEEK moves to that day within the current calendar week, which can be
            // earlier than now. Example: on a Wednesday at 10:00, MONDAY at 07:00 lands on this
            // week's Monday, which is past, so 7 days are added to reach next Monday.
            calendar.set(Calendar.DAY_OF_WEEK, day);
            calendar.set(Calendar.HOUR_OF_DAY, timePickerHour);
            calendar.set(Calendar.MINUTE, timePickerMinute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            // Add 7 days if the time is in the past
            if (System.currentTimeMillis() > calendar.getTimeInMillis())
                calendar.add(Calendar.DAY_OF_YEAR, 7);

            // The day constant is the request code, so each weekday gets its own PendingIntent. If
            // one already exists, FLAG_UPDATE_CURRENT replaces its extras with this intent's.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    WakeUpActivity.this,
                    day,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // setRepeating fires again every seven days, counted from the first trigger.
            alarmManager.setRepeating(
                    AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY * 7,
                    pendingIntent);
        }

        // Only the trigger time of the last day in the list is saved. showCurrentAlarm reads just
        // the hour and minute from it, and those are the same for every day. dayList is never
        // empty here, so calendar is non-null.
        PreferencesHelper.saveAlarm(this,
                station.getName(),
                calendar.getTimeInMillis(),
                dayList);
    }

    /**
     * Schedules a single alarm at the picker's time with request code 0, which is not a weekday
     * constant.
     */
    private void scheduleOneTimeAlarm(Intent intent) {

        int timePickerHour;
        int timePickerMinute;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePickerHour = timePicker.getHour();
            timePickerMinute = timePicker.getMinute();
        } else {
            timePickerHour = timePicker.getCurrentHour();
            timePickerMinute = timePicker.getCurrentMinute();
        }

        // Example: at 22:00 a picked 06:30 has already passed today, so the trigger moves to 06:30
        // tomorrow, while a picked 23:15 stays today.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, timePickerHour);
        calendar.set(Calendar.MINUTE, timePickerMinute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // Add 1 day if the time is in the past
        if (System.currentTimeMillis() > calendar.getTimeInMillis())
            calendar.add(Calendar.DAY_OF_YEAR, 1);

        PendingIntent pendingIntent = PendingIntent.getActivity(
                WakeUpActivity.this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(
                AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis(),
                pendingIntent);

        // A null day list records the alarm as one-time, and onCreate and showCurrentAlarm read it
        // back that way.
        PreferencesHelper.saveAlarm(this,
                station.getName(),
                calendar.getTimeInMillis(),
                null);
    }

    /**
     * Cancels request codes 0 to 7, which covers the one-time alarm and all seven weekday alarms.
     * This intent lacks the station extras, but PendingIntent matching ignores extras, so it still
     * finds the alarms scheduled for the same activity and request code.
     */
    private void cancelAlarms() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("wake_up", true);

        // Nothing is cancelled unless a saved alarm exists, so alarms are found only through what
        // PreferencesHelper recorded.
        if (PreferencesHelper.isAlarmSet(this)) {
            for (int i = 0; i <= 7; i++) {
                PendingIntent oldPendingIntent = PendingIntent.getActivity(
                        this,
                        i,
                        intent,
                        0);
                alarmManager.cancel(oldPendingIntent);
            }

            PreferencesHelper.clearAlarm(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.wake_up_menu, menu);

        // Kept so showCurrentAlarm can reveal the item after a save made while the menu is shown.
        cancelMenuItem = menu.findItem(R.id.action_cancel);

        if (!PreferencesHelper.isAlarmSet(this)) {
            cancelMenuItem.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_cancel) {
            cancelAlarms();
            Toast.makeText(this, R.string.alarm_cancelled, Toast.LENGTH_SHORT).show();
            finish();
        } else
            return super.onOptionsItemSelected(item);

        return true;
    }
}
