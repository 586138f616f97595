// Stand-in for the Flurry Analytics SDK (analytics service, not rebuilt): the callback the app
// gives FlurryAgent, told when a session has started and events can be recorded.
package com.flurry.android;

public interface FlurryAgentListener {
    void onSessionStarted();
}
