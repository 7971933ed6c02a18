package com.calteto.utils;

import android.os.SystemClock;

import java.util.Random;

/**
 * Whether ads run (billing decides), whether an interstitial is on screen, and how often one may
 * show: one time in three unless the caller ignores the chance, and not within a minute of the
 * last one.
 */
public class AdsHelper {

    private static final long MIN_INTERVAL_MILLIS = 60 * 1000;
    private static final Random random = new Random();

    /**
     * True while an interstitial is on screen.
     */
    public static boolean adShowing = false;

    private static boolean adsEnabled = false;
    /**
     * Starts one full interval in the past, so the minute rule never holds back the first ad after
     * boot.
     */
    private static long lastAdShownAt = -MIN_INTERVAL_MILLIS;

    public static boolean areAdsEnabled() {
        return adsEnabled;
    }

    public static void enableAds() {
        adsEnabled = true;
    }

    public static void removeAds() {
        adsEnabled = false;
    }

    /**
     * nextInt(3) == 0 gives a one-in-three chance on each call.
     */
    public static boolean shouldShowAd(boolean ignoreChance) {
        return adsEnabled
                && !adShowing
                && SystemClock.elapsedRealtime() - lastAdShownAt >= MIN_INTERVAL_MILLIS
                && (ignoreChance || random.nextInt(3) == 0);
    }

    public static void onAdShown() {
        // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes.
        lastAdShownAt = SystemClock.elapsedRealtime();
    }
}
