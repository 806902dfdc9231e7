package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the full-screen ad: no ad service is here, so a request shows nothing.
 */
public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void requestNewInterstitial() {
    }

}
