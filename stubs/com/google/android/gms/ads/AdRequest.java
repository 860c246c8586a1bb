// Stand-in for the Google Mobile Ads SDK: there is no ad service here, so no ad ever loads.
package com.google.android.gms.ads;

/** A request for an ad. The error codes are the ones a failed load reports. */
public final class AdRequest {

    /** The request could not be sent, as when the ad unit id is empty. */
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    /** The request was sent and no ad came back. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
