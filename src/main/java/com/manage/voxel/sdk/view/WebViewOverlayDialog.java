/*
 * Runs a full-screen translucent dialog that hosts a preview WebView for one ad campaign and keeps
 * it in step with an optional native view dialog that plays preroll media, the streamed session
 * and postroll. Most control comes in through the JavascriptBridge listener: page events move the
 * session state from OFF through STARTING and RUNNING to FINISHED, and each event is passed to the
 * native dialog and, on the UI thread, to the AdListener. While a session runs with RTP video and
 * DOUBLETIME touch, touches inside the native view's rectangle are normalized and sent through
 * JniBridge instead of reaching the WebView. The rectangle is captured at session start and kept
 * current by position and size events. Construction registers listeners and may preload a cached
 * preroll, presentAd starts the display, and close dismisses the dialog once, which leads to
 * onStop tearing things down.
 */
package com.manage.voxel.sdk.view;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.manage.voxel.sdk.VoxelSDK;
import com.manage.voxel.sdk.ad.CampaignBasicInfo;
import com.manage.voxel.sdk.ad.VoxelAppDialog;
import com.manage.voxel.sdk.bridge.JavascriptBridge;
import com.manage.voxel.sdk.bridge.JniBridge;
import com.manage.voxel.sdk.info.CampaignInfo;
import com.manage.voxel.sdk.info.SessionConfig;
import com.manage.voxel.sdk.touch.CVMEvent;
import com.manage.voxel.sdk.touch.CVMTouch;
import com.manage.voxel.sdk.touch.CVMTouchEvent;
import com.manage.voxel.sdk.utils.AnimationUtils;
import com.manage.voxel.sdk.utils.LogHelper;
import com.manage.voxel.sdk.utils.PrerollVideoCache;
import com.manage.voxel.sdk.utils.SessionMetricsHandler;
import com.manage.voxel.sdk.utils.UIUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Implements VoxelAppDialog so callers can attach an AdListener, read campaign info and close the
 * ad without touching the WebView or the native renderer.
 */
public class WebViewOverlayDialog extends Dialog implements VoxelAppDialog {

    private static final String TAG = WebViewOverlayDialog.class.getSimpleName();

    /**
     * Delay after presentAd before the native dialog is told to go on even if the preroll has not
     * finished loading.
     */
    private static final long PREROLL_DISPLAY_TIMEOUT = 2000; //2 seconds
    /**
     * Delay after onSessionStarting after which a session still in STARTING is stopped through the
     * JavaScript bridge.
     */
    private static final long SESSION_START_TIMEOUT = 5000; //5 seconds

    private final Activity mActivity;
    private final WebView mPreviewWebView;
    private final long mCampaignId;
    private final Map<String, Object> mCampaignOverrides;
    /**
     * May be null, and every use is guarded, so without it the dialog shows only the WebView and
     * skips all preroll, rendering, audio, postroll and touch geometry work.
     */
    private final AdNativeViewDialog mNativeViewDialog;
    private final JavascriptBridge mJsBridge;
    private final JniBridge mJniBridge;
    private final SessionMetricsHandler mSessionMetrics;

    /**
     * Ids of pointers currently down on the native area. It is created only in onSessionStarted,
     * together with installing the touch handler, so it exists whenever processTouchEventNatively
     * can run.
     */
    private Set<Integer> mActivePointers;
    private AdListener mAdListener;
    private CampaignInfo mCampaignInfo;
    /**
     * Set once under the close() lock so repeated close requests post only one dismiss.
     */
    private boolean mIsClosingAd;
    /**
     * Sequence number stamped on each native touch event and then incremented; reset to 1 whenever
     * native touch handling is set up.
     */
    private int mTouchEventSequence;
    /**
     * Orientation snapshot that swaps width and height during normalization and picks the rotation
     * pivot, so it must match the native view's current layout.
     */
    private boolean mDeviceLandscape;
    /**
     * Native view size and position in pixels, compared with raw MotionEvent coordinates; taken
     * from the native dialog at session start and updated by onSizeChanged and onPositionChanged.
     */
    private int mViewWidth;
    private int mViewHeight;
    private int mViewLeft;
    private int mViewTop;
    /**
     * Read and written only through the synchronized accessors below, so the delayed runnables and
     * bridge callbacks see the latest value.
     */
    private SessionState mSessionState;

