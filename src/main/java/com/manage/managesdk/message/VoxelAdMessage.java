/*
 * Carries one Voxel session event through MessageCenter. Its class picks the receiver, and
 * getMessage names the event by matching one of the constants below.
 */
package com.manage.managesdk.message;

import com.manage.managesdk.messaging.MessageCenter;

/**
 * Messages about the Voxel session shown from the interstitial screen; MessageCenter routes them
 * by this class to the VoxelAdMessageDispatcher of the controller.
 */
public class VoxelAdMessage implements MessageCenter.IMessage {
    private String mMessage;

    public VoxelAdMessage(String message) {
        // The string is kept as given. Nothing checks that it is one of the three constants, and a
        // null string passes through unchanged.
        mMessage = message;
    }

    @Override
    public String getMessage() {
        return mMessage;
    }

    /**
     * Voxel messages carry no payload.
     */
    @Override
    public Object getObject() {
        return null;
    }

    /**
     * Voxel session started message
     */
    public static final String MESSAGE_VOXEL_START = "voxel_start";

    /**
     * Voxel session ended message
     */
    public static final String MESSAGE_VOXEL_END = "voxel_end";

    /**
     * Voxel session ended with reward message
     */
    public static final String MESSAGE_VOXEL_END_REWARD = "voxel_end_reward";
}
