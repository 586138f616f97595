/*
 * Translates video ad messages, whose texts match the VideoAdMessage constants, into callbacks on
 * up to three listeners. The constructor listener gets finish, progress, disappear and
 * latency-fallback events. The optional IVideoAdListener gets start and finish events, and the
 * optional InterstitialAdListener gets reward, click and close events. On finish, the constructor
 * listener is notified before the video listener, and unknown texts are ignored.
 */
package com.manage.managesdk.messaging;

import android.util.Log;

import com.manage.managesdk.IVideoAdListener;
import com.manage.managesdk.InterstitialAdListener;

public class VideoAdMessageDispatcher implements MessageCenter.IMessageReciver{ /* 实现IMessageReciver接口*/
    /**
     * Debug tag
     */
    private static final String TAG = "MANAGE." + VideoAdMessageDispatcher.class.getSimpleName();

    /**
     * Optional: it is set through setVideoAdMessageListener and null-checked before each use.
     */
    private IVideoAdListener videoAdListener;

    public VideoAdMessageDispatcher(final VideoAdMessageListener videoAdMessageListener) {

        this.videoAdMessageListener = videoAdMessageListener;
    }

    /**
     * Used without null checks, so it must be non-null.
     */
    private final VideoAdMessageListener videoAdMessageListener;
    private InterstitialAdListener interstitialAdListener;

    public void setInterstitialAdMessageListener(InterstitialAdListener interstitialAdListener){
        this.interstitialAdListener = interstitialAdListener;
    }

    public void setVideoAdMessageListener (IVideoAdListener videoAdListener ){
        this.videoAdListener = videoAdListener;
    }

    @Override
    public void onMessage(final MessageCenter.IMessage message) {
        String realMessage = message.getMessage();
        if (realMessage.equals("video_start_to_play")){
            Log.d(TAG, "video ad start to play");

            if (videoAdListener != null)
                videoAdListener.onAdStartPlay();

        }else if (realMessage.equals("video_finish_playing")) {

            Log.d(TAG, "video ad finish playing");

            videoAdMessageListener.onFinishPlaying();

            if (videoAdListener != null)
                videoAdListener.onVideoAdsFinishPlaying();

        }else if (realMessage.equals("video_finish_playing_reward")) {

            Log.d(TAG, "video ad play progress at ");

            if (interstitialAdListener != null) {
                interstitialAdListener.onRewardedAdFinished();
            }

        }else if (realMessage.equals("video_progress")) {

            // Progress messages must carry a non-null object, because it is turned into text for
            // the log before the listener is called.
            Log.d(TAG, "video ad play progress at " + message.getObject().toString());

            videoAdMessageListener.onVideoProgress(message);

        }else if (realMessage.equals("video_ad_clicked")){
            if (interstitialAdListener != null) {
                // Click and close both end in willDisappear and differ only in the reason passed.
                interstitialAdListener.willDisappear(InterstitialAdListener.DisappearReason.UserClicked);
            }
        }else if (realMessage.equals("video_close_clicked")){

            if (interstitialAdListener != null) {
                interstitialAdListener.willDisappear(InterstitialAdListener.DisappearReason.UserClosed);
            }

        }else if (realMessage.equals("video_ad_disappear")){
            videoAdMessageListener.onAdWillDisappear();
        }else if (realMessage.equals("back_to_static")) {
            // The whole message is passed on, so the listener can read any object it carries.
            videoAdMessageListener.onLongVideoLatencyBackToStatic(message);
        }
    }

    public interface VideoAdMessageListener {
        void onLongVideoLatencyBackToStatic(MessageCenter.IMessage message);
        void onFinishPlaying();
        void onVideoProgress(MessageCenter.IMessage message);
        void onAdWillDisappear();
    }
}
