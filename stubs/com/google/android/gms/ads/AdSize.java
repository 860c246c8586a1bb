// Stand-in for the Google Mobile Ads SDK: there is no ad service here, so no ad ever loads.
package com.google.android.gms.ads;

/** The size of a banner. */
public final class AdSize {

    /**
     * Carries no width or height here, unlike the SDK's 320x50 banner.
     */
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
