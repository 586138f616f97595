/*
 * End-to-end Robolectric tests that launch the game, wait until the ad controller is ready, then
 * press the game's own buttons and check which ad appeared, what the game was told, and what the
 * settings screen and the games tray show. Presses go through find, which picks only shown views,
 * so a check fails if its control is hidden.
 */
package com.cyreno.freecell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyreno.advertising.AdControl2;
import com.cyreno.advertising.AdParams2;
import com.cyreno.advertising.MWInternalAdActivity;
import com.cyreno.sfl.progression.SFLGoalManager;
import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The ad jobs as a player meets them, from FreeCell's start, through the ad networks'
 * stand-ins. Configs other than the shipped one come from a local ad params server, reached
 * through AdParams2's server setting.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Set only by serveAdParams; null means the test runs on the shipped config.
     */
    private HttpServer server;
    /**
     * Counters bumped by the dismiss and reward actions that tests install on the game.
     */
    private int dismissed;
    private int rewarded;

    @After
    public void stopServer() {
        // Cleared so no later test points at a server that has been stopped.
        System.clearProperty(AdParams2.URL_PROPERTY);
        if (server != null)
            server.stop(0);
    }

    @Test
    public void interstitialAfterDealShowsClosesAndKeepsMinimumGap() throws Exception {
        FreeCell fc = start();
        AdControl2 ads = fc.adControl;
        assertEquals("the first ever deal shows no ad", 0, ads.getController().getAdsShown());
        fc.setOnAdDismissedAction(new Runnable() {
            public void run() {
                dismissed++;
            }
        });

        newRandomDeal(fc);
        assertEquals(1, ads.getController().getAdsShown());
        assertEquals("MAX", ads.getLastDisplayAdNetworkName());
        assertEquals("the game's ad dismissed action ran", 1, dismissed);
        assertFalse("back in the game", FreeCell.mwview.isPaused());

        // newRandomDeal takes 3 x 0.5 s of clicks plus 3 s, 4.5 s of looper time, far inside the
        // shipped 20 s minadtime, so no second ad may show.
        newRandomDeal(fc);
        assertEquals("no second ad within the minimum gap", 1, ads.getController().getAdsShown());
    }

    @Test
    public void noInterstitialWhenATutorialOverlayIsDue() throws Exception {
        // commit, unlike apply, writes before returning, so the flag is in place when the game
        // launches.
        RuntimeEnvironment.getApplication().getSharedPreferences("MWFreeCell", 0).edit()
                .putBoolean("ShouldShowSettingsButtonOverlay", true).commit();
        FreeCell fc = start();
        newRandomDeal(fc);
        assertEquals(0, fc.adControl.getController().getAdsShown());
    }

    // the Goals screen's skip button (Progression) asks for the video through requestAdToSkipGoal
    @Test
    public void rewardedVideoToSkipAGoalGrantsTheReward() throws Exception {
        FreeCell fc = start();
        fc.setOnAdRewardedAction(new Runnable() {
            public void run() {
                rewarded++;
            }
        });
        Progression.requestAdToSkipGoal(SFLGoalManager.instance().getGoalSlots().get(0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("MAX", fc.adControl.getLastRewardedAdNetworkName());
        assertEquals("FreeCell.adRewarded ran the reward", 1, rewarded);
    }

    @Test
    public void rewardedVideoNotAvailableWhenNoNetworkFills() throws Exception {
        // Every network is switched off, so there is no rewarded video to show and a "Not
        // Available" message must appear instead.
        serveAdParams(noFillParams());
        FreeCell fc = start();
        Progression.requestAdToSkipGoal(SFLGoalManager.instance().getGoalSlots().get(0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(find(fc.getWindow().getDecorView(), "Not Available", false));
    }

    @Test
    public void houseAdShowsAndClosesWhenNoNetworkFills() throws Exception {
        serveAdParams(noFillParams());
        FreeCell fc = start();
        // "web" shows the params came from the local server, not from the saved copy or the
        // assets.
        assertEquals("web", fc.adControl.getAdParams().status);
        fc.setOnAdDismissedAction(new Runnable() {
            public void run() {
                dismissed++;
            }
        });

        newRandomDeal(fc);
        // With no network filling, the deal starts the house-ad activity, which Robolectric
        // records rather than launches.
        Intent intent = Shadows.shadowOf(fc).getNextStartedActivity();
        assertEquals(MWInternalAdActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("mwinternal/house_ad_1.png", intent.getStringExtra("creative"));
        assertTrue(fc.adControl.getInternalAdShowing());

        ActivityController<MWInternalAdActivity> houseAd = Robolectric.buildActivity(MWInternalAdActivity.class, intent).setup();
        ViewGroup content = (ViewGroup) houseAd.get().findViewById(android.R.id.content);
        // The first child of the content's first child must hold the image decoded from the
        // assets.
        assertNotNull("the creative from the assets", ((ImageView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getDrawable());
        // The clickable "X" closes the ad; isFinishing shows it called finish.
        find(content, "X", true).performClick();
        assertTrue(houseAd.get().isFinishing());
        // Taking the activity through destroy and idling lets the game learn of the close: the
        // showing flag clears and the dismiss action runs once.
        houseAd.pause().stop().destroy();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(fc.adControl.getInternalAdShowing());
        assertEquals(1, dismissed);
    }

    @Test
    public void settingsShowsGoogleBanner() throws Exception {
        FreeCell fc = start();
        View top = settingsTop(fc);
        assertTrue(top instanceof AdView);
    }

    @Test
    public void settingsShowsHouseBannerWhenParamsTurnTheBannerOff() throws Exception {
        JSONObject params = new JSONObject(asset("adparams_freecell.json"));
        // With the banner turned off by the params, a clickable image, the house banner, takes the
        // banner's place.
        params.getJSONObject("Options").put("SettingsBannerOn", false);
        serveAdParams(params.toString());
        FreeCell fc = start();
        View top = settingsTop(fc);
        assertTrue(top instanceof ImageView);
        assertTrue(top.hasOnClickListeners());
    }

    // the toolbar's Games button opens the tray of the maker's games, badged for a new TrayBadgeStringID
    @Test
    public void moreGamesTrayListsTheMakersGamesAndATapOpensTheStore() throws Exception {
        JSONObject params = new JSONObject(asset("adparams_freecell.json"));
        params.getJSONObject("Options").put("TrayBadgeStringID", "spring");
        serveAdParams(params.toString());
        start();
        // Written between two starts, so the second start reads an install time 4 x 86,400,000 ms
        // = four days back.
        RuntimeEnvironment.getApplication().getSharedPreferences("MWFreeCell", 0).edit()
                .putLong("NewInstallTimestamp", System.currentTimeMillis() - 4 * 86400000L).commit();
        FreeCell fc = start();
        ViewGroup bar = fc.findViewById(R.id.toolbar);
        // The badge is a "1" in the toolbar, gone once the Games button has been pressed.
        assertNotNull("badge", find(bar, "1", false));
        click(fc, "Games");
        assertNull("badge seen", find(bar, "1", false));
        assertNotNull(find(fc.getViewGroup(), "Spider", false));
        View solitaire = find(fc.getViewGroup(), "Solitaire", false);
        ViewGroup tray = (ViewGroup) solitaire.getParent();
        // The view just before the "Solitaire" label in the tray is the one that opens the store
        // page.
        tray.getChildAt(tray.indexOfChild(solitaire) - 1).performClick();
        assertEquals("market://details?id=com.cyreno.solitaire", Shadows.shadowOf(fc).getNextStartedActivity().getDataString());
    }

    @Test
    public void goingToTheBackgroundLogsNoError() throws Exception {
        FreeCell fc = start();
        // Pauses and stops the game through instrumentation, as leaving the app would.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(fc);
        ShadowInstrumentation.getInstrumentation().callActivityOnStop(fc);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Any MWAdNetController log starting with "*CRITICAL ERROR" fails the test and shows that
        // message.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MWAdNetController"))
            assertFalse(item.msg, item.msg.startsWith("*CRITICAL ERROR"));
    }

    // ////////////////////////////////////////////////////////////////////

    // starts the game and waits until the ad params are in and the networks have their ads
    private static FreeCell start() throws Exception {
        // Launch.launch starts the game activity; the loop polls up to 200 x 20 ms = 4 s of real
        // time for the controller to become ready.
        FreeCell fc = (FreeCell) Launch.launch();
        for (int i = 0; i < 200 && !fc.adControl.getController().ready; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        // The check is on the ad params; 30 s of looper time then lets the networks fill.
        assertTrue("ad params loaded", fc.adControl.getAdParams().ready);
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        return fc;
    }

    // the shipped config, with a Disable rule switching every network off on this device
    private static String noFillParams() throws Exception {
        JSONObject params = new JSONObject(asset("adparams_freecell.json"));
        params.put("Disable", new JSONArray().put(new JSONObject().put("version", Build.MODEL)
                .put("nets", new JSONArray().put("MAX").put("DigitalTurbine").put("BidMachine"))));
        return params.toString();
    }

    private static String asset(String name) throws Exception {
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name);
        return AdParams2.getJSONString(in);
    }

    // the ad params server: serves the given config where the server setting points
    private void serveAdParams(String json) throws Exception {
        final byte[] body = json.getBytes("UTF-8");
        // Port 0 lets the system pick a free port, which is read back below to build the server
        // setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The path is the setting's base plus "freecell.json", the file the tests expect AdParams2
        // to ask for.
        server.createContext("/adparams/freecell.json", exchange -> {
            // The content length is sent up front, and closing the body stream ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty(AdParams2.URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/adparams/");
    }

    private static void newRandomDeal(FreeCell fc) {
        // Three clicks of 0.5 s looper time each, then 3 s for the ad flow to run.
        click(fc, "Play");
        click(fc, "Random Deal");
        click(fc, "New Deal");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    private static View settingsTop(FreeCell fc) {
        // The settings button starts the Preferences activity, which is then built by hand from
        // the recorded intent.
        fc.findViewById(R.id.settingsButton).performClick();
        Intent intent = Shadows.shadowOf(fc).getNextStartedActivity();
        Activity settings = Robolectric.buildActivity(Preferences.class, intent).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The first child of the toolbar layout is the banner slot that the two settings tests
        // check.
        return ((ViewGroup) settings.findViewById(R.id.toolbarLayout)).getChildAt(0);
    }

    private static void click(Activity activity, String text) {
        // Only a shown, clickable view with exactly this text counts; a missing one fails with the
        // text as the message.
        View view = find(activity.getWindow().getDecorView(), text, true);
        assertNotNull(text, view);
        view.performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    // topmost shown view with this text (clickable ones only, if asked)
    private static View find(View view, String text, boolean clickable) {
        // A hidden view hides its whole subtree, so nothing under it is ever returned.
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are searched last to first, so a view drawn later, on top, wins over one
            // beneath it.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), text, clickable);
                if (found != null)
                    return found;
            }
        }
        // contentEquals compares the characters of the shown text, whatever CharSequence type
        // holds it.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                && (!clickable || view.hasOnClickListeners()))
            return view;
        return null;
    }



}
