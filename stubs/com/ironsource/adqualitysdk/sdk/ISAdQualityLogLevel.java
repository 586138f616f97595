// Stand-in for the IronSource Ad Quality SDK (ad-quality monitoring service, not rebuilt): how much the SDK
// logs.
package com.ironsource.adqualitysdk.sdk;

/**
 * Only INFO here; the SDK's enum also names other levels.
 */
public enum ISAdQualityLogLevel {
    INFO
}
