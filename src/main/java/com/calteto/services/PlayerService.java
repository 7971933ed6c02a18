/*
 * Plays one radio stream at a time in the foreground and keeps a media notification in step with
 * it. onStartCommand records the station and its group and sets newStation; a later
 * startOrReportPlayback call either starts that station through startStation or only reports the
 * current state to the listener. startStation prepares the player asynchronously, loads artwork on
 * a worker thread, polls stream metadata every second through a Timer and rebuilds the
 * notification on the main thread. onPrepared then adds the previous, play, next and close
 * actions. Notification buttons, headset unplugging, phone calls and the sleep timer reach the
 * service as broadcasts handled by controlReceiver.
 */
package com.calteto.services;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.devbrackets.android.exomedia.AudioPlayer;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.calteto.activities.PlayerActivity;
import com.calteto.metadata.IcyMetadataReader;
import com.calteto.metadata.IcyMetadataReader.StreamMetadata;
import com.calteto.utils.AdsHelper;
import com.calteto.utils.StationNavigator;
import com.calteto.models.Station;
import com.calteto.models.StationGroup;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import swmr.dancehall.pro.R;

/**
 * Foreground playback service. notificationLock guards notificationBuilder and its action list mActions.
 * timerLock guards metadataTimer. All player notifications use id 111, so each startForeground
 * call updates the same notification.
 */
public class PlayerService extends Service implements AudioManager.OnAudioFocusChangeListener {

    /**
     * True while the stream is stopped through the play toggle. Static, so any code in the process
     * can read it, even while the service is not bound.
     */
    public static boolean stopped = false;

    /**
     * Created in onCreate. ACTION_CLOSE releases it and sets it to null.
     */
    public AudioPlayer player;

    /**
     * Replaced by onStartCommand and by previous/next. The metadata task reads it from the Timer
     * thread.
     */
    private Station station;
    /**
     * The group the station was opened from. It is passed to StationNavigator for previous/next
     * and put back into the PlayerActivity intent.
     */
    private StationGroup.GroupType groupType;
    private String groupName;
    /**
     * Replaced on every startStation. It is cancelled on stop and on close.
     */
    private Timer metadataTimer;
    /**
     * Cleared in onUnbind, and every call site checks it for null first.
     */
    private PlayerListener listener;
    /**
     * Created for the first station onStartCommand accepts, then reused for every rebuild of
     * notification 111.
     */
    private NotificationCompat.Builder notificationBuilder;
    private ReentrantLock notificationLock = new ReentrantLock();
    private ReentrantLock timerLock = new ReentrantLock();
    private AudioManager audioManager;
    /**
     * Set only by ACTION_HEADSET_PLUG. An unplug stops playback only after a plug has been seen.
     */
    private boolean headsetConnected = false;
    /**
     * Marks a stop caused by lost audio focus, so regaining focus resumes only a stream that this
     * service stopped itself.
     */
    private boolean stoppedByFocusLoss;
    private boolean newStation;


