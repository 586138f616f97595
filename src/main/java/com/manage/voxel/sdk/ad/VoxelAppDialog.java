package com.manage.voxel.sdk.ad;

import java.util.HashMap;
import java.util.Map;

/**
 * Listener events are delivered through the AdListener passed to setAdListener.
 */
public interface VoxelAppDialog {

    /**
     * Set the AdListener to monitor and receive the various events posted
     * during the interaction with the ad.
     *
     * @param adListener Programmer-provided implementation of AdListener
     */
    void setAdListener(AdListener adListener);

    /**
     * Get the CampaignBasicInfo object to obtain information about the ad campaign.
     *
     * @return The CampaignBasicInfo object
     */
    CampaignBasicInfo getCampaignInfo();

    /**
     * Close this dialog.
     */
    void close();


    /**
     * Each constant needs a matching jsMap entry, or get() can never return it.
     */
    enum VoxelEvent {
        TIMER_FINISHED,
        INSTALL,
        CLOSE,
        OTHER;

        /**
         * Filled once in the static block below and never changed afterwards; the keys are the
         * reason strings sent from the ad's JavaScript and must match them exactly, including
         * case.
         */
        private static final Map<String, VoxelEvent> jsMap = new HashMap<>();

        static {
            jsMap.put("finishTimer", TIMER_FINISHED);
            jsMap.put("finishInstall", INSTALL);
            jsMap.put("finishClose", CLOSE);
            jsMap.put("finishOther", OTHER);
        }

        /**
         * Returns null for any string not in jsMap, including null itself, so callers must handle
         * a null VoxelEvent rather than expect OTHER as a fallback.
         */
        public static VoxelEvent get(String jsReason) {
            return jsMap.get(jsReason);
        }
    }

    /**
     * onSessionFinished may receive a null reason when the finish string had no mapping in
     * VoxelEvent.get.
     */
    interface AdListener {

        /**
         * This callback fires when the ad has been displayed on screen.
         */
        void onAdDisplayed(VoxelAppDialog dialog);

        /**
         * Called when session was successfully started.
         */
        void onSessionStarted();

        /**
         * Callback method for errors that occur during initialization of session.
         */
        void onSessionStartFailed();

        /**
         * Callback method for timer elapsing.
         *
         * @param timeInSeconds Current number of seconds that have passed.
         * @param totalTime     Total time configured for this ad to play
         */
        void onTimerElapsed(long timeInSeconds, long totalTime);

        /**
         * Called when install was requested.
         */
        void onInstallRequested();

        /**
         * Called when the preroll ad is shown.
         */
        void onPrerollDisplayed();

        /**
         * Called when postroll ad is shown.
         */
        void onPostrollDisplayed();

        /**
         * Callback method for session finish events.
         *
         * @param reason          Event that triggered the session limit(timer, install, close, other)
         * @param secondsOfExpose Number of seconds the view was shown for
         */
        void onSessionFinished(VoxelEvent reason, long secondsOfExpose);

        /**
         * Callback method when ad fails to show on screen.
         */
        void onDisplayFailed();

        /**
         * Called when ad view is closed.
         */
        void onAdClosed();
    }


    /**
     * Basic implementation of the AdListener interface providing empty implementations
     * for all methods except onSessionStartFailed and onInstallRequested.
     */
    abstract class BasicAdListener implements AdListener {

        /**
         * Subclasses only have to implement onSessionStartFailed and onInstallRequested, so a
         * caller cannot silently ignore a failed session start or an install request.
         */
        @Override
        public void onAdDisplayed(VoxelAppDialog dialog) {
        }

        @Override
        public void onSessionStarted() {
        }

        @Override
        public void onTimerElapsed(long timeInSeconds, long totalTime) {
        }

        @Override
        public void onPrerollDisplayed() {
        }

        @Override
        public void onPostrollDisplayed() {
        }

        @Override
        public void onSessionFinished(VoxelEvent reason, long secondsOfExpose) {
        }

        @Override
        public void onDisplayFailed() {
        }

        @Override
        public void onAdClosed() {
        }

    }
}
