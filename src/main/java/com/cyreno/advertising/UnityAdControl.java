/*
 * Connects an ad controller (AdControl2) to an engine-side listener. Calls such as interstitial,
 * rewarded, offerwall, banner, native-ad and ad-parameter requests are passed to the controller,
 * and its callbacks are sent back to the listener, moved onto the UI thread where needed. The
 * constructor creates the controller asynchronously on the UI thread. Settings requested before
 * then (logging, CCPA choices, demographic ads, rewarded activations) are recorded in fields and
 * replayed once it exists. Banners go either into a full-window RelativeLayout positioned by
 * gravity, or into a PopupWindow at pixel offsets; a detected display cutout forces the popup
 * path. A successful display arms a two-stage timeout that reports to the listener if no ad is
 * showing when it expires.
 */
package com.cyreno.advertising;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.cyreno.freecell.ParamListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the controller's activity host, its parameter listener, its event sink and, in test
 * mode, its test listener, so a single object receives every controller callback.
 */
public class UnityAdControl implements MWActivity, ParamListener, MWAdEvents, AdTestListener2 {
    /**
     * Set by the constructor before the UI-thread runnable runs, so that runnable can pass this
     * object to AdControl2.
     */
    protected static UnityAdControl instance;
    /**
     * Shared by all instances; setActivity fills it only when empty, while the constructor
     * overwrites it unconditionally.
     */
    protected static Activity activity;
    /**
     * Stays null until the constructor's UI-thread runnable runs, so public methods either check
     * for null or queue their request in a flag.
     */
    private AdControl2 adControl;
    /**
     * Receives the forwarded events; methods that check it for null skip the notification when it
     * is absent.
     */
    private UnityAdControlListener unityListener;
    private View banner;
    private String bannerPlacement;
    /**
     * Kept so the constructor runnable can apply a logging request made before the controller
     * existed.
     */
    private boolean logging;
    /**
     * Recorded so demographic ads can be enabled on a controller created after the request.
     */
    private boolean demoAds;
    /**
     * Reported through isSoundOn; the constructor sets it to true.
     */
    private boolean sounds;
    private String unityVersion;
    /**
     * Pending CCPA choices recorded while the controller is null. The constructor runnable replays
     * opt-in before opt-out, so if both were requested, opt-out is applied last.
     */
    private boolean callOptOut;
    private boolean callOptIn;
    
    /**
     * Set by each showBanner call and consumed by onBannerLoadedOnUIThread, so adBannerReady fires
     * at most once per show request; clearBanner resets it.
     */
    private boolean bannerDidShow;
    /**
     * Chooses the popup path over the layout path. setBannerExactPosition sets it, and
     * showBanner(position) also sets it whenever a cutout inset is found; that call never sets it
     * back to false.
     */
    private boolean bannerExactPosition;
    /**
     * Holds 0 to 6 for the preset corner and edge positions, or -1 when the caller supplied exact
     * x/y coordinates.
     */
    private int bannerPosition;
    /**
     * Full-window layout for the gravity path, added to the activity content once per created
     * banner.
     */
    private RelativeLayout bannerLayout;
    private RelativeLayout bannerLayoutExact;
    /**
     * Popup that hosts bannerLayoutExact on the exact-position path; it is null until a banner
     * view is obtained.
     */
    private PopupWindow bannerPopup;
    /**
     * Popup offsets in pixels, converted from dp in showBanner(x, y) or derived from the cutout
     * insets in showBanner(position).
     */
    private int bannerX;
    private int bannerY;
    /**
     * Safe-inset sizes in pixels from the display cutout; testForNotch sets them to zero when no
     * cutout data is available.
     */
    private int topNotch;
    private int bottomNotch;
    /**
     * The single native-ad request in progress. While it is non-null, requestNativeAd refuses to
     * start another; nativeDisplayAdFinished and isNativeAdError free the slot.
     */
    private ACNativeAdRequest nativeAdRequest;
    /**
     * Image bytes for the current native ad; the download thread in loadNativeImages may fill them
     * after that method returns.
     */
    private MWByteArrayBuffer nativeIconImage;
    private MWByteArrayBuffer nativePrivacyImage;
    /**
     * Queued activation flags for requests made before the controller existed, replayed by the
     * constructor runnable.
     */
    private boolean needActivateReward;
    /**
     * Set once the listener has been told the ad params are ready, so the delayed readiness check
     * does not notify it again.
     */
    private boolean adparamsReadyCalled;
    private boolean needActivateRewardTier;
    /**
     * Tier names queued in call order while the controller is null; duplicates and null names are
     * kept.
     */
    private ArrayList<String> tiersToActivate;
    /**
     * Status from the last adRewarded call, kept in a field so the runnable posted to the UI
     * thread can read it.
     */
    private int rewardedErrorCode;

    /**
     * Only the first non-null activity is stored this way; a later constructor call still replaces
     * it.
     */
    public static void setActivity( Activity act ) {
        if( activity == null ) {
            activity = act;
        }
    }

    public UnityAdControl() {

    }
  
    /**
     * Returns after the controller is created or after ten 50 ms sleeps (about half a second),
     * whichever comes first. Callers must therefore be ready for adControl to still be null. When
     * called on the UI thread, runOnUiThread runs the block immediately, so the wait loop exits at
     * once.
     */
    public UnityAdControl( Activity act, UnityAdControlListener unityListener, final String paramsName, final boolean test,
                           final boolean consentObtained, final boolean subjectToGDPR, String unityVers ) {
        activity = act;
        this.unityListener = unityListener;
        instance = this;
        bannerDidShow = false;
        sounds = true;
        unityVersion = unityVers;

        act.runOnUiThread( new Runnable() {
            public void run() {
                // The shared parameter object is created before the controller so the controller
                // can use it.
                MWAdNetController.adParams = new AdParams2( activity, paramsName, true );
                adparamsReadyCalled = false;
                // Test mode passes this object as the test listener; otherwise that argument is
                // null.
                if( test ) {
                    adControl = new AdControl2( instance, paramsName, instance, consentObtained, subjectToGDPR );
                } else {
                    adControl = new AdControl2( instance, paramsName, null, consentObtained, subjectToGDPR );
                }
                adControl.setUnity( true, unityVersion );
                // Replays a logging request recorded while the controller did not exist.
                if( logging ) {
                	adControl.setLogging( logging );
                }
                
                // Replays queued CCPA choices; any failure here is swallowed so the rest of the
                // setup still runs.
                try {
	                if( callOptIn ) {
	                    adControl.optInCCPA();
	                }
	                
	                if( callOptOut ) {
	                    adControl.optOutCCPA();
	                }
                } catch( Throwable th ) {
                    
                }
                if( demoAds ) {
                    adControl.allowDemographicAds();
                }
                // Registering as a parameter listener routes later parameter changes to
                // paramsChanged.
                adControl.getAdParams().addListener( instance );
                // Posts a single check 250 ms later; if the params are ready by then and the
                // listener has not yet been told, a notification is scheduled.
                adControl.getController().handler.postDelayed( adparamsReadyCheck, 250L );
                
                adControl.setAudioManager( (AudioManager)activity.getSystemService( Context.AUDIO_SERVICE ) );

                // Replays an activateRewardedAd() call that arrived before the controller was
                // created.
                if( needActivateReward ) {
                    activateRewardedAd();
                }
                // Replays tier activations in the order they were queued, then clears the list so
                // they are not repeated.
                if( needActivateRewardTier && tiersToActivate != null ) {
                    try {
                        for( String name : tiersToActivate ) {
                            activateRewardedAd( name );
                        }
                    } catch( Throwable th ) {
                        th.printStackTrace();
                    }
                    tiersToActivate.clear();
                }
            }
        } );

        // wait briefly for the UI thread to create AdControl2
        int count = 0;
        // Polls the field written by the UI-thread runnable; with count capped at 10, the longest
        // wait is about 500 ms.
        while( adControl == null && count < 10 ) {
            count++;
            try {
                Thread.sleep( 50 );
            } catch( Throwable th ) {}
        }
    }

