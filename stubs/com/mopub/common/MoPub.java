// Stand-in for the MoPub SDK's MoPub entry point (not served here): initialisation always completes, ads still never fill.
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class MoPub {
    private static volatile boolean sdkInitialized;

    private MoPub() {}

    public static boolean isSdkInitialized() {
        return sdkInitialized;
    }

    /** Marks the SDK initialised and tells the listener so on the main thread. */
    public static void initializeSdk(Context context, SdkConfiguration configuration,
                                     final SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sdkInitialized = true;
                if (listener != null) listener.onInitializationFinished();
            }
        });
    }
}
