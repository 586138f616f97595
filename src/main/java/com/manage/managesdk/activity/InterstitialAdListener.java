/*
 * Bridges VoxelAppDialog.AdListener callbacks to the InterstitialAdStateListener that
 * InterstitialAdActivity supplies, and publishes matching messages on the MessageCenter for the
 * entity's controller id. The close and install callbacks both notify the listener and post an
 * InterstitialAdMessage, while session and postroll events post VoxelAdMessage values.
 */
package com.manage.managesdk.activity;

import android.util.Log;

import com.manage.managesdk.message.InterstitialAdMessage;
import com.manage.managesdk.message.VoxelAdMessage;
import com.manage.managesdk.messaging.MessageCenter;
import com.manage.managesdk.model.InterstitialAdActivityEntity;
import com.manage.voxel.sdk.ad.VoxelAppDialog;

public class InterstitialAdListener implements VoxelAppDialog.AdListener {
    private final static String TAG = "MANAGE." + InterstitialAdListener.class.getSimpleName();

    private InterstitialAdActivityEntity activityEntity;
    private InterstitialAdStateListener listener;

    public InterstitialAdListener (InterstitialAdActivityEntity activityEntity, InterstitialAdStateListener listener) {
        this.activityEntity = activityEntity;
        this.listener = listener;
    }

    private void sendMessage(MessageCenter.IMessage message) {
        MessageCenter.getInstance(activityEntity.getControllerId()).sendMessage(message);
    }

    @Override
    public void onAdClosed() {
        // The activity's finishPopup sends will_disappear first, so close_btn_clicked follows it,
        // in the same order as the activity's close button.
        listener.onAdClosed();

        InterstitialAdMessage message = new InterstitialAdMessage("close_btn_clicked");
        sendMessage(message);
    }

    @Override
    public void onAdDisplayed(VoxelAppDialog dialog) {
        listener.onAdDisplayed();
    }

    @Override
    public void onDisplayFailed() {
        listener.onDisplayFailed();
    }

    @Override
    public void onInstallRequested() {
        // ad_clicked is posted before the listener starts the click-report activity.
        InterstitialAdMessage message = new InterstitialAdMessage("ad_clicked");
        sendMessage(message);

        listener.onInstallRequested();
    }

    @Override
    public void onPostrollDisplayed() {
        // The reward message is posted only for rewarded ads; other ads get nothing at postroll.
        if (activityEntity.isRewardedAd()) {
            sendMessage(new VoxelAdMessage("voxel_end_reward"));
        }
    }

    @Override
    public void onPrerollDisplayed() {
        // nothing to do
    }

    @Override
    public void onSessionFinished(VoxelAppDialog.VoxelEvent reason, long timespent) {
        Log.d(TAG, "onSessionFinished");
        // Posted for every finish reason; reason and timespent are not used.
        sendMessage(new VoxelAdMessage("voxel_end"));
    }

    @Override
    public void onSessionStartFailed() {
        // nothing to do
    }

    @Override
    public void onSessionStarted() {
        sendMessage(new VoxelAdMessage("voxel_start"));
    }

    @Override
    public void onTimerElapsed(long timeSpent, long timeRemaining) {
        // nothing to do
    }

    public interface InterstitialAdStateListener {
        void onInstallRequested();
        void onDisplayFailed();
        void onAdDisplayed();
        void onAdClosed();
    }
}
