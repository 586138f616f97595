/*
 * Shows a message banner in a full-screen PopupWindow over the main activity. A non-blocking toast
 * is a passing notice near the bottom; a blocking toast is a dimmed loading panel with a close
 * button and a spinning hourglass. Only one toast is kept, in a static field, and a new request
 * replaces it unless the current toast is blocking. Blocking toasts appear after a 400 ms delay
 * and stay until dismissed. A 30 ms polling task closes any toast once it is replaced or the app
 * reports an ad, another screen or a pause.
 */
package com.cyreno.sfl.dailychallenge;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyreno.sfl.common.MWRoundedView;
import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.SFLApp.Resource;
import com.cyreno.sfl.common.Shared;

public class DailyToast {
    /**
     * Banner height in dp, converted per device with density; also the side of the square
     * hourglass icon.
     */
    static private final int            TOAST_HEIGHT_DP = 65;
    static private final int            BLOCKING_BACKGROUND_COLOR = Color.argb(128, 0, 0, 0);
    /**
     * Milliseconds a blocking toast waits before appearing; a dismiss within that window keeps it
     * from ever showing.
     */
    static private final int            BLOCKING_DELAY_BEFORE_SHOWING = 400;
    static private final int            DEFAULT_DURATION_MIILLIS = 3000;
    
    /**
     * The current toast; dismissToast clears it only while the dismissing instance is still this
     * one, so an old toast closing late cannot clear a newer one.
     */
    static private DailyToast           toast;
    
    private PopupWindow                 popupWindow;
    private boolean                     isBlocking;
    /**
     * Pixels per dp, densityDpi / 160, e.g. 480 dpi gives 3.0; it stays 0 if there was no main
     * activity at construction, which turns every converted size into 0.
     */
    private float                       density;
    /**
     * Set by any dismissal; the delayed show of a blocking toast checks it, so a toast dismissed
     * during the delay never appears.
     */
    private boolean                     wasCancelled = false;
    
    
    
