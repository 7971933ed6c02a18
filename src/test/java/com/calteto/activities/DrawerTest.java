/*
 * Checks what the main screen's drawer and its surroundings do: the ads consent dialog, the
 * remove-ads purchase, the settings screen and language change, the links and share rows, exit
 * with interstitial pacing, and push notifications. Each test starts the main screen through
 * AppHarness and taps drawer rows by position. It then reads the activities, toasts and dialogs
 * that Robolectric recorded. Some tests change the static billing stubs, so those stubs are put
 * back after every test.
 */
package com.calteto.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.calteto.AppHarness;
import com.calteto.billing.BillingHelper;
import com.calteto.billing.Inventory;
import com.calteto.utils.AdsHelper;
import com.calteto.utils.PreferencesHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import swmr.dancehall.pro.R;

public class DrawerTest extends AppHarness {

    /**
     * Puts the billing service back to available and the remove-ads item back to not owned, so a
     * later test does not start where this one left the stubs.
     */
    @After
    public void resetBilling() {
        BillingHelper.setServiceAvailable(true);
        Inventory.setOwned("remove_ads_new", false);
    }

    /**
     * Only works for dialogs built as the support AlertDialog, since it casts before reading the
     * positive button.
     */
    private static void clickPositive(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void firstStartAsksForAdsConsentOnceAndShowsBanners() {
        // Clearing the consent preferences undoes the consent that setUpApp gives, so the app sees
        // a first start and asks again.
        app.getSharedPreferences("consent", Context.MODE_PRIVATE).edit().clear().commit();
        MainActivity activity = startMain();
        // The newest dialog after startMain is the consent request; accepting it must enable ads
        // and show the banner.
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        clickPositive(consent);
        idle();
        assertTrue(PreferencesHelper.isConsentGiven(app));
        assertTrue(AdsHelper.areAdsEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());

        // Destroying and starting the main screen again must not ask a second time, so the count
        // of shown dialogs stays at 1 across both starts.
        main.pause().stop().destroy();
        startMain();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // After consent the player screen shows its banner too.
        PlayerActivity player = open(page(main.get(), 0), 0);
        assertEquals(View.VISIBLE, player.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void removeAdsRunsTheRefusedPurchaseOrSaysWhyNot() {
        // Drawer row 1 is remove ads; with billing available and the item not owned, no toast
        // appears and ads stay enabled because no purchase completes.
        drawerRow(startMain(), 1);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(AdsHelper.areAdsEnabled());

        // With billing unavailable the same row only shows a toast with the connection problem.
        BillingHelper.setServiceAvailable(false);
        drawerRow(startMain(), 1);
        assertEquals("There was a problem connecting to the Google Play Store.", ShadowToast.getTextOfLatestToast());

        // With the item owned and ads removed, the banner is gone on a new main screen and the row
        // says the ads are already removed.
        BillingHelper.setServiceAvailable(true);
        Inventory.setOwned("remove_ads_new", true);
        AdsHelper.removeAds();
        MainActivity activity = startMain();
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        drawerRow(activity, 1);
        assertEquals("The ads are already removed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsChangeTheLanguageAndOpenTheirPages() {
        // Row 3 starts settings; the main screen is paused and stopped first so that
        // main.restart() later brings it back as Android would.
        drawerRow(startMain(), 3);
        main.pause().stop();
        SettingsActivity settings = launch(SettingsActivity.class, shadowOf(app).getNextStartedActivity()).get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.activity_settings_fragment);

        // The click listeners are called directly, since the preference list is not tapped; each
        // one starts a view intent whose data string is the page address.
        fragment.findPreference("faq").getOnPreferenceClickListener().onPreferenceClick(fragment.findPreference("faq"));
        assertEquals("https://www.example.com/faq", shadowOf(app).getNextStartedActivity().getDataString());
        fragment.findPreference("eupp").getOnPreferenceClickListener().onPreferenceClick(fragment.findPreference("eupp"));
        assertEquals("https://www.example.com/privacy", shadowOf(app).getNextStartedActivity().getDataString());

        ListPreference language = (ListPreference) fragment.findPreference("language");
        // Mirrors how a ListPreference stores a new value only when its change listener returns
        // true.
        if (language.getOnPreferenceChangeListener().onPreferenceChange(language, "es")) {
            language.setValue("es");
        }
        idle();
        // On restart after the language change the main screen finishes itself and starts a new
        // main screen, which shows the Spanish tab and string texts.
        main.restart();
        assertTrue(main.get().isFinishing());
        MainActivity restarted = launch(MainActivity.class, shadowOf(app).getNextStartedActivity()).get();
        assertEquals("Radio Dancehall", restarted.getTitle().toString());
        TabLayout tabs = restarted.findViewById(R.id.fragment_stations_tabLayout);
        assertEquals("Alfabético", tabs.getTabAt(0).getText().toString());
        assertEquals("Ajustes", restarted.getString(R.string.settings));
    }

    @Test
    public void drawerRowsStartTheirScreensAndIntents() {
        MainActivity activity = startMain();
        // Rows 2, 3 and 4 start the sleep timer screen, settings, and a mailto intent carrying one
        // address in EXTRA_EMAIL.
        drawerRow(activity, 2);
        assertEquals(SleepTimerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        drawerRow(activity, 3);
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        drawerRow(activity, 4);
        Intent feedback = shadowOf(app).getNextStartedActivity();
        assertEquals("mailto:", feedback.getDataString());
        assertEquals("developer@example.com", feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // With checkActivities(true) Robolectric throws when no activity resolves a started
        // intent, so a browser registered for http and https lets rows 5 and 8 resolve their store
        // links.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        shadowOf(app).checkActivities(true);
        drawerRow(activity, 5);
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=swmr.dancehall.pro"), shadowOf(app).getNextStartedActivity().getData());
        drawerRow(activity, 8);
        assertEquals(Uri.parse("http://play.google.com/store/apps/developer?id=Calteto"), shadowOf(app).getNextStartedActivity().getData());
        // Checking is turned off again, because the share and dialog rows below are not meant to
        // resolve through the package manager.
        shadowOf(app).checkActivities(false);

        // Row 6 wraps a text intent in a chooser whose text starts with the share message; row 7
        // shows a dialog.
        drawerRow(activity, 6);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).startsWith("Check out Dancehall Radio! "));
        drawerRow(activity, 7);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void exitClosesTheAppAndInterstitialsKeepTheirPace() {
        // Removing ads before playing keeps the exit path free of interstitials; row 9 asks for
        // confirmation, then finishes the main screen and the player service stops itself.
        MainActivity first = startMain();
        AdsHelper.removeAds();
        waitForStatus(open(page(first, 0), 0), "playing");
        drawerRow(first, 9);
        clickPositive(ShadowDialog.getLatestDialog());
        idle();
        assertTrue(first.isFinishing());
        assertTrue(shadowOf(playerService.get()).isStoppedBySelf());

        // Moving the clock a day ahead lets an interstitial be due again. Trace: opening row 0
        // makes shouldShowAd false; 30 s later row 1 opens, and 31 s after that (61 s after the
        // first open) it is true again.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        MainActivity activity = startMain();
        assertTrue(AdsHelper.shouldShowAd(true));
        open(page(activity, 0), 0);
        assertFalse(AdsHelper.shouldShowAd(true));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        open(page(activity, 0), 1);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        assertTrue(AdsHelper.shouldShowAd(true));

        // closeWithAd finishes the main screen and starts ExitActivity with NEW_TASK and
        // CLEAR_TASK, with adShowing left false; ExitActivity finishes as soon as it is set up.
        activity.closeWithAd(true);
        assertTrue(activity.isFinishing());
        Intent exit = shadowOf(app).getNextStartedActivity();
        assertEquals(ExitActivity.class.getName(), exit.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, exit.getFlags());
        assertFalse(AdsHelper.adShowing);
        assertTrue(Robolectric.buildActivity(ExitActivity.class, exit).setup().get().isFinishing());
    }

    @Test
    public void pushMessageShowsANotificationThatOpensTheApp() {
        // Starting the app's messaging service with title and body extras posts notification 11
        // with those texts and a content intent that opens MainActivity.
        Robolectric.buildService(com.calteto.services.FirebaseMessagingService.class,
                new Intent().putExtra("title", "New station").putExtra("body", "Ocho Rios Roots is on air")).create().startCommand(0, 1);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(11);
        assertEquals("New station", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Ocho Rios Roots is on air", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
