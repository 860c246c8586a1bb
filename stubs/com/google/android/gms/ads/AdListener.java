// Stand-in for the Google Mobile Ads SDK: there is no ad service here, so no ad ever loads.
package com.google.android.gms.ads;

/** Told what happens to an ad; every callback does nothing unless overridden. */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
