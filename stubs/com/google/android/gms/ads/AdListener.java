// Stand-in for the AdMob SDK's AdListener (not served here): callbacks an app overrides; all are empty by default.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}

    public void onAdFailedToLoad(int errorCode) {}

    public void onAdClicked() {}

    public void onAdOpened() {}

    public void onAdClosed() {}
}
