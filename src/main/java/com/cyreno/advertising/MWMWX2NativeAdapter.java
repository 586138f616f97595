/*
 * Adapts the internal MWX2 Native ad class to the framework for native ads only; the interstitial
 * request, readiness and display methods always return false. adapterInit reads the primary host
 * and marks the adapter unusable when there is no host or the app is not running under Unity.
 * getNative accepts one outstanding ACNativeAdRequest at a time. It builds a Native ad from the
 * host and a keyword string of privacy and storage values, then loads it on the main thread.
 * nativeAdLoaded and nativeAdError complete that request and clear it so another can start, and
 * nativeDisplayFinished reports the impression.
 */
package com.cyreno.advertising;

import android.os.Looper;

import com.cyreno.mwx2.internal.Native;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MWMWX2NativeAdapter extends MWAdNetAdapter implements Native.NativeAdListener  {

    /**
     * True when the configured host already contains "/ads/adserver", so getNative uses the host
     * as it is.
     */
    private boolean hasSuffix;
    private ACNativeAdRequest adRequest;
    private Native nativeAd;
    private String primaryHost;


    public boolean supportsNative()
    {
        return true;
    }

    public boolean startNet()
    {
        return true;
    }

    public boolean request( )
    {
        return false;
    }

    public boolean isAdReady()
    {
        return false;
    }
    public boolean display()
    {
        return false;
    }

    public void adapterInit( JSONObject json )
    {
        netName = "MWX2";

        tdPlacementID = netID;    // report the network ID to trackdown

        // A netID whose length is not 36 only produces a warning; setup continues.
        if( netID.length() != 36 )
            controller.logConfigError( "netid may be the wrong length source: " + sourceName );

        hasSuffix = false;
        try
        {
            primaryHost = json.getString( "primaryhost" );
        }
        catch( Throwable e )
        {
            primaryHost = null;
        }

        if( primaryHost == null )
        {
            controller.logConfigError( "Source=" + sourceName + ", primaryhost missing" );
            // Returns before the Unity check, so unusable is set here.
            unusable = true;
            return;
        }
        else if( primaryHost.toLowerCase().contains( "/ads/adserver" ) )
        {
            controller.logConfigError( "Source=" + sourceName + ", primaryhost should not contain /ads/adserver" );
            hasSuffix = true;
        }

        if( controller.unity == false )
        {
            unusable = true;
            log( "MWX2 native ads only work on Unity");
        }
    }

    public String getSDKVersion()
    {
        return "7.0.2.24";
    }

    private void getNativeOnUIThread()
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    nativeAd.loadAd();
                }
                catch (Throwable e)
                {
                    controller.logCriticalError("Exception getnativeOnUIThread", e);
                }
            }
        });
    }

    public boolean getNative( ACNativeAdRequest aRequest )
    {
        // adRequest is cleared only by nativeAdLoaded or nativeAdError, so a call made before
        // either one fails and marks the new request as errored.
        if( adRequest != null )
        {
            log( "only 1 native ad request can be outstanding at a time" );
            aRequest.error = true;
            return false;
        }

        clicked = false;

        aRequest.nativeAdapter = this;
        aRequest.ready = false;
        aRequest.error = false;
        adRequest = aRequest;


        adRequest.adNetwork = "MWX2";

        // A new Native object is made for each request, and the request keeps a reference to it
        // for display.
        nativeAd = new Native( activity, netID, this );
        adRequest.nativeAdMWX2 = nativeAd;
        if( hasSuffix )
            nativeAd.setHostname( primaryHost );  // "host.domain" may already end with "/ads/adserver"
        else
            nativeAd.setHostname( primaryHost + "/ads/adserver" );   // "host.domain" + "/ads/adserver"
        StringBuffer sb = new StringBuffer();
        if( sb.length() > 0 )
            sb.append( "," );

        // Keywords are comma-joined key:value pairs, e.g. "gdpr:1,consent:0,consentdate:" followed
        // by seconds; us_privacy is included only for a four-character CCPA string.
        if( controller.subjectToGDPR )
            sb.append( "gdpr:1" );
        else
            sb.append( "gdpr:0" );

        if( controller.consentObtained )
            sb.append( ",consent:1" );
        else
            sb.append( ",consent:0" );

        String concentString = controller.getCCPAPrivacyString();
        if( (concentString != null) && (concentString.length() == 4) )
            sb.append(",us_privacy:" + controller.getCCPAPrivacyString() );

        // consentDate is in milliseconds and is sent as whole seconds, e.g. 1500 ms becomes 1.
        sb.append(",consentdate:" + TimeUnit.MILLISECONDS.toSeconds( controller.consentDate ) );

        long tot = controller.getTotalDiskSpace();
        long avail = controller.getAvailableDiskSpace();

        // Storage values are sent only when both are positive.
        if( tot > 0 && avail > 0 )
        {
            sb.append(",totstorage:" + tot);    // total disk space in bytes
            sb.append(",availstorage:" + avail);  // available disk space in bytes
        }

        nativeAd.setKeywords( sb.toString() );

        // loadAd runs on the main thread: directly when the caller is already there, otherwise
        // posted through runOnUiThread.
        if( Looper.getMainLooper().getThread() == Thread.currentThread() )
            nativeAd.loadAd();
        else
            getNativeOnUIThread();

        return true;
    }

    public void nativeDisplayFinished( ACNativeAdRequest req )
    {
        dismissTime = System.currentTimeMillis();
        clicked = req.clicked;
        nativeAd.displayFinished();
        controller.adDisplayEvent( this );
        controller.addSWImpressionEvent( "native", this );
    }

    public void nativeAdLoaded()
    {
        try
        {
            responseTime = System.currentTimeMillis() - requestStartTime;
            requestMsg = "SUCCESS";

            log("nativeAdLoaded");

            // Marks the request ready with its shown, clicked and finished flags reset and
            // notifies it; under Unity the native images are loaded next.
            if( adRequest != null )
            {
                adRequest.shown = false;
                adRequest.clicked = false;
                adRequest.finished = false;
                adRequest.adNetwork = netName;
                adRequest.ready = true;
                adRequest.nativeAdReady();
                if( controller.unity )
                    UnityAdControl.instance.loadNativeImages();

                controller.addSWRequestEvent( false, "native", this );
            }
            // Cleared even when no request was waiting, which lets the next getNative proceed.
            adRequest = null;
        }
        catch(Throwable e)
        {
            controller.logCriticalError( "Exception in nativeAdLoaded", e );
        }
    }

    public void nativeAdError()
    {
        try
        {
            responseTime = System.currentTimeMillis() - requestStartTime;
            requestMsg = "NO_FILL";

            log("nativeAdError ");
            if( adRequest != null )
            {
                // When there is an active tier it handles the failure; otherwise the request
                // itself is flagged and notified.
                if( activeTier != null )
                    activeTier.nativeFail( adRequest );
                else
                {
                    adRequest.error = true;
                    adRequest.nativeAdError();
                }
                controller.addSWRequestEvent( true, "native", this );
            }
            adRequest = null;

            // Outside test mode each failure uses up one attempt, and the adapter is disabled once
            // attempts drops below 1.
            if( testMode == false )
            {
                attempts--;
                if( attempts < 1 )
                    enabled = false;
            }

            if( testMode == false && attempts < 1 )
                disableAdapter();
        }
        catch(Throwable e)
        {
            controller.logCriticalError("Exception in nativeAdError", e);
        }
    }


}
