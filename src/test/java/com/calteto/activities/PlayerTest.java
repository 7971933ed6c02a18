/*
 * Robolectric tests drive PlayerActivity and PlayerService through the inherited harness. Each
 * test opens a station, waits on the status text, and then acts through views, broadcasts or
 * listeners. It then checks the screen, the stored recents, the service's media player and the
 * foreground notification. Status changes are awaited with waitForStatus or waitFor rather than
 * asserted right after an action. Every notification check reads the notification posted under id
 * 111, so they all depend on the service using that id.
 */
package com.calteto.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.calteto.AppHarness;
import com.calteto.services.PlayerService;
import com.calteto.utils.PreferencesHelper;
import com.calteto.views.MiniPlayerView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import swmr.dancehall.pro.R;

public class PlayerTest extends AppHarness {

    /**
     * Reads whatever is currently posted under id 111, so each call sees the latest actions and
     * text rather than an earlier snapshot.
     */
    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(111);
    }

    @Test
    public void playerShowsTheStationAndPlaysIt() {
        // Index 4 in the start list is the Kingston Vibes FM entry, as the title and location
        // assertions below show.
        PlayerActivity player = openFromStart(4);

        assertEquals("Kingston Vibes FM", text(player, R.id.activity_player_title_textView));
        assertEquals("Jamaica, Surrey, Kingston", text(player, R.id.activity_player_location_textView));
        assertEquals("Dancehall | Reggae", text(player, R.id.activity_player_genres_textView));
        // The status reads connecting before the stream has started, and it turns to playing only
        // later, which is awaited next.
        assertEquals("connecting", text(player, R.id.activity_player_status_textView));

        waitForStatus(player, "playing");
        // Playing puts the stream URL at the front of the stored recents, so index 0 is this
        // station's URL.
        assertEquals("http://localhost:8080/streams/kingston-vibes", PreferencesHelper.getRecents(app).get(0));
        // The notification carries four actions, and the one at index 1 is the play/stop toggle,
        // titled Stop while the stream plays.
        assertEquals(4, notification().actions.length);
        assertEquals("Stop", notification().actions[1].title.toString());
    }

    @Test
    public void playButtonStopsAndReconnectsAndCloseEndsThePlayer() {
        PlayerActivity player = openFromStart(0);
        waitForStatus(player, "playing");

        // The same play image view toggles. While playing, a click stops the stream; while
        // stopped, a click reconnects through connecting to playing.
        player.findViewById(R.id.activity_player_play_imageView).performClick();
        waitForStatus(player, "stopped");
        assertFalse(playerService.get().player.isPlaying());
        // After a stop, the notification's toggle action switches to the play icon.
        assertEquals(R.drawable.ic_play_notification, notification().actions[1].icon);

        player.findViewById(R.id.activity_player_play_imageView).performClick();
        waitForStatus(player, "connecting");
        waitForStatus(player, "playing");
        assertTrue(playerService.get().player.isPlaying());

        // ACTION_CLOSE is sent as a broadcast, and idle() lets the receiver run, so the activity
        // finishes and the service stops itself.
        app.sendBroadcast(new Intent(PlayerService.ACTION_CLOSE));
        idle();
        assertTrue(player.isFinishing());
        assertTrue(shadowOf(playerService.get()).isStoppedBySelf());
    }

    @Test
    public void closeAfterAStopKeepsNoReleasedPlayer() {
        PlayerActivity player = openFromStart(0);
        waitForStatus(player, "playing");
        player.findViewById(R.id.activity_player_play_imageView).performClick();
        waitForStatus(player, "stopped");
        app.sendBroadcast(new Intent(PlayerService.ACTION_CLOSE));
        idle();
        // Closing after a stop must leave the service's player field null rather than keep the
        // stopped player.
        assertNull(playerService.get().player);
    }

    @Test
    public void nextAndPreviousFollowTheListAndStopAtItsEnds() {
        PlayerActivity player = openFromStart(0);
        // On the first station, previous does not move and only shows a toast. Next then moves to
        // index 1, Birmingham Yard Radio.
        app.sendBroadcast(new Intent(PlayerService.ACTION_PREVIOUS));
        idle();
        assertEquals("This is the first station.", ShadowToast.getTextOfLatestToast());
        player.findViewById(R.id.activity_player_next_imageView).performClick();
        idle();
        assertEquals("Birmingham Yard Radio", text(player, R.id.activity_player_title_textView));

        // Reopens from the main activity's all-stations list at index 9, the last entry, to check
        // the other end.
        RecyclerView list = main.get().findViewById(R.id.fragment_all_stations_recyclerView);
        player = open(list, 9);
        player.findViewById(R.id.activity_player_next_imageView).performClick();
        idle();
        // Next past the last station only shows a toast, and previous moves back to index 8, Port
        // of Spain Carnival, which then plays and heads the recents.
        assertEquals("This is the last station.", ShadowToast.getTextOfLatestToast());
        player.findViewById(R.id.activity_player_previous_imageView).performClick();
        idle();
        assertEquals("Port of Spain Carnival", text(player, R.id.activity_player_title_textView));
        waitForStatus(player, "playing");
        assertEquals("http://localhost:8080/streams/pos-carnival", PreferencesHelper.getRecents(app).get(0));
    }

    @Test
    public void streamTitleShowsUnderTheStationAndInTheNotification() throws Exception {
        // Local server on a free port that answers like an ICY stream: icy-metaint 8, eight audio
        // bytes, one length byte and a 48-byte metadata block.
        HttpServer icy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        icy.createContext("/live", exchange -> {
            byte[] block = new byte[48];
            byte[] title = "StreamTitle='Shaggy - Boombastic';".getBytes(StandardCharsets.UTF_8);
            System.arraycopy(title, 0, block, 0, title.length);
            // The length byte counts 16-byte units, so 3 means the 48-byte block. If the client
            // did not send Icy-MetaData: 1, a 0 is written, and no title can be read from that
            // answer.
            boolean asked = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
            exchange.getResponseHeaders().add("icy-metaint", "8");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[8]);
                out.write(asked ? 3 : 0);
                out.write(block);
            }
        });
        icy.start();
        // Points the station at index 0 (Berlin Dub) at the local server by rewriting its URL in
        // stationsJson before the start screen loads the list.
        stationsJson = stationsJson.replace("http://localhost:8080/streams/berlin-dub",
                "http://127.0.0.1:" + icy.getAddress().getPort() + "/live");
        try {
            PlayerActivity player = openFromStart(0);
            // The title appears only after the metadata has been read from the stream, so both
            // checks poll instead of asserting once.
            waitFor(() -> text(player, R.id.activity_player_metadata_textView).equals("Shaggy - Boombastic"));
            // String.valueOf turns a missing EXTRA_TEXT into the text "null" instead of throwing,
            // so the poll keeps waiting for the title.
            waitFor(() -> "Shaggy - Boombastic".equals(String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TEXT))));
        } finally {
            // Stopping in finally frees the port even when a wait fails.
            icy.stop(0);
        }
    }

    @Test
    public void streamThatCannotPlayShowsConnectionError() {
        // ShadowMediaPlayer throws this IOException when a player's data source is set to the
        // flatbush URL, which belongs to the station at index 3.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse("http://localhost:8080/streams/flatbush")),
                new IOException("no route"));
        PlayerActivity player = openFromStart(3);
        waitForStatus(player, "connection error");
    }

    @Test
    public void volumeBarFollowsAndSetsTheMusicVolume() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Starting at music volume 0 makes the sound icon begin as volume off.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        PlayerActivity player = openFromStart(0);
        SeekBar bar = player.findViewById(R.id.activity_player_sound_seekBar);
        ImageView icon = player.findViewById(R.id.activity_player_sound_imageView);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
        assertEquals(R.drawable.ic_volume_off, drawableRes(icon));

        // Checks both sides of each third of the range. With a max of 15, third is 5, so 4 gives
        // mute, 5 and 9 give down, and 10 gives up.
        int third = bar.getMax() / 3;
        int[][] steps = {{third - 1, R.drawable.ic_volume_mute}, {third, R.drawable.ic_volume_down},
                {2 * third - 1, R.drawable.ic_volume_down}, {2 * third, R.drawable.ic_volume_up}};
        for (int[] step : steps) {
            bar.setProgress(step[0]);
            // Moving the bar writes the music stream volume straight through.
            assertEquals(step[0], audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            assertEquals(step[1], drawableRes(icon));
        }

        // Changing the volume outside the bar and notifying Settings.System.CONTENT_URI reaches
        // the activity's content observer, which moves the bar to the new level of 1.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        app.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        idle();
        assertEquals(1, bar.getProgress());
        // Destroying the player screen must unregister that observer, leaving none on the settings
        // URI.
        playerScreen.pause().stop().destroy();
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).isEmpty());
    }

    @Test
    public void miniPlayerShowsTogglesFavoritesAndOpensThePlayer() {
        PlayerActivity player = openFromStart(4);
        waitForStatus(player, "playing");
        // The player screen is destroyed and main is paused and resumed, so main refreshes and
        // shows the mini player for the station still held by the service.
        playerScreen.pause().stop().destroy();
        main.pause().resume();
        idle();

        MiniPlayerView mini = main.get().findViewById(R.id.miniPlayerView);
        assertEquals(android.view.View.VISIBLE, mini.getVisibility());
        assertEquals("Kingston Vibes FM", text(main.get(), R.id.mini_player_view_title_textView));

        // The mini player's play button stops the stream and swaps its icon to play.
        mini.findViewById(R.id.mini_player_view_action_play_imageView).performClick();
        idle();
        assertEquals(R.drawable.ic_play, drawableRes((ImageView) mini.findViewById(R.id.mini_player_view_action_play_imageView)));
        assertFalse(playerService.get().player.isPlaying());

        // Favoriting from the mini player stores the URL, fills the heart, and updates the
        // favorites page (index 1) at once.
        mini.findViewById(R.id.mini_player_view_action_favorite_imageView).performClick();
        assertTrue(PreferencesHelper.isFavorite(app, "http://localhost:8080/streams/kingston-vibes"));
        assertEquals(R.drawable.ic_heart_filled_white, drawableRes((ImageView) mini.findViewById(R.id.mini_player_view_action_favorite_imageView)));
        assertEquals(Arrays.asList("Kingston Vibes FM"), rows(page(main.get(), 1), R.id.item_station_name_textView));

        // Clicking the mini player starts PlayerActivity with the current station as the "station"
        // parcelable extra.
        mini.performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Kingston Vibes FM", intent.<com.calteto.models.Station>getParcelableExtra("station").getName());

        // After closing the player and destroying main, no service connection may remain bound.
        app.sendBroadcast(new Intent(PlayerService.ACTION_CLOSE));
        idle();
        main.pause().stop().destroy();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    /**
     * Sends a phone-state broadcast with the given state and runs pending work, so the receiver
     * has handled it before the caller checks.
     */
    private void phone(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        idle();
    }

    @Test
    public void headsetPhoneAndAudioFocusStopThePlayingStream() {
        PlayerActivity player = openFromStart(0);
        waitForStatus(player, "playing");
        // A plug with state 1 followed by an unplug with state 0; the unplug stops playback.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        waitForStatus(player, "stopped");

        player.findViewById(R.id.activity_player_play_imageView).performClick();
        waitForStatus(player, "playing");
        // Ringing stops the stream, off-hook keeps it stopped, and a return to idle resumes
        // playing.
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        waitForStatus(player, "stopped");
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertEquals("stopped", text(player, R.id.activity_player_status_textView));
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        waitForStatus(player, "playing");
        // Takes the listener from the last audio focus request the service made and calls it
        // directly: transient loss stops the stream, and a regain reconnects it.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        waitForStatus(player, "stopped");
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitForStatus(player, "connecting");
        waitForStatus(player, "playing");
    }
}
