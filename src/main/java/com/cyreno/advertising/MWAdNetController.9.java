package com.cyreno.advertising;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;

import com.facebook.ads.AdSettings;
import com.facebook.ads.BidderTokenProvider;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MWAdNetController implements ParamListener, Application.ActivityLifecycleCallbacks, ComponentCallbacks {
   protected static MWAdNetController _instance;
   private static int slotInterstitial;
   private static int slotRewarded;
   private static int slotBanner;
   private static int slotNative;
   public static AdParams2 adParams;
   protected static boolean tablet;
   protected boolean adWasDisplayed;
   protected int bannerRefreshTime;
   private boolean hasBannerRefreshTimeBeenSet;
   protected boolean internalAdShowing;
   protected long lastAdTime;
   protected String FBToken;
   public int adsShown;
   protected MWActivity mwActivity;
   protected Activity activity;
   public String deviceAdvertisingID;
   protected String mwGender;
   protected String mwAgeRange;
   protected boolean subjectToGDPR;
   private String ccpaPrivacyString = null;
   private MWMWXAdapterAsync mwxAsync;
   // list of ad sources, with params
   private ArrayList<MWAdNetAdapter> sources;
   protected MWAdNetTier bannerTier;
   protected MWAdNetTier nativeTier;
   protected LinkedHashMap<String, MWAdNetTier> rewardedAdTiers;
   // keeps track of the number of ads the user has seen
   private int realAds;
   private int internalAds;
   private int minAdTime;
   private int allowedDemoAsks;
   private boolean newStyleInternalAd;
   private boolean sourcesProcessed;
   protected boolean internalVideoShowing;
   // keeps track of which internal creative image we're currently showing
   private int internalAdNbr;
   private int currentInternalImageID;
   private String lastDisplayNet;
   protected boolean internalVideoShown;
   private int displayInternalCalled;
   private boolean adStopStart;
   private boolean newDay;
   private boolean allowDemoAds;
   private int demoAd;
   private int genderAskCount;
   private int ageAskCount;
   private boolean internalClick;
   private ArrayList<String> newInternalClickURL;
   private ArrayList<String> newInternalAltClickURL;
   private ArrayList<String> newInternalKochavaURL;
   private ArrayList<String> newInternalImpressionURL;
   private int internalRewardedAds;
   private ArrayList<String> internalCreative;
   private ArrayList<String> internalCreativeLandscape;
   private ArrayList<String> internalCreativeTablet;
   private ArrayList<String> internalCreativeTabletLandscape;
   private ArrayList<String> internalVideoCreative;
   private ArrayList<String> internalVideoClickURL;
   private ArrayList<String> internalVideoImpressionURL;
   private int internalVideoNbr;
   private ArrayList<String> internalVideoKochavaURL;
   protected MWAmazonBidderAdapter amazonBidderAdapter;
   private long internalDisplayTime;
   private HashMap<String, MWAdNetAdapter> sourcesByName;
   private boolean displayAdCalled;
   public String currentInternalURL;


   public enum AdTypes {
      INTERSTITIAL,
      REWARDED,
      BANNER,
      NATIVE
   }

   private static class MWMWXAdapterAsync extends Thread {
      private Activity activity;
      private MWAdNetController controller;

      MWMWXAdapterAsync(Activity activity, MWAdNetController controller) {
         this.activity = activity;
         this.controller = controller;
         try {
            this.setPriority(Thread.MAX_PRIORITY);
         } catch (Throwable ex) {
            ex.printStackTrace();
         }
         this.start();
      }

      /**
       * Errors are only printed, so a failure here leaves FBToken null. The colon and comma checks
       * flag tokens that contain those characters.
       */
      public void run() {
         try {
            if (controller.FBToken == null) {
               controller.FBToken = BidderTokenProvider.getBidderToken(activity);
               if (controller.FBToken != null) {
                  controller.log("FAN FBToken=" + controller.FBToken);
                  if (controller.FBToken.contains(":")) {
                     controller.logCriticalError("FBToken contains :", null);
                  }
                  if (controller.FBToken.contains(",")) {
                     controller.logCriticalError("FBToken contains ,", null);
                  }
               } else {
                  controller.log("FBToken is null");
               }
            }
         } catch (Throwable t) {
            t.printStackTrace();
         }
      }
   }

   private boolean displayNewStyleInternalAd() {

      try {
         this.demoAd = 0;

         String clickURL;
         String safeCreative = null;
         String safeLandscapeCreative = null;

         // Wraps the rotation index before reading from the creative lists. An empty
         // internalCreative list leaves clickURL null, so the method returns false before any
         // activity is started.
         if (internalAdNbr >= internalCreative.size()) {
            internalAdNbr = 0;
         }

         if (internalAdNbr < internalCreative.size()) {
            clickURL = newInternalClickURL.get(internalAdNbr);
            currentInternalURL = clickURL;
         } else {
            clickURL = null;
         }

         // The tablet and landscape lists are read at the same index as internalCreative, so each
         // non-empty list must be at least as long as internalCreative or the get throws and the
         // method returns false.
         if (tablet) {
            if (internalCreativeTablet.size() > 0) {
               safeCreative = internalCreativeTablet.get(internalAdNbr);
            }
            if (internalCreativeTabletLandscape.size() > 0) {
               safeLandscapeCreative = internalCreativeTabletLandscape.get(internalAdNbr);
            }
         } else {
            if (internalCreative.size() > 0) {
               safeCreative = internalCreative.get(internalAdNbr);
            }
            if (internalCreativeLandscape.size() > 0) {
               safeLandscapeCreative = internalCreativeLandscape.get(internalAdNbr);
            }
         }

         // Falls back to the phone creative when the tablet list is empty or has a blank entry at
         // this index.
         if (safeCreative == null || safeCreative.isEmpty()) {
            safeCreative = internalCreative.get(internalAdNbr);
         }
         // With no landscape creative, the portrait image is sent for both orientations.
         if (safeLandscapeCreative == null || safeLandscapeCreative.isEmpty()) {

            safeLandscapeCreative = safeCreative;
         }


         if (clickURL == null) {
            log("no click url for internal ad");
            return false;
         }

         internalDisplayTime = System.currentTimeMillis();
         // Set before startActivity so the host activity's stop/start caused by the ad screen is
         // not treated as the user leaving the app.
         setNoStartStop();
         Intent intent = new Intent(activity.getBaseContext(), MWInternalAdActivity.class);

         intent.putExtra("creative", safeCreative);
         intent.putExtra("lcreative", safeLandscapeCreative);
         intent.putExtra("clickurl", clickURL);
         // The alternate click, tracking and impression lists are indexed in step with the click
         // list, so all of them must match internalCreative in length.
         intent.putExtra("altclickurl", newInternalAltClickURL.get(internalAdNbr));
         intent.putExtra("kochavaurl", newInternalKochavaURL.get(internalAdNbr));
         intent.putExtra("impurl", newInternalImpressionURL.get(internalAdNbr));
         intent.putExtra("advertisingid", deviceAdvertisingID);
         intent.putExtra("demoad", demoAd);
         activity.startActivity(intent);
         lastDisplayNet = "Internal";

         internalAdShowing = true;
         // Advanced only after a successful launch, so the next call shows the following creative.
         // For example, with 3 creatives the order is 0, 1, 2, 0.
         internalAdNbr++;

         if (!isNetAvail()) {
            try {
               this.logEvent("IntAdNoNet");
            } catch (Throwable ignored) {
            }
         } else {
            HashMap<String, String> params = new HashMap<>();
            addEventParams(params);
            this.logEvent("IntAd", params);
         }

         lastAdTime = SystemClock.uptimeMillis();
         this.storeLastAdNet("Internal", "D");
      } catch (Throwable ignored) {
         ignored.printStackTrace();
         return false;
      }

      return true;
   }

   public boolean displayInternalRewardedAd() {

      log("displayInternalRewardedAd");

      this.displayAdCalled = true;

      this.internalClick = false;

      // A count of zero disables internal rewarded video outright.
      if (internalRewardedAds == 0) {
         return false;
      }

      if (internalVideoCreative == null || internalVideoCreative.size() <= 0) {
         return false;
      }

      try {

         // Pre-increments, so playback starts one past the stored index. For example, with 2
         // videos and a stored index of 1, this call plays index 0.
         if (++internalVideoNbr >= internalVideoCreative.size()) {
            internalVideoNbr = 0;
         }

         String safeCreative;
         String clickURL;

         if (internalVideoNbr < internalVideoCreative.size()) {
            clickURL = internalVideoClickURL.get(internalVideoNbr);
            safeCreative = internalVideoCreative.get(internalVideoNbr);
            currentInternalURL = clickURL;
         } else {
            return false;
         }

         // A blank click URL rejects the video. A null entry in the click list would throw here
         // instead and also return false.
         if (safeCreative == null || safeCreative.isEmpty() || clickURL.isEmpty()) {
            log("error displaying internal rewarded video");
            return false;

         }

         internalDisplayTime = System.currentTimeMillis();
         setNoStartStop();
         Intent intent = new Intent(activity.getBaseContext(), MWInternalVideoActivity.class);

         intent.putExtra("creative", safeCreative);
         intent.putExtra("clickurl", clickURL);
         intent.putExtra("kochavaurl", internalVideoKochavaURL.get(internalVideoNbr));
         intent.putExtra("impurl", internalVideoImpressionURL.get(internalVideoNbr));
         activity.startActivity(intent);

         internalVideoShown = true;
         lastDisplayNet = "InternalVideo";
         this.storeLastAdNet("InternalVideo", "D");
         adWasDisplayed = true;
         internalAdShowing = true;
         internalVideoShowing = true;
         // Only advances the rewarded slot after the activity has been started.
         this.incNextSlot(AdTypes.REWARDED);
         SharedPreferences prefs = activity.getSharedPreferences("MWAds", 0);
         SharedPreferences.Editor editor = prefs.edit();
         // The index is persisted so rotation continues across launches.
         editor.putInt("internalVideoNbr", internalVideoNbr).apply();

         editor.apply();
         lastAdTime = SystemClock.uptimeMillis();

      } catch (Throwable ignored) {
         ignored.printStackTrace();
         return false;
      }

      return true;
   }

   /**
    * Shows the internal ad screen with only the demo question type, which is 1 for gender and 2
    * for age. It shares the rotation counter with regular internal ads.
    */
   private boolean showInternalDemo() {
      internalDisplayTime = System.currentTimeMillis();
      setNoStartStop();
      Intent intent = new Intent(activity.getBaseContext(), MWInternalAdActivity.class);
      intent.putExtra("demoad", demoAd);
      activity.startActivity(intent);

      internalAdShowing = true;
      internalAdNbr++;

      if (!isNetAvail()) {
         try {
            this.logEvent("IntAdNoNet");
         } catch (Throwable ignored) {
         }
      } else {
         HashMap<String, String> params = new HashMap<>();
         addEventParams(params);
         this.logEvent("IntAd", params);
      }

      lastAdTime = SystemClock.uptimeMillis();
      this.storeLastAdNet("Internal", "D");
      return true;
   }

   private boolean displayInternalDemo() {

      try {
         if (!allowDemoAds)
            return false;
         if (allowedDemoAsks < 1) {
            return false;
         }

         // Demographic asks stop once both gender and age are known.
         if (mwGender != null && mwAgeRange != null) {
            return false;
         }


         // dont ask user Demo questions on Android version 8.0
         if (Build.VERSION.SDK_INT == 26) {
            return false;
         }

         if (!isNetAvail()) {
            return false;
         }

         // Gender is asked before age. Each question is asked at most allowedDemoAsks times, and
         // the count is committed synchronously before showing, so a crash during the ad still
         // counts the ask.
         if (mwGender == null && genderAskCount < allowedDemoAsks) {
            demoAd = 1;
            genderAskCount++;
            SharedPreferences prefs = activity.getSharedPreferences("MWAds", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("MWGenderAskCount", genderAskCount);
            editor.commit();
            return showInternalDemo();
         }

         // Reached only when gender is known or its asks are used up.
         if (mwAgeRange == null && ageAskCount < allowedDemoAsks) {
            demoAd = 2;
            ageAskCount++;
            SharedPreferences prefs = activity.getSharedPreferences("MWAds", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("MWAgeAskCount", ageAskCount);
            editor.commit();
            return showInternalDemo();
         }
      } catch (Throwable ignored) {
         ignored.printStackTrace();
      }

      return false;
   }

   /***
    *  Display an internal ad to the user.
    */
   protected boolean displayInternal() {
      try {

         log("displayInternal");

         this.demoAd = 0;
         internalClick = false;
         // Counts every call, including ones that end up showing nothing.
         displayInternalCalled++;
         if (internalAds == 0) {
            return false;
         }

         // A pending demographic question takes priority over any internal creative.
         if (displayInternalDemo()) {
            this.lastDisplayNet = "Internal Demo";
            incNextSlot(AdTypes.INTERSTITIAL);
            return true;
         }

         if (newStyleInternalAd) {
            boolean result = displayNewStyleInternalAd();
            if (result)
               incNextSlot(AdTypes.INTERSTITIAL);
            return result;
         }

         // Old-style path. getInternalInfo is expected to fill currentInternalURL and
         // currentInternalImageID.
         if (!this.getInternalInfo()) {
            return false;
         }

         if (currentInternalURL.startsWith("market://details?id=")
               && isInstalled(currentInternalURL.substring(currentInternalURL.indexOf("=") + 1))) {
            lastAdTime = 0;
            this.logEvent("IntAdHidden");
            log("internal ad not shown, app is installed");
            return false;
         }

         internalDisplayTime = System.currentTimeMillis();
         internalAdShowing = true;
         // Replaces the host activity's content view rather than launching a separate activity.
         activity.setContentView(mwActivity.getInternalAdLayout());
         ImageButton imgClick = (ImageButton) activity.findViewById(mwActivity.getInternalAdButton());
         if (imgClick != null) {
            imgClick.setImageResource(currentInternalImageID);
         }

         this.switchOrientation(activity.getResources().getConfiguration().orientation);
         lastDisplayNet = "Internal";

         if (!this.isNetAvail()) {
            try {
               this.logEvent("IntAdNoNet");
            } catch (Throwable ignored) {
            }
         } else {
            HashMap<String, String> params = new HashMap<>();
            addEventParams(params);
            this.logEvent("IntAd", params);
         }

      } catch (Throwable oops) {
         try {
            mwActivity.internalAdSkipAction(null);
         } catch (Throwable ignored) {
            ignored.printStackTrace();
         }

         return false;
      }

      lastAdTime = SystemClock.uptimeMillis();
      this.storeLastAdNet("Internal", "D");
      incNextSlot(AdTypes.INTERSTITIAL);

      return true;
   }


   /**
    * Request a native ad, returns true if successful
    */
   public boolean getNative(Activity activity, ACNativeAdRequest request) {
      try {
         if (nativeTier == null) {
            return false;
         }
         return nativeTier.getNative(activity, request);
      } catch (Throwable t) {
         this.logCriticalError("Exception in getNative", t);
         return false;
      }
   }

   /**
    * @return a banner ad that can be added into your layout
    */
   protected View getBanner(Activity activity) {
      try {
         if (bannerTier == null) {
            return null;
         }
         return bannerTier.getBanner(activity);
      } catch (Throwable t) {
         this.logCriticalError("Exception in getBanner", t);
         return null;
      }
   }

   /*
    * If you have stored a banner ad that is no longer needed you must call this function to release the
    * resources it used.
    */
   protected void clearBanner() {
      try {
         if (bannerTier != null) {
            bannerTier.clearBanner();
         }
      } catch (Throwable t) {
         this.logCriticalError("Exception in clearBanner", t);
      }
   }

   /**
    * Returns tier names sorted by ascending priority. Duplicate priorities are added to the sorted
    * list once per tier, but re-putting an existing key into a LinkedHashMap keeps its first
    * position, so tiers with equal priority keep their insertion order. Returns an empty list when
    * there are no rewarded tiers.
    */
   public synchronized List<String> getRewardedTierNames() {
      LinkedHashMap<String, MWAdNetTier> map = new LinkedHashMap<>();
      ArrayList<Integer> priorities = new ArrayList<>();

      if (rewardedAdTiers != null) {
         for (Map.Entry<String, MWAdNetTier> entry : rewardedAdTiers.entrySet()) {
            priorities.add(entry.getValue().priority);
         }

         Collections.sort(priorities, Integer::compareTo);

         for (Integer priority : priorities) {
            for (Map.Entry<String, MWAdNetTier> entry : rewardedAdTiers.entrySet()) {
               if (entry.getValue().priority == priority) {
                  map.put(entry.getKey(), entry.getValue());
               }
            }
         }
      }
      return new ArrayList<>(map.keySet());
   }
   protected static void internalDismissed() {
      if (_instance != null) {
         _instance.internalAdDismiss();
      }
   }

   protected static void internalVideoDismissed() {
      if (_instance != null) {
         _instance.internalVideoDismiss();
      }
   }

   protected static void internalAdClicked() {
      if (_instance != null) {
         _instance.internalAdClick();
      }
   }

   /**
    * The click event is logged only once per display, since internalClick is reset whenever a new
    * internal ad is shown. reportClick runs on every tap.
    */
   public void internalAdClick() {
      if (!this.internalClick) {
         this.addSWClickEvent("interstitial", (MWAdNetAdapter) null);
      }

      this.internalClick = true;
      this.reportClick(null);
   }

   public void internalAdDismiss() {
      internalAdShowing = false;
      this.adDismissed(null, false);
   }

   /**
    * Closing the internal video always grants the reward, whether or not it was watched to the
    * end.
    */
   public void internalVideoDismiss() {
      internalAdShowing = false;
      this.adDismissed(null, false);
      this.adRewarded(null);
   }

   protected void setNoStartStop() {
      this.adStopStart = true;
      this.mwActivity.setNoStartStop();
   }


   public HashMap<String, MWAdNetAdapter> getSourcesByName() {
      return sourcesByName;
   }

   public Activity getActivity() {
      return activity;
   }

   public Boolean getNewDay() {
      return newDay;
   }

   public AdParams2 getAdParams() {
      return adParams;
   }

   public ArrayList<MWAdNetAdapter> getSources() {
      return sources;
   }

   public int getAdsShown() {
      return adsShown;
   }

   public int getRealAds() {
      return realAds;
   }

   public int getMinAdTime() {
      return minAdTime;
   }

   /**
    * A stored 4-character string always wins, so the sellOptOut argument only matters the first
    * time. Users subject to GDPR get "1---"; otherwise the third character records the opt-out as
    * Y or N.
    */
   public String createCCPAPrivacyString(boolean sellOptOut) {
      String prevCCPAPrivacyString = loadCCPA();
      if (prevCCPAPrivacyString != null && prevCCPAPrivacyString.length() == 4) {
         ccpaPrivacyString = prevCCPAPrivacyString;
         return ccpaPrivacyString;
      }

      if (subjectToGDPR) {
         ccpaPrivacyString = "1---";
      } else {
         if (sellOptOut) {
            ccpaPrivacyString = "1YYN";
         } else {
            ccpaPrivacyString = "1YNN";
         }
      }

      saveCCPA();
      return ccpaPrivacyString;
   }


   public String getCCPAPrivacyString() {
      if (ccpaPrivacyString == null) {
         ccpaPrivacyString = loadCCPA();
      }
      return ccpaPrivacyString;
   }

   public void optOutCCPASaleOfData() {
      log("optOutCCPASaleOfData");

      if (subjectToGDPR) {
         ccpaPrivacyString = "1---";
         saveCCPA();
         return;
      }

      // Rewrites the stored value only when it actually changes.
      if (ccpaPrivacyString == null || !ccpaPrivacyString.equals("1YYN")) {
         ccpaPrivacyString = "1YYN";
         saveCCPA();
      }

      try {
         // Once sources are loaded, enabled sources flagged noSale are taken out of service right
         // away. Opting back in does not restore them.
         if (sourcesProcessed) {
            for (MWAdNetAdapter s : sources) {
               if (s.enabled && s.noSale) {
                  this.takeSourceOutOfService(s);
               }
            }
         }
      } catch (Throwable ignored) {
      }
   }


   public void optInCCPASaleOfData() {
      log("optInCCPASaleOfData");

      if (subjectToGDPR) {
         ccpaPrivacyString = "1---";
         saveCCPA();
         return;
      }

      if (ccpaPrivacyString == null || !ccpaPrivacyString.equals("1YNN")) {
         ccpaPrivacyString = "1YNN";
         saveCCPA();
      }
   }

   /**
    * The string is written to both the default shared preferences (under the IAB US Privacy key)
    * and the activity's own preferences. Only the default preferences are read back.
    */
   private void saveCCPA() {
      try {
         SharedPreferences ppPrefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
         SharedPreferences.Editor editor = ppPrefs.edit();
         editor.putString("IABUSPrivacy_String", ccpaPrivacyString);
         editor.commit();

         SharedPreferences prefs = activity.getPreferences(0);
         editor = prefs.edit();
         editor.putString("IABUSPrivacy_String", ccpaPrivacyString);
         editor.commit();
      } catch (Throwable oops) {
         logCriticalError("problem saving CCPA string", oops);
      }
   }

   /**
    * Requires activity to be set and returns null when nothing has been saved.
    */
   private String loadCCPA() {
      SharedPreferences ppPrefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
      return ppPrefs.getString("IABUSPrivacy_String", null);
   }

   void requestAmazonBid() {
      if (amazonBidderAdapter != null) {
         amazonBidderAdapter.requestAmazonBid();
      }
   }

   String getAmazonKeywords(double floorPrice) {
      if (amazonBidderAdapter != null) {
         return amazonBidderAdapter.getAmazonKeywords(floorPrice);
      }
      return null;
   }

   @Override
   public void onLowMemory() {

   }

   @Override
   public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

   }

   protected boolean onBackPressed() {
      return false;
   }

   @Override
   public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

   }

   /**
    * Reports the current depth before incrementing, so the first impression of each type reports
    * 0. The counters are static and shared across all controller instances.
    */
   public void incNextSlot(AdTypes type) {
      switch (type) {
         case INTERSTITIAL:
            MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL, slotInterstitial);
            slotInterstitial++;
            break;
         case REWARDED:
            MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED, slotRewarded);
            slotRewarded++;
            break;
         case BANNER:
            MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER, slotBanner);
            slotBanner++;
            break;
         case NATIVE:
            MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE, slotNative);
            slotNative++;
            break;
      }
   }

   public int getNextSlot(AdTypes type) {
      switch (type) {
         case INTERSTITIAL:
            return slotInterstitial;
         case REWARDED:
            return slotRewarded;
         case BANNER:
            return slotBanner;
         case NATIVE:
            return slotNative;
      }
      return 0;
   }

   /**
    * Runs at most once per controller. The data-processing options must be set before the bidder
    * token is fetched on the background thread. "1YYN" (opted out of sale) turns on LDU with the
    * given country and state codes.
    */
   protected void getFBToken() {
      if (mwxAsync == null) {
         try {
            String ccpaString = getCCPAPrivacyString();
            if (ccpaString != null && ccpaString.length() == 4 && ccpaString.equals("1YYN")) {
               AdSettings.setDataProcessingOptions(new String[] { "LDU" }, 1, 1000);
            } else {
               AdSettings.setDataProcessingOptions(new String[]{});
            }
         } catch (Throwable ignored) {
            ignored.printStackTrace();
         }
         mwxAsync = new MWMWXAdapterAsync(activity, this);
      }
   }

   public void setBannerRefreshTime(int seconds) {
      // This sentinel value locks the refresh time, so later calls are ignored.
      if (bannerRefreshTime == 99999000) {
         return;
      }

      hasBannerRefreshTimeBeenSet = true;
      // Values below 3 seconds are clamped up. For example, 1 becomes 3000 ms.
      seconds = Math.max(seconds, 3);
      bannerRefreshTime = seconds * 1000;
   }


}