    /**
     * Does nothing when the controller has not been created yet; the request is not queued.
     */
    public void revokeConsent() {
        if( adControl != null ) {
            adControl.revokeConsent();
        }
    }

    /**
     * Sets adparamsReadyCalled only when a listener exists. Without one, a later readiness check
     * can schedule the notification again.
     */
    void notifyUnityReady() {
        if( logging ) {
            Log.i( "UnityAdControl", "notifyUnityReady" );
        }
        if( unityListener != null ) {
            adparamsReadyCalled = true;
            unityListener.adParamsReady();
        }
    }
    
    /**
     * The notification is delayed 20 ms on the controller's handler. Because NotifyUnityReadyTask
     * removes its other pending copies when it runs, several changes posted close together produce
     * one notification.
     */
    @Override
    public void paramsChanged() {
        adControl.getController().handler.postDelayed( NotifyUnityReadyTask, 20 );
    }
    
    /**
     * Runs once on the controller handler; it skips scheduling when a notification has already
     * been delivered.
     */
    private Runnable adparamsReadyCheck = new Runnable() {
        public void run() {
            try {
                adControl.getController().handler.removeCallbacks( adparamsReadyCheck );
                if( adControl.getAdParams().ready && !adparamsReadyCalled ) {
                    adControl.getController().handler.postDelayed( NotifyUnityReadyTask, 25 );
                }
            } catch( Throwable th ) {
                th.printStackTrace();
            }
        }
    };
    
    /**
     * Runs on the controller's handler, clears duplicate posts of itself, and then moves to the UI
     * thread, where the listener is called.
     */
    private Runnable NotifyUnityReadyTask = new Runnable() {
        public void run() {
            try {
                adControl.getController().handler.removeCallbacks( NotifyUnityReadyTask );
            } catch( Throwable th ) {}
            
            activity.runOnUiThread( new Runnable() {
                public void run() {
                    notifyUnityReady();
                }
            } );
        }
    };
    
    /**
     * Ignored, and not queued, while the controller or its params are missing.
     */
    public void setListenerTimeout( int time ) {
        if( adControl != null ) {
            AdParams2 ap = adControl.getAdParams();
            if( ap != null ) {
                ap.setListenerTimeout( time );
            }
        }
    }
  
    /**
     * Applied immediately if the controller exists and also stored, so the constructor runnable
     * can replay it.
     */
    public void setLogging( boolean logging ) {
        if( adControl != null ) {
        	adControl.setLogging( logging );
        }
        this.logging = logging;
    }
  
    /**
     * Returns a fixed message instead of null while the controller is missing.
     */
    public String getCachedAdInfo() {
        if( adControl != null ) {
            return adControl.getCachedAdInfo();
        }
        return "AdControl not initialized";
    }

    /**
     * Cancels both timeout stages; each removal is wrapped in its own try block so a failure in
     * one does not skip the other.
     */
    private void clearDisplayTimeout() {
        try {
            adControl.getController().handler.removeCallbacks( displayTimeoutTask1 );
        } catch( Throwable t ) {
        }
        try {
            adControl.getController().handler.removeCallbacks( displayTimeoutTask2 );
        } catch( Throwable t ) {
        }
    }

    /**
     * The configured timeout is split into two halves. For 4000 ms, stage one runs at 2000 ms and
     * stage two 2000 ms later. Integer division drops the odd millisecond, so 3001 gives 1500 +
     * 1500. Values under 1000 disable the timeout, as does a missing listener.
     */
    private void setupDisplayTimeout() {
        if( unityListener == null ) {
            return;
        }
        // timeouts under one second are disabled
        int timeout = adControl.getController().unityDisplayTimeout;
        if( timeout < 1000 ) {
            return;
        }
        try {
            adControl.getController().handler.postDelayed( displayTimeoutTask1, timeout / 2 );
        } catch( Throwable t ) {
        }
    }

    /**
     * First half of the timeout. If an ad is already displaying, the chain stops here; otherwise
     * the second half is scheduled.
     */
    private Runnable displayTimeoutTask1 = new Runnable() {
        public void run() {
            clearDisplayTimeout();
            if( adControl.isAdDisplaying() ) {
                return;
            }
            try {
                adControl.getController().handler.postDelayed( displayTimeoutTask2, adControl.getController().unityDisplayTimeout / 2 );
            } catch( Throwable t ) {
            }
        }
    };

