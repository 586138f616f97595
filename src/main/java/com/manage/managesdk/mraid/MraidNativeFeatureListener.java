/*
 * Receives native actions a creative asks for; each gets a URL string, except calendar events,
 * which get a JSON description.
 */
package com.manage.managesdk.mraid;

public interface MraidNativeFeatureListener {
    void mraidNativeFeatureCallTel(String url);

    void mraidNativeFeatureCreateCalendarEvent(String eventJSON);

    void mraidNativeFeaturePlayVideo(String url);

    void mraidNativeFeatureOpenBrowser(String url);

    void mraidNativeFeatureStorePicture(String url);

    void mraidNativeFeatureSendSms(String url);
};
