// Stand-in for the Fyber / Inneractive (Digital Turbine) Marketplace SDK (ad service, not rebuilt):
// an ad spot. requestAd() fetches nothing: the request listener hears on the main thread that an ad
// is there, and from then on the spot is ready until its ad is shown or the spot is destroyed.
package com.fyber.inneractive.sdk.external;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class InneractiveAdSpot {
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    public interface RequestListener {
        void onInneractiveSuccessfulAdRequest(InneractiveAdSpot adSpot);

        void onInneractiveFailedAdRequest(InneractiveAdSpot adSpot, InneractiveErrorCode errorCode);
    }

    private final List<InneractiveUnitController> unitControllers = new ArrayList<InneractiveUnitController>();
    private RequestListener requestListener;
    private boolean ready;
    private boolean destroyed;

    InneractiveAdSpot() {
    }

    public void addUnitController(InneractiveUnitController controller) {
        controller.spot = this;
        unitControllers.add(controller);
    }

    public void setRequestListener(RequestListener listener) {
        requestListener = listener;
    }

    /**
     * The request is ignored and onInneractiveFailedAdRequest is never called, unlike the real
     * SDK, which can report that no ad is available.
     */
    public void requestAd(InneractiveAdRequest request) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed)
                    return;
                ready = true;
                if (requestListener != null)
                    requestListener.onInneractiveSuccessfulAdRequest(InneractiveAdSpot.this);
            }
        });
    }

    public boolean isReady() {
        return ready && !destroyed;
    }

    /** The unit controller that shows the loaded ad: the first one added, or null. */
    public InneractiveUnitController getSelectedUnitController() {
        return unitControllers.isEmpty() ? null : unitControllers.get(0);
    }

    public void destroy() {
        destroyed = true;
        ready = false;
        requestListener = null;
    }

    void adShown() {
        ready = false;
    }
}
