// Stand-in for the MoPub SDK's SdkInitializationListener (not served here).
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
