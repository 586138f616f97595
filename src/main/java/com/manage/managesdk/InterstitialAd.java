/*
 * Loads one interstitial ad for a zone from the APS server and shows it in a full-screen activity
 * chosen by ad type. The constructor wires up several pieces: a Voxel SDK session, a server
 * client, and a latency checker whose cache callback triggers load(). It also registers three
 * message dispatchers on the MessageCenter under this instance's controller id, and the ad
 * activities report progress and closing through them. A load runs makeRequest in an AsyncTask and
 * moves the state from Created to Loading to Loaded; for video ads it also waits for
 * VideoCacheHelper to call onFileReady. presentAd checks isReady, builds an Intent, marks the ad
 * Displayed and launches it, and disappear messages reset the state to Created so a new load can
 * start. The listener must be set after construction, because setInterstitialAdListener hands it
 * to the dispatchers that adInit creates.
 */
package com.manage.managesdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;

import com.manage.managesdk.activity.InterstitialAdActivity;
import com.manage.managesdk.activity.MraidAdActivity;
import com.manage.managesdk.activity.VideoAdActivity;
import com.manage.managesdk.json.AdMetadataObject;
import com.manage.managesdk.json.ExternalArgsObject;
import com.manage.managesdk.json.JsonResponseFactory;
import com.manage.managesdk.json.ParseException;
import com.manage.managesdk.message.InterstitialAdMessage;
import com.manage.managesdk.message.VideoAdMessage;
import com.manage.managesdk.message.VoxelAdMessage;
import com.manage.managesdk.messaging.InterstitialAdMessageDispatcher;
import com.manage.managesdk.messaging.MessageCenter;
import com.manage.managesdk.messaging.VideoAdMessageDispatcher;
import com.manage.managesdk.messaging.VoxelAdMessageDispatcher;
import com.manage.managesdk.model.AdActivityEntity;
import com.manage.managesdk.model.AdContext;
import com.manage.managesdk.model.InterstitialAdActivityEntity;
import com.manage.managesdk.model.MraidAdActivityEntity;
import com.manage.managesdk.model.VideoAdActivityEntity;
import com.manage.managesdk.net.AdRequestBuilder;
import com.manage.managesdk.net.ApsServerClient;
import com.manage.managesdk.net.LatencyCheckHandler;
import com.manage.managesdk.net.ReportAdProgressTask;
import com.manage.managesdk.settings.SettingsManagerFactory;
import com.manage.managesdk.video.VideoCacheHelper;
import com.manage.managesdk.video.VideoCacheHelperListener;
import com.manage.voxel.sdk.VoxelSDK;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@SuppressLint("NewApi")
public class InterstitialAd implements VideoCacheHelperListener {
    private static final String TAG = "MANAGE." + InterstitialAd.class.getSimpleName();
    private static final String MNG_SDK_VERSION = "3.2.1";
    private static final String MNG_VOXEL_TOKEN = "YOUR_VOXEL_TOKEN";
    private static final String MNG_VOXEL_SECRET = "YOUR_VOXEL_SECRET";

    /**
     * Used by load() and by loadAndPresentAd() without an argument; the same value bounds both the
     * wait on the load task and the video cache helper's timeout.
     */
    public static final long APS_DEFAULT_LOAD_TIMEOUT_MILLISECONDS = 30 * 1000; // 30 second timeout for ad load

    /**
     * Shared by all instances; each constructor takes the next value, so the first ad created gets
     * 0 and the second gets 1.
     */
    private static int baseControllerId = 0;

    private String zoneType;
    private boolean isVideoAd = false;
    /**
     * Last reported playback percentage; displayAd resets it to 0, and a finished video or a Voxel
     * reward sets it to 100.
     */
    private int adPlayedPercent;
    /**
     * Set by onFileReady and cleared in createAdIntent, so each display of a video ad needs a
     * freshly cached file before isReady returns true again.
     */
    private boolean isVideoFileLoaded = false;
    /**
     * True only for loads started by loadAndPresentAd; presentAdIfForced checks it both after the
     * load task finishes and after the video file is cached.
     */
    private boolean isForcedToBeShown = false;

    private Activity activity;
    private String zoneId;