    public WebViewOverlayDialog(final Activity activity, long campaignId,
          Map<String, Object> campaignOverrides, WebView previewWebView,
          AdNativeViewDialog nativeViewDialog) {
        // The translucent full-screen theme lets the WebView cover the whole screen while
        // transparent parts of the page show what is underneath.
        super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        mActivity = activity;
        mPreviewWebView = previewWebView;
        mCampaignId = campaignId;
        mCampaignOverrides = campaignOverrides;
        mNativeViewDialog = nativeViewDialog;
        mJsBridge = JavascriptBridge.getInstance();
        // The listener is installed before anything else runs, so bridge events are routed to this
        // dialog from the start.
        mJsBridge.setListener(mPreviewWebViewEventListener);
        // Registered on the Application, so callbacks arrive for every activity of the app; the
        // matching unregister happens in onStop.
        mActivity.getApplication().registerActivityLifecycleCallbacks(mActivityLifecycleListener);
        mJniBridge = JniBridge.getInstance(mActivity);
        mSessionMetrics = SessionMetricsHandler.getInstance(mActivity);

        // The WebView becomes the dialog's content and is removed from its parent again in onStop.
        setContentView(mPreviewWebView);

        setSessionState(SessionState.OFF);

        //Load the preroll video right away if it is already in the cache.
        loadPrerollVideoIfCached(campaignId);
    }

    public void setCampaignInfo(CampaignInfo campaignInfo) {
        mCampaignInfo = campaignInfo;
    }

