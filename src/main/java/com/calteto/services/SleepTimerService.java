/*
 * Counts down a sleep timer and, when it ends, closes playback by broadcasting
 * PlayerService.ACTION_CLOSE, then stops itself. onStartCommand builds the CountDownTimer from the
 * hours and minutes extras. Each second's remaining time, as HH:MM:SS text, and the finish are
 * reported to a listener that a bound client sets. cancelTimer stops both the countdown and the
 * service.
 */
package com.calteto.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.IBinder;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SleepTimerService extends Service {

    private SleepTimerListener listener;
    private CountDownTimer countDownTimer;

    public static String HOURS_EXTRA = "hours";
    public static String MINUTES_EXTRA = "minutes";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            int hours = intent.getIntExtra(HOURS_EXTRA, 0);
            int minutes = intent.getIntExtra(MINUTES_EXTRA, 0);
            // The timer is created only for a positive total and replaces a running one. It is
            // started here when a listener is already set; otherwise the first setListener call
            // starts it.
            if ((hours + minutes) > 0) {
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                // One hour and 30 minutes gives 3,600,000 + 1,800,000 = 5,400,000 ms.
                long duration = TimeUnit.HOURS.toMillis(hours) +  TimeUnit.MINUTES.toMillis(minutes);
                countDownTimer =  new CountDownTimer(duration, 1000) {

                    public void onTick(long millisUntilFinished) {
                        // Splits the remainder into whole hours, leftover minutes and leftover
                        // seconds. 5,399,000 ms gives h 1, m 29 and s 59, shown as "01:29:59".
                        long h = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
                        long m = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(h);
                        long s = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.HOURS.toSeconds(h) - TimeUnit.MINUTES.toSeconds(m);
                        String time = String.format(Locale.getDefault(), "%02d:%02d:%02d", h, m, s);

                        if (listener != null) {
                            listener.onTimerTick(time);
                        }
                    }

                    public void onFinish() {
                        sendBroadcast(new Intent(PlayerService.ACTION_CLOSE));
                        if (listener != null) {
                            listener.onTimerFinished();
                        }
                        stopSelf();
                    }
                };
                if (listener != null) {
                    countDownTimer.start();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public class SleepTimerBinder extends Binder {
        public SleepTimerService getService()
        {
            return SleepTimerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new SleepTimerBinder();
    }

    public void setListener(SleepTimerListener listener) {
        // Starts the timer whenever the previous listener was null. Clearing the listener and then
        // setting a new one therefore restarts the countdown from its full length.
        if (this.listener == null && countDownTimer != null) {
            countDownTimer.start();
        }
        this.listener = listener;
    }

    /**
     * Without a timer this does nothing, and the service keeps running.
     */
    public void cancelTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            stopSelf();
        }
    }

    public interface SleepTimerListener {

        void onTimerTick(String time);
        void onTimerFinished();
    }
}
