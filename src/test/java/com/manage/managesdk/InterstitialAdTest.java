/*
 * JUnit tests run under Robolectric that drive InterstitialAd end to end against a local HTTP
 * server answering bid requests with JSON built by bid. Each test sets the answer, calls load,
 * which polls the main looper until the listener records a callback in heard, then presents the
 * ad, catches the Activity intent it starts, builds that Activity and taps its CloseButton. Video
 * tests drive a shadow MediaPlayer through the VideoView's own listeners; the MRAID test reaches a
 * private field by reflection. A last test runs the README caller example and checks what it
 * prints.
 */
package com.manage.managesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;
import com.manage.managesdk.activity.InterstitialAdActivity;
import com.manage.managesdk.activity.MraidAdActivity;
import com.manage.managesdk.activity.VideoAdActivity;
import com.manage.managesdk.mraid.MraidInterstitial;
import com.manage.managesdk.mraid.MraidView;
import com.manage.managesdk.view.CloseButton;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** A caller loads an interstitial from a stand-in bid server, shows it and closes it. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {

    /**
     * Plain stand-in for the SDK's bid server, on 127.0.0.1 with a free port: POST /2/bid answers
     * the bid answer set in {@code answer}; any other path (latency probe, win and track URLs, the
     * video file) answers "ok". The SDK is pointed at it with the settings managesdk.bid.url and
     * managesdk.latency.url.
     */
    static final class StandInBidServer {
        /**
         * Volatile because the test thread sets it while server threads read it.
         */
        volatile String answer = "";
        final HttpServer server;

        StandInBidServer() throws Exception {
            // Port 0 lets the system pick a free port; url() reads it back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/2/bid", exchange -> reply(exchange, answer));
            // HttpServer chooses the longest matching prefix, so only /2/bid paths get the bid
            // answer.
            server.createContext("/", exchange -> reply(exchange, "ok"));
            server.start();
            System.setProperty("managesdk.bid.url", url("/2/bid"));
            System.setProperty("managesdk.latency.url", url("/nl_5k.jpg"));
        }

        private static void reply(com.sun.net.httpserver.HttpExchange exchange, String body) throws java.io.IOException {
            // Drains the request body before replying.
            exchange.getRequestBody().readAllBytes();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, so an empty answer is sent as an
            // empty reply.
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        }

        String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        void stop() {
            server.stop(0);
            // Cleared so a later test, or the server-down case, does not keep pointing at this
            // port.
            System.clearProperty("managesdk.bid.url");
            System.clearProperty("managesdk.latency.url");
        }
    }

    private StandInBidServer bidServer;
    /**
     * Synchronized because listener callbacks may be added off the test thread while load polls
     * it.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    private Activity host;

    @Before
    public void startServer() throws Exception {
        bidServer = new StandInBidServer();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        bidServer.stop();
    }

    private InterstitialAd load(String answer) throws Exception {
        bidServer.answer = answer;
        InterstitialAd ad = new InterstitialAd(host, "zone1");
        ad.setInterstitialAdListener(new InterstitialAdListener() {
            // as every UI callback, on the main thread
            public void didCacheInterstitial() { heard.add(Looper.myLooper() == Looper.getMainLooper() ? "cached" : "cached off the main thread"); }
            public void popoverDidFailToLoadWithError(Exception ex) { heard.add("failed " + ex.getMessage()); }
            public void willAppear() { heard.add("appear"); }
            public void willDisappear(DisappearReason reason) { heard.add("disappear " + reason); }
            public void onRewardedAdFinished() { heard.add("reward"); }
        });
        ad.load();
        // Polls up to 200 × 25 ms = 5 s, idling the main looper so posted callbacks run; it stops
        // at the first callback, whatever it is.
        for (int i = 0; i < 200 && heard.isEmpty(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        return ad;
    }

    /** Presents the ad and lets Robolectric, as Android, create the Activity it starts. */
    private <T extends Activity> T present(InterstitialAd ad, Class<T> screen) {
        // heard is the failure message, so a failed load shows which callbacks arrived.
        assertTrue(heard.toString(), ad.isReady());
        ad.presentAd();
        // Robolectric records the started intent instead of launching it; the Activity is built
        // from it below.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    private static View closeButton(Activity screen) {
        // The close button is searched among direct children of the screen's root layout; null if
        // there is none.
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof CloseButton)
                return root.getChildAt(i);
        return null;
    }

    private static String bid(int adType, String html, JSONObject externalArgs) throws Exception {
        // external_args is sent as a JSON string, not a nested object.
        return new JSONObject().put("ad_type", adType).put("width", 320).put("height", 480).put("html", html)
                .put("click_url", "http://127.0.0.1/c?").put("win_url", "http://127.0.0.1/w?")
                .put("external_args", externalArgs.toString()).toString();
    }

    @Test
    public void htmlInterstitialShowsAndClosingCallsBack() throws Exception {
        InterstitialAd ad = load(bid(1, "<b>ad</b>", new JSONObject()));
        InterstitialAdActivity screen = present(ad, InterstitialAdActivity.class);
        assertEquals("[cached, appear]", heard.toString());

        closeButton(screen).performClick();
        assertEquals("[cached, appear, disappear UserClosed]", heard.toString());
        assertTrue(screen.isFinishing());
        // Closing returns the ad to its created state.
        assertEquals(InterstitialAd.AdState.MNGAdStateCreated, ad.state);
    }

    @Test
    public void aDeviceWithoutWifiStillGetsAds() throws Exception {
        // Removes Wi-Fi network info, so loading must not depend on it.
        shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        load(bid(1, "<b>ad</b>", new JSONObject()));
        assertEquals("[cached]", heard.toString());
    }

    @Test
    public void videoCountsDownThenClosesAndCallsBack() throws Exception {
        VideoAdActivity screen = presentVideo();
        VideoView video = (VideoView) screen.findViewById(17);
        View close = closeButton(screen);
        // The close button stays hidden while the video plays.
        assertEquals(View.GONE, close.getVisibility());

        // The player prepares a 20 s video and plays 3 s of it: the countdown shows 17
        MediaPlayer player = prepared(video, 20000);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(secondsShown(screen).contains("17"));

        // Completion is simulated through the VideoView's own listener, which reveals the close
        // button.
        shadowOf(video).getOnCompletionListener().onCompletion(player);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(heard.toString(), heard.contains("disappear UserClosed"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aShortVideoThatFailsWhilePlayingCanBeClosed() throws Exception {
        VideoAdActivity screen = presentVideo();
        VideoView video = (VideoView) screen.findViewById(17);
        MediaPlayer player = prepared(video, 10000);
        // A playback error through the VideoView's error listener must also reveal the close
        // button.
        shadowOf(video).getOnErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(View.VISIBLE, closeButton(screen).getVisibility());
    }

    private VideoAdActivity presentVideo() throws Exception {
        // External storage is reported as mounted before the video ad loads.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        InterstitialAd ad = load(bid(2, "<b>v</b>", new JSONObject()
                .put("vast_media_file", bidServer.url("/v.mp4")).put("vast_duration", 20).put("end_card_html", "")));
        // load returns at the first callback; this second loop waits until the video ad is also
        // ready.
        for (int i = 0; i < 200 && !ad.isReady(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        VideoAdActivity screen = present(ad, VideoAdActivity.class);
        // Runs work the new screen posted while starting.
        ShadowLooper.idleMainLooper();
        return screen;
    }

    // a player that has prepared a video of this length and started it, as the screen's VideoView is told
    private static MediaPlayer prepared(VideoView video, int durationMs) throws Exception {
        DataSource source = DataSource.toDataSource("v.mp4");
        // Registers the duration for this data source so the shadow player's prepare succeeds with
        // it.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        MediaPlayer player = new MediaPlayer();
        shadowOf(player).setDataSource(source);
        player.prepare();
        player.start();
        // Hands the player to the screen's own prepared listener, as a real VideoView would.
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        return player;
    }

    private static List<String> secondsShown(Activity screen) {
        List<String> texts = new ArrayList<>();
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // Only visible text views count, so hidden labels don't match the countdown check.
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof TextView && root.getChildAt(i).getVisibility() == View.VISIBLE)
                texts.add(((TextView) root.getChildAt(i)).getText().toString());
        return texts;
    }

    @Test
    public void mraidAdShowsWhenLoadedAndClosingCallsBack() throws Exception {
        InterstitialAd ad = load(bid(4, "<html><head></head><body>m</body></html>", new JSONObject()));
        MraidAdActivity screen = present(ad, MraidAdActivity.class);
        // The interstitial is a private field of the screen, so it is read by reflection.
        Field field = MraidAdActivity.class.getDeclaredField("mraidInterstitial");
        field.setAccessible(true);
        MraidInterstitial mraid = (MraidInterstitial) field.get(screen);
        MraidView view = mraid.getMraidView();
        assertFalse(mraid.isShown());

        // Simulates the MRAID page finishing; only then may the ad count as shown.
        shadowOf(view).getWebViewClient().onPageFinished(view, "file:///android_asset/");
        assertTrue(mraid.isShown());
        closeButton(screen).performClick();
        assertTrue(heard.toString(), heard.contains("disappear UserClosed"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void badBidAnswersReachTheListenerAsFailures() throws Exception {
        // not JSON
        load("<html>busy</html>");
        // A non-JSON answer fails on parsing and the exception's class name reaches the listener.
        assertTrue(heard.toString(), heard.get(0).startsWith("failed org.json.JSONException"));

        // an answer with no HTML loads but cannot be shown
        heard.clear();
        InterstitialAd ad = load(bid(1, "", new JSONObject()));
        ad.presentAd();
        // Empty HTML still loads (cached) and fails only on presentAd, with no Activity started.
        assertEquals("[cached, failed HTML Content Empty. Can not display Ad.]", heard.toString());
        assertNull(shadowOf(host).getNextStartedActivity());

        // an ad type the SDK has no screen for
        heard.clear();
        ad = load(bid(5, "<b>ad</b>", new JSONObject()));
        ad.presentAd();
        // Type 5 has no screen: presentAd fails and starts nothing.
        assertEquals("[cached, failed Unsupported ad type. Can not display Ad.]", heard.toString());
        assertNull(shadowOf(host).getNextStartedActivity());

        // no bid server
        heard.clear();
        // With the server stopped, any failure message passes.
        bidServer.stop();
        load(bid(1, "<b>ad</b>", new JSONObject()));
        assertTrue(heard.toString(), heard.get(0).startsWith("failed"));
    }

    /** The README's caller example, as written there; the player's tap on the close button ends it. */
    @Test
    public void readmeExample() throws Exception {
        bidServer.answer = bid(1, "<b>ad</b>", new JSONObject());
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        java.io.PrintStream stdout = System.out;
        // Captures stdout so the example's println output can be checked.
        System.setOut(new java.io.PrintStream(printed, true));
        try {
            Activity activity = host;
            // --- README example starts
            final InterstitialAd ad = new InterstitialAd(activity, "your-zone-id");
            ad.setInterstitialAdListener(new InterstitialAdListener() {
                public void didCacheInterstitial() { ad.presentAd(); }   // loaded: show it
                public void popoverDidFailToLoadWithError(Exception ex) { System.out.println("no ad: " + ex); }
                public void willAppear() { System.out.println("shown"); }
                public void willDisappear(DisappearReason reason) { System.out.println("closed: " + reason); }
                public void onRewardedAdFinished() { }
            });
            ad.load();   // asks the bid server on a background thread
            // --- README example ends
            Intent started = null;
            // The example presents from didCacheInterstitial, so the loop waits for the started
            // Activity rather than a heard callback.
            for (int i = 0; i < 200 && started == null; i++) {
                Thread.sleep(25);
                ShadowLooper.idleMainLooper();
                started = shadowOf(host).getNextStartedActivity();
            }
            InterstitialAdActivity screen = Robolectric.buildActivity(InterstitialAdActivity.class, started).setup().get();
            closeButton(screen).performClick();
        } finally {
            System.setOut(stdout);
        }
        // Checks that shown is printed before the close reason.
        assertTrue(printed.toString(), printed.toString().contains("shown\nclosed: UserClosed"));
    }
}
