/*
 * Exactly one of the two methods is called for each tracker that is fired.
 */
package com.cyreno.mwx2.internal;

/**
 * Told how a tracker (impression, click, dismiss, fail) call ended.
 */
public interface TrackerResponseHandler {
    void processTrackerResponse(String response);

    void processTrackerError(Throwable error);
}
