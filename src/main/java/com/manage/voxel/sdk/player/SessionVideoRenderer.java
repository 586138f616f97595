/*
 * Drives one streamed video session. start picks a packet reader from the protocol's codec and
 * transport, registers this object as its video listener and may start an audio player; stop tears
 * all of these down. Each video packet goes to the JNI bridge for decoding, and then a render is
 * requested on the GL surface view. onDrawFrame runs on the GL thread and calls the JNI bridge to
 * resize, when the surface or rotation changed, and then to render. mStarted gates packet handling
 * and disconnect handling, and a disconnect or connection error ends the session through the
 * JavaScript bridge.
 */
package com.manage.voxel.sdk.player;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Build;

import com.manage.voxel.sdk.bridge.JavascriptBridge;
import com.manage.voxel.sdk.bridge.JniBridge;
import com.manage.voxel.sdk.info.SessionConfig;
import com.manage.voxel.sdk.utils.LogHelper;
import com.manage.voxel.sdk.utils.SessionMetricsHandler;
import com.manage.voxel.sdk.view.AdNativeViewDialog;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SessionVideoRenderer implements MediaPacketReader.PacketReaderListener, GLSurfaceView.Renderer {
    private static final String TAG = SessionVideoRenderer.class.getSimpleName();

    private final Activity mActivity;
    private final GLSurfaceView mSurfaceView;
    private final JavascriptBridge mJsBridge;
    private final JniBridge mJniBridge;
    private final SessionMetricsHandler mSessionMetrics;
    private MediaPacketReader mVideoPacketReader;
    private AdNativeViewDialog.VideoRenderingListener mRenderingListener;
    private BaseAudioPlayer mAudioPlayer;
    /**
     * Set by setSurfaceRotation and onSurfaceChanged, and cleared by onDrawFrame once it has
     * passed the new size to the JNI bridge, so each change causes one resize.
     */
    private boolean mSizeChanged;
    /**
     * Set by start and cleared by stop; packet and disconnect callbacks that arrive while it is
     * false are ignored.
     */
    private boolean mStarted;
    /**
     * stop never resets this, so onRenderingStarted fires at most once for each renderer instance,
     * even across a stop and a second start.
     */
    private boolean mDidReceiveFirstFrame;
    private int mSurfaceRotation;

    public SessionVideoRenderer(Activity activity, GLSurfaceView surfaceView) {
        mActivity = activity;
        mSurfaceView = surfaceView;
        mJsBridge = JavascriptBridge.getInstance();
        mJniBridge = JniBridge.getInstance(activity);
        mSessionMetrics = SessionMetricsHandler.getInstance(activity);
    }

    /**
     * Calling this again while started does nothing. If there is no surface view it throws before
     * mStarted is set, so a later call can still start. protocolInfo is read before anything else,
     * so it must not be null.
     */
    public synchronized void start(SessionConfig sessionConfig, SessionConfig.ProtocolInfo protocolInfo) {
        if (!mStarted) {
            if (mSurfaceView == null) {
                throw new IllegalStateException("SurfaceView is not available yet");
            }
            mStarted = true;
            // With the JS codec only mStarted is set: no reader or audio player is created, and
            // onPacketReceived is never fed from here.
            if (protocolInfo.getVideoCodec() == SessionConfig.VideoCodec.JS) {
                LogHelper.d(TAG, "Video streaming by JS.");
            } else {
                // Over WebSocket the AAC player gets its own copy of the server details and is
                // started on its own; the video reader does not feed it. The other branch instead
                // routes the reader's audio packets into a UdpAudioPlayer.
                if (protocolInfo.getVideoTransport() == SessionConfig.VideoTransport.WEBSOCKET) {
                    mVideoPacketReader = new MediaPacketReader(sessionConfig.getHost(), sessionConfig.getPort(),
                            sessionConfig.getToken(), sessionConfig.getSyncKey(), MediaPacketReader.MediaType.VIDEO_TCP,
                            protocolInfo, mActivity);
                    mVideoPacketReader.setTcpPacketListener(this);
                    if (protocolInfo.getAudioEnabled() && AacAudioPlayer.isDecoderSupported()) {
                        mAudioPlayer = new AacAudioPlayer();
                        ((AacAudioPlayer)mAudioPlayer).setServerInfo(sessionConfig.getHost(), sessionConfig.getPort(),
                                sessionConfig.getToken(), sessionConfig.getSyncKey(), protocolInfo, mActivity);
                        mAudioPlayer.start();
                    }
                } else {
                    mVideoPacketReader = new MediaPacketReader(sessionConfig.getHost(), sessionConfig.getPort(),
                            sessionConfig.getToken(), sessionConfig.getSyncKey(), MediaPacketReader.MediaType.MEDIA_RTP,
                            protocolInfo, mActivity);
                    mVideoPacketReader.setRtpVideoListener(this);
                    if (protocolInfo.getAudioEnabled() && UdpAudioPlayer.isDecoderSupported()) {
                        mAudioPlayer = new UdpAudioPlayer();
                        mVideoPacketReader.setUdpAudioListener((UdpAudioPlayer)mAudioPlayer);
                        mAudioPlayer.start();
                    }
                }
                // The video size is given to the reader before connectAndReadPackets.
                mVideoPacketReader.setVideoSize(sessionConfig.getWidth(), sessionConfig.getHeight());
                mVideoPacketReader.connectAndReadPackets();
            }
        }
    }

    /**
     * Not synchronized. The new rotation is used by the next onDrawFrame, which passes it to
     * glResize.
     */
    public void setSurfaceRotation(int rotation) {
        mSurfaceRotation = rotation;
        mSizeChanged = true;
    }

    /**
     * Works even if start was never called. onRenderingStoped is still sent whenever a listener is
     * set. mStarted is cleared first, so callbacks that arrive during teardown are ignored.
     */
    public synchronized void stop() {
        mStarted = false;
        if (mVideoPacketReader != null) {
            mVideoPacketReader.stopReading();
            mVideoPacketReader = null;
        }
        if (mRenderingListener != null) {
            mRenderingListener.onRenderingStoped();
        }
        if (mAudioPlayer != null) {
            mAudioPlayer.stop();
            mAudioPlayer = null;
        }
    }

    /**
     * Does nothing when there is no audio player: JS codec, audio disabled, or decoder not
     * supported.
     */
    public void pauseAudio() {
        if (mAudioPlayer != null) {
            mAudioPlayer.pause();
        }
    }

    public void resumeAudio() {
        if (mAudioPlayer != null) {
            mAudioPlayer.resume();
        }
    }

    public void setRenderingListener(AdNativeViewDialog.VideoRenderingListener listener) {
        mRenderingListener = listener;
    }

    /**
     * Each call counts one frame in the session metrics. The rendering listener hears
     * onRenderingStarted only on the first call after start.
     */
    @Override
    public void onRenderReady() {
        if (!mStarted) {
            LogHelper.d(TAG, "Decoder not started.");
        } else {
            if (!mDidReceiveFirstFrame) {
                mDidReceiveFirstFrame = true;
                if (mRenderingListener != null) {
                    mRenderingListener.onRenderingStarted();
                }
            }
            if (mSurfaceView != null) {
                mSurfaceView.requestRender();
            }
            mSessionMetrics.incrFrameCount();
        }
    }

    @Override
    public void onPacketReceived(byte[] packetBytes) {
        if (mStarted && mSurfaceView != null) {
            mJniBridge.decodeFrame(packetBytes);
            onRenderReady();
        }
    }

    @Override
    public void onDisconnect() {
        // Disconnects and connection errors are handled the same way: both end the session through
        // the JavaScript bridge, but only while started.
        if (mStarted) {
            LogHelper.d(TAG, "PacketReader disconnected.");
            mJsBridge.stopSessionPlay();
        }
    }

    @Override
    public void onConnectionError() {
        if (mStarted) {
            LogHelper.d(TAG, "PacketReader disconnected.");
            mJsBridge.stopSessionPlay();
        }
    }

    public static boolean isDecoderSupported() {
        // True on API level 16 or higher.
        return Build.VERSION.SDK_INT >= 16;
    }

    /*
     *
     * ******************** GLSurfaceView.Renderer implementation ********************
     *
     * */

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        LogHelper.d(TAG, "Renderer - onSurfaceCreated");
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        LogHelper.d(TAG, "Renderer - onSurfaceChanged");
        // Only sets the flag. The resize itself happens in the next onDrawFrame.
        mSizeChanged = true;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (mSurfaceView != null) {
            if (mSizeChanged) {
                if (mSurfaceView != null) {
                    // Uses the view's current width and height, not the size passed to
                    // onSurfaceChanged, with a zero offset and the last rotation from
                    // setSurfaceRotation.
                    mJniBridge.glResize(mSurfaceView.getWidth(), mSurfaceView.getHeight(), 0, 0, mSurfaceRotation);
                    mSizeChanged = false;
                }
            }
            mJniBridge.glRender();
        }
    }

    public enum StreamingType {
        RTP, TCP
    }

}
