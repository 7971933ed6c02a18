/*
 * Robolectric tests for the sleep timer and the wake-up alarm screens. openTimer reaches
 * SleepTimerActivity through the main drawer, sets the hour and minute pickers and presses set. It
 * then delivers started services and idles, so the timer service is running before the caller
 * checks. The tests move the main looper's clock forward with idleFor to drive the countdown and
 * the timer's end. The wake-up test reads alarms from the shadow AlarmManager and fires one by
 * launching PlayerActivity with the intent saved in its PendingIntent.
 */
package com.calteto.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.calteto.AppHarness;
import com.calteto.utils.PreferencesHelper;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import swmr.dancehall.pro.R;

public class TimerAlarmTest extends AppHarness {

    private SleepTimerActivity openTimer(int hours, int minutes) {
        // Drawer row 2 starts the sleep timer, and its start intent is taken from the shadow
        // application and launched.
        drawerRow(startMain(), 2);
        SleepTimerActivity timer = launch(SleepTimerActivity.class, shadowOf(app).getNextStartedActivity()).get();
        ((NumberPicker) timer.findViewById(R.id.activity_sleep_timer_hour_numberPicker)).setValue(hours);
        ((NumberPicker) timer.findViewById(R.id.activity_sleep_timer_minute_numberPicker)).setValue(minutes);
        timer.findViewById(R.id.activity_sleep_timer_set_button).performClick();
        // deliverServiceStarts and idle let a started timer service come up and reply before the
        // caller inspects the screen.
        deliverServiceStarts();
        idle();
        return timer;
    }

