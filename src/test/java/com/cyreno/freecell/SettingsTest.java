/*
 * Drives the game's Settings screen under Robolectric. Each test launches FreeCell and taps the
 * header's settings button to start Preferences. It then taps or picks entries and checks the
 * effect on the running game, then checks again after a second start to show the setting is kept.
 * openSettings() builds the recorded Activity through next(), and tap() and choose() find a
 * preference's row in the ListView adapter by object identity and click it. Results are read from
 * the "MWFreeCell" SharedPreferences and from static fields on FreeCell, MWView and the shared
 * managers, so the tests depend on that shared state.
 */
package com.cyreno.freecell;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.cyreno.sfl.animation.MWViewPropertyAnimatorManager;
import com.cyreno.sfl.progression.SFLProgressionManager;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The Settings screen, reached from the game's header, and what each entry does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    /**
     * Runs the main-looper tasks due in the next 100 ms, so work posted by a click (dialogs,
     * redraws, saves) has run before the assertions look at it.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /**
     * Launches the game and lets a full second of queued main-looper work run so the board is
     * built. A second call within a test starts the game afresh, which is how the tests show that
     * a setting outlives a restart.
     */
    private static FreeCell start() throws Exception {
        FreeCell fc = (FreeCell) Launch.launch();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return fc;
    }

    /**
     * Depth-first search that returns the first shown TextView whose text equals the string.
     * contentEquals compares against the CharSequence, so styled text still matches. A matching
     * view that is not shown is skipped, and null means nothing matched.
     */
    private static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findText(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The next Activity the given one started, built and shown as Android would. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Robolectric records started intents instead of running them. Each call takes the oldest
        // recorded start, so two calls in a row look at two different starts.
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() takes the Activity through create, start, post-create, resume and visible, so
        // its views exist and are attached as they would be on a device.
        T a = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return a;
    }

    /** Taps Settings in the game's header (the toolbar's slot holds More Games). */
    private static Preferences openSettings(FreeCell fc) {
        fc.findViewById(R.id.settingsButton).performClick();
        return next(fc, Preferences.class);
    }

    /** Taps the row of a setting. */
    private static void tap(Preferences p, String key) {
        ListView list = p.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched by identity with the object findPreference returns, not by title,
            // so the keys must be those of the preference XML.
            if (adapter.getItem(i) == p.findPreference(key)) {
                // A null view is enough here, because the click is handled by position and item
                // id.
                list.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        // Reached only when no adapter row holds that preference object.
        fail("no row " + key);
    }

    /** Taps a list setting and picks the entry with the given value in its dialog. */
    private static void choose(Preferences p, String key, String value) {
        tap(p, key);
        // The tap on a list setting opens its choice dialog, and that dialog is the latest one
        // Robolectric tracked.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // findIndexOfValue maps the stored value, such as "2", to its position in the entry list,
        // which is also the row position in the dialog's ListView.
        int index = ((ListPreference) p.findPreference(key)).findIndexOfValue(value);
        dialog.getListView().performItemClick(null, index, 0);
        idle();
    }

    private static void done(Preferences p) {
        // The Done button on the settings layout is what applies some changes (see
        // checkBoxesApplyOnDoneAndAreKept) and finishes the screen.
        p.findViewById(R.id.settings_done).performClick();
        idle();
    }

    private static android.content.SharedPreferences saved() {
        // Mode 0 is MODE_PRIVATE. The file name "MWFreeCell" is the one the saved settings are
        // read back from throughout these tests.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MWFreeCell", 0);
    }

    @Test
    public void headerOpensSettingsWithBannerAndVersion() throws Exception {
        FreeCell fc = start();
        Preferences p = openSettings(fc);
        // The ad banner is expected as the first child of the settings toolbar layout. A height
        // above zero proves it was measured and laid out, not just added.
        ViewGroup top = (ViewGroup) p.findViewById(R.id.toolbarLayout);
        View banner = top.getChildAt(0);
        assertTrue(banner instanceof com.google.android.gms.ads.AdView);
        assertTrue(banner.isShown() && banner.getHeight() > 0);
        String version = fc.getPackageManager().getPackageInfo(fc.getPackageName(), 0).versionName;
        assertEquals(p.getString(R.string.freecellversion) + " " + version,
                p.findPreference("copyrightPref").getSummary().toString());
    }

    @Test
    public void animationsFewStopsAnimationsAndIsKept() throws Exception {
        FreeCell fc = start();
        Preferences p = openSettings(fc);
        // "0" is the first value of the animations-and-sounds list. Picking it sets the animator
        // killswitch and turns new sounds off right away.
        choose(p, "animationsAndSoundsPref", "0");
        assertTrue(MWViewPropertyAnimatorManager.getSharedInstance().getKillswitch());
        assertFalse(MWView.useNewSounds);
        // A new start must read the kept value back: the killswitch is still on and
        // animationsAndSounds is 0.
        start();
        assertTrue(MWViewPropertyAnimatorManager.getSharedInstance().getKillswitch());
        assertEquals(0, MWView.animationsAndSounds);
    }

    @Test
    public void checkBoxesApplyOnDoneAndAreKept() throws Exception {
        FreeCell fc = start();
        Preferences p = openSettings(fc);
        // Each of the five taps flips a checkbox from its default. Sound and card dimming are only
        // checked after done(), because that is when they are applied.
        tap(p, "hintsPref");
        tap(p, "soundsCheckBox");
        tap(p, "tapMoveCheckBox");
        tap(p, "moveRuleCheckBox");
        tap(p, "highlightMovesCheckBox");
        done(p);
        assertTrue(p.isFinishing());
        assertFalse(MWView.sounds);
        boolean dimmed = false;
        // ORs over every card, so the assertion passes if at least one card is dimmed.
        for (Card c : FreeCell.mwview.cards) dimmed |= c.dimCard;
        assertTrue("highlight movable cards dims the others", dimmed);
        fc = start();
        assertFalse(MWView.sounds);
        android.content.SharedPreferences s = saved();
        // Each getBoolean default is the opposite of the expected value, so an assertion passes
        // only if the key was really written.
        assertFalse(s.getBoolean(Preferences.HINTS, true));
        assertFalse(s.getBoolean(Preferences.TAPMOVE, true));
        assertFalse(s.getBoolean(Preferences.TOAST, true));
        assertTrue(s.getBoolean(Preferences.HIGHLIGHT_MOVABLE_CARDS, false));
        p = openSettings(fc);
        assertFalse(((CheckBoxPreference) p.findPreference("hintsPref")).isChecked());
        assertTrue(((CheckBoxPreference) p.findPreference("highlightMovesCheckBox")).isChecked());
    }

    @Test
    public void goalAnimationsAndNotificationsOnAreKept() throws Exception {
        Preferences p = openSettings(start());
        // Goal animations start unchecked. The two taps then switch both the progression UI and
        // notifications on at once, without Done.
        assertFalse(((CheckBoxPreference) p.findPreference("progressionCheckBox")).isChecked());
        tap(p, "progressionCheckBox");
        tap(p, "notificationsCheckBox");
        assertTrue(SFLProgressionManager.instance().isUiEnabled());
        assertTrue(SFLProgressionManager.instance().isNotificationsEnabled());
        p = openSettings(start());
        assertTrue(SFLProgressionManager.instance().isUiEnabled());
        assertTrue(SFLProgressionManager.instance().isNotificationsEnabled());
        assertTrue(((CheckBoxPreference) p.findPreference("progressionCheckBox")).isChecked());
        assertTrue(((CheckBoxPreference) p.findPreference("notificationsCheckBox")).isChecked());
    }

    @Test
    public void orientationLandscapeLocksTheGameAndIsKept() throws Exception {
        FreeCell fc = start();
        // Orientation value "3" must lock the running game to sensor landscape, and a fresh start
        // must request the same orientation.
        choose(openSettings(fc), "orPref", "3");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, fc.getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, start().getRequestedOrientation());
    }

    @Test
    public void backgroundBlueShowsOnTheBoardAndIsKept() throws Exception {
        FreeCell fc = start();
        choose(openSettings(fc), "bgPref", "2");
        // The reference colour is the top-left pixel of the blue drawable. It is compared with the
        // centre pixel that boardColour() reads from the board.
        int blue = BitmapFactory.decodeResource(fc.getResources(), R.drawable.blue).getPixel(0, 0);
        assertEquals(blue, boardColour());
        start();
        assertEquals(blue, boardColour());
    }

    /** Colour of the game board's background. */
    private static int boardColour() {
        // The board's background is cast to BitmapDrawable, so this helper only works while the
        // board is given a bitmap background.
        Bitmap board = ((BitmapDrawable) FreeCell.mwview.getBackground()).getBitmap();
        return board.getPixel(board.getWidth() / 2, board.getHeight() / 2);
    }

    @Test
    public void customPhotoIsCroppedIntoTheBackground() throws Exception {
        FreeCell fc = start();
        Preferences p = openSettings(fc);
        // Value "4" does not set a background directly. It starts an ACTION_PICK for a result,
        // which the next line picks up.
        choose(p, "bgPref", "4");
        Intent pick = Shadows.shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        java.io.File photo = new java.io.File(fc.getCacheDir(), "photo.png");
        // A 200x300 image filled with magenta, so any crop region of it is still solid magenta.
        Bitmap image = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.MAGENTA);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Feeding the file URI back as the picker's OK result makes Preferences start
        // CropActivity.
        Shadows.shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(photo)));
        com.cyreno.sfl.tools.CropActivity crop = next(p, com.cyreno.sfl.tools.CropActivity.class);
        android.widget.ImageView portrait = (android.widget.ImageView) crop.findViewById(R.id.portraitView);
        // The crop screen loads the image off the main thread. This polls up to 100 times, 50 ms
        // apart (about 5 s), running the looper each time until the drawable appears.
        for (int i = 0; i < 100 && portrait.getDrawable() == null; i++) { Thread.sleep(50); ShadowLooper.idleMainLooper(); }
        crop.findViewById(R.id.cropAcceptButton).performClick();
        // Waits up to about 5 s for the crop screen to finish after Accept. idle() then lets the
        // result reach the board.
        for (int i = 0; i < 100 && !crop.isFinishing(); i++) Thread.sleep(50);
        idle();
        // The list value picked was "4", but the saved BACKGROUND index is 3.
        assertEquals(3, saved().getInt(Preferences.BACKGROUND, 0));
        assertEquals(Color.MAGENTA, boardColour());
        start();
        assertEquals(Color.MAGENTA, boardColour());
    }

    @Test
    public void cancelledPhotoPickReopensTheBackgroundList() throws Exception {
        Preferences p = openSettings(start());
        choose(p, "bgPref", "4");
        // The list dialog is closed once the photo picker starts.
        Dialog list = ShadowDialog.getLatestDialog();
        assertFalse(list.isShowing());
        Intent pick = Shadows.shadowOf(p).getNextStartedActivityForResult().intent;
        // A cancelled pick must bring up a new, showing list dialog rather than the old one. The
        // getInt default is also 0, so the last assertion cannot tell an unwritten key from a
        // stored 0.
        Shadows.shadowOf(p).receiveResult(pick, Activity.RESULT_CANCELED, null);
        idle();
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(list, again);
        assertTrue(again.isShowing());
        assertEquals(0, saved().getInt(Preferences.BACKGROUND, 0));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void cardFaceClassicRedrawsCardsAndIsKept() throws Exception {
        FreeCell fc = start();
        // Keeps the front bitmap of card 0. sameAs compares pixels, so the assertion proves the
        // card was redrawn with the classic face.
        Bitmap before = FreeCell.mwview.cards[0].getFront();
        choose(openSettings(fc), "cfPref", "CLASSIC");
        assertFalse(before.sameAs(FreeCell.mwview.cards[0].getFront()));
        assertEquals("CLASSIC", saved().getString("cfValue", null));
        assertTrue(MWView.isClassic);
        start();
        assertTrue(MWView.isClassic);
    }

    @Test
    public void congratulationsOffIsKept() throws Exception {
        FreeCell fc = start();
        Preferences p = openSettings(fc);
        // Turning congratulations off takes effect on the tap itself, before Done is pressed.
        tap(p, "congratsCheckBox");
        assertTrue(FreeCell.congratsOff);
        done(p);
        start();
        assertTrue(FreeCell.congratsOff);
    }

    @Test
    public void fullScreenOffShowsTheStatusBarAndIsKept() throws Exception {
        FreeCell fc = start();
        Preferences p = openSettings(fc);
        // Full screen starts checked and the game window has FLAG_FULLSCREEN. Unticking it clears
        // the flag at once and on the next start.
        assertTrue(((CheckBoxPreference) p.findPreference("fullscreenCheckBox")).isChecked());
        assertTrue(fullScreen(fc));
        tap(p, "fullscreenCheckBox");
        assertFalse(fullScreen(fc));
        assertFalse(fullScreen(start()));
    }

    private static boolean fullScreen(Activity a) {
        // Tests the single FLAG_FULLSCREEN bit among the window's layout flags.
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void aliasSavedFromSettingsIsShownOnTheWinningDeal() throws Exception {
        FreeCell fc = start();
        Preferences p = openSettings(fc);
        // The alias row starts AliasConfig. Saving there must finish that screen.
        tap(p, "aliasPref");
        AliasConfig alias = next(p, AliasConfig.class);
        ((TextView) alias.findViewById(R.id.aliasText)).setText("Ace Runner");
        alias.findViewById(R.id.aliasSave).performClick();
        assertTrue(alias.isFinishing());
        done(p);
        Deck deck = FreeCell.mwview.deck;
        // One score goes into each of the current deck's three lists, so the winning-deals window
        // has rows to draw. The check then looks for the saved nickname anywhere in the game
        // window.
        WinDealScore mine = new WinDealScore(".", 900, 90, 200);
        deck.getFirstPlays().add(mine);
        deck.getBestScores().add(mine);
        deck.getFewestMoveScores().add(mine);
        fc.findViewById(R.id.winningButton).performClick();
        idle();
        assertNotNull(findText(fc.getWindow().getDecorView(), "Ace Runner"));
    }

    @Test
    public void rulesAboutDealsAndScoringShowTheirText() throws Exception {
        Preferences p = openSettings(start());
        // Each entry is a settings key, the info Activity it must start, and the string resource
        // its text view must show.
        Object[][] pages = {{"rulesPref", Rules.class, R.string.rulesText},
                {"aboutPref", AboutDeals.class, R.string.aboutDealsText},
                {"scoringPref", Scoring.class, R.string.scoringText}};
        for (Object[] page : pages) {
            tap(p, (String) page[0]);
            @SuppressWarnings("unchecked")
            Activity a = next(p, (Class<Activity>) page[1]);
            TextView text = (TextView) a.findViewById(R.id.infoPageText);
            assertEquals(a.getString((Integer) page[2]), text.getText().toString());
            assertTrue(text.isShown());
        }
    }

    @Test
    public void privacyAndWebsiteOpenTheirAddress() throws Exception {
        Preferences p = openSettings(start());
        // Each pair is a settings key and the URL the in-app web view must load.
        String[][] pages = {{"privacyPref", "http://www.gamestudio.example/androideulaprivacy.php"},
                {"copyrightPref", "http://www.gamestudio.example"}};
        for (String[] page : pages) {
            tap(p, page[0]);
            MobilityWeb web = next(p, MobilityWeb.class);
            android.webkit.WebView view = (android.webkit.WebView) web.findViewById(R.id.mobilityWebView);
            // The shadow WebView records loads instead of fetching, so the last loaded URL is the
            // address requested.
            assertEquals(page[1], Shadows.shadowOf(view).getLastLoadedUrl());
        }
    }

    @Test
    public void facebookAndTwitterOpenTheBrowser() throws Exception {
        Preferences p = openSettings(start());
        // Unlike the web pages above, these rows start an ACTION_VIEW intent for the system
        // browser with the given data URL.
        String[][] links = {{"facebookPref", "http://m.facebook.com/gamestudio#!/gamestudio?view=info"},
                {"twitterPref", "http://mobile.twitter.com/GameStudio"}};
        for (String[] link : links) {
            tap(p, link[0]);
            Intent i = Shadows.shadowOf(p).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(link[1], i.getDataString());
        }
    }

    @Test
    public void supportEmailCarriesTheDeviceReport() throws Exception {
        Preferences p = openSettings(start());
        tap(p, "supportEmailPref");
        // The row starts a chooser. The real ACTION_SEND intent is carried inside it as
        // EXTRA_INTENT.
        Intent chooser = Shadows.shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{p.getString(R.string.supportEmailAddress)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body must begin with the emailProblem text followed at once by the device-report
        // header "Android FreeCell Version=".
        assertTrue(body.startsWith(p.getString(R.string.emailProblem) + "Android FreeCell Version="));
    }

    @Test
    public void tellAFriendSendsTheInvitation() throws Exception {
        Preferences p = openSettings(start());
        tap(p, "tellFriendPref");
        Intent chooser = Shadows.shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(p.getString(R.string.friendEmailSubject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is friendEmailBody formatted with the app name and the web address followed by
        // a space.
        assertEquals(p.getString(R.string.friendEmailBody, p.getString(R.string.app_name), p.getString(R.string.webAddress) + " "),
                mail.getStringExtra(Intent.EXTRA_TEXT));
        // FreeCell.tafs is static and is expected to be exactly 1 after one tap, counting from the
        // state this test starts in.
        assertEquals(1, FreeCell.tafs);
    }

    @Test
    public void whatsNewClosesSettingsAndShowsTheDialog() throws Exception {
        FreeCell fc = start();
        Preferences p = openSettings(fc);
        tap(p, "whatsNewPref");
        // Choosing What's New finishes Settings, and the latest dialog must be a showing
        // WhatsNewDialog.
        assertTrue(p.isFinishing());
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof WhatsNewDialog);
        assertTrue(d.isShowing());
    }
}
