// Stand-in for the Fyber / Inneractive (Digital Turbine) Marketplace SDK (ad service, not rebuilt):
// told how the video of a full-screen ad plays.
package com.fyber.inneractive.sdk.external;

public interface VideoContentListener {
    void onProgress(int totalDurationInMilliseconds, int positionInMilliseconds);

    void onCompleted();

    void onPlayerError();
}
