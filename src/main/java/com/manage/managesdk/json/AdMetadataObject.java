package com.manage.managesdk.json;

/**
 * Ad metadata object interface
 */
public interface AdMetadataObject {

    /**
     * @return ad type
     */
    int getAdType();

    /**
     * @return custom frame
     */
    String getCustomFrame();

    /**
     * @return ad height
     */
    int getHeight();

    /**
     * @return ad width
     */
    int getWidth();

    /**
     * @return ad html
     */
    String getHtml();

    /**
     * @return ad orientation
     */
    String getOrientation();

    /**
     * @return ad external arguments
     */
    String getExternalArgs();

    /**
     * @return click url
     */
    String getClickUrl();

    /**
     * @return win url
     */
    String getWinUrl();

    /**
     * @return mraid base url
     */
    String getMraidBaseUrl();

    /**
     * @return mraid html content
     */
    String getMraidContent();
}
