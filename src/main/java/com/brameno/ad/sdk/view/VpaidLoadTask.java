/*
 * Prepares the web view for a VPAID template and loads it. After access$8200, it marks the
 * template load as pending and shows and clears the web view. It installs the ad's page client and
 * a chrome client that forwards full-screen views and answers permission requests. It restores the
 * saved user agent and enables JavaScript and autoplay. A non-blank custom template URL overrides
 * the stored one; a non-empty final URL is loaded with a timeout armed from "vpaidTimeoutSeconds".
 */
package com.brameno.ad.sdk.view;

import android.os.Build;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import java.util.ArrayList;
import java.util.List;

import com.brameno.ad.sdk.settings.AdSettings;
import com.brameno.ad.sdk.util.AdErrorCode;
import com.brameno.ad.sdk.util.DeviceUtil;

public final class VpaidLoadTask implements Runnable {
    final RhythmVideoAdInternal owner;
    public VpaidLoadTask(RhythmVideoAdInternal adInternal) {
        owner = adInternal;
    }

    public final void run() {
        RhythmVideoAdInternal.access$8200(owner);
        owner.templateLoadPending = true;
        owner.webView.setVisibility(View.VISIBLE);
        owner.webView.clearHistory();
        // Passing true also removes disk files, so the template is fetched again rather than
        // served from the cache.
        owner.webView.clearCache(true);
        owner.webView.setWebViewClient(owner.new AdWebViewClient((byte) 0));
        owner.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public final void onPermissionRequest(final PermissionRequest request) {
                // Below LOLLIPOP, the request is neither granted nor denied here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    List<String> granted = new ArrayList<String>();
                    String[] resources = request.getResources();
                    if (resources != null) {
                        for (String resource : resources) {
                            // Only the protected media ID is granted. For example, a request for
                            // camera and protected media gets just the latter, and a camera-only
                            // request is denied.
                            if (PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID.equals(resource)) {
                                granted.add(resource);
                            }
                        }
                    }
                    if (granted.isEmpty()) {
                        request.deny();
                    } else {
                        request.grant(granted.toArray(new String[0]));
                    }
                }
            }
            @Override
            public final void onShowCustomView(View view, CustomViewCallback customviewcallback) {
                // Full-screen views from the page are shown through AdWebView's own container and
                // hidden again by onHideCustomView.
                owner.webView.showCustomView(view, customviewcallback);
            }
            @Override
            public final void onHideCustomView() {
                owner.webView.hideCustomView();
            }
        });
        owner.webView.setHorizontalScrollBarEnabled(false);
        owner.webView.setVerticalScrollBarEnabled(false);
        owner.webView.getSettings().setNeedInitialFocus(false);
        owner.webView.getSettings().setUserAgentString(owner.userAgent);
        owner.webView.getSettings().setJavaScriptEnabled(true);
        owner.webView.getSettings().setLoadWithOverviewMode(true);
        DeviceUtil.getApiLevel();
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // This lets the template start media without a tap; the setting exists from
            // JELLY_BEAN_MR1 onward.
            owner.webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        Object obj = AdSettings.customVpaidTemplateUrl;
        // Blank or whitespace-only custom URLs keep the template URL taken in SetupWebViewTask.
        if (obj != null && ((String) (obj)).trim().length() > 0) {
            owner.vpaidTemplateUrl = ((String) (obj));
        }
        (new StringBuilder("=================loading vpaid template ==")).append(owner.vpaidTemplateUrl);
        if (!DeviceUtil.isEmpty(owner.vpaidTemplateUrl)) {
            owner.webView.loadUrl(owner.vpaidTemplateUrl);
            // StartPlaybackTask clears this flag and cancels the timeout once the ad starts.
            owner.timeoutArmed = true;
            // The config value must be a numeric string, because a missing key makes
            // Double.parseDouble throw NullPointerException.
            owner.scheduleTimeout(Double.parseDouble((String)owner.config.get("vpaidTimeoutSeconds")), AdErrorCode.VPAID_TEMPLATE_TIMEOUT_ERROR.toString());
            RhythmVideoAdInternal.access$8500(owner);
            RhythmVideoAdInternal.access$8600(owner);
        }
    }
}
