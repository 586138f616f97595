// Stand-in for the Fyber / Inneractive (Digital Turbine) Marketplace SDK (ad service, not rebuilt):
// shows a banner. Its view, c_3, is a plain view (a solid colour with the text "Ad", 50 dp high)
// made when the banner is first bound; bindView() puts it in the given layout and the events
// listener hears the impression on the main thread, unbindView() takes it out again.
package com.fyber.inneractive.sdk.external;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class InneractiveAdViewUnitController extends InneractiveUnitController {
    /** The banner's view (this field name is what the callers read). */
    public View c_3;

    private InneractiveAdViewEventsListener eventsListener;

    public void setEventsListener(InneractiveAdViewEventsListener listener) {
        eventsListener = listener;
    }

    public void bindView(ViewGroup group) {
        if (c_3 == null) {
            TextView view = new TextView(group.getContext());
            view.setText("Ad");
            view.setGravity(Gravity.CENTER);
            view.setTextColor(Color.WHITE);
            view.setBackgroundColor(Color.rgb(198, 40, 40));
            view.setMinHeight(Math.round(50 * group.getResources().getDisplayMetrics().density));
            c_3 = view;
        }
        if (c_3.getParent() == group)
            return;
        if (c_3.getParent() instanceof ViewGroup)
            ((ViewGroup) c_3.getParent()).removeView(c_3);
        group.addView(c_3);
        final InneractiveAdSpot adSpot = spot;
        InneractiveAdSpot.MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (eventsListener != null)
                    eventsListener.onAdImpression(adSpot);
            }
        });
    }

    public void unbindView(ViewGroup group) {
        if (c_3 != null && c_3.getParent() == group)
            group.removeView(c_3);
    }

    public void destroy() {
        if (c_3 != null && c_3.getParent() instanceof ViewGroup)
            ((ViewGroup) c_3.getParent()).removeView(c_3);
        eventsListener = null;
    }
}
