// Stand-in for the MRAID interstitial controller of the Manage SDK (ad renderer, not rebuilt):
// loads the creative in an MraidView, reports it loaded, shows it full screen with a close button
// when show() is called, and reports the hide when the creative or the button closes it.
package com.manage.managesdk.mraid;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.manage.managesdk.view.CloseButton;

/**
 * Acts as the MraidView's listener, so the view's loaded and close callbacks drive the flags below
 * and, in turn, this class's own listener.
 */
public class MraidInterstitial implements MraidViewListener {

    private final Activity activity;
    private final MraidView mraidView;
    private final MraidInterstitialListener listener;

    /**
     * All three flags only go from false to true. An instance therefore loads, shows and hides at
     * most once each, and it can never be shown once it has been hidden.
     */
    private boolean isReady;
    private boolean isShown;
    private boolean isHidden;

    /**
     * Starts loading the creative at once; the listener hears mraidInterstitialLoaded when it is
     * ready to be shown.
     *
     * @param activity the activity the ad is shown in
     * @param baseUrl base URL for relative URLs of the creative
     * @param content the creative (HTML)
     * @param supportedNativeFeatures names from MraidNativeFeature the creative may use
     * @param listener loaded, show and hide callbacks
     * @param nativeFeatureListener callbacks for the native features
     */
    public MraidInterstitial(Activity activity, String baseUrl, String content, String[] supportedNativeFeatures,
            MraidInterstitialListener listener, MraidNativeFeatureListener nativeFeatureListener) {
        this.activity = activity;
        this.listener = listener;
        this.mraidView = new MraidView(activity, baseUrl, content, supportedNativeFeatures, this,
                nativeFeatureListener);
        // The listener is stored before loading starts, so the loaded callback finds it. That
        // callback comes later, from the WebView client when the page finishes.
        this.mraidView.load();
    }

    /**
     * Puts the creative on the activity's screen. Does nothing before it has loaded, or when it is
     * already shown or was hidden.
     */
    public void show() {
        if (!isReady || isShown || isHidden) {
            return;
        }
        // The flag is set before the screen is built, so a second show call, even one made from a
        // listener, returns at once.
        isShown = true;

        FrameLayout layout = new FrameLayout(activity);
        layout.setBackgroundColor(Color.BLACK);
        layout.addView(mraidView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        CloseButton closeButton = new CloseButton(activity);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        layout.addView(closeButton);

        // Replaces the activity's whole content view. The black layout with the creative and the
        // close button on top is all the user sees.
        activity.setContentView(layout);
        // Only once the view is on screen does the creative hear that it is viewable.
        mraidView.setShown();

        if (listener != null) {
            listener.mraidInterstitialShow(this);
        }
    }

    /**
     * Closes the interstitial; the listener hears mraidInterstitialHide once.
     */
    public void hide() {
        if (isHidden) {
            return;
        }
        // The flag is set before anyone is told, and setClosed makes the view ignore the page's
        // close. So a second button press, or a close from the creative during the callback, does
        // nothing.
        isHidden = true;
        mraidView.setClosed();

        if (listener != null) {
            listener.mraidInterstitialHide(this);
        }
    }

    public boolean isShown() {
        // Returns false before show and after hide alike.
        return isShown && !isHidden;
    }

    /**
     * @return the view the creative runs in
     */
    public MraidView getMraidView() {
        return mraidView;
    }

    @Override
    public void mraidViewLoaded(MraidView view) {
        isReady = true;
        if (listener != null) {
            listener.mraidInterstitialLoaded(this);
        }
    }

    @Override
    public void mraidViewExpand(MraidView view) {
        // An interstitial is always full screen; there is nothing to expand.
    }

    @Override
    public void mraidViewClose(MraidView view) {
        // Reached when the creative calls mraid.close(). It goes through hide, so the listener
        // hears a single hide whether the creative or the button closed the ad.
        hide();
    }

    @Override
    public boolean mraidViewResize(MraidView view, int width, int height, int offsetX, int offsetY) {
        // MRAID does not allow an interstitial to resize.
        return false;
    }
}
