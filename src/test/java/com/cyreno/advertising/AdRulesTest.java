/*
 * Robolectric tests that start a real AdControl2 on ad params written as the saved copy, then
 * drive its controller and check which network showed an ad, when the next ad is allowed and what
 * the Host activity heard. Each case edits the shipped asset config in memory, and the looper
 * clock is advanced by hand, so waits of seconds cost no real time.
 */
package com.cyreno.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.cyreno.freecell.ParamListener;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The rules the ad jobs rest on, through the package's own classes. The ad params come
 * from AdParams2's saved copy; its server setting points at a port where nothing listens.
 */
@RunWith(RobolectricTestRunner.class)
public class AdRulesTest {
    /**
     * Private app file that saveCopy overwrites; the tests expect AdParams2 to read it back with
     * status "cache".
     */
    private static final String SAVED_COPY = "adparams2_freecell.json";

    /** The app side of the ads: an Activity as the controller needs one. */
    public static class Host extends Activity implements MWActivity {
        int dismissed;
        /**
         * Starts at -1 so that asserting 0 proves adRewarded ran with status 0, not that the field
         * kept a default.
         */
        int rewarded = -1;

        public Activity getActivity() { return this; }
        public boolean isSoundOn() { return false; }
        public void adWasDisplayed() { }
        public void adDismissed() { dismissed++; }
        public void adRewarded(int status) { rewarded = status; }
        public void offerwallCredits(int credits, int totalCredits) { }
        public void firstInterstitialLoaded() { }
        public void setCrashString(String key, String data) { }
        public int getInternalAdLayout() { return 0; }
        public int getInternalAdLayoutId() { return 0; }
        public int getInternalAdButton() { return 0; }
        public ArrayList<String> getInternalAdInfo(int index) { return null; }
        public int getMaxInternalAds() { return 0; }
        public void internalAdSkipAction(View view) { }
        public void setNoStartStop() { }
        public void onMWIDReceived(String mwid) { }
    }

    @Before
    public void noServer() {
        System.setProperty(AdParams2.URL_PROPERTY, "http://127.0.0.1:1/adparams/");
        // Static, so it outlives a test in the same process; clearing it makes the next controller
        // load params afresh.
        MWAdNetController.adParams = null;
    }

    @After
    public void clearServer() {
        // Cleared after each test so the setting does not leak into other test classes, such as
        // AdsTest, that set their own.
        System.clearProperty(AdParams2.URL_PROPERTY);
    }

    @Test
    public void waterfallGoesFromTierToBidderToBackupToHouseAd() throws Exception {
        // each case: networks switched off by a Disable rule, the network that shows the ad
        String[][] cases = {
                {}, {"MAX"},
                {"MAX", "DigitalTurbine"},
                {"MAX", "BidMachine"},
                {"MAX", "BidMachine", "DigitalTurbine"} };
        // Matched by index with cases: nothing off gives MAX from the tier, MAX off gives
        // BidMachine as the bidder, MAX and DigitalTurbine off still gives BidMachine, MAX and
        // BidMachine off gives DigitalTurbine as the backup, and all three off leaves the house
        // ad, "Internal".
        String[] shown = { "MAX", "BidMachine", "BidMachine", "DigitalTurbine", "Internal" };
        for (int i = 0; i < cases.length; i++) {
            JSONObject params = shipped();
            // the interstitial tier holds only MAX, so the bidder and the backup are next
            params.getJSONArray("Tiers").getJSONObject(0).put("sources", new JSONArray().put("MAX_INT"));
            // The rule's version is this device's model, so it applies on the test device.
            params.put("Disable", disable(Build.MODEL, cases[i]));
            // A fresh controller each turn, so one case's rule never reaches the next.
            MWAdNetController ads = start(params);
            assertTrue(ads.displayAd(true));
            assertEquals(Arrays.toString(cases[i]) + " off", shown[i], ads.getLastDisplayAdNetworkName());
        }
    }

    @Test
    public void tierTriesItsSourcesInOrder() throws Exception {
        JSONObject params = shipped();
        params.put("Disable", disable(Build.MODEL, "MAX"));
        MWAdNetController ads = start(params);
        // With MAX off, the tier is expected to have moved its current adapter on to DT_INT before
        // any ad is asked for.
        MWAdNetTier tier = ads.tiers.get(0);
        assertEquals("DT_INT", tier.currentAdapter.sourceName);
        assertTrue(ads.displayAd(true));
        assertEquals("DigitalTurbine", ads.getLastDisplayAdNetworkName());
    }