    /**
     * Written from the background load task, the loader thread, the main thread and message
     * callbacks; load() and loadAndPresentAd() start only when it is MNGAdStateCreated.
     */
    public AdState state = AdState.MNGAdStateCreated;

    private AsyncTask<Void, Void, Void> loadAdTask;
    private JsonResponseFactory jsonResponseFactory;
    private ApsServerClient apsServerClient;
    private InterstitialAdListener interstitialAdListener;
    private Handler handler;
    private AdContext adContext;
    private LatencyCheckHandler latencyCheckHandler;
    /**
     * Key into MessageCenter; addBasicParameters passes it to each activity entity so that the
     * launched activity's messages reach this instance's dispatchers.
     */
    private int controllerId = 0;

    private VoxelAdMessageDispatcher voxelAdMessageDispatcher;
    private InterstitialAdMessageDispatcher interstitialAdMessageDispatcher;
    private VideoAdMessageDispatcher videoAdMessageDispatcher;


    /**
     * The context must be an Activity, because adInit casts it.
     */
    public InterstitialAd(Context context, String zoneId, Map<String, Object> options) {
        adInit(context, zoneId, options);
    }

    public InterstitialAd(Context context, String zoneId) {
        this(context, zoneId, new HashMap<String, Object>());
    }

    /**
     * Returns a ID for initialization.
     *
     * @return ID
     */
    private static int getID() {
        // Post-increment: returns the current counter value, then advances the shared counter.
        return baseControllerId++;
    }

    /**
     * Init InterstitialAd.
     *
     * @param context
     * @param zoneId
     * @param options
     */
    protected void adInit(final Context context, final String zoneId, final Map<String, Object> options) {
        // A non-Activity context fails this cast with ClassCastException; the activity is later
        // used to start the ad activities and to read the screen orientation.
        activity = (Activity) context;
        this.zoneId = zoneId;

        controllerId = getID();

        VoxelSDK.setLoggingEnabled(true);
        VoxelSDK.initialize(activity, MNG_VOXEL_TOKEN, MNG_VOXEL_SECRET);
        jsonResponseFactory = new JsonResponseFactory();
        apsServerClient = new ApsServerClient(activity);
        // The no-argument Handler binds to the looper of the constructing thread; processMediaFile
        // and isUsingCachedContent post listener calls through it from the load task.
        handler = new Handler();
        adContext = new AdContext();
        adContext.getInterstitialAdOptions().setOptions(options);
        // Read once here; addBasicParameters treats the value "2" as a rewarded zone.
        zoneType = adContext.getInterstitialAdOptions().getZoneType();

        // The latency handler starts its check interval immediately and can call load() through
        // its cache callback before the caller does anything.
        latencyCheckHandler = setupLatencyCheckHandler();
        Boolean shouldPreCache = adContext.getInterstitialAdOptions().isPrecache();
        latencyCheckHandler.checkVideoLatency(shouldPreCache);

        // The dispatchers are created here without an InterstitialAdListener;
        // setInterstitialAdListener later passes the listener to all three.
        setupVoxelAdMessageReceiver();
        setupVideoAdMessageReceiver();
        setupInterstitialAdMessageReceivers();
    }

    private void setupVoxelAdMessageReceiver() {
        VoxelAdMessageDispatcher.VoxelAdMessageListener voxelAdMessageListener = new VoxelAdMessageDispatcher.VoxelAdMessageListener() {
            @Override
            public void onVoxelStart() {
                // Reports the Voxel start tracking URL only when the metadata holds a non-empty
                // one.
                if (!apsServerClient.getAdMetadata().getVoxelStartTrackUrl().isEmpty()) {
                    new ReportAdProgressTask().execute(apsServerClient.getAdMetadata().getVoxelStartTrackUrl());
                }
            }

            // A completed Voxel reward counts as a fully watched rewarded ad, so
            // rewardedAdStatus() then returns 100.
            @Override
            public void onVoxelEndReward() {
                //Alert User to Reward
                setRewardedAdStatus(100);
            }

            @Override
            public void onVoxelEnd() {
                //Report Ad Progress
                if (!apsServerClient.getAdMetadata().getVoxelTrackUrl().isEmpty()) {
                    new ReportAdProgressTask().execute(apsServerClient.getAdMetadata().getVoxelTrackUrl());
                }

                //Clear the Voxel campaign so later checks fall back to the static ad
                apsServerClient.getAdMetadata().setVoxelCampaignID(0);
            }
        };

        voxelAdMessageDispatcher = new VoxelAdMessageDispatcher(voxelAdMessageListener);
        // Registration is keyed by controllerId, so only messages sent under this instance's id
        // reach this dispatcher.
        MessageCenter.getInstance(controllerId).registerMessageReceiver(voxelAdMessageDispatcher, VoxelAdMessage.class);
    }

