// Stand-in for the Flurry Analytics SDK (analytics service, not rebuilt): what logEvent answers.
package com.flurry.android;

/**
 * The real enum has more statuses than these two.
 */
public enum FlurryEventRecordStatus {
    /** No session yet (init not called or not finished): the event was not recorded. */
    kFlurryEventFailed,
    /** The event was recorded. */
    kFlurryEventRecorded
}
