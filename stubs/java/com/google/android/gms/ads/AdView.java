/*
 * Stand-in for Google Mobile Ads' banner view (the ad service is not rebuilt here): a plain view
 * that layouts place with the id adView; loadAd keeps the request and shows no ad content.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdRequest request;

    public AdView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void loadAd(AdRequest request) {
        this.request = request;
    }
}