    private void setupInterstitialAdMessageReceivers() {
        InterstitialAdMessageDispatcher.InterstitialAdMessageListener interstitialAdMessageListener = new InterstitialAdMessageDispatcher.InterstitialAdMessageListener() {
            @Override
            public void onAdWillDisappear() {
                // Returning to Created lets load() or loadAndPresentAd() start again once the ad
                // has closed.
                state = AdState.MNGAdStateCreated;
            }
        };

        interstitialAdMessageDispatcher = new InterstitialAdMessageDispatcher(interstitialAdMessageListener);
        MessageCenter.getInstance(controllerId).registerMessageReceiver(interstitialAdMessageDispatcher,
                InterstitialAdMessage.class);
    }

    private void setupVideoAdMessageReceiver() {
        VideoAdMessageDispatcher.VideoAdMessageListener videoAdMessageListener = new VideoAdMessageDispatcher.VideoAdMessageListener() {
            @Override
            public void onVideoProgress(MessageCenter.IMessage message) {
                // The message object is cast to Integer as the played percentage; a message
                // carrying any other type throws ClassCastException here.
                setRewardedAdStatus(((Integer) message.getObject()));
            }

            // Handles the case where the video latency is too long and the activity falls back to
            // a static load; the load() call does nothing unless the state is already Created.
            @Override
            public void onLongVideoLatencyBackToStatic(MessageCenter.IMessage message) {
                //Bypass Pre-caching
                InterstitialAd.this.load();
            }

            @Override
            public void onFinishPlaying() {
                setRewardedAdStatus(100);
            }

            @Override
            public void onAdWillDisappear() {
                state = AdState.MNGAdStateCreated;
            }
        };

        videoAdMessageDispatcher = new VideoAdMessageDispatcher(videoAdMessageListener);
        MessageCenter.getInstance(controllerId).registerMessageReceiver(videoAdMessageDispatcher, VideoAdMessage.class);
    }

    private LatencyCheckHandler setupLatencyCheckHandler() {
        LatencyCheckHandler.AdCacheListener listener = new LatencyCheckHandler.AdCacheListener() {
            @Override
            public void adHasBeenCached() {
                // Starts a load as soon as the latency handler reports the ad cached; the call
                // does nothing unless the state is Created.
                InterstitialAd.this.load();
            }
        };

        LatencyCheckHandler latencyCheckHandler = new LatencyCheckHandler(activity, listener);
        latencyCheckHandler.setInterstitialAd(this);
        // Precache is switched off before the interval starts; adInit then calls checkVideoLatency
        // with the precache flag from the options.
        latencyCheckHandler.setPrecache(false);
        latencyCheckHandler.startCheckInterval();
        return latencyCheckHandler;
    }

    /**
     * Creates a new asynchronous task to load the ad using the default timeout.
     * 
     * @return a new asynchronous task to load the ad
     */
    private AsyncTask<Void, Void, Void> createLoadAdTask() {

        return createLoadAdTask(APS_DEFAULT_LOAD_TIMEOUT_MILLISECONDS);
    }

