/*
 * Base activity that owns one interstitial ad: onCreate builds it and starts loading it, and
 * subclasses call showInterstitial or closeWithAd to display it once it has loaded and AdsHelper
 * allows it. The ad listener keeps AdsHelper.adShowing true while the ad is open. After each close
 * it reloads the ad and broadcasts "play" if the player service is running but stopped.
 */
package com.calteto.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.calteto.services.PlayerService;
import com.calteto.utils.AdsHelper;
import com.calteto.utils.StationNavigator;

import swmr.dancehall.pro.R;

public abstract class InterstitialAdActivity extends AppCompatActivity {

    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));
        // The same request object is kept so onAdClosed can reload with it.
        final AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(getResources().getString(R.string.test_device_1))
                .addTestDevice(getResources().getString(R.string.test_device_2))
                .build();
        interstitialAd.loadAd(adRequest);

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();

                // Playback is re-triggered after the ad only if the service is running and its
                // stream is stopped.
                if (PlayerService.isServiceRunning(InterstitialAdActivity.this) && PlayerService.stopped) {
                    // trigger player
                    sendBroadcast(new Intent("play"));
                }

                // Reloading after each close gives a later showInterstitial or closeWithAd call a
                // fresh ad to display.
                interstitialAd.loadAd(adRequest);

                AdsHelper.adShowing = false;
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();

                AdsHelper.adShowing = true;
            }
        });
    }

    public void showInterstitial() {
        if (AdsHelper.shouldShowAd(true) && interstitialAd != null
                && interstitialAd.isLoaded()) {
            interstitialAd.show();
            AdsHelper.onAdShown();
        }
    }

    protected void closeWithAd(boolean ignoreChance) {

        // When an ad is ready, the app is shut down behind it: the close broadcast, cache clear
        // and finish run first, ExitActivity replaces the task, and only then is the ad shown.
        if (AdsHelper.shouldShowAd(ignoreChance) && interstitialAd != null
                && interstitialAd.isLoaded()) {
            sendBroadcast(new Intent("close"));

            StationNavigator.clearCache();

            finish();
            // Show Exit
            Intent intent = new Intent(InterstitialAdActivity.this, ExitActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

            interstitialAd.show();
        } else {
            // Without a ready ad the app still broadcasts close and finishes, but ExitActivity is
            // not started.
            sendBroadcast(new Intent("close"));
            finish();
        }
    }
}