    @Test
    public void minimumTimeBetweenInterstitials() throws Exception {
        JSONObject params = shipped();
        params.getJSONObject("Options").put("minadtime", 20).put("minadtimereward", 30);
        MWAdNetController ads = start(params);
        Host host = (Host) ads.getActivity();

        assertTrue(ads.displayAd(true));
        // 19 s is short of the 20 s gap, so displayAd must refuse; 2 s more makes 21 s and the gap
        // is over.
        ShadowLooper.idleMainLooper(19, TimeUnit.SECONDS);
        assertFalse("19 s after the last ad", ads.displayAd(true));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(ads.isTimeForAd());

        // a rewarded ad watched to the end: the reward, then 30 s before the next interstitial
        assertTrue(ads.displayRewardedAd());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, host.rewarded);
        // Counting from the rewarded ad, 1 + 25 = 26 s is inside the 30 s gap and 26 + 6 = 32 s is
        // past it, though the 20 s gap alone would have allowed an ad at 26 s.
        ShadowLooper.idleMainLooper(25, TimeUnit.SECONDS);
        assertFalse("25 s after the rewarded ad", ads.isTimeForAd());
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertTrue(ads.isTimeForAd());
    }

    @Test
    public void aRewardReportedOffTheMainThreadReachesTheApp() throws Exception {
        MWAdNetController ads = start(shipped());
        Host host = (Host) ads.getActivity();
        MWAdNetAdapter source = ads.rewardedTier.currentAdapter;
        assertTrue(ads.displayRewardedAd());
        // adRewarded is called off the main thread; join makes sure that call has finished before
        // the main looper runs.
        Thread network = new Thread(source::adRewarded);
        network.start();
        network.join();
        // Idling the main looper runs whatever the other thread posted; only then is the host
        // expected to hold status 0.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, host.rewarded);
    }

    // AdControl2.displayInternalRewardedAd (no FreeCell caller; Unity's bridge calls it)
    @Test
    public void houseVideoShowsItsCreativeClosesAfterTheCountdownAndRewards() throws Exception {
        MWAdNetController ads = start(shipped());
        Host host = (Host) ads.getActivity();
        assertTrue(ads.displayInternalRewardedAd());
        // Robolectric records the started activity without launching it; the intent carries the
        // creative's asset path.
        Intent intent = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(MWInternalVideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("mwinternal/house_video_1.png", intent.getStringExtra("creative"));

        ActivityController<MWInternalVideoActivity> video = Robolectric.buildActivity(MWInternalVideoActivity.class, intent).setup();
        ViewGroup root = (ViewGroup) ((ViewGroup) video.get().findViewById(android.R.id.content)).getChildAt(0);
        // Taken as the last child of the content root, which is the view drawn on top.
        View close = root.getChildAt(root.getChildCount() - 1); // the "X"
        assertEquals(View.GONE, close.getVisibility());
        // Hidden during the countdown, it must show once 10 s have passed.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals("closable at the end", View.VISIBLE, close.getVisibility());
        close.performClick();
        // Finishing the lifecycle lets the activity report the close: one dismissal, and a reward
        // with status 0.
        video.pause().stop().destroy();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, host.dismissed);
        assertEquals("rewarded", 0, host.rewarded);
    }

    @Test
    public void adParamsComeFromServerElseSavedCopyElseAssets() throws Exception {
        // No saved copy exists yet and there is no server reply, so the params come from the
        // assets, whose minadtime is 20.
        AdParams2 params = load();
        assertEquals("local", params.status);
        assertEquals(20, params.getInt("minadtime", 0));

        // Conflicting keys show how lookups resolve: Options wins over the top level for getInt
        // and getString, getBuild reads the top-level Build, "0" reads as false, and getArray
        // gives null for a non-array.
        saveCopy("{\"Build\":\"7\",\"minadtime\":\"oops\",\"Options\":{\"minadtime\":\"25\","
                + "\"SettingsBannerOn\":\"0\",\"Build\":\"from options\"},\"Backup\":[\"A\",\"B\"]}");
        params = load();
        assertEquals("cache", params.status);
        assertEquals("Options first", 25, params.getInt("minadtime", 0));
        assertEquals("from options", params.getString("Build", null));
        assertEquals("7", params.getBuild());
        assertFalse(params.getBool("SettingsBannerOn", true));
        assertEquals(Arrays.asList("A", "B"), params.getArray("Backup"));
        assertNull(params.getArray("minadtime"));
        assertEquals(3, params.getInt("missing", 3));

        // Unparsable text sets parseError, and the loader falls back to the assets.
        saveCopy("{ not json");
        params = load();
        assertTrue(params.parseError);
        assertEquals("a broken saved copy gives way to the assets", "local", params.status);
    }

    @Test
    public void disableRulesMatchDeviceAppAndLibraryVersions() throws Exception {
        String appVersion = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionName;
        JSONObject params = shipped();
        JSONArray rules = new JSONArray();
        // These three must match: the model upper-cased, the app's versionName after "appv." and
        // the library's VERSION after "acv.".
        rules.put(disable(Build.MODEL.toUpperCase(), "MAX").get(0));
        rules.put(disable("appv." + appVersion, "BidMachine").get(0));
        rules.put(disable("acv." + AdControl2.VERSION, "AdMob").get(0));
        // These two must not match: another model and another library version.
        rules.put(disable("some other phone", "DigitalTurbine").get(0));
        rules.put(disable("acv.1.0.0", "FAN").get(0));
        rules.put(new JSONObject().put("nets", new JSONArray().put("Unity"))); // no version: skipped
        params.put("Disable", rules);
        MWAdNetController ads = start(params);

        assertTrue(ads.isNetDisabled("MAX"));
        assertTrue(ads.isNetDisabled("BidMachine"));
        assertTrue(ads.isNetDisabled("AdMob"));
        assertFalse(ads.isNetDisabled("DigitalTurbine"));
        assertFalse(ads.isNetDisabled("FAN"));
        assertFalse(ads.isNetDisabled("Unity"));
        // Turning a network off also marks its sources unusable, so MAX_INT leaves the waterfall
        // while DT_INT stays.
        assertTrue("a disabled network's sources leave the waterfall", ads.getSourcesByName().get("MAX_INT").unusable);
        assertFalse(ads.getSourcesByName().get("DT_INT").unusable);
    }

    // ////////////////////////////////////////////////////////////////////

    private static JSONObject shipped() throws Exception {
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open("adparams_freecell.json");
        return new JSONObject(AdParams2.getJSONString(in));
    }

    private static JSONArray disable(String version, String... nets) throws Exception {
        // One-rule Disable array; callers use it whole or take get(0) to combine rules.
        return new JSONArray().put(new JSONObject().put("version", version).put("nets", new JSONArray(Arrays.asList(nets))));
    }

    private static void saveCopy(String text) throws Exception {
        // MODE_PRIVATE replaces any earlier copy, and the file is closed before the loader can
        // read it.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(SAVED_COPY, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    // reads the params as the controller does and waits until the listeners are told
    private static AdParams2 load() throws Exception {
        final boolean[] told = new boolean[1];
        AdParams2 params = new AdParams2(RuntimeEnvironment.getApplication(), "freecell", true);
        params.addListener(new ParamListener() {
            public void paramsChanged() {
                told[0] = true;
            }
        });
        params.start();
        // AdParams2 runs as a thread here; the 20 s bound keeps a hung load from stalling the
        // test.
        params.join(20000);
        // Runs what the loader posted to the main looper, where the listener is expected to be
        // told.
        ShadowLooper.idleMainLooper();
        assertTrue(told[0]);
        return params;
    }

    // a controller on the given params (as the saved copy), with its networks started and filled
    private static MWAdNetController start(JSONObject params) throws Exception {
        saveCopy(params.toString());
        MWAdNetController.adParams = null;
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        MWAdNetController ads = new AdControl2(host, "freecell", null, true, false).getController();
        // Polls for up to 250 x 20 ms = 5 s of real time, idling the looper each turn so work
        // posted back from other threads gets to run.
        for (int i = 0; i < 250 && !ads.ready; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        assertTrue("networks started", ads.ready);
        // 30 s of looper time for the networks to finish filling before any ad is asked for.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        return ads;
    }
}