    @Test
    public void sleepTimerRefusesZeroCountsDownAndCancels() {
        SleepTimerActivity timer = openTimer(0, 0);
        // A zero duration is refused with a toast, and no service is started.
        assertEquals("Enter a time longer than zero.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        ((NumberPicker) timer.findViewById(R.id.activity_sleep_timer_hour_numberPicker)).setValue(1);
        ((NumberPicker) timer.findViewById(R.id.activity_sleep_timer_minute_numberPicker)).setValue(30);
        timer.findViewById(R.id.activity_sleep_timer_set_button).performClick();
        deliverServiceStarts();
        idle();
        // One second into a 1:30 timer leaves 01:29:59 in HH:MM:SS form, and the set layout stays
        // hidden while it runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("01:29:59", text(timer, R.id.activity_sleep_timer_time_textView));
        assertEquals(View.GONE, timer.findViewById(R.id.activity_sleep_timer_set_layout).getVisibility());

        // Cancel makes the timer service stop itself and swaps the layouts back to the set form.
        timer.findViewById(R.id.activity_sleep_timer_cancel_button).performClick();
        assertTrue(shadowOf(timerService.get()).isStoppedBySelf());
        assertEquals(View.VISIBLE, timer.findViewById(R.id.activity_sleep_timer_set_layout).getVisibility());
        assertEquals(View.GONE, timer.findViewById(R.id.activity_sleep_timer_view_layout).getVisibility());
    }

    @Test
    public void sleepTimerCancelledBeforeItConnectsStopsAndCanBeSetAgain() {
        SleepTimerActivity timer = openTimer(0, 0);
        ((NumberPicker) timer.findViewById(R.id.activity_sleep_timer_minute_numberPicker)).setValue(1);
        timer.findViewById(R.id.activity_sleep_timer_set_button).performClick();
        // Cancel is pressed before the start is delivered. The service must still stop itself, and
        // 61 seconds later the one-minute timer has not stopped the player.
        timer.findViewById(R.id.activity_sleep_timer_cancel_button).performClick();
        deliverServiceStarts();
        idle();
        assertTrue(shadowOf(timerService.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(View.VISIBLE, timer.findViewById(R.id.activity_sleep_timer_set_layout).getVisibility());
        assertFalse(shadowOf(playerService.get()).isStoppedBySelf());

        ((NumberPicker) timer.findViewById(R.id.activity_sleep_timer_minute_numberPicker)).setValue(2);
        timer.findViewById(R.id.activity_sleep_timer_set_button).performClick();
        deliverServiceStarts();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:01:59", text(timer, R.id.activity_sleep_timer_time_textView));
    }

    @Test
    public void sleepTimerRunningOutStopsThePlayer() {
        PlayerActivity player = openFromStart(0);
        waitForStatus(player, "playing");
        main.pause().stop().destroy();

        SleepTimerActivity timer = openTimer(0, 1);
        // 61 seconds passes the one-minute timer, which must stop the player service and show the
        // set layout again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(shadowOf(playerService.get()).isStoppedBySelf());
        assertEquals(View.VISIBLE, timer.findViewById(R.id.activity_sleep_timer_set_layout).getVisibility());
    }

    @Test
    public void wakeUpSchedulesShowsAndCancelsAlarmsAndStartsTheStation() {
        PlayerActivity player = openFromStart(0);
        waitForStatus(player, "playing");
        // The wake-up screen opens from the player's menu for the playing station, Berlin Dub
        // Station at index 0.
        shadowOf(player).clickMenuItem(R.id.action_wake_up);
        Intent wakeUpIntent = shadowOf(app).getNextStartedActivity();
        WakeUpActivity wakeUp = launch(WakeUpActivity.class, wakeUpIntent).get();
        TimePicker time = wakeUp.findViewById(R.id.activity_wake_up_timePicker);
        time.setHour(7);
        time.setMinute(5);
        wakeUp.findViewById(R.id.activity_wake_up_set_button).performClick();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // A set without checked days schedules exactly one alarm and shows Repeat: Off.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals("7:05", text(wakeUp, R.id.activity_wake_up_current_alarm_time_textView));
        assertEquals("Berlin Dub Station", text(wakeUp, R.id.activity_wake_up_current_alarm_station_textView));
        assertEquals("Repeat: Off", text(wakeUp, R.id.activity_wake_up_current_alarm_repeat_textView));

        // Checking Monday and Friday and setting again leaves two alarms, one per day, each
        // repeating every 7 × 24 × 60 × 60 × 1000 = 604800000 ms.
        wakeUp.findViewById(R.id.activity_wake_up_monday_checkBox).performClick();
        wakeUp.findViewById(R.id.activity_wake_up_friday_checkBox).performClick();
        wakeUp.findViewById(R.id.activity_wake_up_set_button).performClick();
        List<ShadowAlarmManager.ScheduledAlarm> weekly = alarms.getScheduledAlarms();
        assertEquals(2, weekly.size());
        assertEquals(7L * 24 * 60 * 60 * 1000, weekly.get(0).getIntervalMs());
        // Relaunching with the same intent shows the stored days and time read back.
        ActivityController<WakeUpActivity> reopened = launch(WakeUpActivity.class, wakeUpIntent);
        assertEquals("Repeat: Monday, Friday", text(reopened.get(), R.id.activity_wake_up_current_alarm_repeat_textView));
        assertEquals("7:05", text(reopened.get(), R.id.activity_wake_up_current_alarm_time_textView));

        // The player is stopped first, so the playing status awaited below comes from the alarm's
        // launch.
        player.findViewById(R.id.activity_player_play_imageView).performClick();
        waitForStatus(player, "stopped");
        // The intent saved in the first alarm's PendingIntent is what the alarm delivers.
        // Launching PlayerActivity with it opens the alarm's station and plays it.
        Intent fired = shadowOf(weekly.get(0).operation).getSavedIntent();
        PlayerActivity woken = launch(PlayerActivity.class, fired).get();
        assertEquals("Berlin Dub Station", text(woken, R.id.activity_player_title_textView));
        waitForStatus(woken, "playing");

        // Cancelling from the menu removes every scheduled alarm and clears the stored alarm flag.
        shadowOf(reopened.get()).clickMenuItem(R.id.action_cancel);
        assertEquals("The alarm is cancelled.", ShadowToast.getTextOfLatestToast());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(!PreferencesHelper.isAlarmSet(app));
    }
}
