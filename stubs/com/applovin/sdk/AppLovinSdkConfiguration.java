// Stand-in for AppLovin MAX (ad service, not rebuilt): what the SDK reports once initialized.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
    AppLovinSdkConfiguration() {
    }
}
