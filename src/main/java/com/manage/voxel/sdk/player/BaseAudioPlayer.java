package com.manage.voxel.sdk.player;

/**
 * Abstract class that handles audio content retrieved from a session. This
 * class wraps a platform specific audio playback system and provides start/stop methods to control
 * playback.
 */
public abstract class BaseAudioPlayer {

    /**
     * Prepares playback and starts playing audio content.
     */
    public abstract void start();

    /**
     * Pauses audio playback.
     */
    public abstract void pause();

    /**
     * Resumes audio playback.
     */
    public abstract void resume();

    /**
     * Stops playback and destroys all audio resources.
     */
    public abstract void stop();

}
