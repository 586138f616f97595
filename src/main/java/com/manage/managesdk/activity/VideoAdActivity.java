/*
 * Full-screen landscape activity that plays a video ad described by the VideoAdActivityEntity
 * serialized into its intent, reports playback to tracking URLs and posts state messages to the
 * controller's MessageCenter. onCreate parses the track URLs, builds a stacked FrameLayout of
 * views, hands the source URL to VideoCacheHelper and starts a 5 s timer that shows the close
 * button if the video has not been prepared by then. The cache helper answers through
 * onFileReadyToPlay, onNoCacheFileFound, onFileReady or onCacheError. Preparing the player starts
 * a 1 s handler loop that updates the countdown, fires percentage track points and sends progress
 * messages. Completion, tap and close handling share isFinishedPlay, the close button's visibility
 * and the entity's defer-click flag.
 */
package com.manage.managesdk.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.manage.managesdk.BuildConstant;
import com.manage.managesdk.message.VideoAdMessage;
import com.manage.managesdk.messaging.MessageCenter;
import com.manage.managesdk.model.VideoAdActivityEntity;
import com.manage.managesdk.net.ReportAdClickedTask;
import com.manage.managesdk.net.ReportAdProgressTask;
import com.manage.managesdk.net.WinURLPageTask;
import com.manage.managesdk.settings.SettingsManagerFactory;
import com.manage.managesdk.utils.DefaultOnGestureListener;
import com.manage.managesdk.utils.GooglePlayServicesChecker;
import com.manage.managesdk.video.VideoCacheHelper;
import com.manage.managesdk.video.VideoCacheHelperListener;
import com.manage.managesdk.view.AdWebView;
import com.manage.managesdk.view.CircleView;
import com.manage.managesdk.view.CloseButton;
import com.manage.managesdk.view.VideoAdView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class VideoAdActivity extends Activity implements VideoCacheHelperListener {
    private static final String TAG = "MANAGE." + VideoAdActivity.class.getSimpleName();

    public static final String APS_VIDEO_ACTIVITY_ENTITY_KEY = "videoActivityEntity";

    /**
     * Id given to the VideoAdView in setupAdView so that startVideoView can find it again with
     * findViewById.
     */
    private static final int VIDEO_VIEW_ID = 17;
    /**
     * A video longer than this many seconds (as reported by the player) lets
     * resolveCurrentPosition show the close button during playback.
     */
    private static final int AD_SKIPPABLE_THRESHOLD_SEC = 15;
    /**
     * Compared in resolveCurrentPosition against whole seconds played plus one, so with 5 the
     * button can appear once 5000 ms have played.
     */
    private static final int AD_COULD_BE_CLOSED_LIMIT_MILLISEC = 5;

    private static final int SHOW_CLOSE_BUTTON_LATENCY_MILLISEC = 5000;
    private static final int UPDATE_INTERVAL_MILLISEC = 1000;

    private static final String APS_PROGRESS_TEXT = "seconds remaining";
    private static final String APS_TRANSPARENT_VIEW_COLOR = "#B3000000";

    private Handler videoAdHandler;

    private VideoAdActivityEntity activityEntity;

    private VideoView videoView;
    /**
     * Playback position in ms saved on pause or screen-off, and used as the seek target in
     * onResume.
     */
    private int stopPosition;
    /**
     * Player-reported duration in ms; 0 until prepared, and used in onResume to seek a finished
     * video to its last frame.
     */
    private int videoDurationFromPlayer;

    private ProgressBar loading;
    private TextView secondsTextView;
    private TextView progressText;
    private View transparentView;
    private CircleView circleView;
    private ImageButton closeButton;
    private WebView webView;

    /**
     * Set only when the prepared duration exceeds AD_SKIPPABLE_THRESHOLD_SEC; without it the close
     * button is never shown mid-playback by the progress loop.
     */
    private boolean needToShowCloseInPlaying;
    /**
     * True once onPrepared has fired; onResume and onConfigurationChanged only seek or pause a
     * prepared player.
     */
    private boolean isReadyToPlay;
    /**
     * Shows the close button after SHOW_CLOSE_BUTTON_LATENCY_MILLISEC unless onVideoAdPrepared
     * cancels it first.
     */
    private Timer latencyTimer;

    private MediaPlayer mediaPlayer;

    /**
     * Guards the end-of-video reporting in onVideoAdCompletion so it runs once, and tells onResume
     * not to restart playback.
     */
    private boolean isFinishedPlay;
    /**
     * One flag per entry of trackPoints/trackUrls at the same index, set when that point has been
     * reported; stays null when no track point was parsed.
     */
    private boolean[] trackedPoints;

    private List<Integer> trackPoints;
    private List<String> trackUrls;

    private int previousOrientation;
    private GestureDetector gestureDetector;

    /**
     * Self-reposting task: updateCurrentPosition schedules this same runnable again, so the loop
     * runs every second until onDestroy removes it.
     */
    private Runnable updateCurrentPosition = new Runnable() {
        public void run() {
            updateCurrentPosition();
        }
    };

    private class VideoAdCompletionListener implements OnCompletionListener {

        @Override
        public void onCompletion(MediaPlayer mp) {
            onVideoAdCompletion();
        }
    }

    private OnErrorListener setupOnErrorListener() {
        return new OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if(BuildConstant.isDebugBuild) {
                    Log.d(TAG, "video media player error code : " + what + " extra : " + extra);
                }
                // Shows the close button so the user can still leave after a playback failure.
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                closeButton.setVisibility(View.VISIBLE);
                return true;
            }
        };
    }

    /**
     * startTime is captured when the listeners are attached, so the debug log in onVideoAdPrepared
     * measures how long preparation took.
     */
    private OnPreparedListener setupOnPreparedListener (final long startTime) {
        return new OnPreparedListener() {

            @Override
            public void onPrepared(final MediaPlayer mp) {
                onVideoAdPrepared(startTime, mp);
            }
        };
    }

    private class VideoViewTouchListener implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            gestureDetector.onTouchEvent(event);
            // Consumes every touch so single taps reach the gesture detector and onSingleTap.
            return true;
        }
    }

    private OnGestureListener mGestureListener = new DefaultOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            onSingleTap();
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Play Services check runs before any other setup and only when the public settings
        // enable it.
        if (SettingsManagerFactory.getPublicSettingsManager(this).isPlayServicesCheckEnabled()) {
            GooglePlayServicesChecker.checkPlayServices(this);
        }
        videoAdHandler = new Handler();
        // Must run before addViewComponents because requestWindowFeature has to be called before
        // setContentView.
        setupOrientation();

        // The entity must be present in the intent; every later step reads it.
        activityEntity = (VideoAdActivityEntity) getIntent().getSerializableExtra(APS_VIDEO_ACTIVITY_ENTITY_KEY);
        boolean requireVideoCache = activityEntity.isCacheRequired();

        String trackUrlString = activityEntity.getTrackUrlString();

        if (trackUrlString != null) {
            JSONObject urlsJsonObject = null;
            try {
                urlsJsonObject = new JSONObject(trackUrlString);
            }

            catch (JSONException e) {
                Log.e(TAG, "Unable to parse track url:", e);
            }

            // Called even when parsing failed; resolveTrackUrls returns early on a null object,
            // leaving trackedPoints null.
            resolveTrackUrls(urlsJsonObject);
        }

        String videoSrcUrl = activityEntity.getVideoSrcUrl();

        // A zero duration or a missing or empty source URL closes the activity before any view is
        // built, so videoView stays null for onPause, onResume and onDestroy.
        if (activityEntity.getVideoDuration() == 0 || videoSrcUrl == null || videoSrcUrl.isEmpty()) {
            finish();
            return;
        }

        addViewComponents();

        VideoCacheHelper videoCacheHelper = new VideoCacheHelper(this);
        // The helper reports back through this activity's VideoCacheHelperListener callbacks,
        // which decide whether to play from cache, from the source URL, or close.
        videoCacheHelper.handleFile(videoSrcUrl, requireVideoCache, activityEntity.isVideoLatencyCheckOkay());

        setupLatencyTimer();
        // Reports the win URL in the background independently of playback.
        new WinURLPageTask().execute(activityEntity.getWinUrl());
    }

    public void onVideoAdCompletion() {
        // Clearing the defer flag lets onSingleTap treat a tap after the end as a click.
        activityEntity.setDeferClick(false);

        // Hides the countdown overlay; the progress loop only makes it visible again while the
        // video is playing.
        progressText.setVisibility(View.GONE);
        circleView.setVisibility(View.GONE);
        secondsTextView.setVisibility(View.GONE);
        transparentView.setVisibility(View.GONE);

        if (!isFinishedPlay) {
            isFinishedPlay = true;
            // Removes pending handler messages with what 0; the repeating updateCurrentPosition
            // runnable is not affected by this.
            adPlayed();

            closeButton.setVisibility(View.VISIBLE);

            sendMessage("video_finish_playing");
            if(activityEntity.isRewardedAd()) {
                this.sendMessage("video_finish_playing_reward");
            }

            String trackEndUrl = activityEntity.getTrackEndUrl();

            if (trackEndUrl != null) {
                new ReportAdProgressTask().execute(trackEndUrl);
            }
        }

        //check endcard_html tag
        if(!activityEntity.getEndCardHtml().isEmpty()) {
            // The end card is loaded on every call, outside the isFinishedPlay guard, and covers
            // the video because the web view fills the container.
            webView.setVisibility(View.VISIBLE);
            webView.loadData(activityEntity.getEndCardHtml(), "text/html", "utf-8");
        }
    }

    private void onVideoAdPrepared(long startTime, MediaPlayer mp) {
        if (BuildConstant.isDebugBuild) {
            Log.d(TAG, "Video is ready to play");
            long rValue = (System.currentTimeMillis() - startTime) / 1000;
            Log.d(TAG, "prepared time : " + rValue + "s");
        }

        // The video is ready, so the 5 s fallback that reveals the close button is no longer
        // needed.
        latencyTimer.cancel();

        mediaPlayer = mp;
        isReadyToPlay = true;
        loading.setVisibility(View.GONE);
        videoDurationFromPlayer = mp.getDuration();
        // Example: 32500 ms gives 32 s, which replaces the entity's duration and, being over 15,
        // allows the close button mid-playback. Under 1000 ms gives 0 and the entity keeps its own
        // duration.
        int duration = videoDurationFromPlayer / 1000;

        if (duration != 0) {
            activityEntity.setVideoDuration(duration);
        }

        if (duration > AD_SKIPPABLE_THRESHOLD_SEC) {
            needToShowCloseInPlaying = true;
        }
        // Starts the one-second progress loop that drives the countdown, track points and progress
        // messages.
        videoAdHandler.postDelayed(updateCurrentPosition, UPDATE_INTERVAL_MILLISEC);
        sendMessage("video_start_to_play");
    }

    private void onSingleTap() {
        // A tap counts as a click only after the defer flag is cleared and while the close button
        // is shown; otherwise it is ignored.
        if (!activityEntity.isDeferClick() && closeButton.getVisibility() == View.VISIBLE) {
            if(videoView.isPlaying()) {
                videoView.stopPlayback();
            }

            String clickUrl = activityEntity.getClickUrl();

            if (clickUrl != null) {
                // The marker is added once to the stored URL before the click is reported, so the
                // reporting task sees the changed URL.
                if (!clickUrl.endsWith("&_cpv=1")) {
                    activityEntity.setClickUrl(clickUrl+"&_cpv=1");
                }
                sendMessage("video_ad_clicked");
                sendMessage("video_ad_disappear");

                ReportAdClickedTask adClickedTask = new ReportAdClickedTask(this);

                // On API 11 and above the click report runs on the thread-pool executor, so it
                // does not wait behind other AsyncTasks on the serial executor.
                if (Build.VERSION.SDK_INT >= 11) {
                    adClickedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, activityEntity.getClickUrl());
                } else {
                    adClickedTask.execute(activityEntity.getClickUrl());
                }
            }
            // Runs even when there is no click URL, as long as the tap passed the check above.
            adPlayed();
        }
    }

    private void updateCurrentPosition() {
        // While paused, stopped or unprepared nothing is updated, but the loop still reschedules
        // itself below.
        if (videoView.isPlaying()) {
            int curPos = mediaPlayer.getCurrentPosition();
            resolveCurrentPosition(curPos);

            // position in ms against duration in s, scaled to a percentage
            int curPercentage = (int) ((double) curPos / activityEntity.getVideoDuration() / 10);
            resolveTrackedPoints(curPercentage);
            sendMessage(new VideoAdMessage("video_progress", curPercentage));
        }

        videoAdHandler.postDelayed(updateCurrentPosition, UPDATE_INTERVAL_MILLISEC);
    }

    /**
     * Reports every track point whose percentage has been reached and not yet reported, so points
     * skipped between two ticks all fire on the next tick.
     */
    private void resolveTrackedPoints(int curPercentage) {
        if (trackedPoints != null) {
            int len = trackedPoints.length;

            for(int i = 0 ; i < len; i ++) {
                if (!trackedPoints[i] && i < len && curPercentage >= trackPoints.get(i) ) {
                    new ReportAdProgressTask().execute(trackUrls.get(i));
                    trackedPoints[i] = true;
                }
            }
        }
    }

    private void resolveCurrentPosition(int curPos) {
        progressText.setVisibility(View.VISIBLE);
        secondsTextView.setVisibility(View.VISIBLE);
        circleView.setVisibility(View.VISIBLE);
        transparentView.setVisibility(View.VISIBLE);
        // Seconds left is the duration minus whole seconds played; for example 30 − 12400 / 1000 =
        // 30 − 12 = 18.
        secondsTextView.setText(String.valueOf(activityEntity.getVideoDuration()-(curPos / 1000)));

        // The close button is revealed mid-playback only for skippable ads longer than the
        // threshold, and only if it is still hidden, so the fade-in runs once.
        if (!activityEntity.isNotSkippable() && closeButton.getVisibility() != View.VISIBLE && needToShowCloseInPlaying) {
            if (curPos / 1000 + 1 > AD_COULD_BE_CLOSED_LIMIT_MILLISEC) {
                closeButton.setVisibility(View.VISIBLE);
                AlphaAnimation animationIn = new AlphaAnimation(0f, 1f);
                animationIn.setDuration(UPDATE_INTERVAL_MILLISEC);
                closeButton.startAnimation(animationIn);
            }
        }
    }

    private void setupLatencyTimer() {
        // TimerTask runs on the timer's own thread, so the visibility change is posted to
        // videoAdHandler, which was created on the main thread in onCreate.
        latencyTimer = new Timer();
        latencyTimer.schedule( new TimerTask() {
            public void run() {
                videoAdHandler.post(new Runnable() {

                    public void run() {
                        closeButton.setVisibility(View.VISIBLE);
                    }
                });
            }
        }, SHOW_CLOSE_BUTTON_LATENCY_MILLISEC );
    }

    private void setupOrientation() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Records the current configuration orientation so finish can request it again when
        // leaving.
        previousOrientation = getResources().getConfiguration().orientation;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * Each key's suffix after the prefix length is read as an integer percentage, so a key made of
     * that prefix followed by 50 maps to 50 with its URL. Keys whose suffix is not a number are
     * logged and skipped, which keeps the points and URLs aligned by index.
     */
    private void resolveTrackUrls(JSONObject trackUrls) {
        if (trackUrls != null) {
            Iterator<?> keys = trackUrls.keys();
            int index = "vast_track_url_videoStateTrack".length();
            trackPoints = new ArrayList<Integer>();
            this.trackUrls = new ArrayList<String>();

            while( keys.hasNext() ) {
                String key = (String)keys.next();
                int point = -1;

                try {
                    point = Integer.parseInt(key.substring(index));
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Number format exception occured during track url resolving: ", e);
                }

                if (point != -1) {
                    trackPoints.add(point);
                    this.trackUrls.add(trackUrls.optString(key));
                }
            }

            if (trackPoints.size() > 0) {
                // Created only when at least one point parsed, sized to match the two lists.
                trackedPoints = new boolean[trackPoints.size()];
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Uses the screen state to pause a prepared video when the configuration change comes with
        // the screen switched off, saving the position for onResume.
        boolean isScreenOn = ((PowerManager) getSystemService(Context.POWER_SERVICE)).isScreenOn();

        if(!isScreenOn) {
            if(isReadyToPlay) {
                stopPosition = videoView.getCurrentPosition();
                videoView.pause();
            }
        }
    }

    @Override
    protected void onPause() {
        if (videoView != null && videoView.isPlaying()) {
            stopPosition = videoView.getCurrentPosition();
            videoView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (videoView != null) {
            // A prepared, unfinished video resumes from the saved position. A finished one is only
            // moved to its last frame and is not started again.
            if ((isReadyToPlay) && !isFinishedPlay) {
                videoView.seekTo(stopPosition);
                videoView.start();
            } else if (isFinishedPlay) {
                if (videoDurationFromPlayer != 0) {
                    videoView.seekTo(videoDurationFromPlayer);
                }
            }
        }
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // back press is ignored while the close button is hidden
        if(closeButton.getVisibility() != View.GONE) {
            adPlayed();
            sendMessage("video_close_clicked");
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        // Requests the orientation saved in setupOrientation unless it equals the landscape
        // constant already requested there.
        if (previousOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(previousOrientation);
        }

        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the repeating progress loop, which otherwise reposts itself forever.
        videoAdHandler.removeCallbacks(updateCurrentPosition);

        if (videoView != null) {
            videoView.stopPlayback();
        }
    }

    @Override
    public void onCacheError(int errorCode) {
        // Finishing is posted through the handler instead of being called directly from the
        // callback.
        videoAdHandler.post(new Runnable() {

            @Override
            public void run() {
                finish();
            }
        });
    }

    @Override
    public void onFileReadyToPlay(Uri fileUri) {
        Log.d(TAG,"Video is onFileReadyToPlay");
        startVideoView(fileUri);
    }

    @Override
    public void onFileReady() {
        sendMessage("video_file_ready");
    }

    @Override
    public void onNoCacheFileFound() {
        Log.d(TAG,"Video is onNoCacheFileFound");
        // Without a cached file, the video streams from the source URL only when the latency check
        // passed; otherwise a back_to_static message carrying this activity goes to the
        // controller.
        if(activityEntity.isVideoLatencyCheckOkay()) {
            startVideoView(Uri.parse(activityEntity.getVideoSrcUrl()));
        } else {
            sendMessage(new VideoAdMessage("back_to_static", this));
        }
    }

    /**
     * The first call finds the VideoAdView and attaches the touch, prepared, completion and error
     * listeners once; every call then sets the URI and starts playback, which leads to onPrepared.
     */
    private void startVideoView(Uri fileUri) {
        if(videoView == null) {
            videoView = (VideoView) findViewById(VIDEO_VIEW_ID);
            gestureDetector = new GestureDetector(this, mGestureListener);

            videoView.setOnTouchListener(new VideoViewTouchListener());

            long startTime = System.currentTimeMillis();

            videoView.setOnPreparedListener(setupOnPreparedListener(startTime));
            videoView.setOnCompletionListener(new VideoAdCompletionListener());
            videoView.setOnErrorListener(setupOnErrorListener());
        }

        videoView.setVideoURI(fileUri);
        videoView.start();
    }

    private void sendMessage(String messageStr) {
        sendMessage(new VideoAdMessage(messageStr));
    }

    private void sendMessage(VideoAdMessage message) {
        // Messages go to the MessageCenter instance for this entity's controller id, so each ad's
        // controller receives only its own events.
        MessageCenter.getInstance(activityEntity.getControllerId()).sendMessage(message);
    }

    private void adPlayed() {
        videoAdHandler.removeMessages(0);
    }

    private void addViewComponents() {
        FrameLayout contentView;
        LayoutParams contentViewParams;
        contentView = new FrameLayout(this);

        contentViewParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,  LayoutParams.MATCH_PARENT);
        contentView.setLayoutParams(contentViewParams);
        contentView.setBackgroundColor(Color.BLACK);

        setupContainer(contentView);

        setContentView(contentView);
    }

    /**
     * Order sets the drawing order in the FrameLayout: video at the bottom, then loading, overlay
     * strip, circle, countdown, end-card web view, and the close button and progress text drawn
     * above the web view.
     */
    private void setupContainer(FrameLayout container) {
        setupAdView(container);
        setupLoading(container);
        setupAlphaView(container);
        setupCircleView(container);
        setupSecondsTextView(container);
        setupWebView(container);
        setupCloseButton(container);
        setupProgressText(container);
    }

    private void setupWebView(FrameLayout container) {
        webView = new AdWebView(this);
        LayoutParams layoutParameters = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,  LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParameters);
        // Renders the end card with a software layer instead of hardware acceleration.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.setVisibility(View.GONE);
        webView.setWebViewClient(new WebViewClient() {
            // Any link inside the end card stops loading in place and is opened with an
            // ACTION_VIEW intent instead.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.stopLoading();
                startNewTaskActivity(url);
                return false;
            }
        });

        container.addView(webView);
    }

    private void startNewTaskActivity(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    private void setupSecondsTextView(FrameLayout container) {
        secondsTextView = new TextView(this);
        LayoutParams secondsTextViewLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,  LayoutParams.WRAP_CONTENT);

        secondsTextViewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        secondsTextViewLayoutParams.topMargin = getPixel(5);
        secondsTextViewLayoutParams.leftMargin = getPixel(11);
        secondsTextViewLayoutParams.width = getPixel(18);

        secondsTextView.setLayoutParams(secondsTextViewLayoutParams);
        secondsTextView.setTextSize(14);
        secondsTextView.setGravity(Gravity.CENTER);
        secondsTextView.setTextColor(Color.WHITE);
        secondsTextView.setTypeface(Typeface.SANS_SERIF);
        // Shows the full duration until the progress loop starts counting down.
        secondsTextView.setText(String.valueOf(activityEntity.getVideoDuration()));

        container.addView(secondsTextView);
    }

    private void setupAdView(FrameLayout container) {
        LayoutParams layoutParameters = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,  LayoutParams.MATCH_PARENT);
        VideoAdView videoAdView = new VideoAdView(this);
        videoAdView.setId(VIDEO_VIEW_ID);
        layoutParameters.gravity = Gravity.CENTER;
        videoAdView.setLayoutParams(layoutParameters);

        container.addView(videoAdView);
    }

    private void setupLoading(FrameLayout container) {
        this.loading = new ProgressBar(this);

        LayoutParams loadingLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,  LayoutParams.WRAP_CONTENT);
        loadingLayoutParams.gravity = Gravity.CENTER;
        loading.setLayoutParams(loadingLayoutParams);

        container.addView(loading);
    }

    @SuppressLint("NewApi")
    private void setupAlphaView(FrameLayout container) {
        LayoutParams transparentViewLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,  LayoutParams.MATCH_PARENT);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;

        // Strip height is one tenth of the display height, for example 108 px on a 1080 px tall
        // display; with no gravity it sits at the top behind the countdown.
        transparentViewLayoutParams.height = height / 10;

        transparentView = new View(this);
        transparentView.setLayoutParams(transparentViewLayoutParams);
        transparentView.setBackgroundColor(Color.parseColor(APS_TRANSPARENT_VIEW_COLOR));

        container.addView(transparentView);
    }

    private void setupCircleView(FrameLayout container) {
        circleView = new CircleView(this);
        LayoutParams circleViewLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        circleView.setLayoutParams(circleViewLayoutParams);

        container.addView(circleView);
    }

    private void setupCloseButton(FrameLayout container) {
        closeButton = new CloseButton(this);
        // Starts hidden; it is revealed by the latency timer, a player error, completion, or the
        // mid-playback rule in resolveCurrentPosition.
        closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendMessage("video_close_clicked");
                sendMessage("video_ad_disappear");
                // The close path sends close and disappear messages and then finish, which also
                // restores the orientation.
                finish();
            }
        });

        container.addView(closeButton);
    }

    private void setupProgressText(FrameLayout container) {
        progressText = new TextView(this);
        LayoutParams progressTextLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,  LayoutParams.WRAP_CONTENT);

        progressTextLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        progressTextLayoutParams.topMargin = getPixel(6);
        progressTextLayoutParams.leftMargin = getPixel(40);
        progressText.setLayoutParams(progressTextLayoutParams);
        progressText.setTextSize(12);
        progressText.setTextColor(Color.WHITE);
        progressText.setTypeface(Typeface.SANS_SERIF);
        progressText.setText(APS_PROGRESS_TEXT);

        container.addView(progressText);
    }

    /**
     * Converts dp to pixels with the display density; for example 11 dp at density 2.0 gives 22
     * px.
     */
    private int getPixel(int dp)  {
        Resources resource = getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resource.getDisplayMetrics());
    }
}
