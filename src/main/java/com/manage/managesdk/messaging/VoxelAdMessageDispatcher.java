/*
 * Forwards voxel ad messages to the listener fixed in the constructor. The reward-end message also
 * goes to an optional InterstitialAdListener. Start, end and reward-end each map to one callback,
 * and any other text is ignored.
 */
package com.manage.managesdk.messaging;

import com.manage.managesdk.InterstitialAdListener;

public class VoxelAdMessageDispatcher implements MessageCenter.IMessageReciver{ /* 实现IMessageReciver接口*/
    public VoxelAdMessageDispatcher(final VoxelAdMessageListener voxelAdMessageListener) {
        this.interstitialAdMessageListener = voxelAdMessageListener;
    }

    /**
     * Holds the constructor's VoxelAdMessageListener and is used without null checks, so it must
     * be non-null.
     */
    private final VoxelAdMessageListener interstitialAdMessageListener;
    private InterstitialAdListener interstitialAdListener;

    public void setInterstitialAdMessageListener(InterstitialAdListener interstitialAdListener){
        this.interstitialAdListener = interstitialAdListener;
    }

    @Override
    public void onMessage(final MessageCenter.IMessage message) {
        String realMessage = message.getMessage();
        if (realMessage.equals("voxel_start")){
            interstitialAdMessageListener.onVoxelStart();
        }else if (realMessage.equals("voxel_end")){
            interstitialAdMessageListener.onVoxelEnd();
        }else if (realMessage.equals("voxel_end_reward")){
            // The internal listener is notified first, then the public listener, but only if one
            // has been set.
            interstitialAdMessageListener.onVoxelEndReward();
            if (interstitialAdListener != null) {
                interstitialAdListener.onRewardedAdFinished();
            }
        }
    }

    /**
     * Voxel ad message listener interface
     */
    public interface VoxelAdMessageListener {

        /**
         * Method called when the Voxel is triggered
         */
        void onVoxelStart();

        /**
         * Method called when the Voxel stop
         */
        void onVoxelEnd();

        /**
         * Method called when the Voxel finish playing with reward
         */
        void onVoxelEndReward();
    }
}
