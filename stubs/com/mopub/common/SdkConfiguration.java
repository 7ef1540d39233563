// Stand-in for the MoPub SDK's SdkConfiguration (not served here): the settings passed to MoPub.initializeSdk.
package com.mopub.common;

import com.mopub.common.logging.MoPubLog;

/**
 * Keeps only the ad unit id, log level and legitimate-interest flag, with no getters; MoPub's
 * class also carries mediation settings.
 */
public final class SdkConfiguration {
    private final String adUnitId;
    private final MoPubLog.LogLevel logLevel;
    private final boolean legitimateInterestAllowed;

    private SdkConfiguration(String adUnitId, MoPubLog.LogLevel logLevel, boolean legitimateInterestAllowed) {
        this.adUnitId = adUnitId;
        this.logLevel = logLevel;
        this.legitimateInterestAllowed = legitimateInterestAllowed;
    }

    public static final class Builder {
        private final String adUnitId;
        private MoPubLog.LogLevel logLevel = MoPubLog.LogLevel.NONE;
        private boolean legitimateInterestAllowed;

        public Builder(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder withLogLevel(MoPubLog.LogLevel level) {
            this.logLevel = level;
            return this;
        }

        public Builder withLegitimateInterestAllowed(boolean allowed) {
            this.legitimateInterestAllowed = allowed;
            return this;
        }

        public SdkConfiguration build() {
            return new SdkConfiguration(adUnitId, logLevel, legitimateInterestAllowed);
        }
    }
}
