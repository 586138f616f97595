package com.manage.managesdk.mraid;

/**
 * Names of the native features an MRAID creative may ask about.
 */

public class MraidNativeFeature {
    /**
     * Must match the feature names a creative asks about exactly, including case.
     */
    public static final String SMS = "sms";
    public static final String TEL = "tel";
    public static final String CALENDAR = "calendar";
    public static final String STORE_PICTURE = "storePicture";
    public static final String INLINE_VIDEO = "inlineVideo";
};
