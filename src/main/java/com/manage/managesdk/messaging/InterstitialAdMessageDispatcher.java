/*
 * Routes interstitial ad messages from MessageCenter to two listeners, choosing by the message
 * text. Click and close events go to the optional public listener, which is set after
 * construction. The disappear event goes to the listener fixed in the constructor, and any other
 * text is ignored.
 */
package com.manage.managesdk.messaging;

import com.manage.managesdk.InterstitialAdListener;

public class InterstitialAdMessageDispatcher implements MessageCenter.IMessageReciver{

    /**
     * Optional: it stays null until the setter is called, and click or close events arriving
     * before then are dropped.
     */
    private InterstitialAdListener interstitialAdListener;

    public InterstitialAdMessageDispatcher(final InterstitialAdMessageListener interstitialAdMessageListener) {
        this.interstitialAdMessageListener = interstitialAdMessageListener;
    }

    private final InterstitialAdMessageListener interstitialAdMessageListener;

    public void setInterstitialAdMessageListener(InterstitialAdListener interstitialAdListener){
        this.interstitialAdListener = interstitialAdListener;
    }

    @Override
    public void onMessage(final MessageCenter.IMessage message) {
        String realMessage = message.getMessage();
        if (realMessage.equals("ad_clicked")){
            if (interstitialAdListener != null) {
                interstitialAdListener.willDisappear(InterstitialAdListener.DisappearReason.UserClicked);
            }
        }else if (realMessage.equals("close_btn_clicked")){

            if (interstitialAdListener != null) {
                interstitialAdListener.willDisappear(InterstitialAdListener.DisappearReason.UserClosed);
            }

        }else if (realMessage.equals("will_disappear")){
            // Unlike the branches above, this one has no null check, so the constructor listener
            // must not be null.
            interstitialAdMessageListener.onAdWillDisappear();
        }
    }

    /**
     * Interstitial ad message listener interface
     */
    public interface InterstitialAdMessageListener {

        /**
         * The method invoked when the ad tells that it is going to disappear
         */
        void onAdWillDisappear();
    }
}
