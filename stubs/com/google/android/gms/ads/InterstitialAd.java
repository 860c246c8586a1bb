// Stand-in for the Google Mobile Ads SDK: there is no ad service here, so no ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;

/** A full-screen ad. It loads as the banner does, so every load fails and show never runs. */
public final class InterstitialAd {

    private final AdView loader;

    public InterstitialAd(Context context) {
        loader = new AdView(context);
    }

    public void setAdUnitId(String adUnitId) {
        loader.setAdUnitId(adUnitId);
    }

    public void setAdListener(AdListener adListener) {
        loader.setAdListener(adListener);
    }

    public void loadAd(AdRequest request) {
        loader.loadAd(request);
    }

    /**
     * Does nothing here, while the SDK shows a loaded ad.
     */
    public void show() {
    }
}