    /**
     * Creates a new asynchronous task to load the ad using the timeout provided.
     * 
     * @param timeout the amount of time in milliseconds before the ad will be considered timed out.
     * @return a new asynchronous task to load the ad
     */
    private AsyncTask<Void, Void, Void> createLoadAdTask(final long timeout) {

        // doInBackground runs makeRequest off the main thread; onPostExecute runs on the main
        // thread and presents the ad only for loadAndPresentAd.
        return new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                makeRequest(timeout);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // For video ads the file may still be caching at this point, so isReady returns
                // false; the later onFileReady call then runs presentAdIfForced again.
                presentAdIfForced();
            }
        };
    }

    /**
     * Presents the ad to the user if loadAndPresentAd was called.
     */
    private void presentAdIfForced() {

        // The isCancelled check stops presentation when the timeout branch in
        // loadAndPresentInBackground has cancelled the task.
        if (isForcedToBeShown && !loadAdTask.isCancelled()) {

            presentAd();
        }
    }

    /**
     * Returns the state the ad goes back to after its load is cancelled.
     */
    private AdState cancel(final AdState state) {

        // Every listed state maps to Created, so a cancelled load always leaves the ad ready for a
        // new load.
        AdState newAdState = AdState.MNGAdStateCreated;

        switch (state) {
            case MNGAdStateCreated:
                newAdState = AdState.MNGAdStateCreated;
                break;
            case MNGAdStateLoading:
                newAdState = AdState.MNGAdStateCreated;
                break;
            case MNGAdStateLoaded:
                newAdState = AdState.MNGAdStateCreated;
                break;
            case MNGAdStateDisplayed:
                newAdState = AdState.MNGAdStateCreated;
                break;
            default:
                break;
        }

        return newAdState;
    }

    /**
     * Loads ad asynchronously with background thread.
     */
    public void load() {

        // Calls made while the ad is loading, loaded or displayed do nothing.
        if (state == AdState.MNGAdStateCreated) {

            state = AdState.MNGAdStateLoading;

            loadAdTask = createLoadAdTask();

            // Cleared so that a plain load never presents the ad automatically, even if an earlier
            // loadAndPresentAd set the flag.
            isForcedToBeShown = false;

            // Setup the fastest thread pool options depending on the SDK version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                loadAdTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {

                loadAdTask.execute();
            }
        }
    }

    /**
     * Loads and presents ad to user as soon as done. Loads asynchronously on a background thread.
     */
    public void loadAndPresentAd() {

        loadAndPresentAd(APS_DEFAULT_LOAD_TIMEOUT_MILLISECONDS);
    }

    /**
     * Loads and presents ad to user as soon as done. Loads asynchronously on a background thread.
     * 
     * @param timeout timeout in milliseconds before the ad will be considered timed out
     */
    public void loadAndPresentAd(final long timeout) {

        // The state moves to Loading before the thread starts, so a second call during the load is
        // ignored.
        if (state == AdState.MNGAdStateCreated) {

            state = AdState.MNGAdStateLoading;

            // A separate thread is used because loadAndPresentInBackground blocks in get() for up
            // to the timeout, which must not happen on the calling main thread.
            new Thread(new Runnable() {

                @Override
                public void run() {

                    loadAndPresentInBackground(timeout);
                }
            }).start();
        }
    }

    /**
     * Loads and present the ad on a background thread.
     * 
     * @param timeout
     */
    private void loadAndPresentInBackground(final long timeout) {

        loadAdTask = createLoadAdTask(timeout);
        // Set before the task executes, so onPostExecute sees it and presents the ad.
        isForcedToBeShown = true;

        try {

            // Setup the fastest thread pool options depending on the SDK version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                // Blocks this thread until the request finishes or the timeout passes; with the
                // default 30000 ms, a server that needs 31 seconds leads to the TimeoutException
                // branch.
                loadAdTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get(timeout, TimeUnit.MILLISECONDS);
            } else {

                loadAdTask.execute().get(timeout, TimeUnit.MILLISECONDS);
            }

        } catch (InterruptedException e) {

            Log.e(TAG, "Interrupted exception was occured during ad loading", e);
        } catch (ExecutionException e) {

            Log.e(TAG, "Excution exception was occured during ad loading", e);

            // Only causes that are Exceptions are forwarded to the listener; an Error cause is
            // only logged.
            if (e.getCause() instanceof Exception) {

                didFailWithError((Exception) e.getCause());
            }
        } catch (TimeoutException e) {

            // The listener is called on this background thread before the state is reset, so a
            // load() issued from that callback finds the old state and does nothing unless that
            // state is already Created.
            didFailWithError(e);
            loadAdTask.cancel(true);
            state = cancel(state);
        }
    }

    /**
     * Returns whether the ad is ready to be presented to the user.
     * 
     * @return true if ready, false otherwise
     */
    public boolean isReady() {

        boolean isAdReady = false;

        // A positive Voxel campaign id makes readiness depend only on VoxelSDK connectivity,
        // whatever the state is.
        if (apsServerClient.getAdMetadata().getVoxelCampaignID() > 0) {
            isAdReady = VoxelSDK.isConnectable();
        } else {
            // Recomputes the video flag from the stored response on every call;
            // isUsingCachedContent reads the field this stores.
            isVideoAd = isVideoAd();

            // For example, a Loaded video ad whose file is still caching reports false until
            // onFileReady sets isVideoFileLoaded.
            if (state == AdState.MNGAdStateLoaded && isVideoAd) {
                isAdReady = isVideoFileLoaded;
            } else if (state == AdState.MNGAdStateLoaded) {
                isAdReady = true;
            }
        }

        return isAdReady;
    }

    /**
     * Presents the ad to the user if it is ready.
     */
    public void presentAd() {

        if (isReady()) {

            displayAd();
        }
    }

    /**
     * Makes the request contained in the ad load task to the APS server.
     */
    private void makeRequest(final long timeout) {

        Map<String, String> requestParameters = null;

        try {
            // Orientation, latency and keywords are read when the request is built, so they
            // reflect the moment of each load; precache is always requested.
            requestParameters = AdRequestBuilder
                    .create(zoneId, activity)
                    .withAdOptions(adContext.getInterstitialAdOptions().getPublicOptions())
                    .withOrientationInfoParameters(activity.getResources().getConfiguration().orientation)
                    .withLatency(latencyCheckHandler.getLatencyTime())
                    .withAdConfigurationParameters(zoneType)
                    .withPrecache(true)
                    .withKeywords(adContext.getInterstitialAdOptions().getKeywords())
                    .build();

        } catch (NullPointerException exception) {
            Log.e(TAG, "Unable to make request due to NullPointerException", exception);
        }

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // If a response from an earlier load is still available, no new request is made;
        // isUsingCachedContent marks the ad Loaded and may notify the listener.
        if (isUsingCachedContent())
            Log.i(TAG, "makeRequest: Using cached content");
        else {
            Log.i(TAG, "makeRequest: NOT Using cached content");

            load(requestParameters, timeout);

        }
    }

    /**
     * Performs the actual request to the APS server and updates the state.
     * 
     * @param requestParameters the request parameters
     * @param timeout timeout in milliseconds before the ad will be considered timed out
     */
    private void load(final Map<String, String> requestParameters, final long timeout) {

        try {

            // Runs synchronously on the load task's thread; any exception it throws resets the
            // state to Created and is passed to the listener.
            apsServerClient.load(requestParameters);

            if (apsServerClient.isLoaded()) {
                // The VAST media file in the metadata decides between caching a video and
                // reporting didCacheInterstitial right away.
                processMediaFile(apsServerClient.getAdMetadata().getVastMediaFile(), timeout);
            } else {
                state = AdState.MNGAdStateCreated;
                didFailWithError(new Exception("no ads available"));
            }

        } catch (Exception ex) {
            state = AdState.MNGAdStateCreated;
            didFailWithError(ex);
        }
    }

    /**
     * Start video file loading or present ad as is.
     * 
     * @param videoSrc source of the video file
     * @param timeout timeout in milliseconds before the ad will be considered timed out
     */
    private void processMediaFile(final String videoSrc, final long timeout) {

        // Marked Loaded before caching starts; for video ads, isReady still waits for
        // isVideoFileLoaded.
        state = AdState.MNGAdStateLoaded;

        if (videoSrc != null && !videoSrc.isEmpty()) {
            // VideoCacheHelper reports back through this object's VideoCacheHelperListener
            // methods, of which only onFileReady does anything.
            VideoCacheHelper videoCacheHelper = new VideoCacheHelper(this);
            videoCacheHelper.handleFile(videoSrc, true, true);
            videoCacheHelper.setTimeout(timeout);
        } else {
            if (interstitialAdListener != null) {
                // Posted to the main thread, as in isUsingCachedContent: this runs in the load task.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        interstitialAdListener.didCacheInterstitial();
                    }
                });
            }
        }
    }

    /**
     * Checks whether already loaded content can be used or not.
     * 
     * @return returns true if cached content is being used, false otherwise
     */
    private boolean isUsingCachedContent() {

        boolean isUsingCachedContent = false;

        // When the server client reports that it is loaded, the existing response is reused
        // instead of being requested again.
        if (apsServerClient.isLoaded()) {
            state = AdState.MNGAdStateLoaded;

            // The listener is notified unless this is a video ad whose file is not cached yet;
            // isVideoAd here holds the value last computed by isReady.
            if (interstitialAdListener != null && !(isVideoAd && !isVideoFileLoaded)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        interstitialAdListener.didCacheInterstitial();
                    }
                });
            }

            isUsingCachedContent = true;
        }

        return isUsingCachedContent;
    }

    @Override
    @Deprecated
    public void onFileReadyToPlay(Uri videoUri) {
    }

    @Override
    @Deprecated
    public void onFileReady() {

        // Runs when VideoCacheHelper finishes caching; it marks the ad presentable and presents it
        // automatically for loadAndPresentAd.
        isVideoFileLoaded = true;
        state = AdState.MNGAdStateLoaded;
        presentAdIfForced();

        if (interstitialAdListener != null) {
            interstitialAdListener.didCacheInterstitial();
        }
    }

    @Override
    @Deprecated
    public void onNoCacheFileFound() {
    }

    @Deprecated
    @Override
    public void onCacheError(final int rc) {
    }

    //Display Ad
    private void displayAd() {
        // Progress restarts at 0 for each display, so rewardedAdStatus reflects only the current
        // showing.
        setRewardedAdStatus(0);

        AdMetadataObject response = null;

        try {

            if (apsServerClient.isLoaded()) {
                response = apsServerClient.getAdMetadataResponse();
            }

            // Empty HTML counts as a failure: resetState clears the stored response and reports an
            // error.
            if (!response.getHtml().isEmpty()) {
                startActivity(response);
            } else {
                resetState();
            }
        } catch (ParseException ex) {
            // Reached when createAdIntent or the entity setup fails to parse the external
            // arguments.
            state = AdState.MNGAdStateCreated;
            didFailWithError(ex);
        }
    }

    private boolean isVideoAd() {
        String videoSrc = null;

        try {

            if (apsServerClient.isLoaded()) {
                AdMetadataObject response = apsServerClient.getAdMetadataResponse();
                // The media file is read from the parsed external arguments; a parse failure is
                // reported to the listener, and the ad is then treated as non-video.
                ExternalArgsObject externalArgs = jsonResponseFactory.parseExternalArgs(response.getExternalArgs());
                videoSrc = externalArgs.getVastMediaFile();
            }
        } catch (ParseException ex) {
            didFailWithError(ex);
        }

        return videoSrc != null && !videoSrc.isEmpty();
    }

    private void startActivity(final AdMetadataObject response) throws ParseException {
        // createAdIntent has already set the state to Displayed, so an unsupported ad type must be
        // reset to Created here.
        Intent intent = createAdIntent(response);
        if (intent == null) {
            state = AdState.MNGAdStateCreated;
            apsServerClient.getAdMetadata().setAdResponse(null);
            didFailWithError(new Exception("Unsupported ad type. Can not display Ad."));
            return;
        }
        // The stored response is cleared once its content has been copied into the Intent extras.
        apsServerClient.getAdMetadata().setAdResponse(null);

        if (interstitialAdListener != null) {
            interstitialAdListener.willAppear();
        }

        // Session depth for the zone is counted once for each Intent built, before the launch is
        // attempted.
        SettingsManagerFactory.getPrivateSettingsManager(activity).increaseSessionDepthCount(zoneId);

        startActivity(intent);
    }

    private void resetState() {
        state = AdState.MNGAdStateCreated;
        apsServerClient.getAdMetadata().setAdResponse(null);
        didFailWithError(new Exception("HTML Content Empty. Can not display Ad."));
    }

    private void didFailWithError(final Exception ex) {
        // Errors are dropped when no listener is set; this runs on the load task, the loader
        // thread or the main thread, depending on the caller.
        if (interstitialAdListener != null) {
            interstitialAdListener.popoverDidFailToLoadWithError(ex);
        }
    }

    /**
     * Prepares activity - returns a respective activity based on Ad type.
     * 
     * @param adMeta
     * @return
     */
    private Intent createAdIntent(final AdMetadataObject adMeta) throws ParseException {

        // The state becomes Displayed and the cached-file flag is cleared before the ad type is
        // known, so a caller that gets a null Intent must reset the state.
        state = AdState.MNGAdStateDisplayed;
        isVideoFileLoaded = false;
        ExternalArgsObject externalArgs = jsonResponseFactory.parseExternalArgs(adMeta.getExternalArgs());
        Intent intent = null;

        // The Voxel campaign is preloaded only when both the metadata campaign id and the
        // response's Voxel interstitial flag are positive.
        if (apsServerClient.getAdMetadata().getVoxelCampaignID() > 0 && externalArgs.getVoxelInterstitialEnabled() > 0) {
            VoxelSDK.preloadCampaign(apsServerClient.getAdMetadata().getVoxelCampaignID());
        }

        // Types 1, 3 and 6 share the HTML interstitial activity, 2 opens the video activity and 4
        // the MRAID activity; any other value leaves the Intent null.
        switch (adMeta.getAdType()) {
            case 1:
            case 6:
            case 3:
            {
                intent = new Intent(activity, InterstitialAdActivity.class);
                intent.putExtra("interstitialActivityEntity",
                        setupInterstitialActivityEntity(adMeta));
            }
                break;
            case 2: {
                intent = new Intent(activity, VideoAdActivity.class);
                intent.putExtra("videoActivityEntity", setupVideoActivityEntity(adMeta, externalArgs));
            }
                break;
            case 4: {
                intent = new Intent(activity, MraidAdActivity.class);
                intent.putExtra("mraidActivityEntity", setupMraidActivityEntity(adMeta));
            }
                break;
            default: {
            }
                break;
        }

        return intent;
    }

    private MraidAdActivityEntity setupMraidActivityEntity(final AdMetadataObject adMeta) {

        MraidAdActivityEntity mraidAdActivity = new MraidAdActivityEntity();

        addBasicParameters(mraidAdActivity, adMeta);

        int orientation = activity.getResources().getConfiguration().orientation;
        mraidAdActivity.setOrientation(orientation);
        // Relative resources in the MRAID HTML resolve against the app's assets folder.
        mraidAdActivity.setBaseUrl("file:///android_asset/");

        String[] supportedNativeFeatures = { "calendar", "inlineVideo", "sms", "storePicture", "tel" };
        mraidAdActivity.setSupportedNativeFeatures(supportedNativeFeatures);
        mraidAdActivity.setContent(adMeta.getHtml());

        return mraidAdActivity;
    }

    private InterstitialAdActivityEntity setupInterstitialActivityEntity(final AdMetadataObject adMeta) {
        InterstitialAdActivityEntity interstitialAdActivity = new InterstitialAdActivityEntity();

        addBasicParameters(interstitialAdActivity, adMeta);

        int orientation = activity.getResources().getConfiguration().orientation;
        interstitialAdActivity.setOrientation(orientation);

        int width = adMeta.getWidth();
        interstitialAdActivity.setWidth(width);

        int height = adMeta.getHeight();
        interstitialAdActivity.setHeight(height);

        // HTML fragments are wrapped for centering, and full documents pass through unchanged.
        String html = removeDefaultPadding(adMeta);
        interstitialAdActivity.setHtml(html);

        interstitialAdActivity.setExternalArguments(adMeta.getExternalArgs());
        return interstitialAdActivity;
    }

    private VideoAdActivityEntity setupVideoActivityEntity(final AdMetadataObject adMeta,
            final ExternalArgsObject externalArgs) throws ParseException {

        VideoAdActivityEntity videoAdActivity = new VideoAdActivityEntity();

        addBasicParameters(videoAdActivity, adMeta);

        String trackEnd = externalArgs.getVastTrackUrlEnd();

        videoAdActivity.setTrackEndUrl(trackEnd);
        videoAdActivity.setVideoSrcUrl(externalArgs.getVastMediaFile());
        videoAdActivity.setVideoDuration(externalArgs.getVastDuration());
        videoAdActivity.setVideoLatencyCheckOkay(latencyCheckHandler.isVideoLatencyCheckOkay());
        // The numeric flags from the external arguments become booleans: any value above 0 means
        // true.
        videoAdActivity.setNotSkippable(externalArgs.getVastNoSkippable() > 0);
        videoAdActivity.setDeferClick(externalArgs.getDeferAdClick() > 0);
        videoAdActivity.setTrackUrlString(externalArgs.getTrackUrls().toString());
        // The server client decides from the VAST maximum latency whether the video must be cached
        // before playback.
        videoAdActivity.setCacheRequired(apsServerClient.isCacheRequired(externalArgs.getVastMaxLatency()));
        videoAdActivity.setEndCardHtml(externalArgs.getVastEndCardHtml());

        return videoAdActivity;
    }

    private void addBasicParameters(final AdActivityEntity aae, final AdMetadataObject adMeta) {

        aae.setClickUrl(adMeta.getClickUrl());
        aae.setWinUrl(adMeta.getWinUrl());
        aae.setControllerId(controllerId);
        aae.setRewardedAd(zoneType.equals("2"));
    }

    private void startActivity(final Intent intent) {
        try {

            activity.startActivity(intent);
        } catch (ActivityNotFoundException exception) {

            // The failure is only logged; willAppear has already been sent to the listener at this
            // point.
            Log.e(TAG, "Did you declare all manage activities your AndroidManifest.xml?", exception);
        }
    }

    /**
     * Generates a full screen html content and makes the default padding/margin to 0px
     * So the ad will occupy the fully device screen using center content.
     * @param adMetadata
     * @return
     */
    private String removeDefaultPadding(AdMetadataObject adMetadata) {
        String html = adMetadata.getHtml();
        int width = adMetadata.getWidth();
        int height = adMetadata.getHeight();
        // Only a literal "<html>" substring counts as a full document.
        if (!html.contains("<html>")) {
    		// Negative margins of half the ad size center the box on the midpoint; for a 320x480
    		// ad the margins are -240px at the top and -160px at the left.
    		html = "<html><head>" + 
    				"<style>#fullscreenad{position:absolute;top:50%;left:50%;margin-top:-" + height/2 +
    					"px;margin-left:-" + width/2 + "px;}</style>" +
    				"<meta name=\"viewport\" content=\"width=device-width, "
    				+ "initial-scale=1.0, maximum-scale=1.0, user-scalable=no\" />" +
    				"</head><body style=\"background-color:#000000\"><div id=\"fullscreenad\">"
    				+ html + "</div></body></html>";
        }
        return html;
    }

    public static String getSDKVersion() {
        return MNG_SDK_VERSION;
    }

    public InterstitialAdListener getInterstitialAdListener() {
        return interstitialAdListener;
    }

    public void setInterstitialAdListener(InterstitialAdListener interstitialAdListener) {
        this.interstitialAdListener = interstitialAdListener;
        // Works only after adInit has created the dispatchers; the same listener then receives the
        // messages sent by the ad activities.
        voxelAdMessageDispatcher.setInterstitialAdMessageListener(interstitialAdListener);
        interstitialAdMessageDispatcher.setInterstitialAdMessageListener(interstitialAdListener);
        videoAdMessageDispatcher.setInterstitialAdMessageListener(interstitialAdListener);
    }

    public void release() {
        // Only the latency handler is released here; the dispatcher registrations in MessageCenter
        // stay in place.
        latencyCheckHandler.release();
        latencyCheckHandler = null;
    }

    /**
     * Get Video Ad's percentage played
     * @return percentage played
     */
    public int rewardedAdStatus() {
        return adPlayedPercent;
    }

    private void setRewardedAdStatus(int percent) {
        adPlayedPercent = percent;
    }

    /**
     * Order of a normal cycle: Created, Loading, Loaded, Displayed, then back to Created when the
     * ad closes or a step fails.
     */
    public enum AdState {

        MNGAdStateCreated, MNGAdStateLoading, MNGAdStateLoaded, MNGAdStateDisplayed
    }

    public AdContext getAdContext() {
        return adContext;
    }
}
