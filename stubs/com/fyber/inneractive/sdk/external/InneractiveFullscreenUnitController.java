// Stand-in for the Fyber / Inneractive (Digital Turbine) Marketplace SDK (ad service, not rebuilt):
// shows a full-screen ad. show() opens nothing external and shows only a ready spot's ad: on the
// next main-loop turn the ad counts as shown (onAdImpression with its ImpressionData); on the turn
// after that the video has played to the end (onCompleted), the reward is granted when a rewarded
// listener is set (onAdRewarded), and the ad is closed (onAdDismissed).
package com.fyber.inneractive.sdk.external;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class InneractiveFullscreenUnitController extends InneractiveUnitController {
    private final List<InneractiveFullscreenVideoContentController> contentControllers =
            new ArrayList<InneractiveFullscreenVideoContentController>();
    private InneractiveFullscreenAdEventsListenerWithImpressionData eventsListener;
    private InneractiveFullScreenAdRewardedListener rewardedListener;

    public void addContentController(InneractiveFullscreenVideoContentController controller) {
        contentControllers.add(controller);
    }

    public void setEventsListener(InneractiveFullscreenAdEventsListenerWithImpressionData listener) {
        eventsListener = listener;
    }

    public void setRewardedListener(InneractiveFullScreenAdRewardedListener listener) {
        rewardedListener = listener;
    }

    /**
     * The activity is ignored here; the real SDK uses it to open its own full-screen ad screen.
     */
    public void show(Activity activity) {
        final InneractiveAdSpot adSpot = spot;
        if (adSpot == null || !adSpot.isReady())
            return;
        adSpot.adShown();
        InneractiveAdSpot.MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (eventsListener != null)
                    eventsListener.onAdImpression(adSpot, new ImpressionData());
                InneractiveAdSpot.MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        for (InneractiveFullscreenVideoContentController content : contentControllers) {
                            if (content.eventsListener != null)
                                content.eventsListener.onCompleted();
                        }
                        // The reward goes to any rewarded listener that is set, whatever kind of
                        // ad the spot held.
                        if (rewardedListener != null)
                            rewardedListener.onAdRewarded(adSpot);
                        if (eventsListener != null)
                            eventsListener.onAdDismissed(adSpot);
                    }
                });
            }
        });
    }
}
