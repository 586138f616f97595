/*
 * Places a banner at the top of a given LinearLayout. It uses a network SMART_BANNER AdView unless
 * the store flag is set or the ad params turn banners off. In those cases, and whenever the
 * network ad fails or throws, it shows an in-house image ad taken in turn from a supplied list. A
 * colored separator view goes at index 1, under the banner. The singleton keeps the target layout,
 * separator and request counter between calls, so each addBannerAd call replaces that state and
 * makes failure callbacks from earlier requests stale.
 */
package com.cyreno.sfl.common;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.List;

public class SFLBannerAdManager {

  private static SFLBannerAdManager self = null;

  private static final String BANNER_ON_ADPARAMS_KEY = "SettingsBannerOn";
  private static final int BANNER_AD_SEPARATOR_COLOR = Color.rgb(51, 181, 228);
  private static final float BANNER_AD_SEPARATOR_HEIGHT_DP = 3.66666f;
  private static final float BANNER_INTERNAL_ASPECT = 6.4f;

  private Context context = null;
  private LinearLayout layoutRoot = null;
  private View bannerSeparator = null;

  /**
   * Bumped for each network request; a listener acts only while its captured id is still the
   * latest.
   */
  private int currRequestId = 0;
  /**
   * Position in the in-house ad list; advances after each in-house ad is shown, so successive
   * fallbacks rotate.
   */
  private int internalBannerAdIndex = 0;
  private List<InternalBannerAdInfo> internalBannerAdInfoList;

  public static synchronized SFLBannerAdManager instance() {
    if (self == null) {
      self = new SFLBannerAdManager();
    }
    return self;
  }

  /**
   * Add banner ad
   */
  public void addBannerAd(final Context context, LinearLayout layoutRoot, String bannerAdUnitID,
      List<InternalBannerAdInfo> internalBannerAdInfoList) {
    this.context = context;
    this.layoutRoot = layoutRoot;
    this.internalBannerAdInfoList = internalBannerAdInfoList;
    // Cleared so a separator is created afresh in this layout rather than treated as already
    // present.
    this.bannerSeparator = null;

    // && binds tighter than ||: in-house ads are used for the store flag, or when params exist and
    // the key is false; a missing key defaults to banners on.
    if (SFLApp.isStoreAmazon() ||
        SFLApp.getAdParams() != null && !SFLApp.getAdParams().getBool(BANNER_ON_ADPARAMS_KEY, true)) {
      addInternalBannerAd();
    } else {
      try {
        currRequestId++;
        final int requestId = currRequestId;

        final AdView bannerAdView = new AdView(context);
        bannerAdView.setAdSize(AdSize.SMART_BANNER);
        bannerAdView.setAdUnitId(bannerAdUnitID);
        bannerAdView.setAdListener(new AdListener() {
          @Override
          public void onAdFailedToLoad(int errorCode) {
            // Failures from an AdView of an earlier addBannerAd call are ignored, so the newer
            // banner is not replaced.
            if (currRequestId == requestId) {
              SFLBannerAdManager.this.layoutRoot.removeView(bannerAdView);
              addInternalBannerAd();
            }
          }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        bannerAdView.loadAd(adRequest);
        // Index 0 puts the banner at the top, above the layout's existing children.
        layoutRoot.addView(bannerAdView, 0, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        addBannerSeparator();
      } catch (Throwable t) {
        addInternalBannerAd();
        Log.e("SFLBannerAdManager", "Exception", t);
      }
    }
  }

  /**
   * Add banner ad separator
   */
  private void addBannerSeparator() {
    if (bannerSeparator == null) {
      bannerSeparator = new View(context);
      bannerSeparator.setBackgroundColor(BANNER_AD_SEPARATOR_COLOR);
      // About 3.67 dp, roughly 11 px at density 3; the max below keeps the separator at least 1 px
      // tall.
      int separatorHeight = Math.round(Shared.convertDpToPixel(BANNER_AD_SEPARATOR_HEIGHT_DP));
      layoutRoot.addView(bannerSeparator, 1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Math.max(1, separatorHeight))); // separator
    }
  }

  /**
   * Add internal banner ad
   */
  private void addInternalBannerAd() {
    // In landscape no in-house ad is shown, and the separator is removed so it does not sit alone
    // at the top.
    if (!Shared.isPortrait()) {
      // remove separator otherwise
      if (bannerSeparator != null) {
        layoutRoot.removeView(bannerSeparator);
        bannerSeparator = null;
      }
    } else {
      InternalBannerAdInfo adInfo;
      int height = AdSize.SMART_BANNER.getHeightInPixels(context);

      // The modulo wraps the index; with 3 entries, index 4 picks entry 1.
      adInfo = internalBannerAdInfoList.get(internalBannerAdIndex % internalBannerAdInfoList.size());
      ImageView imageView = new ImageView(context);
      // Requests an image variant for a width of 6.4 times the banner height, e.g. 960 px for a
      // 150 px tall banner.
      imageView.setImageResource(adInfo.image.getResourceID((int) (BANNER_INTERNAL_ASPECT * height)));
      imageView.setScaleType(ScaleType.FIT_CENTER);
      final InternalBannerAdInfo adInfoClick = adInfo;
      imageView.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          // Opens the app if installed; otherwise the entry's link URL, when present, is triggered
          // with the advertising id, then the app's store page opens.
          if (Shared.isAppInstalled(SFLApp.getContext(), adInfoClick.appPackageName)) {
            Shared.launchApp(SFLApp.getContext(), adInfoClick.appPackageName);
          } else {
            // kochava
            if (adInfoClick.kochavaUrl != null) {
              Shared.triggerKochavaLink(SFLApp.getAdvertisingId(), adInfoClick.kochavaUrl);
            }

            // launch app store page
            Shared.launchAppStorePage(SFLApp.getContext(), adInfoClick.appPackageName, SFLApp.isStoreAmazon());
          }
        }
      });
      layoutRoot.addView(imageView, 0, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height));
      addBannerSeparator();
      internalBannerAdIndex++;
    }
  }

  /**
   * Ad item
   */
  public static class InternalBannerAdInfo {
    public MWImage image;
    public String appPackageName;
    public String kochavaUrl;

    public InternalBannerAdInfo(MWImage image, String appPackageName, String kochavaUrl) {
      this.image = image;
      this.appPackageName = appPackageName;
      this.kochavaUrl = kochavaUrl;
    }
  }
}
