/*
 * Plain VideoView whose only change is the keep-screen-on flag, set once when it is built.
 */
package com.manage.managesdk.view;

import android.content.Context;
import android.widget.VideoView;

/**
 * VideoView of the video ad screens. The screen stays on while it is shown, since nobody touches
 * the device while watching.
 */
public class VideoAdView extends VideoView {

    public VideoAdView(Context context) {
        super(context);
        setKeepScreenOn(true);
    }
}
