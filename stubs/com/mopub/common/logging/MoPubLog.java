// Stand-in for the MoPub SDK's MoPubLog (not served here): only the log level setting.
package com.mopub.common.logging;

public final class MoPubLog {
    private MoPubLog() {}

    public enum LogLevel {
        NONE
    }
}