    /**
     * Second half of the timeout. It notifies the listener on the UI thread only if no ad started
     * displaying during the whole period.
     */
    private Runnable displayTimeoutTask2 = new Runnable() {
        public void run() {
            clearDisplayTimeout();
            // if listener is not set, no need to call unity listener
            if( unityListener == null ) {
                return;
            }
            if( adControl.isAdDisplaying() ) {
                return;
            }
            activity.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    unityListener.adDisplayTimeout();
                }
            } );
        }
    };

    /**
     * Maps positions 0 to 6 to gravity flags on the full-window layout; any other value falls back
     * to top-left.
     */
    private void setBannerGravity( int position ) {
        switch( position ) {
            case 0: // LEFT TOP
                bannerLayout.setGravity( Gravity.LEFT | Gravity.TOP );
                break;
            case 1: // CENTER TOP
                bannerLayout.setGravity( Gravity.CENTER_HORIZONTAL | Gravity.TOP );
                break;
            case 2: // RIGHT TOP
                bannerLayout.setGravity( Gravity.RIGHT | Gravity.TOP );
                break;
            case 3: // CENTER
                bannerLayout.setGravity( Gravity.CENTER );
                break;
            case 4: // LEFT BOTTOM
                bannerLayout.setGravity( Gravity.LEFT | Gravity.BOTTOM );
                break;
            case 5: // CENTER BOTTOM
                bannerLayout.setGravity( Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM );
                break;
            case 6: // RIGHT BOTTOM
                bannerLayout.setGravity( Gravity.RIGHT | Gravity.BOTTOM );
                break;
            default:
                bannerLayout.setGravity( Gravity.LEFT | Gravity.TOP );
                break;
        }
    }
    
    /**
     * The banner view is fetched and attached only when none exists yet; later calls just reapply
     * the gravity. If getBanner returns null, nothing is attached and the next call tries again.
     */
    private void showBannerOnUIThread() {
        activity.runOnUiThread( new Runnable() {
            public void run() {
                try {
                    if( banner == null ) {
                        banner = adControl.getBanner( activity, bannerPlacement );
                        if( banner != null ) {
                            bannerLayout = new RelativeLayout( getActivity() );
                            setBannerGravity( bannerPosition );
                            bannerLayout.addView( banner );
                            // The layout fills the whole content area, so its gravity decides
                            // where the banner appears inside the window.
                            activity.addContentView( bannerLayout, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT ) );
                            bannerLayout.setVisibility( View.VISIBLE );
                        }
                    } else {
                        setBannerGravity( bannerPosition );
                    }
                } catch( Throwable th ) {
                    // ignore
                }
            }
        } );
    }
    
    /**
     * Wraps the UI-thread call so an exception during scheduling is logged rather than passed to
     * the caller.
     */
    private void handleShowBanner() {
        try {
            showBannerOnUIThread();
        } catch( Throwable th ) {
            th.printStackTrace();
        }
    }

    /**
     * Converts using the display density and truncates; at density 2.0, 320 dp becomes 640 px, and
     * at 1.5, 25 dp (37.5) becomes 37.
     */
    private int convertDipToPx( Context context, int dp ) {
        return (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().
                getDisplayMetrics() );
    }

    /**
     * The method is looked up and invoked by reflection; any failure, such as the method being
     * absent, is ignored and the popup keeps its default type.
     */
    public static void setPopUpWindowLayoutType( PopupWindow popupWindow, int type ) {
        try {
            Method method = PopupWindow.class.getDeclaredMethod( "setWindowLayoutType", int.class );
            method.setAccessible( true );
            method.invoke( popupWindow, type );
        } catch( Throwable th ) {
            // ignore
        }
    }

    /**
     * On the first call, the banner is wrapped in a popup of fixed dp size: 728x90 when the
     * controller reports a tablet, otherwise 320x50. Later calls only move the existing popup; the
     * -1 width and height passed to update keep its current size.
     */
    private void showBannerExactOnUIThread() {
        activity.runOnUiThread( new Runnable() {
            public void run() {
                try {
                    if( banner == null ) {
                        banner = adControl.getBanner( activity, bannerPlacement );
                        if( banner != null ) {
                            bannerLayoutExact = new RelativeLayout( activity );
                            bannerLayoutExact.setGravity( getGravityFromPosition( bannerPosition ) );
                            bannerLayoutExact.addView( banner );
                            if( MWAdNetController.tablet ) {
                                bannerPopup = new PopupWindow( bannerLayoutExact, convertDipToPx( activity, 728 ),
                                        convertDipToPx( activity, 90 ) );
                            } else {
                                bannerPopup = new PopupWindow( bannerLayoutExact, convertDipToPx( activity, 320 ),
                                        convertDipToPx( activity, 50 ) );
                            }
                            
                            // Passes the activity window's layout flag bits to the popup content
                            // as its system UI visibility value.
                            int attributes = activity.getWindow().getAttributes().flags;
                            bannerPopup.getContentView().setSystemUiVisibility( attributes );
                            
                            setPopUpWindowLayoutType( bannerPopup, 1002 );
                            
                            // For position -1, getGravityFromPosition returns 0, so bannerX and
                            // bannerY are applied as offsets with no alignment flags.
                            bannerPopup.showAtLocation( activity.getWindow().getDecorView().getRootView(), getGravityFromPosition( bannerPosition ), bannerX, bannerY );
                        }
                    } else {
                        if( bannerPopup != null ) {
                            bannerPopup.update( bannerX, bannerY, -1, -1, true );
                        }
                    }
                } catch( Throwable th ) {
                    th.printStackTrace();
                }
            }
        } );
    }

    /**
     * Wraps the UI-thread call so an exception during scheduling is logged rather than passed to
     * the caller.
     */
    private void handleShowBannerExact() {
        try {
            showBannerExactOnUIThread();
        } catch( Throwable th ) {
            th.printStackTrace();
        }
    }

    /**
     * Resets both insets first, so older SDK levels, missing insets (for example before the decor
     * view is attached) or a missing cutout all leave them at zero.
     */
    @SuppressLint("NewApi")
    private void testForNotch() {
        topNotch = 0;
        bottomNotch = 0;
        int SDK_INT = Build.VERSION.SDK_INT;
        
        try {
            if( SDK_INT >= Build.VERSION_CODES.P ) {
                WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
                if( insets == null ) {
                    if( logging ) {
                        Log.i( "UnityAdControl", "WindowInsets is null" );
                    }
                } else {
                    DisplayCutout dc = insets.getDisplayCutout();
                    if( dc == null ) {
                        if( logging ) {
                            Log.i( "UnityAdControl", "DisplayCutout is null" );
                        }
                    }
                    if( dc != null ) {
                        topNotch = dc.getSafeInsetTop();
                        bottomNotch = dc.getSafeInsetBottom();
                    }
                }
            }
        } catch( Throwable th ) {
            th.printStackTrace();
        }
    }
    
    /**
     * Same as the three-argument form with no placement.
     */
    public void showBanner( int x, int y ) {
        showBanner( x, y, null );
    }
    
    /**
     * Rejected with an error log unless exact positioning was enabled first. The coordinates are
     * in dp and are converted to pixels; at density 3, x = 10 becomes bannerX = 30. bannerPosition
     * is set to -1 so the popup gets no gravity.
     */
    public void showBanner( int x, int y, String placement ) {
        if( logging ) {
            Log.i( "UnityAdControl", "showBanner(" + x + "," + y + ")" );
        }
        
        if( !bannerExactPosition ) {
            Log.e( "UnityAdControl", "must call setBannerExactPosition first" );
            return;
        }
        
        bannerPlacement = placement;
        
        bannerDidShow = true;
        bannerX = convertDipToPx( activity, x );
        bannerY = convertDipToPx( activity, y );
        bannerPosition = -1;
        
        activity.runOnUiThread( new Runnable() {
            public void run() {
                handleShowBannerExact();
            }
        } );
    }
    
    /**
     * Must be set to true before showBanner(x, y) will do anything.
     */
    public void setBannerExactPosition( boolean exact ) {
        bannerExactPosition = exact;
    }
    
    /**
     * Same as the two-argument form with no placement.
     */
    public void showBanner( int position ) {
        showBanner( position, null );
    }
    
    /**
     * Checks for a display cutout on every call. Any nonzero inset switches permanently to the
     * popup path, so the banner can be offset past the cutout.
     */
    public void showBanner( int position, String placement ) {
        try {
            if( logging ) {
            	Log.i( "UnityAdControl", "showBanner(" + position + ")" );
            }
            
            bannerPlacement = placement;
            
            testForNotch();
            if( topNotch > 0 || bottomNotch > 0 ) {
                bannerExactPosition = true;
            }
            bannerDidShow = true;
            bannerPosition = position;
            if( bannerExactPosition ) {
                activity.runOnUiThread( new Runnable() {
                    public void run() {
                        // Top positions 0 to 2 use the top inset as the y offset, bottom positions
                        // 4 to 6 use the negated bottom inset, and centre or other values use 0.
                        // For example, topNotch 80 at position 1 gives bannerY 80, and bottomNotch
                        // 40 at position 5 gives bannerY -40.
                        bannerX = 0;
                        if( bannerPosition >= 0 && bannerPosition <= 2 ) {
                            bannerY = topNotch;
                        } else if( bannerPosition >= 4 && bannerPosition <= 6 ) {
                            bannerY = -bottomNotch;
                        } else {
                            bannerY = 0;
                        }
                        
                        handleShowBannerExact();
                    }
                } );
            } else {
                activity.runOnUiThread( new Runnable() {
                    public void run() {
                        handleShowBanner();
                    }
                } );
            }
        } catch( Throwable th ) {
            th.printStackTrace();
        }
    }

    /**
     * The mode check uses the current bannerExactPosition, so views are removed from the layout
     * type of the active path. All four fields are set to null even if removal threw, so the next
     * show builds a fresh banner.
     */
    private void handleClearBanner() {
        try {
            if( bannerPopup != null ) {
                bannerPopup.dismiss();
            }
            adControl.clearBanner();
            if( bannerExactPosition ) {
                if( bannerLayoutExact != null ) {
                    if( banner != null ) {
                        bannerLayoutExact.removeView( banner );
                    }
                    ViewGroup vg = (ViewGroup)bannerLayoutExact.getParent();
                    if( vg != null ) {
                        vg.removeView( bannerLayoutExact );
                    }
                }
            } else {
                if( bannerLayout != null ) {
                    if( banner != null ) {
                        bannerLayout.removeView( banner );
                    }
                    ViewGroup vg = (ViewGroup)bannerLayout.getParent();
                    if( vg != null ) {
                        vg.removeView( bannerLayout );
                    }
                }
            }
        } catch( Throwable th ) {
            th.printStackTrace();
        }
        bannerLayout = null;
        banner = null;
        bannerPopup = null;
        bannerLayoutExact = null;
    }
    
    /**
     * bannerDidShow is reset inside the UI runnable, next to the teardown, so a load callback
     * queued earlier does not report a banner that was cleared.
     */
    public void clearBanner() {
         try {
             if( logging ) {
                 Log.i( "UnityAdControl", "clearBanner" );
             }
             activity.runOnUiThread( new Runnable() {
                 public void run() {
                     bannerDidShow = false;
                     handleClearBanner();
                 }
             } );
        } catch( Throwable th ) {
            th.printStackTrace();
        }
    }

    /**
     * Reads the density from the default display's metrics; for example, 2.0 means one dp equals
     * two pixels.
     */
    private float getScreenDensity() {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.density;
    }

    /**
     * Reports readiness only for a banner requested since the last report or clear; the flag is
     * reset before the listener call, so repeated loads after that point stay silent.
     */
    private void onBannerLoadedOnUIThread() {
        activity.runOnUiThread( new Runnable() {
            public void run() {
                if( unityListener != null && bannerDidShow == true ) {
                    bannerDidShow = false;
                    unityListener.adBannerReady();
                }
            }
        } );
    }

    /**
     * Moves the load event onto the UI thread before the listener is told.
     */
    protected void onBannerLoaded() {
        onBannerLoadedOnUIThread();
    }

    protected void onBannerFailed() {
        // do nothing
    }
   
    /**
     * Returns false while the controller is not created.
     */
    public boolean isInterstitialReady() {
        if( adControl == null ) {
            return false;
        }
        return adControl.isInterstitialReady();
    }
   
    /**
     * Returns false both while the controller is missing and when the controller call throws.
     */
    public boolean isOfferwallAvailable() {
        try {
            if( adControl == null ) {
                return false;
            }
            return adControl.isOfferwallAvailable();
        } catch( Throwable th ) {
            th.printStackTrace();
            return false;
        }
    }
  
    /**
     * Returns false while the controller is missing or if the controller call throws.
     */
    public boolean displayOfferwall() {
        try {
            if( logging ) {
                Log.i( "UnityAdControl", "displayOfferwall " );
            }
            if( adControl == null ) {
                return false;
            }
            return adControl.displayOfferwall();
        } catch( Throwable th ) {
            th.printStackTrace();
            return false;
        }
    }
  
    /**
     * Same as displayAd(String) with no placement.
     */
    public boolean displayAd() {
    	return displayAd( null );
    }
    
    /**
     * The display timeout is armed only when the controller accepts the display; errors are logged
     * and reported as false.
     */
    public boolean displayAd( String placement ) {
        try {
            if( logging ) {
                Log.i( "UnityAdControl", "displayAd" );
            }
            if( adControl == null ) {
                return false;
            }
            
            boolean status = adControl.displayAd( placement );
            if( status ) {
                setupDisplayTimeout();
            }
            return status;
        } catch( Throwable th ) {
            th.printStackTrace();
            return false;
        }
    }

    /**
     * Same as displayAdTime(int, String) with no placement.
     */
    public boolean displayAdTime( int interval ) {
    	return displayAdTime( interval, null );
    }
    
    /**
     * Like displayAd, but passes the caller's interval to the controller; the timeout is armed
     * only when the controller returns true.
     */
    public boolean displayAdTime( int interval, String placement ) {
        try {
            if( logging ) {
                Log.i( "UnityAdControl", "displayAdTime(" + interval + ")" );
            }
            if( adControl == null ) {
                return false;
            }
            boolean status = adControl.displayAdTime( interval, placement );
            if( status ) {
                setupDisplayTimeout();
            }
            return status;
        } catch( Throwable th ) {
            th.printStackTrace();
            return false;
        }
    }

    /**
     * Same as displayRewardedAd(String) with no placement.
     */
    public boolean displayRewardedAd() {
    	return displayRewardedAd( null );
    }
    
    /**
     * Arms the display timeout on success; unlike displayAd, exceptions from the controller are
     * passed to the caller.
     */
    public boolean displayRewardedAd( String placement ) {
        if( logging ) {
            Log.i( "UnityAdControl", "displayRewardedAd" );
        }
        if( adControl == null ) {
            return false;
        }
        boolean status = adControl.displayRewardedAd( placement );
        if( status ) {
            setupDisplayTimeout();
        }
        return status;
    }
  
    /**
     * These getters return an empty string, or false, while the controller has not been created.
     */
    public String getLastRewardedAdNetworkName() {
        if( adControl == null ) {
            return "";
        }
        return adControl.getLastRewardedAdNetworkName();
    }

    public String getLastRewardedAdSourceName() {
        if( adControl == null ) {
            return "";
        }
        return adControl.getLastRewardedAdSourceName();
    }
    
    public boolean getLastRewardedAdClicked() {
        if( adControl == null ) {
            return false;
        }
        return adControl.getLastRewardedAdClicked();
    }

    public String getLastDisplayAdNetworkName() {
        if( adControl == null ) {
            return "";
        }
        return adControl.getLastDisplayAdNetworkName();
    }
    
    /**
     * Returns false until the controller exists; the tier-name overload below does the same.
     */
    public boolean isRewardedAdAvailable() {
        if( adControl == null ) {
            return false;
        }
        return adControl.isRewardedAdAvailable();
    }

    public boolean isRewardedAdAvailable( String tierName ) {
        if( adControl == null ) {
            return false;
        }
        return adControl.isRewardedAdAvailable( tierName );
    }
    
    /**
     * Before the controller exists, the request is only flagged; the constructor runnable performs
     * it after creation.
     */
    public void activateRewardedAd() {
        if( logging ) {
            Log.i( "UnityAdControl", "activateRewardedAd" );
        }
        if( adControl == null ) {
            needActivateReward = true;
            return;
        }
        adControl.activateRewardedAd();
    }

    /**
     * Returns false while the controller is missing.
     */
    public boolean isAdDisplaying() {
        if( adControl == null ) {
            return false;
        }
        return adControl.isAdDisplaying();
    }
  
    public boolean isTimeForAd() {
        if( adControl == null ) {
            return false;
        }
        return adControl.isTimeForAd();
    }
  
    /**
     * Returns an empty string while the controller is missing.
     */
    public String getLastAdNets() {
        if( adControl == null ) {
            return "";
        }
        return adControl.getLastAdNets();
    }
  
    /**
     * A null result from the controller is returned as an empty string.
     */
    public String getGender() {
        String s = adControl.getGender();
        if( s == null ) {
            return "";
        }
        return s;
    }
  
    /**
     * Applied now if possible and also stored, so a controller created later gets it through the
     * constructor runnable.
     */
    public void allowDemographicAds() {
        if( adControl != null ) {
            adControl.allowDemographicAds();
        }
        demoAds = true;
    }
  
    /**
     * A null result from the controller is returned as an empty string.
     */
    public String getAgeRange() {
        String s = adControl.getAgeRange();
        if( s == null ) {
            return "";
        }
        return s;
    }
    
    /**
     * Returns an empty string until the controller is ready or when it has no sources; otherwise
     * it returns a JSON object such as {"arraydata":["a","b"]}.
     */
    public String getSourceNames() {
        if( !adControl.getController().ready ) {
            return "";
        }
        ArrayList<String> sources = adControl.getController().getSourceNames();
        if( sources == null || sources.size() == 0 ) {
            return "";
        }
        return convertArrayToJSON( sources ).toString();
    }

    /**
     * On the main thread, the controller's result is returned directly. On any other thread, the
     * request is posted and true is returned at once; a failure is then reported through
     * requestError.
     */
    public boolean requestAdFromSource( final String source ) {
        // already on the UI thread: request directly and return the result
        if( Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId() ) {
            return adControl.getController().requestAdFromSource( source );
        }
        activity.runOnUiThread( new Runnable() {
            public void run() {
                if( !adControl.getController().requestAdFromSource( source ) ) {
                    unityListener.requestError();
                }
            }
        } );
        return true;
    }
    
    /**
     * Builds a multi-line text report with the params status, country, network name, SDK version,
     * response time in milliseconds, extra params and, if present, the ad response.
     */
    public String getAdSourceInfo( final String source ) {
        String version = adControl.getSDKVersionFromSource( source );
        String data = adControl.getController().getExtInfoFromSource( source );
        long responseTime = adControl.getController().getResponseTimeFromSource( source );
        String adResponse = adControl.getController().getAdResponseInfoFromSource( source );
        if( adResponse == null ) {
            adResponse = "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append( "AdParams from " ).append( adControl.getAdParams().status );
        sb.append( "\nCountry: " ).append( adControl.getAdParams().getCountry() );
        sb.append( "\n\nNetwork: " ).append( adControl.getController().getNetName( source ) );
        sb.append( "\nSDK Version: " ).append( version );
        sb.append( "\nResponse time milliseconds: " ).append( responseTime );
        sb.append( "\nParams:\n" ).append( data );
        sb.append( "\n\n" ).append( adResponse );
        String response = sb.toString();
        return response;
    }

    /**
     * Calls the controller directly; there is no null check or thread change.
     */
    public boolean displayAdFromSource( String source ) {
        return adControl.getController().displayAdFromSource( source );
    }

    /**
     * Joins up to three messages (params parse error, config error, critical error) with blank
     * lines between them, or returns an empty string when there are none.
     */
    public String getAdcontrolError() {
        StringBuilder sb = new StringBuilder();
        if( adControl.getAdParams().parseError ) {
            sb.append( "A JSON parsing error occured while parsing the adparams." );
        }
        if( adControl.getController().configError != null ) {
            if( sb.length() > 0 ) {
                sb.append( "\n\n" );
            }
            sb.append( adControl.getController().configError );
        }
        if( adControl.getController().criticalError != null ) {
            if( sb.length() > 0 ) {
                sb.append( "\n\n" );
            }
            sb.append( adControl.getController().criticalError );
        }
        if( sb.length() == 0 ) {
            return "";
        }
        return sb.toString();
    }

    /**
     * Reads the whole response byte by byte into a growable buffer. It returns null on any
     * failure, after first setting the error flag of the request, if one is still present.
     */
    private MWByteArrayBuffer downloadFromURL ( String fileName ) {
        // All network failures fall through to the code after the catch, which marks the native
        // request as failed.
        URL url;
        URLConnection  urlConn = null;
        InputStream inputStream = null;
        BufferedInputStream bufferedInputStream  = null;
  
        try {
            // Open a connection to that URL.
            url = new URL( fileName );

            urlConn = url.openConnection();
            urlConn.setUseCaches( false );
          
            // Define InputStreams to read from the URLConnection.
            inputStream = urlConn.getInputStream();
            bufferedInputStream = new BufferedInputStream( inputStream );

            MWByteArrayBuffer buffer = new MWByteArrayBuffer( 1024 );
            int current = 0;
            // Reads one byte at a time from the buffered stream and appends each byte to a buffer
            // that starts at 1024 bytes.
            while( ( current = bufferedInputStream.read() ) != -1 ) {
                buffer.append( (byte)current );
            }
            try {
                bufferedInputStream.close();
                inputStream.close();
            } catch( Throwable th ) {
                // ignore
            }
            return buffer;
        } catch( Throwable th ) {
            th.printStackTrace();
        }
        // Copies the field to a local first, so a request cleared by another thread between the
        // check and the write is not dereferenced as null.
        ACNativeAdRequest request = nativeAdRequest;
        if( request != null ) {
            request.error = true;
        }
        return null;
    }

    /**
     * Holds one embedded Base64 image; it is decoded to a Bitmap on the first getBitmap call and
     * that Bitmap is cached in the constant.
     */
    private static enum Drawables {
        NATIVE_PRIVACY_INFORMATION_ICON( "iVBORw0KGgoAAAANSUhEUgAAADwAAAA8CAYAAAA6/NlyAAAAAXNSR0IArs4c6QAAC6lJREFUaAXlWwlYVNcVfu+xyTAgiuKggDIM4C5aFwLyCUlE4xJcYjRaa2PbxGjVamo3o4lGm0Vr1ZiYJv2SNokKglbjlyZiEmjjglIDLqhRGBZZpiqoSIAZYKb3H/PI+ObcYcBB08/n5/feO+fcc/4z9757z73nIAoddA0YMMNT8CoLtQjNQZIgdLOYhQBBMKsFUfISBIvnbbOiSbCYjYIg1YqSUGUWhGui4FYpGINL8/PTTB0BTXSl0gEJCWrpZt2gZsHcTxTEXhaLxa09+kVRbLYIlnI3QTpv7qw6k5+VVdsePVQblzgcHR3Tp1EwxwqiRcecZB3quos5bxYsYoGHIB3Ny8suvlvNd+Xw4JEjw8yN5kSzRQi9WyDOtJdEoVTykDJPnzhR5Iw8JdMuh+Pi4nxv1BnHWSzCQEppR9NEUTjrr/I6eOTIkVtttdVmh6OjR0WYBPMTbOJhk8/9vESjpyCl5+Udv9QWFG1yeGD0iFj2QY1lBpxq56tWu82YPi181IgfhQVpNAFd2T/vTp06eXh4WH+sxsZGY31DQ0N1VXVVpcFQdTznZFHanr2Ft2prm510gk0Y4qGzeTlHnZR3DnhCQoL7tZq6yWazeUhrijUajdecWTOiHoqJ6avTanUeHu4erbWx5Tc2NZkKCvWFx7KzL+xISfvGYDCwZcvxJUnSqW5+qgNZWVlNjiWd6KnBg5N8mqUbT1kEc7AjZX5+fu4rf/PrmKSxj4z29PR0yXA3mUzGjENfHF7/+sbsmpoah86IglTmZvbfdfp0xreOcDocmujZqzfqfurIWTc3N/H5Xy2Onj4lOUGtVvs5MtZeXm1tbc2effuz/rT5jbzmZrZEcy443d1f9TdHPe0wMFB3DUy2WMyRHP2CTheuTvnw/bnxcbEjXNWrlC3ojh48OCp58sTwY8dPXKquvs6Jwix+9aamzlcqyy9QekDjOmydoCyWOF7DcUmPBm3btHFeQEBAd56Mq+m+vr5+kyeMH3i5vLyksFBPRl8s8NH00PQyXTFUXKbsk0P69tLTPJs1IPmLFz434OdP/yTZ3b31CcloNNaf/+bipa9zcwtLS8tullwuu8XmJCvYcG24undIsG9oaHDnYUOHhveLiozw8vLypoDa0pqamhr/+v4H+994a3u+Ld3mmQXrbjupJcvOIQQV1781/ZK3zsLZBb+Yz9Zhxxfz8UJq2p7je/d/XMKWH+53Z6uFLVfitOTHe8+cMX0U872vLY96fvvd99L5TovGLj6e25TBid2Q9uvW43GmvCdlAMP4t88vm8WWAbt2snxZefnl1zZu2rNm/atH88+dv8GWMpnV6h2yaJOavie/oqJCz5zuxmb/zryG0UMGRRSVlBRwhre7sanZ76qh4pxt+zuAW2PjZkuSrYD8jAkK3yyLG1QyzfbOvh0z682Mnz278MCFi5dqbHnteYaOj3am5Go0PYz9oqK0bBNhNxrxw8c9FBOR9dXhs5yJLDAoNLjkv+XlN2QMdzjcPTBoGht7dr8olh7MxrwJiq2XDRv/vDl1y7btZ2TFrrpn/uvfZbdu1ZSPHDE8kuFwV+rFDD4mPi50Z8ruPPajK9lsC27pyiawXJnR4jC2eE2CeYzMsL2vWL50KJYeW5r8DGeXLFvx3oF/flYm01x9P30m//q5cxcusqBmEOU0Zm+VyvvmkWPZBqVtdGAvTWixwVBm7eWWvat1P6uUZu+IoBBUECwBw3jTlq3pXx09epXiu5IGG7AFm5ReYARWimfrm7WHcVIhGE0TmbDdd7L2xRdiBw7o349ShG+2I4YxZQs09DT7pk39+/bVKWUwtDWBgY2ff5lZquSxr79LYN/Ik1eLi03WHsaxDPvlWnpbboCNQNIjD4+W323vmI1Xr1mXbUu7F8+wCduULcTxwKzkwTf4CLrVSZxBKYXwjl0PL2Tc/pd3D1FtHNHiY2O7p6fsePLE4azl+I9n0By1oXg828AKzFQb2UcJp4s4cKOEsMWj6Agq9h34hPyVKXnQ5s2do3tz66ZnWDTVz8fHxxf/8QwaeLx2FB22gYHi8TDDR/gqWY9SidNFbN6xn6WUIoKi6DxaYGCg18IFzyRTMyxo4EGG156i8zAAM7Ar27Bh7QZfJZwbK5l4x0kFtXlHbIxwkWrDo00cPy5UrVKpeXzwIMPjU3RgABYlD5iBXUnHu/WMnH3E3SgmjmUoOjYCzsbGcvtwbRhpQ+bj7oyMrTwwAIstTX7mYYev0u2MgCz6/Z3NdiRI7Hq+l3LuqVBfdK01SWdklDp4WHjY4StzmqU/iCsgoGtXgixgi0fRHdE++exgaW1dXS1PBjzI8Pg8Og8LDzt8ZYd+yPXYXzhdtKcKAvazFN0R7cqVK8a33n5nPzuesTuXAg08yDjSQfF4WHjY4SsLxeTE1p0q5aPUO6mCUFhQ0GaHoePvH+4o0BcWvbN0yaLE0OBe1gPB0rLysi1b38xsb2jKw8LDDl+Zw2272rK/VWqGY+z/biW9ve/twcK+YZayJC42C5JDLCysjw8hfl9IWm0YOf/wsMNX6XZ+1h4vMgL2VEEICQ4hjVCyHU1jXwb54/Oww1c2pCU2e5r9leCqqqqru/j7283UOl0YaGVKeWfevb29pQ2vrE8cOXyYNYNx4j9fn1rx+5WZ9fX15JavNZ3fYbETQ+rGjmglSLUSMu8Uk6U4yLVz+LBhZBRD6VDS4GzimPjRciyNZ9CUcs6+87AgT0XpgK8S+2lJx5DYohqxs612Oyz3rK1eimbLd/TMw8LDDl9ZjpnVVBBX+j/26RsbmxqVLJW3t8+0qcltintlHehZ+Vm+UzSZ5+gODMCilEEyDhlIJR3v8FVCAQlqKpQCSF4V6PUFSjre582ZHU/R7yWNhwGZRyrdavWR+SqhWgYFJBRYpCwpui5cqxv7aKKG4t0LGmwDA2WLhxk+wle2DiPBJJ2nGiM/i5QlxVu+ePE4di5MsTqUBpvLFy8ZTxkBVmCmeLKPVsQoDWJdbrc0IBmd8cWXhykFoaEhfV5Zt4Y876LkXUWDTZaL6k3pQy6ZSqDDN/iINlaHrXVQrDSIUrL+1Q3ZLD9Lxs8TxiUlTpk8MYRq1xE02IJNSjdyyEicUzyUPcm1Xi1jEnVQlDAmL5aMzqR4bHhJL77wh9mTJjxGnolRbdpLgw3Ygk1KBxLmvCoBW99aGqPoC3VQlDJk3isqK8noip0Udlr30qq5U5MndVhPQzdswBaFD9iAkeLBJ9uCthaHIYyiL6oRygyeW7IsFcOG4mM7tnb1qnmv/fHleHYoJ1Iy7aFBF3RCN2/LB0zAxiuFUPp0h8OocEPRFwWuoKCwdvXL61OQjKb4bKS5TXps/MOffrz3aVcsWdDBdM2HTuimbAILMAEbxYcvyqo9d6UgKtxYQjyCSogfzPi8MlIXsd9RQrxXz54hmze8/mxRcbGeZfSO7ExN0yttOHqfPXOGdvasJ+PC+vTROpIDD1UAwETLiUZ/ledBJY8cfq4seaivb6jTF+mLck+d0f/4qZmTlQDw/tGu1ANDhwxi21ttmLc3nX+2befSkgdZ8XdVd2RyHDKoBli7auWsjipVknEo7/hmMYz5PYu1VszgVeeR3waMoAqmR8/gLuzEngwhUWaAzDuS0cjPKoF1xDtm4/kLFn2Qk3Oymqeffe+nzubmHOLxuQ6jQf+oiIK6hib2LVlIh1BmgMw7ktEsxRHES7zxjDtLR6/u2p12cNHS5Z9WVVWRR1LQZS1M66zaXVxcbBc1yrbIb1hm4t6m0sPfrYhBetVVjiM2RmiLaI8XVMhYXVJ6KCtDCeI9Ky5le3BsS+9bcansNO5tLR9GCcITU6doketB+iOAZTOo8mGcn+FI6QdTPmzr9P97gbjDScvWUfnZYCivjgwPO4WiL0YLlOn38o4IqouP166cnGOcoIOPptVJi9+UTWgPyh95KH+EB+bPeJSOPzB/qKV0HO8/1D/F+x+ML5JiiCUb7QAAAABJRU5ErkJggg==" );

        private final String encodedString;
        private Bitmap cachedBitmap;

        private Drawables( final String encodedString ) {
            this.encodedString = encodedString;
        }

        /**
         * Later calls return the cached Bitmap without decoding again.
         */
        public Bitmap getBitmap() {
            if( this.cachedBitmap == null ) {
                byte[] imgarray = Base64.decode( this.encodedString, Base64.DEFAULT );
                this.cachedBitmap = BitmapFactory.decodeByteArray( imgarray, 0, imgarray.length );
            }

            return this.cachedBitmap;
        }
    }
    
    /**
     * Re-encodes the embedded bitmap as PNG into a byte buffer, giving the same form as a
     * downloaded privacy icon; for PNG, the quality argument of 100 has no effect.
     */
    private void loadPrivacyFromDrawable() {
        Bitmap bitmap = null;
        bitmap = Drawables.NATIVE_PRIVACY_INFORMATION_ICON.getBitmap();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress( Bitmap.CompressFormat.PNG, 100, stream );
        nativePrivacyImage = new MWByteArrayBuffer( stream.toByteArray() );
    }
    
    /**
     * Takes one of two paths. If the request has a nativeAdMWX2, its icon and privacy bytes are
     * used directly. Otherwise both images are downloaded on a new thread, privacy icon first,
     * with the embedded icon used when no privacy URL is given. An empty icon URL fails in
     * downloadFromURL, which flags the request as an error.
     */
    protected void loadNativeImages() {
        if( nativeAdRequest == null ) {
            return;
        }
        
        if( nativeAdRequest.nativeAdMWX2 != null ) {
            byte[] data = nativeAdRequest.nativeAdMWX2.getIconImage();
            if( data != null ) {
                nativeIconImage = new MWByteArrayBuffer( data );
            }
            data = nativeAdRequest.nativeAdMWX2.getPrivacyImage();
            if( data != null ) {
                nativePrivacyImage = new MWByteArrayBuffer( data );
            } else {
                loadPrivacyFromDrawable();
            }
        } else {
            final String iconURL = getNativeAdAttribute( "IconImageUrl" );
            final String privacyURL = getNativeAdAttribute( "PrivacyInformationIconImageUrl" );
            (new Thread( new Runnable() {
                 public void run() {
                     if( privacyURL != null && privacyURL.length() > 0 ) {
                         nativePrivacyImage = downloadFromURL( privacyURL );
                     } else {
                         loadPrivacyFromDrawable();
                     }
                     if( iconURL != null ) {
                         nativeIconImage = downloadFromURL( iconURL );
                     }
                 }
             } ) ).start();
        }
    }

    /**
     * Same as requestNativeAd(String) with no placement.
     */
    public void requestNativeAd() {
        requestNativeAd( null );
    }
  
    /**
     * Only one request may be in progress; the old images are cleared so isNativeAdReady cannot
     * report bytes from a previous ad. If the controller is missing, the new request object is
     * kept, but getNative is not called.
     */
    public void requestNativeAd( String placement ) {
        try {
            if( nativeAdRequest != null ) {
                Log.e( "UnityAdControl", "requestNativeAd already in progress" );
                return;
            }
            nativeIconImage = null;
            nativePrivacyImage = null;
            nativeAdRequest = new ACNativeAdRequest( 0, 0, 0, 0, 0, 0, 0 );
            if( adControl != null ) {
                if( adControl.getNative( activity, nativeAdRequest, placement ) == false ) {
                    Log.e( "UnityAdControl", "requestNativeAd getNative false" );
                    nativeAdRequest.error = true;
                }
            }
        } catch( Throwable th ) {
            th.printStackTrace();
        }
    }
  
    /**
     * Requires both the icon bytes and the request's ready flag; the privacy image is not checked.
     */
    public boolean isNativeAdReady() {
        if( nativeAdRequest == null ) {
            return false;
        }
        if( nativeIconImage == null ) {
            return false;
        }
        return nativeAdRequest.ready;
    }

    /**
     * Returns true when no request exists. An errored request is cleared by this call, so the next
     * requestNativeAd can start; later calls then return true because no request exists.
     */
    public boolean isNativeAdError() {
        if( nativeAdRequest == null ) {
            return true;
        }
        if( nativeAdRequest.error ) {
            nativeAdRequest = null;
            return true;
        }
        return false;
    }

    /**
     * The image getters return null until their bytes arrive.
     */
    public byte[] getNativeAdIconImage() {
        if( nativeIconImage == null ) {
            return null;
        }
        return nativeIconImage.toByteArray();
    }
  
    public byte[] getNativeAdPrivacyImage() {
        if( nativePrivacyImage == null ) {
            return null;
        }
        return nativePrivacyImage.toByteArray();
    }
  
    /**
     * Returns an empty string, not null, when no request exists.
     */
    public String getNativeAdAttribute( String name ) {
        if( nativeAdRequest == null ) {
            return "";
        }
        return nativeAdRequest.getNativeAdAttribute( name );
    }
  
    /**
     * Does nothing when no native request exists.
     */
    public void readyToDisplayNativeAd() {
        if( nativeAdRequest == null ) {
            return;
        }
        nativeAdRequest.readyToDisplayNativeAd();
    }

    /**
     * Does nothing, apart from an optional log line, when no native request exists; errors from
     * the click are logged.
     */
    public void clickOnNativeAd() {
        if( nativeAdRequest == null ) {
            if( logging ) {
                Log.i( "UnityAdControl", "clickOnNativeAd exit" );
            }
            return;
        }
        try {
            nativeAdRequest.clickOnUIThread();
        } catch( Throwable th ) {
            th.printStackTrace();
        }
    }

    /**
     * Ends the display and frees the request slot, so a new native request can start.
     */
    public void nativeDisplayAdFinished() {
        if( nativeAdRequest == null ) {
            return;
        }
        nativeAdRequest.displayFinished();
        nativeAdRequest = null;
    }
  
    /**
     * Returns "Unknown" when no native request exists.
     */
    public String unityAdNetName() {
        if( nativeAdRequest == null ) {
            return "Unknown";
        }
        return nativeAdRequest.unityAdNetName();
    }
  
    /**
     * Uses the native ad object's own privacy click if it has one; otherwise it opens the
     * attribute's click-through URL with an ACTION_VIEW intent that carries an extra flag value.
     */
    private void clickPrivacyOnUIThread() {
        activity.runOnUiThread( new Runnable() {
            public void run() {
                try {
                    if( nativeAdRequest.nativeAdMWX2 != null ) {
                        nativeAdRequest.nativeAdMWX2.privacyClick();
                    } else {
                        // check for privacy url and launch in browser
                        String url = getNativeAdAttribute( "PrivacyInformationIconClickThroughUrl" );
                        if( url != null ) {
                            Intent intent = null;
                            Uri uri = Uri.parse( url );
                            intent = new Intent( Intent.ACTION_VIEW, uri );
                            intent = new Intent( Intent.ACTION_VIEW, uri );
                            intent.addFlags( 524288 );
                            activity.startActivity( intent );
                        }
                    }
                } catch( Throwable th ) {
                    th.printStackTrace();
                }
            }
        } );
    }
  
    /**
     * Does nothing, apart from an optional log line, when no native request exists.
     */
    public void clickOnNativePrivacy() {
        if( nativeAdRequest == null ) {
            if( logging ) {
                Log.i( "UnityAdControl", "clickOnNativePrivacy exit" );
            }
            return;
        }
        try {
            clickPrivacyOnUIThread();
        } catch( Throwable th ) {
            th.printStackTrace();
        }
    }
  
    /**
     * These typed getters return the caller's default when the controller or its params are
     * missing or when the lookup throws.
     */
    public String getAdparamString( String key, String defStr ) {
        if( adControl == null ) {
            return defStr;
        }
        AdParams2 ap = adControl.getAdParams();
        if( ap == null ) {
            return defStr;
        }
        try {
            return ap.getString( key, defStr );
        } catch( Throwable th ) {
            th.printStackTrace();
            return defStr;
        }
    }

    public int getAdparamInt( String key, int defVal ) {
        if( adControl == null ) {
            return defVal;
        }
        AdParams2 ap = adControl.getAdParams();
        if( ap == null ) {
            return defVal;
        }
        try {
            return ap.getInt( key, defVal );
        } catch( Throwable th ) {
            th.printStackTrace();
            return defVal;
        }
    }

    public boolean getAdparamBool( String key, boolean defVal ) {
        if( adControl == null ) {
            return defVal;
        }
        AdParams2 ap = adControl.getAdParams();
        if( ap == null ) {
            return defVal;
        }
        try {
            return ap.getBool( key, defVal );
        } catch( Throwable th ) {
            th.printStackTrace();
            return defVal;
        }
    }

    /**
     * return JSON array encoded as String 
     */
    public String getAdparamArray( String key, String defStr ) {
        if( adControl == null ) {
            return defStr;
        }
        AdParams2 ap = adControl.getAdParams();
        if( ap == null ) {
            return defStr;
        }
        try {
            ArrayList array = ap.getArray( key );
            if( array == null ) {
                return defStr;
            }
            return convertArrayToJSON( array );
        } catch( Throwable th ) {
            th.printStackTrace();
            return defStr;
        }
    }

    /**
     * Wraps the items under "arraydata"; an empty list gives {"arraydata":[]}. If put throws, the
     * partly built object is returned.
     */
    private String convertArrayToJSON( ArrayList a ) {
        JSONObject jobj = new JSONObject();
        try {
            JSONArray jret = new JSONArray();
            // add arraydata array
            for( Object obj : a ) {
                jret.put( obj );
            }
            jobj.put( "arraydata", jret );
        } catch( JSONException e ) {
            e.printStackTrace();
        }

        return jobj.toString();
    }
  
    /**
     * Only stores the value; the controller reads it through isSoundOn.
     */
    public void setSound( boolean onOff ) {
        sounds = onOff;
    }
  
    @Override
    public Activity getActivity() {
        return activity;
    }
  
    @Override
    public boolean isSoundOn() {
        return sounds;
    }
  
    /**
     * Returns a fixed version string.
     */
    public String getVersion() {
        return "3.2.5";
    }
  
    /**
     * These internal-ad hooks report zero layouts, ids, buttons and items, and null info, so this
     * class supplies no internal ads.
     */
    @Override
    public int getInternalAdLayout() {
        return 0;
    }

    @Override
    public int getInternalAdLayoutId() {
        return 0;
    }

    @Override
    public int getInternalAdButton() {
        return 0;
    }

    @Override
    public ArrayList<String> getInternalAdInfo( int index ) {
        return null;
    }
  
    @Override
    public void internalAdSkipAction( View view ) {
    }
  
    @Override
    public int getMaxInternalAds() {
        return 0;
    }
  
    /**
     * Passes data before key to the listener; null data is replaced by a single space, and a null
     * key suppresses the call.
     */
    @Override
    public void setCrashString( String key, String data ) {
        if( unityListener != null && key != null ) {
            if( data != null ) {
                unityListener.adCrashData( data, key );
            } else {
                unityListener.adCrashData( " ", key );
            }
        }
    }
  
    /**
     * The listener is looked up when the runnable runs.
     */
    private void dismissOnUIThread() {
        activity.runOnUiThread( new Runnable() {
            public void run() {
                unityListener.adDismissed();
            }
        } );
    }

    /**
     * The timeout is cleared first so a pending second stage cannot report a timeout after the ad
     * closed. The listener is called directly on the main thread, and through a posted runnable
     * otherwise.
     */
    @Override
    public void adDismissed() {
        if( logging ) {
            Log.i( "UnityAdControl", "adDismissed" );
        }
        clearDisplayTimeout();
        if( unityListener != null ) {
            if( Looper.getMainLooper().getThread() == Thread.currentThread() ) {
                unityListener.adDismissed();
            } else {
                dismissOnUIThread();
            }
        }
    }
    
    /**
     * Forwarded as received, on the calling thread.
     */
    @Override
    public void offerwallCredits( int credits, int totalCredits ) {
        if( logging ) {
            Log.i( "UnityAdControl", "offerwallCredits" );
        }
        if( unityListener != null ) {
            unityListener.offerwallCredits( credits, totalCredits );
        }
    }

    /**
     * Passes the id to the listener unchanged, on the calling thread.
     */
    @Override
    public void onMWIDReceived(String mwid) {
        if( unityListener != null ) {
            unityListener.onMWIDReceived(mwid);
        }
    }
    
    /**
     * Reads rewardedErrorCode when the runnable runs, not when it is posted.
     */
    private void rewardOnUIThread() {
        activity.runOnUiThread( new Runnable() {
            public void run() {
                unityListener.adRewarded( rewardedErrorCode );
            }
        } );
    }

    /**
     * Clears the display timeout, stores the status for the UI runnable, and delivers it directly
     * when already on the main thread.
     */
    @Override
    public void adRewarded( int status ) {
        if( logging ) {
            Log.i( "UnityAdControl", "adRewarded(" + status + ")" );
        }
        clearDisplayTimeout();
        rewardedErrorCode = status;
        if( unityListener != null ) {
            if( Looper.getMainLooper().getThread() == Thread.currentThread() ) {
                unityListener.adRewarded( rewardedErrorCode );
            } else {
                rewardOnUIThread();
            }
        }
    }
  
    /**
     * Forwarded on the calling thread when a listener exists.
     */
    @Override
    public void firstInterstitialLoaded() {
        if( unityListener != null ) {
            unityListener.firstInterstitialLoaded();
        }
    }
  
    /**
     * A null placement is replaced by an empty string before forwarding.
     */
    @Override
    public void adClick( String source, String campaign, String placement ) {
        if( unityListener != null ) {
        	if( placement == null ) {
        		placement = "";
        	}
        	
            unityListener.adClick( source, campaign, placement );
        }
    }
  
    /**
     * Encodes each map entry as {"key":k,"value":v} inside "eventdata", in the map's iteration
     * order. For example, {a=1} becomes {"eventdata":[{"key":"a","value":1}]}. A null value is
     * left out, because JSONObject.put with null removes the name.
     */
    private String convertEventToJSON( Map<String, Object> event ) {
        JSONObject jobj = new JSONObject();
        try {
            JSONArray jret = new JSONArray();

            JSONObject jobj2;

            // add eventdata array
            for( String key : event.keySet() ) {
                jobj2 = new JSONObject();

                jobj2.put( "key", key );
                jobj2.put( "value", event.get( key ) );

                jret.put( jobj2 );
            }
            jobj.put( "eventdata", jret );
        } catch( JSONException e ) {
            e.printStackTrace();
        }

        return jobj.toString();
    }
  
    /**
     * Skipped entirely when no listener is set; otherwise the event data is sent as a JSON string.
     */
    @Override
    public void logAdEvent( String eventName, HashMap eventData ) {
        // log ad event to unity
        if( unityListener != null ) {
            String s = convertEventToJSON( eventData );
            unityListener.logEvent( eventName, s );
        }
    }

    /**
     * Uses the same JSON format as logAdEvent, without an event name.
     */
    @Override
    public void logAdData( Map<String, Object> eventData ) {
        // log ad data to unity
        if( unityListener != null ) {
            String s = convertEventToJSON( eventData );
            unityListener.logAdData( s );
        }
    }
    
    /**
     * The source name is not passed on, and there is no null check on the listener.
     */
    @Override
    public void requestSuccessfull(String source) {
        unityListener.requestSuccess();
    }
  
    /**
     * Passes only the failure signal on; the source and message are dropped.
     */
    @Override
    public void requestFailed(String source, String message) {
        unityListener.requestError();
    }

    /**
     * Intentionally has no effect.
     */
    public void setNoStartStop() {
        // do nothing
    }
  
    /**
     * Applied now, or recorded for the constructor runnable if the controller does not exist yet.
     */
    public void optOutCCPA() {
        if( adControl == null ) {
            callOptOut = true;
        } else {
            adControl.optOutCCPA();
        }
    }
  
    /**
     * Applied now, or recorded for the constructor runnable if the controller does not exist yet.
     */
    public void optInCCPA() {
        if( adControl == null ) {
            callOptIn = true;
        } else {
            adControl.optInCCPA();
        }
    }
    
    /**
     * Ignored, and not queued, while the controller is missing.
     */
    public void setBannerRefreshTime( int bannerRefreshSeconds ) {
    	if( adControl != null ) {
    		adControl.setBannerRefreshTime( bannerRefreshSeconds );
    	}
    }

    /**
     * Before the controller exists, each name is appended to the queue, so repeated calls with the
     * same tier are all replayed.
     */
    public void activateRewardedAd( String tierName ) {
        if( logging ) {
            if( tierName == null ) {
                Log.i( "UnityAdControl", "activateRewardedAd: null" );
            } else {
                Log.i( "UnityAdControl", "activateRewardedAd: " + tierName );
            }
        }
        if( adControl == null ) {
            if( tiersToActivate == null ) {
                tiersToActivate = new ArrayList<String>();
            }
            needActivateRewardTier = true;
            tiersToActivate.add( tierName );
            return;
        }
        adControl.activateRewardedAd( tierName );
    }
    
    /**
     * Same as the two-argument form with no placement.
     */
    public boolean displayRewardedAdWithTierName( String tierName ) {
        return displayRewardedAdWithTierName( tierName, null );
    }
    
    /**
     * Unlike displayRewardedAd, this path does not arm the display timeout.
     */
    public boolean displayRewardedAdWithTierName( String tierName, String placement ) {
        if( logging ) {
            if( tierName == null ) {
                Log.i( "UnityAdControl", "displayRewardedAdWithTierName: null" );
            } else {
                Log.i( "UnityAdControl", "displayRewardedAdWithTierName: " + tierName );
            }
        }
        return adControl.displayRewardedAdWithTierName( tierName, placement );
    }
    
    /**
     * These totals come straight from the controller, with no null check.
     */
    public int getTotalAdsDisplayed() {
        return adControl.getTotalAdsDisplayed();
    }
    
    public int getTotalAdsDisplayed( MWAdNetController.AdTypes adType ) {
        return adControl.getTotalAdsDisplayed( adType );
    }

    public double getTotalAdsRevenue() {
        return adControl.getTotalAdsRevenue();
    }
    
    public double getTotalAdsRevenue( MWAdNetController.AdTypes adType ) {
        return adControl.getTotalAdsRevenue( adType );
    }
    
    /**
     * Copies the controller's list and returns "" when it is empty, otherwise the
     * {"arraydata":[...]} JSON string.
     */
    public String getRewardedTierNames() {
        List names = adControl.getRewardedTierNames();
        ArrayList<String> a = new ArrayList( names );
        if( a.size() == 0 ) {
            return "";
        }
        return convertArrayToJSON( a ).toString();
    }
    
    /**
     * Calls the controller directly; the display timeout is not armed.
     */
    public boolean displayInternalRewardedAd() {
        return adControl.displayInternalRewardedAd();
    }

    /**
     * Uses the same mapping as setBannerGravity for 0 to 6, plus -1, which means no gravity, for
     * exact coordinates; other values fall back to top-left.
     */
    private int getGravityFromPosition( int pos ) {
        switch ( pos ) {
            case -1:
                return 0;
            case 0:
                return Gravity.LEFT | Gravity.TOP;
            case 1:
                return Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            case 2:
                return Gravity.RIGHT | Gravity.TOP;
            case 3:
                return Gravity.CENTER;
            case 4:
                return Gravity.LEFT | Gravity.BOTTOM;
            case 5:
                return Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            case 6:
                return Gravity.RIGHT | Gravity.BOTTOM;
            default:
                return Gravity.LEFT | Gravity.TOP;
        }
    }
  
    /**
     * The display event is accepted but produces no action or listener call.
     */
    @Override
    public void adWasDisplayed() {
        
    }
}
