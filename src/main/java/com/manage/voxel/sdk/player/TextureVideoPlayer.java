/*
 * A TextureView that plays a video path through MediaPlayer onto its own surface texture.
 * setDataSource rebuilds the player and starts async preparation. play starts playback only once a
 * surface exists and the player is prepared; otherwise it sets mIsWaitingToPlay, so that
 * onPrepared or onSurfaceTextureAvailable starts it later. After preparation a 2 second timer
 * stops the player and reports playback ended if play has not begun by then. If the surface is
 * destroyed while playing, playback restarts from the stored path when a new surface arrives.
 * After stop, setDataSource must be called again before play does anything.
 */
package com.manage.voxel.sdk.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.manage.voxel.sdk.utils.LogHelper;

import java.io.IOException;

public class TextureVideoPlayer extends TextureView implements TextureView.SurfaceTextureListener {
    private static final String TAG = TextureVideoPlayer.class.getSimpleName();
    /**
     * Milliseconds from onPrepared until mPlayTimeoutTask gives up. The timer is cancelled by
     * play, setDataSource and stop.
     */
    private static final long PREPARED_TO_PLAY_TIMEOUT = 2000;
    private MediaPlayer mMediaPlayer;
    private Surface mSurface;
    /**
     * Set when play is asked for before the surface exists or while preparing; onPrepared and
     * onSurfaceTextureAvailable check it to start playback later.
     */
    private boolean mIsWaitingToPlay;
    /**
     * Set when the surface is lost during playback. The next onSurfaceTextureAvailable then
     * reloads mPlayigPath and plays it again.
     */
    private boolean mResumePlaying;
    private int mDeviceRotation;
    private int mAppOrientation;
    private String mPlayigPath;
    private State mState;
    private Handler mTimeoutHandler;
    private TextureVideoPlayerListener mListener;

    public TextureVideoPlayer(Context context) {
        super(context);
        // A no-argument Handler posts to the looper of the thread that builds the view, so the
        // timeout runs on that thread.
        mTimeoutHandler = new Handler();
        // reset creates a MediaPlayer, so setLooping works before any data source is set.
        reset();
        setSurfaceTextureListener(this);
    }

