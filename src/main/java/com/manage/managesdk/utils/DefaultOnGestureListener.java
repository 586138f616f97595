/*
 * Base listener that subclasses extend to react only to the gestures they choose.
 */
package com.manage.managesdk.utils;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gesture listener that handles nothing by default, so callers override only the gestures they
 * need. The platform's SimpleOnGestureListener supplies the no-op methods; onDown claims the
 * gesture so the detector goes on to report taps.
 */
public class DefaultOnGestureListener extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onDown(MotionEvent e) {
        // With false, GestureDetector would drop the rest of the gesture and never call
        // onSingleTapUp, onScroll or onFling.
        return true;
    }
}
