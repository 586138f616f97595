// Stand-in for the Vungle SDK 6.x "warren" (ad service, not rebuilt): the wrapper framework and version the app
// reports. They are only kept here; nothing is sent anywhere.
package com.vungle.warren;

public final class Plugin {
    private static VungleApiClient.WrapperFramework wrapperFramework;
    private static String wrapperFrameworkVersion;

    private Plugin() {
    }

    public static synchronized void addWrapperInfo(VungleApiClient.WrapperFramework framework, String version) {
        wrapperFramework = framework;
        wrapperFrameworkVersion = version;
    }
}
