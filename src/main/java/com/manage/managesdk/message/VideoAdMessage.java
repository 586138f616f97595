package com.manage.managesdk.message;

import com.manage.managesdk.messaging.MessageCenter;

/**
 * The concrete class is the routing key in MessageCenter, so all video messages go to whichever
 * receiver registered for VideoAdMessage.
 */
public class VideoAdMessage implements MessageCenter.IMessage{
    private String mMessage;
    private Object mObject;

    /**
     * Leaves the payload null, which breaks receivers that read getObject, such as the
     * video_progress handler.
     */
    public VideoAdMessage(String message){
        mMessage = message;
    }

    public VideoAdMessage(String message, Object object){
        mMessage = message;
        mObject = object;
    }

    @Override
    public String getMessage() {
        return mMessage;
    }

    @Override
    public Object getObject() {
        return mObject;
    }

    /**
     * Video start play message
     */
    public static final String MESSAGE_START_TO_PLAY = "video_start_to_play";

    /**
     * Video finish play message
     */
    public static final String MESSAGE_FINISH_PLAYING = "video_finish_playing";

    /**
     * Video finish play with reward message
     */
    public static final String MESSAGE_FINISH_PLAYING_REWARD = "video_finish_playing_reward";

    /**
     * Video progress message
     */
    public static final String MESSAGE_VIDEO_PROGRESS = "video_progress";

    /**
     * Video ad clicked message
     */
    public static final String MESSAGE_AD_CLICKED = "video_ad_clicked";

    /**
     * Video close button clicked message
     */
    public static final String MESSAGE_CLOSE_CLICKED = "video_close_clicked";

    /**
     * Message that the video ad is going to disappear
     */
    public static final String MESSAGE_AD_WILL_DISAPPEAR = "video_ad_disappear";

    /**
     * Message that long video latency requires going back to static content
     */
    public static final String MESSAGE_LONG_VIDEO_LATENCY_BACK_TO_STATIC = "back_to_static";

    /**
     * Message that the video file is ready
     */
    public static final String MESSAGE_VIDEO_READY = "video_file_ready";

}
