package com.calteto;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calteto.activities.MainActivity;
import com.calteto.activities.PlayerActivity;
import com.calteto.config.Settings;
import com.calteto.services.PlayerService;
import com.calteto.services.SleepTimerService;
import com.calteto.utils.AdsHelper;
import com.calteto.utils.PreferencesHelper;
import com.calteto.utils.StationNavigator;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import swmr.dancehall.pro.R;

/**
 * What Android and the station server do around the app in the tests: serves the station list on
 * loopback, plays any stream (ready two seconds after it is asked for), creates the services that the app starts
 * and binds, and lists them as running.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public abstract class AppHarness {

    protected Application app;
    protected HttpServer server;
    protected String stationsJson;
    protected ActivityController<MainActivity> main;
    protected ActivityController<PlayerActivity> playerScreen;
    protected ServiceController<PlayerService> playerService;
    protected ServiceController<SleepTimerService> timerService;
    private final List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
    /**
     * Keyed by intent instance, not by equality, so two equal intents from separate start calls
     * both count as starts. The value is the intent's URI form, which includes its extras, so a
     * repeat of one instance with unchanged extras can be told apart from a changed one.
     */
    private final Map<Intent, String> delivered = new IdentityHashMap<>();

    @Before
    public void setUpApp() throws Exception {
        // These statics are reset so that stations, ads and mode from one test don't carry into
        // the next.
        app = RuntimeEnvironment.getApplication();
        StationNavigator.clearCache();
        AdsHelper.removeAds();
        AdsHelper.adShowing = false;
        Settings.mode = Settings.Mode.COUNTRY;
        PreferencesHelper.setConsentGiven(app);
        stationsJson = new String(Files.readAllBytes(Paths.get("stubs/stations.json")), StandardCharsets.UTF_8);
        startServer();
        // Every data source reports a length of 3600000 ms (one hour) and takes 2000 ms to
        // prepare. That is the two-second delay before a stream counts as ready.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 2000));
        // Each service is created once per test, and every bind to it gets the binder from this
        // one instance.
        playerService = Robolectric.buildService(PlayerService.class).create();
        timerService = Robolectric.buildService(SleepTimerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, PlayerService.class),
                new ComponentName(app, PlayerService.class), playerService.get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SleepTimerService.class),
                new ComponentName(app, SleepTimerService.class), timerService.get().onBind(null));
    }

    @After
    public void closePlayer() {
        // Closing the player before the server stops lets its receivers run while the looper is
        // still being idled.
        app.sendBroadcast(new Intent(PlayerService.ACTION_CLOSE));
        idle();
        server.stop(0);
    }

    /** Starts the station server on a new loopback port and points the app at it. */
    protected void startServer() throws IOException {
        // Port 0 lets the system pick a free port. A backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/stations.json", exchange -> {
            byte[] body = stationsJson.getBytes(StandardCharsets.UTF_8);
            // Gives a fixed length. An empty body gives 0, which this server sends as chunked with
            // no bytes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Built only after start, because the port is known only once the socket is bound.
        Settings.stationsUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/stations.json";
    }

    /**
     * Hands each service start that the app asked for to its service, as Android would. Robolectric
     * lists bound intents among the started ones: those (the same intent again with the same extras,
     * or one without extras) are no starts.
     */
    protected void deliverServiceStarts() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String uri = intent.toUri(0);
            // Bind intents have no extras and are skipped. put returns this instance's previous
            // URI, so a match means the same start seen again.
            if (intent.getExtras() == null || uri.equals(delivered.put(intent, uri))) {
                continue;
            }
            // Any component other than the player goes to the sleep timer service.
            boolean isPlayer = intent.getComponent().getClassName().equals(PlayerService.class.getName());
            ServiceController<? extends Service> controller = isPlayer ? playerService : timerService;
            // Every start gets start id 1.
            controller.withIntent(intent).startCommand(0, 1);
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = intent.getComponent();
            // Entries are never removed or deduplicated, so a service started twice is listed
            // twice.
            running.add(info);
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
        }
    }

    /** Starts an activity from an intent that the app started, as Android would. */
    protected <T extends android.app.Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        // Starts that the activity makes in onCreate reach their service before the activity
        // starts and resumes.
        deliverServiceStarts();
        controller.start().postCreate(null).resume().visible();
        idle();
        return controller;
    }

    protected MainActivity startMain() {
        main = launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, MainActivity.class)));
        // The spinner goes away when loading ends, whether the list loaded or the error page is
        // shown.
        waitFor(() -> main.get().findViewById(R.id.activity_main_loading_progressBar).getVisibility() != View.VISIBLE);
        return main.get();
    }

    /** The list of a page of the stations screen. */
    protected static RecyclerView page(MainActivity activity, int index) {
        return page(activity, R.id.fragment_stations_viewPager, index, R.id.fragment_all_stations_recyclerView);
    }

    protected static RecyclerView page(MainActivity activity, int pagerId, int index, int listId) {
        ViewPager pager = activity.findViewById(pagerId);
        pager.setCurrentItem(index);
        // The half second lets the pager switch and the page fragment create its view. Without it
        // getView can be null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView().findViewById(listId);
    }

    /** Taps a row of a list and starts the player screen that it asks for. */
    protected PlayerActivity open(RecyclerView list, int row) {
        list.getChildAt(row).performClick();
        idle();
        playerScreen = launch(PlayerActivity.class, shadowOf(app).getNextStartedActivity());
        return playerScreen.get();
    }

    /** Taps a row of the main screen's drawer. */
    protected void drawerRow(MainActivity activity, int row) {
        ((ListView) activity.findViewById(R.id.activity_main_navigation_drawer_listView)).performItemClick(null, row, row);
        idle();
    }

    /** Starts the app and opens the station in a row of its Alphabetical page. */
    protected PlayerActivity openFromStart(int row) {
        return open(page(startMain(), 0), row);
    }

    protected static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected void waitForStatus(PlayerActivity activity, String status) {
        waitFor(() -> text(activity, R.id.activity_player_status_textView).equals(status));
    }

    protected static int drawableRes(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Advances the main looper clock by 50 ms and runs everything that falls due.
     */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    protected void waitFor(BooleanSupplier condition) {
        // The deadline is in wall-clock time, because the station server answers on real threads.
        // Each round also moves looper time by 50 ms, so the 2000 ms stream preparation falls due
        // after about 40 rounds.
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /** The texts of one view id in each row of a list that is on screen. */
    protected static List<String> rows(RecyclerView list, int textId) {
        // Only rows that are laid out count, so rows scrolled off screen are left out.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }
}
