// Stand-in for Facebook Audience Network (ad service, not rebuilt): the data processing options (for example
// Limited Data Use) the app asks for. They are only kept here; nothing is sent anywhere.
package com.facebook.ads;

public final class AdSettings {
    private static String[] dataProcessingOptions = new String[0];
    private static int dataProcessingCountry;
    private static int dataProcessingState;

    private AdSettings() {
    }

    public static synchronized void setDataProcessingOptions(String[] options) {
        setDataProcessingOptions(options, 0, 0);
    }

    /**
     * The options, country and state are only stored here and never read, whereas the real SDK
     * applies them to ad requests.
     */
    public static synchronized void setDataProcessingOptions(String[] options, int country, int state) {
        dataProcessingOptions = options == null ? new String[0] : options.clone();
        dataProcessingCountry = country;
        dataProcessingState = state;
    }
}
