// Stand-in for the AdMob SDK's AdRequest (not served here): an empty request object.
package com.google.android.gms.ads;

public final class AdRequest {
    /** The error code AdMob reports when no ad is available. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {}

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