    /*
     *  ------------------------------------------------
     *  The Interface
     *  ------------------------------------------------
     */
    
    
    static public void show(final String text, final boolean isBlocking)
    {
        show(text, isBlocking, false);
    }
    
    
    static public void show(final String text, final boolean isBlocking, final boolean hideIcon)
    {
    	// bail out if a blocking toast is already showing
    	if (isBlocking()) return;
    	
        // A non-blocking toast that is showing is closed without a cancel request before the new
        // one takes its place.
        if (toast != null) {
            toast.dismissToast();
        }
        
        // The new toast becomes current at once, even when its popup appears only after the delay,
        // so isBlocking() turns true right away for a blocking request.
        toast = new DailyToast();
        toast.isBlocking = isBlocking;
        
        // only delay blocking toasts
        if (!isBlocking) {
            toast.showMessage(text, hideIcon);
        }
        else {
            toast.wasCancelled = false;
            // The delayed task keeps its own reference because the static field may point to
            // another toast by the time it runs.
            final DailyToast toastSave = toast;
            
            //---------------------------------------------------------
            //  Add a small delay so we don't see a toast that just
            //  flashes on the screen if the loading finishes quickly
            //---------------------------------------------------------
            
            try {
                // Handler() binds to the calling thread's Looper and throws if there is none; the
                // catch below swallows that and nothing is displayed.
                new Handler().postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        if (!toastSave.wasCancelled) {
                            toastSave.showMessage(text, hideIcon);
                        }
                    }
                }, BLOCKING_DELAY_BEFORE_SHOWING);
            } 
            catch (Throwable tr) {
            }
        }
    }
    
    
    static public void showLoading()
    {
        // A blocking toast with the localized loading string followed by "...".
        show(Resource.STRING_LOADING.getString() + "...", true);
    }
    
    
    
    static public boolean isBlocking()
    {
        return ((toast != null) && toast.isBlocking);
    }
   
    
    /**
     * With cancelRequest true, a blocking toast also reports the cancel to the app before closing.
     */
    static public void dismiss(boolean cancelRequest)
    {
        if (toast != null) {
            toast.dismissToast(cancelRequest);
        }
    }
    
    
    static public void dismiss()
    {
        dismiss(false);
    }
    
    
    /**
     * Refreshes the current popup for the new screen size.
     */
    static public void onSizeChanged()
    {
        if (toast != null) {
            Shared.updatePopupWindow(toast.popupWindow);
        }
    }
    
    
    /*
     *  ------------------------------------------------
     *  Instance implementation
     *  ------------------------------------------------
     */
    
    
    private DailyToast()
    {
        // Density is read once here; every size in showMessage depends on it.
        if (SFLApp.getMainActivity() != null) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            SFLApp.getMainActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            density = displaymetrics.densityDpi / 160f;
        }
    }
    
    
    /**
     * Inflates the toast layout into a full-screen popup and sets it up by mode. A blocking toast
     * dims the background, centers the banner, shows the close button and, unless hideIcon is set,
     * spins an hourglass. A non-blocking toast lets touches pass through, sits 78 dp above the
     * bottom and closes itself after 3 s. Both kinds start the covered check, and any exception is
     * logged.
     */
    private void showMessage(String text, boolean hideIcon)
    {
        try {
        	ImageView icon;
        	
            LayoutInflater inflater = (LayoutInflater)SFLApp.getMainActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View content = inflater.inflate(SFLApp.Resource.LAYOUT_DAILY_TOAST.getID(), null, false);
            
            popupWindow = new PopupWindow(content, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
            
            popupWindow.setAnimationStyle(isBlocking ? Resource.STYLE_DAILY_TOAST_FADE.getID() :
                                          Resource.STYLE_DAILY_TOAST_POPUP.getID());
            
            
            if (isBlocking) {
                FrameLayout rootLayout = (FrameLayout)popupWindow.getContentView().findViewById(Resource.ID_DAILY_TOAST_ROOT_LAYOUT.getID());
                rootLayout.setBackgroundColor(BLOCKING_BACKGROUND_COLOR);
            }
            else {
                // A non-blocking toast takes no touches, so the screen beneath stays usable.
                popupWindow.setTouchable(false);
            }

            popupWindow.showAtLocation(SFLApp.getMainActivity().getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
            
            int showAt = (isBlocking ? Gravity.CENTER : Gravity.CENTER | Gravity.BOTTOM);
            FrameLayout frameLayout = (FrameLayout)popupWindow.getContentView().findViewById(Resource.ID_DAILY_TOAST_FRAME_LAYOUT.getID());
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, convertToPixel(TOAST_HEIGHT_DP), showAt);
                        
            // At density 3.0, for example, the banner is 195 px high and sits 234 px above the
            // bottom.
            flp.bottomMargin = (isBlocking ? 0 : convertToPixel(78));
            frameLayout.setLayoutParams(flp);
            
            TextView textView = (TextView)popupWindow.getContentView().findViewById(Resource.ID_DAILY_TOAST_TEXT.getID());
            textView.setText(text);
            
            MWRoundedView closeButton = (MWRoundedView) popupWindow.getContentView().findViewById(Resource.ID_DAILY_TOAST_CLOSE_BUTTON.getID());
           
            closeButton.setVisibility(isBlocking ? View.VISIBLE : View.GONE);
            
            if (isBlocking) {
                closeButton.setImage(Resource.DRAWABLE_CLOSE_X_UP.getID(), true);
                closeButton.setImageZoom(-.38f);
                // Closing by this button counts as a cancel request, so the app is told through
                // onDailyToastCancelRequested.
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { dismissToast(true); }
                });
                
              //Set the sound setting of the button
                closeButton.setSoundEffectsEnabled(SFLApp.isSoundsEnabled());
            }
        
            // Keeps checking while the toast is showing whether it got covered
            frameLayout.postDelayed(checkForCoveredTask, 30);
            
            icon = (ImageView)popupWindow.getContentView().findViewById(Resource.ID_DAILY_TOAST_ICON.getID());
            
            // A hidden icon gives up its space, and the text's left margin is zeroed so the text
            // starts at the banner edge.
            if(hideIcon) {
            	icon.setVisibility(View.GONE);
            	LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)textView.getLayoutParams();
            	layoutParams.leftMargin = 0;
            }

            // A non-blocking toast closes itself after DEFAULT_DURATION_MIILLIS; if a newer toast
            // has replaced it by then, only this instance is affected.
            if (!isBlocking) {              
                // This isn't a memory leak since the task has a fixed duration anyway
                frameLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissToast();
                    }
                }, DEFAULT_DURATION_MIILLIS);
            }
            else if(!hideIcon) {
                icon.setImageResource(Resource.DRAWABLE_DAILY_LOAD_ICON_HOURGLASS.getID());
                // The hourglass is forced to a square the height of the banner.
                icon.setLayoutParams(new LinearLayout.LayoutParams(convertToPixel(TOAST_HEIGHT_DP), convertToPixel(TOAST_HEIGHT_DP)));
                icon.setAdjustViewBounds(false);
                
                // One full turn about the icon's center every 1300 ms, repeating forever;
                // pauseFraction is passed to the Shared interpolator, which shapes the motion
                // within each turn.
                final float pauseFraction = .66666667f;
                final long rotationDuration = 1300;
                final long startDelay = 500;
                
                RotateAnimation anim = new RotateAnimation(0, 360, 
                                                            RotateAnimation.RELATIVE_TO_SELF, 
                                                            .5f, 
                                                            RotateAnimation.RELATIVE_TO_SELF, 
                                                            .5f);
                
                anim.setRepeatCount(Animation.INFINITE);
                anim.setDuration(rotationDuration);
                anim.setStartOffset(startDelay);
                anim.setInterpolator(Shared.getEaseInOutAndPauseInterpolator(pauseFraction));
       
                icon.startAnimation(anim);
            }

            Shared.updatePopupWindow(popupWindow);
         }
        catch (Throwable tr) {
            Log.i("DailyToast", "showToast()", tr);
        }
    }

    
    /**
     * Polls every 30 ms while this toast's popup is showing. It closes the toast when it is no
     * longer the current one, or when the app reports an internal ad, the winning or gaming
     * screen, or a pause; for a blocking toast that close also counts as a cancel request. Polling
     * stops once the popup is gone, because nothing posts it again.
     */
    private Runnable checkForCoveredTask = new Runnable() {
        @Override
        public void run() {
           try 
            {
               if (DailyToast.this != toast) {
                   dismissToast(isBlocking); 
               }
               else if (SFLApp.isInternalAdShowing() ||
                   SFLApp.isWinningShowing() ||
                   SFLApp.isGamingShowing() || SFLApp.isPaused()) {
                   dismissToast(isBlocking);
               }
               else if ((popupWindow != null) && popupWindow.isShowing()) {
                   popupWindow.getContentView().postDelayed(this, 30);
               }   
            }
            catch (Throwable tr) {
            }
        }
    };
    
    
    
    
    /**
     * Sends the cancel notice before closing, and only for blocking toasts. It then marks
     * wasCancelled, clears the static field only if it still holds this instance, and dismisses
     * the popup and nulls it, so a repeat call leaves the window alone.
     */
    private synchronized void dismissToast(boolean requestCancel)
    {
        if (requestCancel && isBlocking) {
            SFLApp.onDailyToastCancelRequested();
        }
        
        try {
            if (this == toast) {
                toast = null;
            }
            
            wasCancelled = true;
            
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        } 
        catch (Throwable tr) {
        }
    }
    
    
    private void dismissToast()
    {
        dismissToast(false);
    }
    
    
    /**
     * Inverse of convertToPixel without rounding, e.g. 195 px at density 3.0 is 65 dp.
     */
    private float convertToDp(float pixel)
    {
      return pixel / density;
    }


    /**
     * Rounds to the nearest pixel, e.g. 65 dp at density 2.625 is 170.6, which gives 171.
     */
    private int convertToPixel(float dp)
    {
      return Math.round(density * dp);
    }

    
}
