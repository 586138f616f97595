/*
 * Carries one interstitial event through MessageCenter. The class chooses the receiver, and the
 * receiver tells events apart by comparing getMessage with the constants below.
 */
package com.manage.managesdk.message;

import com.manage.managesdk.messaging.MessageCenter;

/**
 * Messages sent by the interstitial and MRAID screens; MessageCenter routes them by this class to
 * the InterstitialAdMessageDispatcher of the controller.
 */
public class InterstitialAdMessage implements MessageCenter.IMessage {
    private String mMessage;

    public InterstitialAdMessage(String message) {
        // The string is stored as given. Nothing checks that it matches one of the constants, so
        // an unknown string is simply carried along.
        mMessage = message;
    }

    @Override
    public String getMessage() {
        return mMessage;
    }

    /**
     * Interstitial messages carry no payload.
     */
    @Override
    public Object getObject() {
        return null;
    }

    /**
     * Message that the ad screen is going away
     */
    public static final String MESSAGE_WILL_DISAPPEAR = "will_disappear";

    /**
     * Close button (or back key) message
     */
    public static final String MESSAGE_CLOSE_BUTTON_CLICKED = "close_btn_clicked";

    /**
     * Ad clicked message
     */
    public static final String MESSAGE_AD_CLICKED = "ad_clicked";
}