    /**
     * Requests music audio focus once for the service's lifetime, builds the player and registers
     * controlReceiver for the four actions plus headset plug and phone state. onDestroy releases
     * the focus and the receiver.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        player = new AudioPlayer(this);
        player.setVolume(1.0F, 1.0F);
        // Errors only reach the listener, and stopped is left unchanged.
        player.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(Exception e) {
                if (listener != null) {
                    listener.onPlaybackError();
                }
                return true;
            }
        });
        // Runs when prepareAsync from startStation completes: it clears stopped, starts the audio
        // and tells the listener. While AdsHelper.adShowing is set, stop() runs at once and sets
        // stopped again.
        player.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared() {
                stopped = false;
                player.start();
                if (listener != null) {
                    listener.onPlaybackStarted();
                }
                if (AdsHelper.adShowing) {
                    stop();
                }
                Intent playIntent = new Intent();
                playIntent.setAction(ACTION_PLAY);
                // All four broadcasts use request code 0. They are still distinct PendingIntents
                // because their actions differ.
                PendingIntent playPendingIntent = PendingIntent.getBroadcast(PlayerService.this, 0, playIntent, 0);
                Intent previousIntent = new Intent();
                previousIntent.setAction(ACTION_PREVIOUS);
                PendingIntent previousPendingIntent = PendingIntent.getBroadcast(PlayerService.this, 0, previousIntent, 0);
                Intent nextIntent = new Intent();
                nextIntent.setAction(ACTION_NEXT);
                PendingIntent nextPendingIntent = PendingIntent.getBroadcast(PlayerService.this, 0, nextIntent, 0);
                Intent closeIntent = new Intent();
                closeIntent.setAction(ACTION_CLOSE);
                PendingIntent closePendingIntent = PendingIntent.getBroadcast(PlayerService.this, 0, closeIntent, 0);
                // The actions are added in the order previous, play, next, close. stop() and
                // reconnect() rely on the play action sitting at index 1.
                NotificationCompat.Action playAction = new NotificationCompat.Action.Builder(R.drawable.ic_pause_notification, "Stop", playPendingIntent).build();
                NotificationCompat.Action previousAction = new NotificationCompat.Action.Builder(R.drawable.ic_skip_previous_notification, "Previous", previousPendingIntent).build();
                NotificationCompat.Action nextAction = new NotificationCompat.Action.Builder(R.drawable.ic_skip_next_notification, "Next", nextPendingIntent).build();
                NotificationCompat.Action closeAction = new NotificationCompat.Action.Builder(R.drawable.ic_close_notification, "Close", closePendingIntent).build();
                // The compact view shows only indexes 1 and 3, which are play and close.
                android.support.v4.media.app.NotificationCompat.MediaStyle
                        mediaStyle = new android.support.v4.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(new int[]{1, 3});
                notificationLock.lock();
                try {
                    // Clearing first keeps the list at four entries however often onPrepared runs,
                    // for example after each reconnect.
                    notificationBuilder.mActions.clear();
                    notificationBuilder.addAction(previousAction)
                            .addAction(playAction)
                            .addAction(nextAction)
                            .addAction(closeAction)
                            .setStyle(mediaStyle);
                    // The icon at index 1 is also switched in stop() and reconnect(). Those methods
                    // change it only when the list has more than one action.
                    notificationBuilder.mActions.get(1).icon = R.drawable.ic_pause_notification;
                    startForeground(111, notificationBuilder.build());
                }
                finally {
                    notificationLock.unlock();
                }
            }
        });
        final IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PLAY);
        filter.addAction(ACTION_PREVIOUS);
        filter.addAction(ACTION_NEXT);
        filter.addAction(ACTION_CLOSE);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        registerReceiver(controlReceiver, filter);
    }

    public Station getStation() {
        return station;
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * Besides releasing focus and the receiver, it resets the static stopped flag, so a new
     * service instance starts out as not stopped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        audioManager.abandonAudioFocus(this);
        unregisterReceiver(controlReceiver);
        stopped = false;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        if (intent != null) {
            Station st = intent.getParcelableExtra("station");
            // The group extras are read from every non-null intent, even when the station itself
            // is not replaced.
            groupType = (StationGroup.GroupType)intent.getSerializableExtra("group_type");
            groupName = intent.getStringExtra("group");


            // A station is accepted when none is set, when wake_up is true, or when its stream URL
            // or name differs from the current one. The same station sent twice without wake_up is
            // ignored and playback carries on untouched.
            if (st != null && (station == null ||
                    intent.getBooleanExtra("wake_up", false) ||
                    (st.getStreamUrl() != null && !st.getStreamUrl().equals(station.getStreamUrl())) ||
                    (st.getName() != null && !st.getName().equals(station.getName())))) {
                station = st;

                // Channels exist only from Android O. Creating the same channel id again does not
                // add a second channel, so this can run for every accepted station.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel("radio_001", "Radio", NotificationManager.IMPORTANCE_LOW);
                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(Color.RED);
                    notificationChannel.enableVibration(true);
                    notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                if (notificationBuilder == null) {
                    notificationBuilder = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_radio_notification)
                            .setChannelId("radio_001");
                }
                // The next startOrReportPlayback call starts this station instead of only reporting
                // state.
                newStation = true;
                // With wake_up set and nothing playing, ACTION_PLAY goes to the toggle in
                // controlReceiver. The toggle reconnects when stopped is true and calls stop
                // otherwise.
                if (player != null && !player.isPlaying() && intent.getBooleanExtra("wake_up", false)) {
                    sendBroadcast(new Intent(PlayerService.ACTION_PLAY));
                }
            }
        }

        // With START_NOT_STICKY, the system does not recreate the service after killing it.
        return Service.START_NOT_STICKY;
    }

    /**
     * Removing the app's task closes the player through the same ACTION_CLOSE path as the
     * notification button.
     */
    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
        sendBroadcast(new Intent(ACTION_CLOSE));
    }

    /**
     * Does nothing once ACTION_CLOSE has set player to null. Otherwise it first restarts the
     * player on the current stream. It then loads artwork and starts metadata polling on a worker
     * thread, and finally posts the notification rebuild to the main thread.
     */
    private void startStation() {
        if (player != null) {
            // reset drops the previous source before the new stream is set. onPrepared fires when
            // prepareAsync finishes.
            player.reset();
            player.setDataSource(Uri.parse(station.getStreamUrl()));
            player.prepareAsync();
            final Intent playerIntent = new Intent(this, PlayerActivity.class);
            playerIntent.putExtra("station", station);
            playerIntent.putExtra("group_type", groupType);
            playerIntent.putExtra("group", groupName);
            // FLAG_UPDATE_CURRENT replaces the extras of the existing PendingIntent, so a tap
            // opens PlayerActivity with this station rather than an earlier one.
            final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, playerIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            new Thread(new Runnable() {
                @Override
                public void run() {

                    // Picasso's get() blocks until the image is loaded, so this runs on its own
                    // thread. Any exception falls back to the launcher icon.
                    Bitmap bm = null;
                    try {
                        bm = Picasso.with(PlayerService.this).load(station.getImageUrl()).get();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    final Bitmap image = bm != null ? bm : BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

                    // The old timer is cancelled under timerLock before the new one is stored, so
                    // polling for the previous station stops after a switch.
                    timerLock.lock();
                    try {
                        if (metadataTimer != null) {
                            metadataTimer.cancel();
                        }
                        metadataTimer = new Timer();
                        // With no delay and a 1000 ms period, the first read starts immediately
                        // and then repeats once a second.
                        metadataTimer.schedule(new TimerTask() {

                            @Override
                            public void run() {
                                try {
                                    String url = station.getStreamUrl();
                                    IcyMetadataReader reader = new IcyMetadataReader();
                                    StreamMetadata metadata = reader.read(new URL(url));
                                    // An empty title shows the artist alone. Artist "A" with title
                                    // "B" gives "A - B".
                                    String meta = metadata.title.isEmpty() ? metadata.artist : metadata.artist + " - " + metadata.title;
                                    // The URL is compared again after the blocking read. If
                                    // previous/next switched stations in the meantime, the stale
                                    // text is dropped.
                                    if (station.getStreamUrl().equals(url)) {
                                        notificationLock.lock();
                                        try {
                                            notificationBuilder.setContentText(meta);
                                            startForeground(111, notificationBuilder.build());
                                        }
                                        finally {
                                            notificationLock.unlock();
                                        }
                                        if (listener != null) {
                                            listener.onTitleChanged(meta);
                                        }
                                    }
                                } catch (MalformedURLException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 0, 1000);
                    }
                    finally {
                        timerLock.unlock();
                    }

                    // On the main thread the actions shrink to the close action alone and the
                    // media style is removed. Only onPrepared adds the full set of actions.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Intent closeIntent = new Intent();
                            closeIntent.setAction(ACTION_CLOSE);
                            PendingIntent closePendingIntent = PendingIntent.getBroadcast(PlayerService.this, 0, closeIntent, 0);
                            NotificationCompat.Action notificationAction = new NotificationCompat.Action.Builder(R.drawable.ic_close_notification, "Close", closePendingIntent).build();

                            notificationLock.lock();
                            try {
                                notificationBuilder.mActions.clear();
                                notificationBuilder.setStyle(null)
                                        .setLargeIcon(image)
                                        .setContentIntent(contentIntent)
                                        .setContentTitle(station.getName())
                                        .addAction(notificationAction);
                                startForeground(111, notificationBuilder.build());
                            }
                            finally {
                                notificationLock.unlock();
                            }
                        }});
                }
            }).start();
        }
    }

    /**
     * Hands a bound client the service instance itself, so it can call setListener,
     * startOrReportPlayback, stop and reconnect directly.
     */
    public class PlayerBinder extends Binder {
        public PlayerService getService()
        {
            return PlayerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new PlayerBinder();
    }

    /**
     * Drops the listener so callbacks no longer reach an unbound client.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        listener = null;
        return super.onUnbind(intent);
    }

    /**
     * onTitleChanged is called from the metadata Timer thread, not from the main thread.
     */
    public interface PlayerListener {

        void onPlaybackStopped();
        void onPlaybackReconnecting();
        void onPlaybackStarted();
        void onPlaybackError();

        void onTitleChanged(String title);
        void onStationChanged(Station station);
        void onPlayerClosed();
    }

    /**
     * Positive values are gains, and zero or below counts as a loss, including transient losses. A
     * loss toggles a playing stream off through ACTION_PLAY and marks stoppedByFocusLoss. A later
     * gain toggles the stream back only while both flags still hold, so a stream the user stopped
     * stays stopped.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange > 0) {
            if (stopped && stoppedByFocusLoss) {
                sendBroadcast(new Intent(ACTION_PLAY));
                stoppedByFocusLoss = false;
            }
        } else {
            if (!stopped) {
                sendBroadcast(new Intent(ACTION_PLAY));
                stoppedByFocusLoss = true;
            }
        }
    }

    /**
     * Clears newStation after starting, so a second call after one onStartCommand does not restart
     * the stream. It only reports it as started or stopped.
     */
    public void startOrReportPlayback() {
        if (newStation) {
            startStation();
            newStation = false;
        }
        else if (listener != null) {
            if (stopped) {
                listener.onPlaybackStopped();
            }
            else {
                listener.onPlaybackStarted();
            }
        }
    }

    /**
     * Handles the registered broadcasts on the main thread. The headset and phone cases never
     * touch the player themselves; they broadcast ACTION_PLAY so that every stop and restart goes
     * through the toggle.
     */
    private final BroadcastReceiver controlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    // One action toggles: it stops a playing stream and reconnects a stopped one.
                    // Broadcasting ACTION_PLAY is how other code flips state.
                    case ACTION_PLAY:
                        if (player != null && station != null) {
                            if (!stopped) {
                                stop();
                                if (listener != null) {
                                    listener.onPlaybackStopped();
                                }
                            } else {
                                reconnect();
                                if (listener != null) {
                                    listener.onPlaybackReconnecting();
                                }
                            }
                        }
                        break;
                    case ACTION_PREVIOUS:
                        // The navigator returns null at the group's first station. The local
                        // variable shadows the field, which is why the field is written as
                        // PlayerService.this.station.
                        Station station = StationNavigator.previousStation(PlayerService.this, PlayerService.this.station, groupType, groupName);
                        if (station != null) {
                            PlayerService.this.station = station;
                            // startStation is called directly, without newStation, and stopped is
                            // not changed here.
                            startStation();
                            if (listener != null) {
                                listener.onStationChanged(PlayerService.this.station);
                            }
                        } else {
                            Toast.makeText(PlayerService.this, R.string.first_station, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case ACTION_NEXT:
                        // Reuses the local declared in the PREVIOUS case, which is in scope for
                        // the whole switch block. Null means the current station is the group's
                        // last.
                        station = StationNavigator.nextStation(PlayerService.this, PlayerService.this.station, groupType, groupName);
                        if (station != null) {
                            PlayerService.this.station = station;
                            startStation();
                            if (listener != null) {
                                listener.onStationChanged(PlayerService.this.station);
                            }
                        } else {
                            new Handler(getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(PlayerService.this, R.string.last_station, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        break;
                    case ACTION_CLOSE:
                        // Playback stops and the player is released before the timer is cancelled.
                        // stopForeground and stopSelf run even when player is already null, so a
                        // repeated close only removes the notification and stops the service
                        // again.
                        if (player != null) {
                            if (player.isPlaying()) {
                                player.stopPlayback();
                            }
                            player.reset();
                            player.release();
                            timerLock.lock();
                            try {
                                if (metadataTimer != null) {
                                    metadataTimer.cancel();
                                }
                                // The released player is cleared whether or not a metadata timer
                                // existed. Every later use checks player for null.
                                player = null;
                            }
                            finally {
                                timerLock.unlock();
                            }
                            if (listener != null) {
                                listener.onPlayerClosed();
                            }
                        }
                        stopForeground(true);
                        stopSelf();
                        break;
                    case Intent.ACTION_HEADSET_PLUG:
                        // State 0 means unplugged, 1 plugged, and -1 marks a missing extra. An
                        // unplug pauses only a playing stream after a plug has been seen, and a
                        // plug never resumes playback.
                        switch (intent.getIntExtra("state", -1)) {
                            case 0:
                                if (!stopped && headsetConnected) {
                                    sendBroadcast(new Intent(ACTION_PLAY));
                                }
                                headsetConnected = false;
                                break;
                            case 1:
                                headsetConnected = true;
                                break;
                        }
                        break;
                    case TelephonyManager.ACTION_PHONE_STATE_CHANGED:
                        // Ringing or off-hook toggles a playing stream off. A return to idle
                        // toggles any stopped stream back on, including one the user had stopped
                        // before the call.
                        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                        if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) || state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                            if (!stopped) {
                                sendBroadcast(new Intent(ACTION_PLAY));
                            }
                        } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                            if (stopped) {
                                sendBroadcast(new Intent(ACTION_PLAY));
                            }
                        }
                        break;
                }
            }
        }
    };

    public void setListener(PlayerListener playerListener) {
        listener = playerListener;
    }

    /**
     * Plain action strings shared by the notification PendingIntents, controlReceiver and
     * SleepTimerService.
     */
    public static final String ACTION_PLAY = "play";
    public static final String ACTION_PREVIOUS = "previous";
    public static final String ACTION_NEXT = "next";
    public static final String ACTION_CLOSE = "close";

    /**
     * Sets stopped before touching the player. It stops metadata polling and updates the index-1
     * action icon when the action list exists.
     */
    public void stop() {
        stopped = true;
        player.reset();
        player.stopPlayback();
        timerLock.lock();
        try {
            if (metadataTimer != null) {
                metadataTimer.cancel();
                metadataTimer = null;
            }
        }
        finally {
            timerLock.unlock();
        }
        notificationLock.lock();
        try {
            // The size check skips the rebuild while the list has fewer than two actions, for
            // example when startStation has left only the close action and onPrepared has not run
            // yet.
            if (notificationBuilder != null && notificationBuilder.mActions.size() > 1) {
                notificationBuilder.mActions.get(1).icon = R.drawable.ic_play_notification;
                startForeground(111, notificationBuilder.build());
            }
        }
        finally {
            notificationLock.unlock();
        }
    }

    /**
     * Clears stopped and re-runs startStation, which restarts artwork loading and metadata
     * polling.
     */
    public void reconnect() {
        stopped = false;
        startStation();
        notificationLock.lock();
        try {
            // The icon turns to pause before the new stream is prepared. onPrepared rebuilds the
            // same actions once it is.
            if (notificationBuilder != null && notificationBuilder.mActions.size() > 1) {
                notificationBuilder.mActions.get(1).icon = R.drawable.ic_pause_notification;
                startForeground(111, notificationBuilder.build());
            }
        }
        finally {
            notificationLock.unlock();
        }
    }

    /**
     * Compares the class name of each running service with this one. Integer.MAX_VALUE asks for
     * the whole list.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(PlayerService.class.getName())) {
                return true;
            }
        }
        return false;
    }


}
