package com.manage.voxel.sdk.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.manage.voxel.sdk.VoxelSDK;
import com.manage.voxel.sdk.bridge.JavascriptBridge;
import com.manage.voxel.sdk.bridge.JniBridge;
import com.manage.voxel.sdk.info.SessionConfig;
import com.manage.voxel.sdk.player.SessionVideoRenderer;
import com.manage.voxel.sdk.player.TextureVideoPlayer;
import com.manage.voxel.sdk.utils.AnimationUtils;
import com.manage.voxel.sdk.utils.LogHelper;
import com.manage.voxel.sdk.utils.UIUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main view of the SDK. Creates the main container view for the entire
 * view hierarchy and guides the order of events. Responsible for managing the
 * media setup, playout and transition.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AdNativeViewDialog extends Dialog {

    private static final String TAG = AdNativeViewDialog.class.getSimpleName();

    /**
     * Interface that notifies listeners of different video rendering events
     * that occur in the session.
     */
    public interface VideoRenderingListener {
        /**
         * Fired on video rendering started.
         */
        void onRenderingStarted();

        /**
         * Fired on video rendering stopped.
         */
        void onRenderingStoped();
    }

    /**
     * Interface used to notify listeners when an animation ends.
     */
    public interface AnimEndListener {
        /**
         * Fired when the animation cycle ends.
         */
        void onAnimationEnd();
    }

    /*
     * Services.
     */
    private final Activity mActivity;
    private final WindowManager mWindowManager;
    private final JavascriptBridge mJsBridge;

        /* Views */
    private final NativeWindowLayout mWindowLayout;
    private final RelativeLayout mContainer;
    private final TextureVideoPlayer mPrerollVideoPlayer;
    private final SessionVideoRenderer mSessionVideoRenderer;
    private final GLSurfaceView mSessionVideoPlayer;

    /*
     * Image and Preroll Video load state.
     */
    private boolean mImageLoaded;
    private boolean mImageLoadStarted;
    private boolean mVideoLoaded;
    private boolean mVideoLoadStarted;

    /*
     * Device orientation.
     */
    private boolean mIsRendering;
    private boolean mIsNaturallyLandscape;
    private int mDeviceRotation;
    private int mAppOrientation;
    private final List<EventData> mReceivedEventsQueue;

      /* Override options */
    private String mPrerollDisplayOverride;
    private String mSessionDisplayOverride;
    private String mPostrollDisplayOverride;

   /*
    * Test overrides
    */
    private VoxelSDK.InternalTester mInternalTester;

    /**
     * Constructor of the dialog.
     *
     * @param activity  The activity which the dialog will be bound to.
     */
    public AdNativeViewDialog(final Activity activity) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        /* Set services and managers. */
        this.mActivity = activity;
        this.mReceivedEventsQueue = new ArrayList<>();
        this.mJsBridge = JavascriptBridge.getInstance();

        /*
         * Extract the views from the layout. Inflate the elements into their
         * instances.
         */
        this.mWindowLayout = new NativeWindowLayout(activity);
        setContentView(this.mWindowLayout);

        this.mWindowManager = (WindowManager) this.mActivity.getSystemService(Context.WINDOW_SERVICE);
        this.mPrerollVideoPlayer = this.mWindowLayout.getPrerollVideoPlayer();
        this.mSessionVideoPlayer = this.mWindowLayout.getSessionVideoPlayer();
        this.mContainer = this.mWindowLayout.getContainer();

        /*
         * Perform SDK setup.
         */
        this.mPrerollVideoPlayer.setListener(this.mVideoPlayerListener);

        /*
         * Setup GLSurfaceView and renderer
         */
        this.mSessionVideoRenderer = new SessionVideoRenderer(mActivity, this.mSessionVideoPlayer);
        // The GL ES 2 context version must be set before setRenderer(), and setRenderMode() only
        // works after a renderer is attached, so these four calls must stay in this order.
        this.mSessionVideoPlayer.setEGLContextClientVersion(2);
        this.mSessionVideoPlayer.setRenderer(this.mSessionVideoRenderer);
        this.mSessionVideoPlayer.getHolder().addCallback(this.mSurfaceHolderCallback);
        // With WHEN_DIRTY, frames are drawn only when a render is requested, not continuously.
        this.mSessionVideoPlayer.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        /*
         * Perform dialog setup.
         */
        updateDeviceRotation();
        // The container starts at 1x1 until a JS size event, possibly queued, gives it its real
        // size.
        UIUtils.setViewsSize(mActivity, 1, 1, this.mContainer);
    }

    /**
     * Method used to set the app orientation.
     *
     * @param appOrientation    The app orientation.
     */
    public void setAppOrientation(int appOrientation) {
        // Passed on to the preroll player, and also used by getSurfaceRotation() when the device
        // is at its reverse rotation.
        this.mAppOrientation = appOrientation;
        this.mPrerollVideoPlayer.setAppOrientation(this.mAppOrientation);

        /* Update device rotation as well. */
        updateDeviceRotation();
    }

    /**
     * Attempts to load image for background. Once loaded, updated the display
     * to use it.
     *
     * @param imageUrl  The image url.
     */
    public void loadImage(String imageUrl) {
        // One-shot: only the first URL is fetched, and later calls are ignored even if that fetch
        // failed.
        if (!this.mImageLoadStarted) {
            this.mImageLoadStarted = true;
            loadImageBackground(imageUrl);
        }
    }

    /**
     * Attempts to load and play the preroll video file. Once prepared, the
     * queued events are processed.
     *
     * @param videoUrl  The URL of the video to be loaded.
     */
    public void loadPrerollVideo(String videoUrl) {
        // One-shot, like loadImage(): a second URL does not replace the first data source.
        if (!this.mVideoLoadStarted) {
            this.mVideoLoadStarted = true;
            this.mPrerollVideoPlayer.setDataSource(videoUrl);
            this.mPrerollVideoPlayer.play();
        }
    }

    /**
     * Set options to override the default display options of the VoxelSDK.
     *
     * @param options   The JSON object containing the display overrides.
     */
    public void overrideDisplayInterstitialOptions(final JSONObject options) {
        if (options != null ) {
            // Only the exact value "js" changes behaviour elsewhere; any other string acts like no
            // override. Keys read before a JSONException stay set.
            try {
                if (options.has("prerollDisplay")) {
                    this.mPrerollDisplayOverride = options.getString("prerollDisplay");
                }
                if (options.has("sessionDisplay")) {
                    this.mSessionDisplayOverride = options.getString("sessionDisplay");
                }
                if (options.has("postrollDisplay")) {
                    this.mPostrollDisplayOverride = options.getString("postrollDisplay");
                }
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Start the preroll if neither video nor image for background has started
     * loading, i.e. there is no preroll interface.
     */
    public void startIfNoMediaLoaded() {
        if (!this.mVideoLoadStarted && !this.mImageLoadStarted) {
            // No preroll media will ever load, so marking the image as loaded is what opens the
            // readiness gate and lets queued layout events run.
            this.mImageLoaded = true; /* Gate preroll behind image loading. */
            processQueuedEvents();
        }
    }

    /**
     * Continues preroll if the image is taking too long to load since the
     * video may have already loaded.
     */
    public void continueIfPrerollNotReady() {
        if (!isPrerollInterfaceReady()) {
            LogHelper.d(TAG, "Forcing preroll to continue.");

            /*
             * Gate preroll behind image loading.
             * If the image is not ready, force the interface to get ready to
             * start. It will fall back to video if there is no image and video
             * is ready.
             */
            this.mImageLoaded = true;
            processQueuedEvents();
        }
    }

    /**
     * Notifies the dialog that preroll is about to display.
     */
    public void prepareToStartPreroll() {
        // A "js" preroll override hides the native preroll player, so preroll content comes from
        // JS.
        if (this.mPrerollDisplayOverride != null &&
                this.mPrerollDisplayOverride.equals("js")) {
            this.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    /*
                     * Hide the preroll player.
                     */
                    AdNativeViewDialog.this.mPrerollVideoPlayer
                            .setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Calls the underlying player to stop the preroll video.
     */
    public void stopPrerollVideo() {
        this.mPrerollVideoPlayer.stop();
    }

    /**
     * Hook called before starting a session; currently does nothing.
     */
    public void prepareToStartSession() {
    }

    /**
     * Calls the renderer to transition from preroll to session.
     *
     * If the video has not loaded, it just toggles the visibilities of the
     * views, i.e. remove preroll view & show session.
     *
     * If the video has loaded, it fades out the preroll view.
     */
    private void transitionPrerollToSession() {
        LogHelper.d(TAG, "Transition from preroll to session");

        // Without a loaded preroll video there is nothing to fade, so the session surface is shown
        // at once and the preroll view is removed.
        if (!this.mVideoLoaded) {
            this.mSessionVideoPlayer.setAlpha(1.0f);
            this.mPrerollVideoPlayer.setVisibility(View.GONE);
        } else {
            AnimationUtils.alphaAnimation(this.mPrerollVideoPlayer, 0, 400,
                    null, null, new AnimEndListener() {
                        @Override
                        public void onAnimationEnd() {
                            // The player is stopped only after the 400 ms fade-out ends, so the
                            // video stays in motion while it fades.
                            AdNativeViewDialog.this.mPrerollVideoPlayer.stop();
                            AdNativeViewDialog.this.mPrerollVideoPlayer.setVisibility(View.GONE);
                        }
                    }, this.mJsBridge);
        }
    }

    /**
     * Appropriate method to call to request the renderer and decoder to start
     * a video rendering session. Sets up the video streaming session and
     * connects to it.
     *
     * @param sessionConfig SessionConfig object containing the device matrix.
     * @param vidInfo       SessionConfig containing the VideoInfo parsed for
     *                      the stream.
     */
    public void startSessionRendering(final SessionConfig sessionConfig,
            final SessionConfig.ProtocolInfo vidInfo) {

        // Native rendering is skipped when the codec is JS or the session display is overridden to
        // "js". In that case only the preroll-to-session view transition runs.
        if (displaySessionNatively(vidInfo)) {
            // Rotation is applied before start() so the first frames are drawn with the current
            // orientation.
            this.mSessionVideoRenderer.setSurfaceRotation(getSurfaceRotation());
            this.mSessionVideoRenderer.setRenderingListener(this.mRenderingListener);
            this.mSessionVideoRenderer.start(sessionConfig, vidInfo);
        } else {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    transitionPrerollToSession();
                }
            });
        }
    }

    /**
     * Stops rendering and the lower level renderer thread.
     */
    public void stopSessionRendering() {
        this.mSessionVideoRenderer.stop();
    }

    /**
     * Notifies the dialog that postroll is about to display.
     */
    public void startPostroll() {
        // With postroll shown from JS, native rendering is stopped; onRenderingStoped() may then
        // close the dialog if rendering was still flagged.
        if (this.mPostrollDisplayOverride != null &&
                this.mPostrollDisplayOverride.equals("js")) {
            LogHelper.d(TAG, "Postroll setup to be displayed from JS, stopping rendering");
            stopSessionRendering();
        }
    }

    /**
     * Pauses the audio.
     */
    public void pauseAudio() {
        this.mSessionVideoRenderer.pauseAudio();
    }

    /**
     * Resumes the audio if an audio session has started.
     */
    public void resumeAudio() {
        this.mSessionVideoRenderer.resumeAudio();
    }

    /**
     * Closes the interface and stops all subsystems.
     */
    public void close() {
        // Cleared before stopping the renderer so that onRenderingStoped(), which fires from that
        // stop, sees false and does not call close() a second time.
        this.mIsRendering = false;
        stopSessionRendering();
        stopPrerollVideo();
        dismiss();
    }

    /**
     * Sets the position of the interface.
     *
     * @param x             The new X coordinate.
     * @param y             The new Y coordinate.
     * @param duration      The duration of the animation.
     * @param easing        The easing algorithm of the animation.
     * @param animEventName The animation event name.
     */
    public void setPosition(final Integer x, final Integer y,
                            final long duration, final AnimationUtils.EasingInfo easing,
                            final String animEventName) {
        // Until a preroll video or image is ready, the request is stored and replayed later by
        // processQueuedEvents(). Afterwards it runs directly on the UI thread.
        if (!isPrerollInterfaceReady()) {
            LogHelper.d(TAG, "JS Event - Adding position event to queue: [" + x + ", " + y + "]");
            addEventToQueue(new PositionEventData(x, y, duration, easing, animEventName));
        } else {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doSetPosition(x, y, duration, easing, animEventName);
                }
            });
        }
    }

    /**
     * Handler for setPosition events. Eventually called from the main thread.
     *
     * @see    AdNativeViewDialog#setPosition(Integer, Integer, long, AnimationUtils.EasingInfo, String).
     */
    private void doSetPosition(final Integer x,
                               final Integer y,
                               final long duration,
                               final AnimationUtils.EasingInfo easing,
                               final String animEventName) {

        /* Set or animate, depending on duration. */
        if (duration == 0) {
            LogHelper.d(TAG, "JS Event - Setting Position [" + x + ", " + y + "]");
            UIUtils.setViewsPosition(mActivity, x, y, mContainer);

            /* If no duration, animation has "finished". */
            if (animEventName != null) {
                this.mJsBridge.notifyStartingAnim(animEventName);
                this.mJsBridge.notifyAnimFinished(animEventName);
            }
        } else {
            LogHelper.d(TAG, "JS Event - Animate Position [" + x + ", " + y + "]");
            AnimationUtils.translateAnimation(mContainer, x, y, duration,
            easing, animEventName, null, this.mJsBridge);
        }
    }

    /**
     * Sets the size of the interface.
     *
     * @param width         The new width.
     * @param height        The new height.
     * @param duration      The duration of the animation.
     * @param easing        The easing algorithm of the animation.
     * @param animEventName The animation event name.
     */
    public void setSize(final Integer width, final Integer height,
                        final long duration, final AnimationUtils.EasingInfo easing,
                        final String animEventName) {
        if (!isPrerollInterfaceReady()) {
            LogHelper.d(TAG, "JS Event - Adding size event to queue: [" + width + ", " + height + "]");
            addEventToQueue(new SizeEventData(width, height, duration, easing, animEventName));
        } else {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doSetSize(width, height, duration, easing, animEventName);
                }
            });
        }
    }

    /**
     * Handler for setSize event. Eventually called from the main thread.
     *
     * NOTE: The duration, easing and animEventName are currently not used.
     *
     * @see AdNativeViewDialog#setSize(Integer, Integer, long, AnimationUtils.EasingInfo, String).
     */
    private void doSetSize(final Integer width, final Integer height,
                           final long duration, final AnimationUtils.EasingInfo easing,
                           final String animEventName) {

        LogHelper.d(TAG, "JS Event - Setting Size [" + width + ", " + height + "]");
        UIUtils.setViewsSize(mActivity, width, height, this.mContainer);
    }

    /**
     * Requests the content blur effect. Blur is always enabled, regardless of
     * the requested state.
     *
     * @param state The requested state of blur.
     */
    public void setBlurState(boolean state) {
        JniBridge.getInstance(this.mActivity).setBlurEnabled(true);
    }

    /**
     * Overlays a graphics layer onto the whole view, in order to
     * cause a color wash, the wash parameters are actually an animation
     * and need to be implemented and triggered from onanimationstart events
     * etc.
     *
     * @param red           Red value.
     * @param green         Green value.
     * @param blue          Blue value.
     * @param alpha         Alpha value.
     * @param duration      The duration of the animation.
     * @param easing        The easing algorithm of the animation.
     * @param animEventName The animation event name.
     */
    public void setWash(final int red, final int green, final int blue, final float alpha,
                        final long duration, final AnimationUtils.EasingInfo easing,
                        final String animEventName) {

        if (!isPrerollInterfaceReady()) {
            LogHelper.d(TAG, "JS Event - Adding backgroundColor event (wash) event to queue");
            // The wash view is captured now; the colour animation is applied to that same view
            // when the queue is replayed.
            addEventToQueue(new BackgroundColorEventData(this.mWindowLayout.getWash(), red,
            green, blue, alpha, duration, easing, animEventName));
        } else {
            LogHelper.d(TAG, "JS Event - Processing backgroundColor event (wash)");
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AnimationUtils.backgroundColorAnimation(mWindowLayout.getWash(), red, green, blue,
                    alpha, duration, easing, animEventName, null, mJsBridge);
                }
            });
        }
    }

    /**
     * Sets the background color in the container around the canvas/player,
     * i.e. the letter boxes. The alpha layer defines whether it will be
     * transparent at any time, if it comes from js.
     *
     * @param red           Red value.
     * @param green         Green value.
     * @param blue          Blue value.
     * @param alpha         Alpha value.
     * @param duration      The duration of the animation.
     * @param easing        The easing algorithm of the animation.
     * @param animEventName The animation event name.
     */
    public void setBackgroundColor(final int red, final int green, final int blue,
                                   final float alpha, final  long duration,
                                   final AnimationUtils.EasingInfo easing,
                                   final String animEventName) {
        // Unlike position, size and wash, this call is never queued; it is applied as soon as the
        // UI thread runs it, whatever the preroll state.
        LogHelper.d(TAG, "JS Event - Processing background color event");
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AnimationUtils.backgroundColorAnimation(mWindowLayout, red, green, blue, alpha,
                    duration, easing, animEventName, null, mJsBridge);
            }
        });
    }

    /**
     * Method used to calculate the current rotation the surface view should be
     * set to based on the natural orientation of the device and the current
     * rotation.
     *
     * @return The rotation.
     */
    public int getSurfaceRotation() {
        // Maps display rotation, relative to the natural orientation, onto a surface rotation of
        // 0, 90 or 270. For a naturally portrait phone: ROTATION_90 gives 270, ROTATION_270 gives
        // 90 (or 270 when mAppOrientation is 90), and ROTATION_0 or ROTATION_180 gives 0. A
        // naturally landscape device is shifted one step: ROTATION_0 gives 270.
        int surfaceRotation = 270;

        /* Use device natural orientation as reference. */
        if ((!this.mIsNaturallyLandscape && this.mDeviceRotation == Surface.ROTATION_90)
                || (this.mIsNaturallyLandscape && this.mDeviceRotation == Surface.ROTATION_0)) {
            surfaceRotation = 270;
        }
        else if ((!this.mIsNaturallyLandscape && this.mDeviceRotation == Surface.ROTATION_270)
                || (this.mIsNaturallyLandscape && this.mDeviceRotation == Surface.ROTATION_180)) {
            // Case: naturally portrait at ROTATION_270, or naturally landscape at ROTATION_180.
            // The result is 90 unless the app orientation is exactly 90, which keeps the default
            // 270.
            if (this.mAppOrientation != 90) {
                surfaceRotation = 90;
            }
        }
        else {
            // Covers the remaining rotations, e.g. ROTATION_0 or ROTATION_180 on a naturally
            // portrait device, or ROTATION_90 or ROTATION_270 on a naturally landscape one.
            surfaceRotation = 0;
        }

        return surfaceRotation;
    }

    /**
     * Tracks when the activity's device orientation changes.
     */
    private void updateDeviceRotation() {
        Display display = this.mWindowManager.getDefaultDisplay();

        // Must run before the rotation is read, because getSurfaceRotation() combines both values
        // and expects them to describe the same display state.
        setNaturalDeviceOrientation();
        this.mDeviceRotation = display.getRotation();
        this.mPrerollVideoPlayer.setDeviceRotation(this.mDeviceRotation);
    }

    /**
     * Determine if the device natural orientation is landscape or not.
     */
    private void setNaturalDeviceOrientation() {
        Display display = this.mWindowManager.getDefaultDisplay();
        int rotation = display.getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        /*
         * A naturally portrait device is taller than wide at rotation 0 or
         * 180, and wider than tall at rotation 90 or 270. Anything else is
         * treated as naturally landscape.
         */
        if (((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180))
                && (height > width)
                || ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270))
                && (width > height)) {
            LogHelper.d(TAG, "Device natural orientation: Portrait.");
            this.mIsNaturallyLandscape = false;
        }
        else {
            LogHelper.d(TAG, "Device natural orientation: Landscape.");
            this.mIsNaturallyLandscape = true;
        }
    }

    /**
     * Checks whether the device is landscape or not based on size values.
     * Will return false also if sizes equal.
     *
     * @return  Whether or not the device is landscape.
     */
    public boolean isDeviceLandscape() {
        Display display = this.mWindowManager.getDefaultDisplay();

        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // A square display counts as not landscape.
        return width > height;
    }

    /**
     * Getter for the view width.
     *
     * @return the width of the view
     */
    public int getViewWidth() {
        return this.mContainer.getWidth();
    }

    /**
     * Getter for the view height.
     *
     * @return the height of the view.
     */
    public int getViewHeight() {
        return this.mContainer.getHeight();
    }

    /**
     * Getter for the view left position.
     *
     * @return the view left x-coordinate.
     */
    public int getViewLeft() {
        // getX() is a float and is truncated toward zero here, e.g. 12.7 becomes 12.
        return (int) this.mContainer.getX();
    }

    /**
     * Getter for the view top position.
     *
     * @return the top y-coordinate.
     */
    public int getViewTop() {
        return (int) this.mContainer.getY();
    }

    /**
     * Checks if any of the preroll interface (video or image) are loaded.
     *
     * @return  Whether a video or image was loaded.
     */
    private boolean isPrerollInterfaceReady() {
        // This is the single gate for queuing JS layout events. Either media type is enough to
        // open it.
        return this.mVideoLoaded || this.mImageLoaded;
    }

    /**
     * Adds element to queue.
     *
     * @param event The event to add.
     */
    private synchronized void addEventToQueue(EventData event) {
        this.mReceivedEventsQueue.add(event);
    }

    /**
     * Processes events stored into queue.
     */
    private synchronized void processQueuedEvents() {
        // Returns without posting anything when the queue is empty, so repeated readiness triggers
        // (image, video, forced continue) cost nothing once the queue has been drained.
        if (this.mReceivedEventsQueue == null
                || this.mReceivedEventsQueue.isEmpty()) {
            return;
        }

        /*
         * Consume and run the events in the queue.
         */
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Holding the dialog monitor while iterating keeps addEventToQueue from modifying
                // the list mid-loop. Without it the for-each could fail with a
                // ConcurrentModificationException.
                synchronized (AdNativeViewDialog.this) {
                    LogHelper.d(TAG, "JS Event --- Processing Events Queue ---");
                    for (EventData event: mReceivedEventsQueue) {
                    /* Setup the events here. */
                        if (event.getType() == EventData.EventType.POSITION) {
                            PositionEventData evData = (PositionEventData) event;
                            doSetPosition(evData.x, evData.y, evData.duration,
                            evData.easing, evData.label);
                        } else if (event.getType() == EventData.EventType.SIZE) {
                            SizeEventData evData = (SizeEventData) event;
                            doSetSize(evData.width, evData.height, evData.duration,
                            evData.easing, evData.label);
                        } else if (event.getType() == EventData.EventType.BACKGROUND_COLOR) {
                            BackgroundColorEventData evData = (BackgroundColorEventData) event;
                            LogHelper.d(TAG, "JS Event - Processing backgroundColor event from queue");
                            AnimationUtils.backgroundColorAnimation(evData.view, evData.red,
                                    evData.green, evData.blue, evData.alpha, evData.duration,
                                    evData.easing, evData.label, null, AdNativeViewDialog.this.mJsBridge);
                        }
                    }
                    // Clears only after every event has been replayed in arrival order, so a later
                    // position or size event still wins over an earlier one.
                    mReceivedEventsQueue.clear();
                    LogHelper.d(TAG, "JS Event --- Events Queue processing done ---");
                }
            }
        });
    }

    /**
     * Gets image content from URL and sets that as the background drawable.
     */
    private void loadImageBackground(final String imageUrl) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(imageUrl);
                    // Runs on a background thread because a network fetch on the main thread is
                    // rejected by Android. Failures are only logged, so the readiness gate then
                    // depends on the video or on continueIfPrerollNotReady().
                    InputStream is = (InputStream) url.getContent();

                    BitmapDrawable bmp = new BitmapDrawable(
                            AdNativeViewDialog.this.mActivity.getResources(), is);

                    setBackgroundOnUiThread(bmp);
                } catch (MalformedURLException e) {
                    LogHelper.e(TAG, "Invalid image url.", e);
                } catch (IOException e) {
                    LogHelper.e(TAG, "IOException fetching image content from URL.", e);
                }
            }
        };

        /*
         * Start new thread to fetch image content from URL and set the
         * content in a bitmap drawable.
         */
        new Thread(r).start();
    }

    /**
     * Sets the background drawable of the view.
     *
     * @param bmp   A bitmap drawable.
     */
    private void setBackgroundOnUiThread(final BitmapDrawable bmp) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the video became ready first, the image is discarded, and mImageLoaded stays
                // unchanged because the video already opened the gate.
                if (!AdNativeViewDialog.this.mVideoLoaded) {
                    AdNativeViewDialog.this.mImageLoaded = true;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        AdNativeViewDialog.this.mContainer.setBackground(bmp);
                    } else {
                        AdNativeViewDialog.this.mContainer.setBackgroundDrawable(bmp);
                    }

                    // The image is the first ready preroll media here, so the events held back
                    // until now are replayed.
                    processQueuedEvents();
                }
            }
        });
    }

    /**
     * Checks if we should go ahead and try to display the session natively.
     *
     * @param vidInfo   The VideoInfo object for the current session.
     * @return          False if the video codec is JS or the session display
     *                  is overridden to JS, true otherwise.
     */
    private boolean displaySessionNatively(SessionConfig.ProtocolInfo vidInfo) {
        boolean res = true;
        /*
         * A null vidInfo still lets the renderer attempt to open the stream.
         */
        if ((vidInfo != null && vidInfo.getVideoCodec() == SessionConfig.VideoCodec.JS) ||
                (this.mSessionDisplayOverride != null &&
                this.mSessionDisplayOverride.equals("js"))) {
            LogHelper.d(TAG, "displaySessionNatively retruning false");
            res = false;
        }
        return res;
    }

    /**
     * Sets the internal tester and any QA / Test overrides.
     *
     * @param internalTester The VoxelSDK.InternalTester object containing
     * all the overrides.
     */
    public void setInternalTester(VoxelSDK.InternalTester internalTester) {
        this.mInternalTester = internalTester;
    }

    /**
     * The player listener used to handle preroll video events.
     */
   private final TextureVideoPlayer.TextureVideoPlayerListener mVideoPlayerListener =
           new TextureVideoPlayer.TextureVideoPlayerListener() {
               @Override
               public void onVideoPrepared() {
                   LogHelper.d(TAG, "Video prepared to play.");
                   AdNativeViewDialog.this.mVideoLoaded = true;
                   // Loops so the preroll keeps covering the wait until the session transition
                   // stops it.
                   AdNativeViewDialog.this.mPrerollVideoPlayer.setLooping(true);

                   /*
                   * If the image is loaded, fade in the video.
                   * If the image is not yet loaded, the video player will fall
                   * back and become visible.
                   * Continue to show the TextureView if no image has loaded.
                   */
                   if (AdNativeViewDialog.this.mImageLoaded) {

                       /* Fade in video. */
                       AnimationUtils.alphaAnimation(AdNativeViewDialog.this.mPrerollVideoPlayer,
                               1, 400, null, null, new AnimEndListener() {
                                   @Override
                                   public void onAnimationEnd() {
                                       /*
                                        * Set session player alpha in order to
                                        * make it visible now that the video
                                        * has loaded.
                                        */
                                       AdNativeViewDialog.this.mSessionVideoPlayer.setAlpha(1.0f);
                                   }
                               }, mJsBridge);
                   } else {

                       /*
                        * Video player alpha must be set, even if there
                        * is no image in order to make it visible now,
                        * that it has loaded.
                        */
                       AdNativeViewDialog.this.mPrerollVideoPlayer.setAlpha(1.0f);
                       AdNativeViewDialog.this.mSessionVideoPlayer.setAlpha(1.0f);
                   }

                   // Video readiness also opens the gate, so held-back events are replayed here.
                   processQueuedEvents();
               }

               @Override
               public void onPlaybackEnded() {
                   LogHelper.d(TAG, "Video playback ended.");

                   /*
                    * If the preroll video has started to load but has not
                    * loaded yet and the video has also ended then there is a
                    * problem with the video, continue with the session.
                    */
                   if (AdNativeViewDialog.this.mVideoLoadStarted
                           && !AdNativeViewDialog.this.mVideoLoaded) {
                       LogHelper.d(TAG, "Could not play preroll video, continue anyway.");

                       /*
                        * Set the video as loaded so that if there is another
                        * attempt to start a session later ont it will not
                        * remain blocked.
                        */
                       AdNativeViewDialog.this.mVideoLoaded = true;
                       processQueuedEvents();
                   }
               }
           };

    /**
     * The listener used to handle the events of the session video renderer.
     */
    private final VideoRenderingListener mRenderingListener = new VideoRenderingListener() {
        @Override
        public void onRenderingStarted() {
            LogHelper.d(TAG, "Video Rendering Started");
            AdNativeViewDialog.this.mIsRendering = true;

            LogHelper.d(TAG, "Requesting best latency test result.");
            AdNativeViewDialog.this.mJsBridge.getBestLatencyTestResult(
                    new JavascriptBridge.BestLatencyResultListener() {
                        @Override
                        public void onBestLatencyResult(long bestLatencyResult) {
                            LogHelper.d(TAG, "Best latency test result received: " + bestLatencyResult);
                            long firstFrameRendered = 0;

                            // Priority for the reported first-frame latency: a non-zero tester
                            // override, then the no-argument call when the best result is 0,
                            // otherwise the best latency result.
                            if (AdNativeViewDialog.this.mInternalTester != null) {
                                firstFrameRendered = AdNativeViewDialog.this.mInternalTester
                                        .getOverrideFirstFrameLatency();
                            }

                            if (firstFrameRendered != 0) {
                                AdNativeViewDialog.this.mJsBridge.notifyFirstFrameReceived(firstFrameRendered);
                            } else if (bestLatencyResult == 0) {
                                AdNativeViewDialog.this.mJsBridge.notifyFirstFrameReceived();
                            } else {
                                AdNativeViewDialog.this.mJsBridge.notifyFirstFrameReceived(bestLatencyResult);
                            }

                            // The transition touches views, so it is posted to the UI thread; this
                            // callback may arrive on another thread.
                            AdNativeViewDialog.this.mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    transitionPrerollToSession();
                                }
                            });
                        }
                    });
        }

        @Override
        public void onRenderingStoped() {
            LogHelper.d(TAG, "Video Rendering Stopped.");
            /*
             * Still flagged as rendering means the stop did not come from
             * close(), so close the dialog.
             */
            if (AdNativeViewDialog.this.mIsRendering) {
                close();
            }
        }
    };

    /**
     * The callback associated with the surface holder of the GLSurfaceView.
     */
    private final SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            LogHelper.d(TAG, "SurfaceHolder callback - surfaceCreated");
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            LogHelper.d(TAG, "SurfaceHolder callback - surfaceChanged");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            LogHelper.d(TAG, "SurfaceHolder callback - surfaceDestroyed");
        }
    };

    /*
     * Data structures for caching events received during setup.
     */
    private static abstract class EventData {
        public enum EventType { SIZE, POSITION, BACKGROUND_COLOR }
        abstract EventType getType();
    }

    private static class SizeEventData extends EventData {
        Integer width;
        Integer height;
        long duration;
        AnimationUtils.EasingInfo easing;
        String label;

        public SizeEventData (Integer width, Integer height,
                              long duration, AnimationUtils.
                              EasingInfo easing, String label) {
            this.width = width;
            this.height = height;
            this.duration = duration;
            this.easing = easing;
            this.label = label;
        }

        @Override
        public EventData.EventType getType() {
            return EventData.EventType.SIZE;
        }
    }

    private static class PositionEventData extends EventData {
        Integer x;
        Integer y;
        long duration;
        AnimationUtils.EasingInfo easing;
        String label;

        public PositionEventData (Integer x, Integer y, long duration,
                                  AnimationUtils.EasingInfo easing, String label) {
            this.x = x;
            this.y = y;
            this.duration = duration;
            this.easing = easing;
            this.label = label;
        }

        @Override
        public EventData.EventType getType() {
            return EventData.EventType.POSITION;
        }
    }

    private static class BackgroundColorEventData extends EventData {
        View view;
        int red;
        int green;
        int blue;
        float alpha;
        long duration;
        AnimationUtils.EasingInfo easing;
        String label;

        public BackgroundColorEventData(View view, int red, int green, int blue,
                                        float alpha, long duration, AnimationUtils.EasingInfo easing,
                                        String label) {
            this.view = view;
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.alpha = alpha;
            this.duration = duration;
            this.easing = easing;
            this.label = label;
        }

        @Override
        public EventData.EventType getType() {
            return EventData.EventType.BACKGROUND_COLOR;
        }

    }
}
