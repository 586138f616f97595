// Stand-in for the IronSource Ad Quality SDK (ad-quality monitoring service, not rebuilt): the settings it
// is started with (user ID, test mode, log level).
package com.ironsource.adqualitysdk.sdk;

public class ISAdQualityConfig {
    final String userId;
    final boolean testMode;
    final ISAdQualityLogLevel logLevel;

    private ISAdQualityConfig(Builder builder) {
        userId = builder.userId;
        testMode = builder.testMode;
        logLevel = builder.logLevel;
    }

    public static class Builder {
        private String userId;
        private boolean testMode;
        private ISAdQualityLogLevel logLevel = ISAdQualityLogLevel.INFO;

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setTestMode(boolean testMode) {
            this.testMode = testMode;
            return this;
        }

        public Builder setLogLevel(ISAdQualityLogLevel logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public ISAdQualityConfig build() {
            return new ISAdQualityConfig(this);
        }
    }
}