    /**
     * Sets the app orientation on the native dialog first, so media loading and layout use it,
     * then asks the page to show the ad, loads preroll media, notifies the listener on the UI
     * thread and arms the preroll timeout.
     */
    public void presentAd(VoxelSDK.PrerollMediaUrls prerollMediaUrls, int appOrientation) {
        if (mNativeViewDialog != null) {
            mNativeViewDialog.setAppOrientation(appOrientation);
        }

        mJsBridge.subscribeToAdEventsAndShowAd();

        //Start loading the preroll content.
        loadPrerollMedia(prerollMediaUrls);

        if (mAdListener != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdListener.onAdDisplayed(WebViewOverlayDialog.this);
                }
            });
        }

        //Prepare to start playing the preroll if it takes too long to load
        //for some reason.
        Handler actionHandler = new Handler();
        // The Handler is bound to the calling thread's looper; after PREROLL_DISPLAY_TIMEOUT the
        // native dialog decides for itself whether to continue without a ready preroll.
        actionHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mNativeViewDialog != null) {
                    mNativeViewDialog.continueIfPrerollNotReady();
                }
            }
        }, PREROLL_DISPLAY_TIMEOUT);
    }

    /**
     * Runs at construction so a cached video can start loading before presentAd supplies any URLs.
     */
    private void loadPrerollVideoIfCached(long campaignId) {
        if (mNativeViewDialog != null) {
            final String localPath;
            PrerollVideoCache prerollCache = PrerollVideoCache.getInstance(mActivity);
            // Passing a null URL looks the file up by campaign id alone; a null result means
            // nothing is cached and nothing is loaded here.
            localPath = prerollCache.getFilePath(mCampaignId, null);

            if (localPath != null) {
                LogHelper.d(TAG, "Preroll video for campaign " + campaignId +
                      " found in local cache.");
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mNativeViewDialog.loadPrerollVideo(localPath);
                    }
                });
            }
        }
    }

    /**
     * With null URLs the native dialog is simply told to start with whatever it has. Otherwise the
     * video is loaded from the cache when possible, else from its URL, and a still image may be
     * added before starting.
     */
    private void loadPrerollMedia(final VoxelSDK.PrerollMediaUrls mediaUrls) {
        if (mNativeViewDialog != null) {
            if (mediaUrls == null) {
                mNativeViewDialog.startIfNoMediaLoaded();
            } else {
                LogHelper.d(TAG, "Loading pre-roll video...");
                // Captured before posting so the image choice below uses the orientation at the
                // time of the call.
                mDeviceLandscape = mNativeViewDialog.isDeviceLandscape();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean isVideoCached = false;
                        if (mediaUrls.prerollVideo != null) {
                            final String localPath;
                            PrerollVideoCache prerollCache =
                                  PrerollVideoCache.getInstance(mActivity);
                            localPath = prerollCache.getFilePath(
                                  mCampaignId, mediaUrls.prerollVideo);
                            if (localPath == null) {
                                LogHelper.d(TAG, "Video file not in cache yet, loading from url.");
                                mNativeViewDialog.loadPrerollVideo(mediaUrls.prerollVideo);
                            } else {
                                LogHelper.d(TAG, "Video file already in cache, loading from " +
                                      "local path.");
                                isVideoCached = true;
                                mNativeViewDialog.loadPrerollVideo(localPath);
                            }
                        }

                        // The image is skipped only when a cached video was found. For example,
                        // portrait with an uncached video URL and a portrait image loads both the
                        // streaming video and the portrait image; with no video URL at all, only
                        // the image for the current orientation is loaded.
                        if (!isVideoCached) {
                            if (!mDeviceLandscape && mediaUrls.portraitImage != null) {
                                mNativeViewDialog.loadImage(mediaUrls.portraitImage);
                            } else if (mDeviceLandscape && mediaUrls.landscapeImage != null) {
                                mNativeViewDialog.loadImage(mediaUrls.landscapeImage);
                            }
                        }

                        // Called last so the native dialog sees every load request made above
                        // before deciding whether it has no media.
                        mNativeViewDialog.startIfNoMediaLoaded();
                    }
                });
            }
        }
    }

    /**
     * Back never dismisses the dialog directly. During a started session it stops play unless the
     * campaign is rewarded (missing campaign info counts as not rewarded); before a session it
     * asks the page to dismiss the interstitial.
     */
    @Override
    public void onBackPressed() {
        if (isSessionStarted()) {
            if (mCampaignInfo == null || !mCampaignInfo.isRewarded()) {
                mJsBridge.stopSessionPlay();
            }
        } else {
            mJsBridge.dismissInterstitial();
        }
    }

    /**
     * Reached when the dialog is dismissed, including through close(). Closes the native dialog,
     * detaches the WebView and notifies the listener on the UI thread, and unregisters the
     * lifecycle callbacks added in the constructor.
     */
    @Override
    public void onStop() {
        LogHelper.d(TAG, "Dialog onStop()");
        if (mNativeViewDialog != null) {
            mNativeViewDialog.close();
        }

        // When closing an ad, detach the WebView from its parent.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onAdClosed();
                }

                // An Android view can have only one parent, so removing it here frees the same
                // WebView to be attached to another container.
                ViewGroup parentViewGroup = (ViewGroup) mPreviewWebView.getParent();
                parentViewGroup.removeView(mPreviewWebView);
            }
        });

        mActivity.getApplication().unregisterActivityLifecycleCallbacks(mActivityLifecycleListener);
        super.onStop();
    }

    @Override
    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    /**
     * Synchronized together with the mIsClosingAd flag so concurrent calls from the bridge and the
     * app post dismiss only once; dismiss runs on the UI thread.
     */
    @Override
    public synchronized void close() {
        // Ensure only closed once (in case close is triggered multiple
        // times simultaneously)
        if(!mIsClosingAd) {
            mIsClosingAd = true;
            // Remove the overlay.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
        }
    }

    public long getCampaignId() {
        return mCampaignId;
    }

    public Map<String, Object> getCampaignOverrides() {
        return mCampaignOverrides;
    }

    public AdListener getAdListener() {
        return mAdListener;
    }

    @Override
    public CampaignBasicInfo getCampaignInfo() {
        return mCampaignInfo;
    }

    /**
     * Builds one CVMEvent holding a CVMTouch for every tracked pointer and sends it over
     * JniBridge. For example, finger 0 down gives {0: begin}; finger 1 down gives {0: move, 1:
     * begin}; finger 1 up gives {0: move, 1: end}, and 1 leaves the set; final up gives {0: end}.
     * Begin and end events are sent as reliable, pure moves are not.
     */
    private void processTouchEventNatively(MotionEvent sourceEvent) {
        CVMEvent event = new CVMEvent();
        event.setType(0); //touch event
        event.setTimestamp(System.currentTimeMillis());
        // Post-increment, so the first event after setup carries 1.
        event.setSequence(mTouchEventSequence++);

        CVMTouchEvent touchEvent = new CVMTouchEvent();

        //Find out which event code was just fired
        boolean reliable = false;
        int motionEvent = sourceEvent.getActionMasked();

        //Determine which touch point just transitioned events
        int currentId = sourceEvent.getPointerId(sourceEvent.getActionIndex());

        // New pointers join the set before the loop so their begin touch is reported in this same
        // event.
        if (motionEvent == MotionEvent.ACTION_DOWN ||
              motionEvent == MotionEvent.ACTION_POINTER_DOWN) {
            mActivePointers.add(currentId);
        }

        //Build the touch event package
        //All active touches will be marked either moved or ended
        List<Integer> toRemove = new ArrayList<>();
        // Iterates the tracked set rather than the MotionEvent's pointers, so each touch is
        // reported with the pointer id as its index.
        for (int i : mActivePointers) {
            CVMTouch touch = new CVMTouch();
            touch.setIndex(i);

            int pointerIndex = sourceEvent.findPointerIndex(i);
            // findPointerIndex returns -1 for an id the event no longer carries; removal is
            // deferred to toRemove because the set cannot change while it is being iterated.
            if (pointerIndex < 0) {
                // This pointer is no longer part of the event, so drop it from the active set.
                toRemove.add(i);
                continue;
            }
            float x = sourceEvent.getX(pointerIndex);
            float y = sourceEvent.getY(pointerIndex);

            Point normalizedPoint = getNormalizedPoint(x, y);

            touch.setX(normalizedPoint.x);
            touch.setY(normalizedPoint.y);
            touch.setPressure(sourceEvent.getPressure(pointerIndex));
            // The radius is fixed, not taken from the MotionEvent.
            touch.setRadius(5f);

            //Touch types: 0 = begin, 1 = move, 2 = end
            //Touch has either ended, been cancelled, or has just moved
            if (motionEvent == MotionEvent.ACTION_CANCEL ||
                  motionEvent == MotionEvent.ACTION_UP) {
                // UP and CANCEL end every tracked pointer at once, which empties the set after the
                // loop.
                touch.setType(2);
                toRemove.add(i);
                reliable = true;
            } else if (currentId == i) { //If this is the transitioning point
                // Only the pointer named by the action index can begin or end here; for MOVE that
                // is the pointer at index 0, which still falls to the default move type.
                switch (motionEvent) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        touch.setType(0);
                        reliable = true;
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        touch.setType(2);
                        toRemove.add(i);
                        reliable = true;
                        break;
                    default:
                        touch.setType(1);
                        break;
                }
            } else {
                touch.setType(1);
            }

            touchEvent.addTouch(touch);
        }

        // Removal happens after all touches are built, so ended pointers still appear once with
        // type 2.
        mActivePointers.removeAll(toRemove);

        event.setTouchEvent(touchEvent);
        // The reliable flag is set only when some pointer began or ended, so plain moves can be
        // sent without it.
        mJniBridge.sendEvent(event, reliable);
        mSessionMetrics.incrTouchCount();
    }

    /**
     * Return a Point object containing the x and y of the original point
     * normalized to a range of 0 to 1.
     *
     * @param x - original x value of the point
     * @param y - original y value of the point
     * @return Point object with the x and y values of the normalized point
     */
    private Point getNormalizedPoint(float x, float y) {
        // Example with no rotation and portrait: view left 100, top 50, width 800, height 400; a
        // touch at (500, 250) becomes (400, 200) after the offset and (0.5, 0.5) after division. A
        // touch at (1000, 250) becomes x 900, is clamped to 800, and normalizes to 1.0.
        Point normalizedPoint;

        //Determine x and y in relation to the native SurfaceView
        x -= mViewLeft;
        y -= mViewTop;

        //Track x and y in relation to native rotation (rotate before decoding)
        int width = mDeviceLandscape ? mViewHeight : mViewWidth;
        int height = mDeviceLandscape ? mViewWidth : mViewHeight;

        // A rotation of zero or less skips rotatePoint; a positive rotation is undone by rotating
        // the point by its negative.
        int nativeRotation = mNativeViewDialog.getSurfaceRotation();
        if (nativeRotation > 0) {
            normalizedPoint = rotatePoint(x, y, -nativeRotation);
        } else {
            normalizedPoint = null;
        }

        // Without rotation the offset point itself is normalized.
        if (normalizedPoint == null) {
            normalizedPoint = new Point(x, y);
        }

        //Bound new point
        if (normalizedPoint.x < 0.0f) {
            normalizedPoint.x = 0.0f;
        }
        // Clamping keeps every result in 0..1 even for touches slightly outside the view, since
        // the area check that selects native handling includes the edges.
        if (normalizedPoint.x > width) {
            normalizedPoint.x = width;
        }
        if (normalizedPoint.y < 0.0f) {
            normalizedPoint.y = 0.0f;
        }
        if (normalizedPoint.y > height) {
            normalizedPoint.y = height;
        }

        //Normalize point
        normalizedPoint.x /= width;
        // Width and height are already swapped for landscape above, so each axis is divided by the
        // size along that axis of the rotated frame.
        normalizedPoint.y /= height;

        return normalizedPoint;
    }

    /**
     * Returns the x and y position of the point rotated about the center of
     * the view by the rotation angle, in degrees.
     *
     * @param x      x position
     * @param y      y position
     * @param degree Angle with which to rotate, in degrees.
     * @return A Point object with the new x and y position.
     */
    private Point rotatePoint(float x, float y, int degree) {
        // Java's remainder keeps the sign, so -90 becomes -90 and is then shifted to 270; results
        // always fall in 0..359.
        degree %= 360;
        if (degree < 0) {
            degree += 360;
        }

        //Get center coordinates of the View
        int xCenter = mViewWidth / 2;
        // Integer division, so an odd width such as 801 gives a center of 400.
        int yCenter = mViewHeight / 2;

        x -= xCenter; //get the distance to
        y -= yCenter; //the center of the View

        // Example with a view 800 by 400 and degree 270: the point (800, 200) is (400, 0) from the
        // center; cos is about 0 and sin -1, giving about (0, -400). In landscape the pivot adds
        // (200, 400), giving (200, 0); in portrait it adds (400, 200), giving (400, -200), which
        // normalization then clamps.
        float radians = (float) (degree * Math.PI / 180f);
        float cos = (float) Math.cos(radians);
        float sin = (float) Math.sin(radians);

        //RotMat * x
        float newX = x * cos - y * sin;
        float newY = x * sin + y * cos;

        {
            //When device is landscape, we want the pivot point to be
            //the center x of the region. (view height / 2)
            newX += mDeviceLandscape ? yCenter : xCenter;
            // The pivot axes are swapped in landscape because the rotated frame's width is the
            // view height.
            newY += mDeviceLandscape ? xCenter : yCenter;
            return new Point(newX, newY);
        }
    }

    /**
     * Inclusive on all edges: with left 100 and width 800, x from 100 to 900 counts as inside.
     */
    private boolean isInNativeWindowArea(float x, float y) {
        boolean inRegion = (x >= mViewLeft && x <= mViewLeft + mViewWidth);
        inRegion = inRegion && (y >= mViewTop && y <= mViewTop + mViewHeight);
        return inRegion;
    }

    /**
     * STARTING counts as started, so back presses and activity stops during startup also stop
     * session play.
     */
    private boolean isSessionStarted() {
        SessionState sessionState = getSessionState();
        return sessionState == SessionState.STARTING || sessionState == SessionState.RUNNING;
    }

    private boolean isSessionRunning() {
        SessionState sessionState = getSessionState();
        return sessionState == SessionState.RUNNING;
    }

    /**
     * Logs every transition; the state moves OFF, STARTING, RUNNING, FINISHED through the bridge
     * callbacks below.
     */
    private synchronized void setSessionState(SessionState state) {
        LogHelper.d(TAG, "Session State: " + state.name());
        mSessionState = state;
    }

    private synchronized SessionState getSessionState() {
        return mSessionState;
    }

    /**
     * Fields are mutable so getNormalizedPoint can clamp and divide in place.
     */
    private class Point {
        float x, y;

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    private enum SessionState {
        OFF,
        STARTING,
        RUNNING,
        FINISHED
    }

    /**
     * Installed on the WebView only for RTP video with DOUBLETIME touch, and removed when the
     * session finishes.
     */
    private final View.OnTouchListener mTouchEventHandler = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent sourceEvent) {
            boolean consumed;
            // Only the first pointer's position is checked, so a gesture is routed as a whole by
            // where that pointer lies. Outside a running session or outside the area, the WebView
            // handles the event and its result is returned.
            if (isSessionRunning() && isInNativeWindowArea(
                  sourceEvent.getX(), sourceEvent.getY())) {
                //Touch should be handled by native interstitial view
                processTouchEventNatively(sourceEvent);
                consumed = true;
            } else {
                //Touch should be handled by WebView
                consumed = mPreviewWebView.onTouchEvent(sourceEvent);
            }
            return consumed;
        }
    };

    /**
     * None of these callbacks checks which activity fired, so any activity of the app starting or
     * stopping affects this ad.
     */
    private final Application.ActivityLifecycleCallbacks mActivityLifecycleListener = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            LogHelper.d(TAG, "Activity callback: onActivityCreated()");
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            LogHelper.d(TAG, "Activity callback: onActivityDestroyed()");
        }

        @Override
        public void onActivityPaused(Activity activity) {
            LogHelper.d(TAG, "Activity callback: onActivityPaused()");
        }

        @Override
        public void onActivityResumed(Activity activity) {
            LogHelper.d(TAG, "Activity callback: onActivityResumed()");
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            LogHelper.d(TAG, "Activity callback: onActivitySaveInstanceState()");
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Audio is resumed whenever an activity starts, with no check of session state.
            LogHelper.d(TAG, "Activity callback: onActivityStarted()");
            if (mNativeViewDialog != null) {
                mNativeViewDialog.resumeAudio();
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // When an activity stops during a started session, play is stopped as well as audio
            // paused; both steps require the native dialog.
            LogHelper.d(TAG, "Activity callback: onActivityStopped()");
            if (mNativeViewDialog != null) {
                if (isSessionStarted()) {
                    mJsBridge.stopSessionPlay();
                }
                mNativeViewDialog.pauseAudio();
            }
        }
    };

    private final JavascriptBridge.PreviewWebViewEventListener mPreviewWebViewEventListener =
          new JavascriptBridge.PreviewWebViewEventListener() {

              // Set on the UI thread when the session starts and read in onSessionFinished to
              // compute the session duration.
              private long sessionStartTime;

              @Override
              public void onPrerollStarting() {
                  if (mNativeViewDialog != null) {
                      // Lets the native dialog prepare its preroll before the page reports it
                      // displayed.
                      mNativeViewDialog.prepareToStartPreroll();
                  }
              }

              @Override
              public void onPrerollDisplayed() {
                  if (mAdListener != null) {
                      mActivity.runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                              mAdListener.onPrerollDisplayed();
                          }
                      });
                  }
              }

              @Override
              public void onSessionStarting() {
                  // Set before the timeout below is armed so its check sees STARTING unless the
                  // session has moved on.
                  setSessionState(SessionState.STARTING);
                  if (mNativeViewDialog != null) {
                      mNativeViewDialog.prepareToStartSession();
                  }

                  //Check back to see if the session is taking too long to start...
                  Handler actionHandler = new Handler();
                  // Posted on the calling thread's looper; if the state is still STARTING after
                  // SESSION_START_TIMEOUT, play is stopped, while RUNNING or FINISHED makes it do
                  // nothing.
                  actionHandler.postDelayed(new Runnable() {
                      @Override
                      public void run() {
                          if (getSessionState() == SessionState.STARTING) {
                              //The session is still not started
                              //Stop the session play
                              LogHelper.w(TAG, "Session taking too long to start. Time out.");
                              mJsBridge.stopSessionPlay();
                          }
                      }
                  }, SESSION_START_TIMEOUT);
              }

              @Override
              public void onInterstitialDisplayOverride(JSONObject displayOptions) {
                  // A null options object is ignored, not forwarded.
                  if (displayOptions != null) {
                      LogHelper.d(TAG, "onInterstitialDisplayOverride() : " +
                                  displayOptions.toString()
                      );
                      if (mNativeViewDialog != null) {
                          mNativeViewDialog.overrideDisplayInterstitialOptions(displayOptions);
                      }
                  }
              }

              @Override
              public void onSessionStarted(SessionConfig config, SessionConfig.ProtocolInfo agreedConfig) {
                  // RUNNING is set first so touches and back presses are treated as in-session
                  // from here on.
                  setSessionState(SessionState.RUNNING);
                  mSessionMetrics.start();

                  // Native touch routing needs both RTP video and DOUBLETIME touch; otherwise the
                  // WebView keeps handling all touches during the session.
                  if (agreedConfig.getVideoTransport() == SessionConfig.VideoTransport.RTP &&
                        agreedConfig.getTouchType() == SessionConfig.TouchType.DOUBLETIME) {
                      //Setup native touch event handling
                      mActivePointers = new HashSet<>();
                      // Fresh pointer set and sequence for each session that uses native touch.
                      mTouchEventSequence = 1;
                      mPreviewWebView.setOnTouchListener(mTouchEventHandler);
                  }

                  if (mNativeViewDialog != null) {
                      //Track the native view's orientation, size and position
                      //for touch events
                      mDeviceLandscape = mNativeViewDialog.isDeviceLandscape();
                      // Geometry is snapshotted before rendering starts, so touch mapping uses the
                      // native view's layout at this point until later position or size events.
                      mViewWidth = mNativeViewDialog.getViewWidth();
                      mViewHeight = mNativeViewDialog.getViewHeight();
                      mViewLeft = mNativeViewDialog.getViewLeft();
                      mViewTop = mNativeViewDialog.getViewTop();

                      mNativeViewDialog.startSessionRendering(config, agreedConfig);
                  }

                  mActivity.runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                          // The start time is taken on the UI thread just before the listener is
                          // told, so the reported duration starts here.
                          sessionStartTime = System.currentTimeMillis();
                          if (mAdListener != null) {
                              mAdListener.onSessionStarted();
                          }
                      }
                  });
              }

              @Override
              public void onSessionStartFailed() {
                  if (mAdListener != null) {
                      mActivity.runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                              // Only the listener is told; the session state and the dialog are
                              // left as they are.
                              mAdListener.onSessionStartFailed();
                          }
                      });
                  }
              }

              @Override
              public void onTimerElapsed(final long elapsed, final long total) {
                  if (mAdListener != null) {
                      mActivity.runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                              mAdListener.onTimerElapsed(elapsed, total);
                          }
                      });
                  }
              }

              @Override
              public void onSessionFinished(final String reason) {
                  // Guards against a second finish event, which would otherwise report metrics and
                  // start the postroll again.
                  if (getSessionState() != SessionState.FINISHED) {
                      long sessionDurationMillis = 0;
                      // The duration is measured only from RUNNING; a finish from STARTING or OFF
                      // reports 0.
                      if (isSessionRunning()) {
                          sessionDurationMillis = System.currentTimeMillis() - sessionStartTime;
                      }
                      setSessionState(SessionState.FINISHED);

                      // Removing the listener returns all touches to the WebView's normal
                      // dispatch.
                      mPreviewWebView.setOnTouchListener(null);

                      if (mAdListener != null) {
                          final long sessionDuration = sessionDurationMillis;
                          mActivity.runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                  // An unknown reason makes VoxelEvent.get throw; it is logged and
                                  // the listener receives a null event with the duration.
                                  VoxelEvent event = null;
                                  try {
                                      event = VoxelEvent.get(reason);
                                  } catch (Exception e) {
                                      LogHelper.e(TAG, "ERROR: Invalid session finish reason: "
                                                         + reason);
                                  }

                                  mAdListener.onSessionFinished(event, sessionDuration);
                              }
                          });
                      }

                      if (mNativeViewDialog != null) {
                          //Display any postroll content
                          mNativeViewDialog.startPostroll();
                      }
                      //Report session metrics
                      JniBridge.FecRecoveryInfo recoveryInfo = mJniBridge.getFecRecoveryInfo();
                      // Recovery figures are recorded only when the native side returns them; the
                      // report is sent either way.
                      if (recoveryInfo != null) {
                          mSessionMetrics.setFecRecoveryCount(recoveryInfo.recoveryCount);
                          mSessionMetrics.setFecRecoveryPercent(recoveryInfo.recoveryPercent);
                      }
                      mSessionMetrics.report();
                  }
              }

              @Override
              public void onPostrollDisplayed() {
                  if (mAdListener != null) {
                      mActivity.runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                              mAdListener.onPostrollDisplayed();
                          }
                      });
                  }
              }

              @Override
              public void onAdClosed() {
                  // Routes through close() so the page closing the ad is deduplicated like any
                  // other close.
                  close();
              }

              @Override
              public void onInstallRequested() {
                  if (mAdListener != null) {
                      mActivity.runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                              mAdListener.onInstallRequested();
                          }
                      });
                  }
              }

              @Override
              public void onCampaignLoadFailed() {
                  if (mAdListener != null) {
                      //Notify that the ad could not be displayed
                      mActivity.runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                              // The failure is reported before close(), so the listener hears
                              // onDisplayFailed ahead of onAdClosed from onStop.
                              mAdListener.onDisplayFailed();
                          }
                      });
                  }
                  close();
              }

              @Override
              public void onBlurStateChanged(boolean state) {
                  LogHelper.d(TAG, "Blur state changed event - enabled: " + state);
                  if (mNativeViewDialog != null) {
                      mNativeViewDialog.setBlurState(state);
                  }
              }

              // Coordinates arrive in dp and are converted to pixels; a null axis is left
              // unchanged.
              @Override
              public void onPositionChanged(
                    Integer x, Integer y, long duration, AnimationUtils.EasingInfo easing, String label) {
                  if (x != null) {
                      x = UIUtils.dpToPixels(mActivity, x); //Compute device pixel
                  }
                  if (y != null) {
                      y = UIUtils.dpToPixels(mActivity, y); //Compute device pixel
                  }
                  if (mNativeViewDialog != null) {
                      mNativeViewDialog.setPosition(x, y, duration, easing, label);

                      //Keep track of view's new location for touch events
                      if (x != null) {
                          // Stored in pixels so isInNativeWindowArea and getNormalizedPoint follow
                          // the moved view; only updated when the native dialog exists.
                          mViewLeft = x;
                      }
                      if (y != null) {
                          mViewTop = y;
                      }
                  }
              }

              // Same dp conversion and null handling as position changes.
              @Override
              public void onSizeChanged(
                    Integer width, Integer height, long duration, AnimationUtils.EasingInfo easing, String label) {
                  if (width != null) {
                      width = UIUtils.dpToPixels(mActivity, width); //Compute device pixel
                  }
                  if (height != null) {
                      height = UIUtils.dpToPixels(mActivity, height); //Compute device pixel
                  }
                  if (mNativeViewDialog != null) {
                      mNativeViewDialog.setSize(width, height, duration, easing, label);

                      //Keep track of view's new size for touch events
                      if (width != null) {
                          // Keeps the touch mapping's width and height in step with the resized
                          // native view.
                          mViewWidth = width;
                      }
                      if (height != null) {
                          mViewHeight = height;
                      }
                  }
              }

              @Override
              public void onWashChanged(int red, int green, int blue, float alpha, long duration,
                                        AnimationUtils.EasingInfo easing, String label) {
                  if (mNativeViewDialog != null) {
                      // Forwarded unchanged; these values are not tracked locally.
                      mNativeViewDialog.setWash(red, green, blue, alpha, duration, easing, label);
                  }
              }

              @Override
              public void onBackgroundColorChanged(
                    int red, int green, int blue, float alpha, long duration,
                    AnimationUtils.EasingInfo easing, String label
              ) {
                  if (mNativeViewDialog != null) {
                      // Forwarded unchanged; without a native dialog the request is dropped.
                      mNativeViewDialog.setBackgroundColor(
                            red, green, blue, alpha, duration, easing, label);
                  }
              }
          };
}
