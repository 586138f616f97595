/*
 * Adapts VoxelAppDialog's ad callbacks to the two-method VoxelAdStateListener: closing the ad and
 * asking for an install are passed on, session end is only logged, and every other callback does
 * nothing.
 */
package com.manage.managesdk.activity;

import android.util.Log;

import com.manage.voxel.sdk.ad.VoxelAppDialog;

public class VoxelAdListener implements VoxelAppDialog.AdListener {
    private static final String TAG = "MANAGE." + VoxelAdListener.class.getSimpleName();

    private final VoxelAdStateListener listener;

    public VoxelAdListener(VoxelAdStateListener listener) {
        this.listener = listener;

    }

    @Override
    public void onAdClosed() {
        listener.onAdClosed();
    }

    @Override
    public void onAdDisplayed(VoxelAppDialog arg0) {

    }

    @Override
    public void onDisplayFailed() {

    }

    @Override
    public void onInstallRequested() {
        listener.onInstallRequested();
    }

    @Override
    public void onPostrollDisplayed() {

    }

    @Override
    public void onPrerollDisplayed() {

    }

    @Override
    public void onSessionFinished(VoxelAppDialog.VoxelEvent arg0, long arg1) {
        Log.d(TAG, "onSessionFinished");
    }

    @Override
    public void onSessionStartFailed() {

    }

    @Override
    public void onSessionStarted() {

    }

    @Override
    public void onTimerElapsed(long arg0, long arg1) {

    }

    /**
     * Callback set for owners of this adapter; the listener passed to the constructor must not be
     * null, since both forwarded events call it directly.
     */
    public interface VoxelAdStateListener {
        public void onAdClosed();
        public void onInstallRequested();
    }

}