    public TextureVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTimeoutHandler = new Handler();
        reset();
        setSurfaceTextureListener(this);
    }


    public void setDataSource(String path) {
        // Cancels a timeout left from the previous source before its player is released and
        // replaced.
        mTimeoutHandler.removeCallbacks(mPlayTimeoutTask);
        // reset clears mPlayigPath, so the path is stored only after it.
        reset();
        mPlayigPath = path;
        try {
            mMediaPlayer.setDataSource(path);
            mState = State.PREPARING;
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            LogHelper.e(TAG, "Error setting data source.", e);
        }
    }

    public void setDeviceRotation(int rotation) {
        mDeviceRotation = rotation;
    }

    public void setAppOrientation(int orientation) {
        mAppOrientation = orientation;
    }

    public void play() {
        LogHelper.d(TAG, "play() invoked - current state: " + mState.name());
        if (mMediaPlayer == null) {
            LogHelper.d(TAG, "Media Player is NULL.");
        } else if (mSurface == null) {
            LogHelper.d(TAG, "Surface not available yet.");
            mIsWaitingToPlay = true;
        } else if (mState == State.PREPARED) {
            LogHelper.d(TAG, "Player is prepared, starting to play.");
            mIsWaitingToPlay = false;
            mTimeoutHandler.removeCallbacks(mPlayTimeoutTask);
            mState = State.PLAYING;
            mMediaPlayer.start();
        } else if (mState == State.PREPARING) {
            LogHelper.d(TAG, "Player is still preparing, will start playing once prepared.");
            mIsWaitingToPlay = true;
        }
    }

    public void setListener(TextureVideoPlayerListener listener) {
        mListener = listener;
    }

    public void setLooping(boolean looping) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setLooping(looping);
        }
    }

    public boolean isPlaying() {
        // True in PREPARING and PREPARED as well, not only while media is actually playing.
        return mMediaPlayer != null && mState != State.OFF;
    }

    public void stop() {
        // The state is set to OFF first, so a timeout that is already queued finds nothing to
        // stop.
        mState = State.OFF;
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mTimeoutHandler.removeCallbacks(mPlayTimeoutTask);
            mResumePlaying = false;
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private void reset() {
        mState = State.OFF;
        mIsWaitingToPlay = false;
        mPlayigPath = null;
        // The old player is released before being replaced, and the current surface, if any, is
        // attached to the new one.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(mPreparedListener);
        mMediaPlayer.setOnCompletionListener(mCompletionListener);
        if (mSurface != null) {
            mMediaPlayer.setSurface(mSurface);
        }
    }

    private final MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            LogHelper.d(TAG, "Video prepared.");
            mState = State.PREPARED;
            // If play is already pending and a surface exists, the play call below cancels this
            // timer at once.
            mTimeoutHandler.postDelayed(mPlayTimeoutTask, PREPARED_TO_PLAY_TIMEOUT);
            if (mListener != null) {
                mListener.onVideoPrepared();
            }
            if (mIsWaitingToPlay && mSurface != null) {
                LogHelper.d(TAG, "Waiting to play. Start playing now.");
                play();
            }
        }
    };
    private final MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            LogHelper.d(TAG, "Video playback ended.");
            // Only the state changes: the player is not released, so play needs a new
            // setDataSource.
            mState = State.OFF;
            if (mListener != null) {
                mListener.onPlaybackEnded();
            }
        }
    };

    /*
    * ******************** SurfaceTextureListener ********************
    *
    * */

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Wraps the texture in a Surface that is kept for every player created later by reset.
        mSurface = new Surface(surfaceTexture);
        LogHelper.d(TAG, "onSurfaceTextureAvailable");
        if (mMediaPlayer == null) {
            LogHelper.d(TAG, "MediaPlayer not created yet.");
        } else {
            mMediaPlayer.setSurface(mSurface);
            if (mIsWaitingToPlay && mState == State.PREPARED) {
                LogHelper.d(TAG, "Surface available and waiting to play. Calling play to start playing.");
                play();
            } else if (mResumePlaying) {
                mResumePlaying = false;
                setDataSource(mPlayigPath);
                play();
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Guards the divisions. For example, with width 1080 and height 1920, scaleY is 0.5625 and
        // scaleX is about 1.78. These swap the aspect so that the rotated content fills the view.
        // Rotations 0 and 180 leave the transform as it was.
        if (width != 0 && height != 0) {
            float scaleY = ((float) width) / ((float) height);
            float scaleX = ((float) height) / ((float) width);
            if (mDeviceRotation == Surface.ROTATION_90) {
                setRotation(270);
                setScaleY(scaleY);
                setScaleX(scaleX);
            } else if (mDeviceRotation == Surface.ROTATION_270) {
                setRotation(mAppOrientation == 90 ? 270 : 90);
                setScaleY(scaleY);
                setScaleX(scaleX);
            }
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        LogHelper.d(TAG, "onSurfaceTextureDestroyed");
        // Returning true tells the TextureView to release the SurfaceTexture itself.
        mSurface = null;
        if (mState == State.PLAYING) {
            mResumePlaying = true;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    private enum State {
        OFF,
        PREPARING,
        PREPARED,
        PLAYING
    }

    public interface TextureVideoPlayerListener {
        void onVideoPrepared();

        void onPlaybackEnded();
    }

    private final Runnable mPlayTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Acts only while the player is preparing or prepared but not started; if playing or
            // OFF, it does nothing.
            if (mState == State.PREPARING || mState == State.PREPARED) {
                LogHelper.w(TAG, "Taking to long to start playing. Stopping player.");
                stop();
                if (mListener != null) {
                    mListener.onPlaybackEnded();
                }
            }
        }
    };
}
