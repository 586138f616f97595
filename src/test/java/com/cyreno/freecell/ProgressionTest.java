/*
 * Drives goals, XP, levels, titles, goal notifications, the tutorial and the end-of-game prompts
 * through the running FreeCell activity, mostly by finding views by their text, tapping them and
 * letting Robolectric's main looper advance. Progression singletons are process-wide and shared
 * between tests, so each test's first launch closes popups still registered with the popup manager
 * and clears the singletons' self fields and Progression.initialized through reflection. State is
 * then rebuilt from that test's fresh preferences. The helpers top, click, press and shows walk
 * the view tree. Animation scale is set to zero before every test and restored after it.
 */
package com.cyreno.freecell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import com.cyreno.sfl.common.MWRoundedView;
import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.SFLParticleRendererView;
import com.cyreno.sfl.common.SFLPopupView;
import com.cyreno.sfl.common.SFLPopupViewManager;
import com.cyreno.sfl.progression.SFLPopupToastGoal;
import com.cyreno.sfl.progression.SFLProgressionOptInScreen;
import com.cyreno.tools.OnBoardingManager;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.cyreno.sfl.common.SFLEvent;
import com.cyreno.sfl.common.SFLEventManager;
import com.cyreno.sfl.common.SFLNotificationBroadcastReceiver;
import com.cyreno.sfl.common.SFLPopupMessageBox;
import com.cyreno.sfl.progression.SFLGoal;
import com.cyreno.sfl.progression.SFLGoalManager;
import com.cyreno.sfl.progression.SFLGoalSlot;
import com.cyreno.sfl.progression.SFLGoalTestHelper;
import com.cyreno.sfl.progression.SFLGoalsInfoScreen;
import com.cyreno.sfl.progression.SFLGoalsScreen;
import com.cyreno.sfl.progression.SFLProgressionManager;
import com.cyreno.sfl.progression.SFLXPEarnedPopup;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Goals, XP and levels, goal notifications and the prompts, reached as the player reaches them
 * from the started FreeCell.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgressionTest {

    /**
     * The activity from the latest launch; a relaunch within the same test replaces it, and tests
     * call onBackPressed, finish and getString on it.
     */
    private Activity activity;

    // The progression's objects live as long as the process (as on a device), so their state would
    // pass from one test to the next: each test starts as a new process, from a new player's
    // progression (as its preferences do).
    private boolean launched;

    @Before
    public void start() throws Exception {
        // Animations end at once: the screens' own animations (popups, goal flips) would otherwise
        // keep Robolectric's frame loop busy for a long time.
        ValueAnimator.class.getMethod("setDurationScale", float.class).invoke(null, 0f);
    }

    @After
    public void restoreAnimations() throws Exception {
        // Screens are closed while the scale is still 0, so their hide animations also end at
        // once.
        closeScreensLeftOpen();
        ValueAnimator.class.getMethod("setDurationScale", float.class).invoke(null, 1f);
    }

    /** Screens left open close, as when the process ends (the popup manager and Progression keep them). */
    private static void closeScreensLeftOpen() throws Exception {
        // The appInstance check short-circuits, so Progression is not asked for its screen in a
        // run where no activity was ever launched.
        if (FreeCell.appInstance != null && Progression.getGoalsScreen() != null)
            Progression.hideGoalsScreen();
        if (Progression.getXpEarnedPopup() != null)
            Progression.getXpEarnedPopup().hide();
        // popupViews is private to the manager, so reflection reads the list of registered popups.
        Field shown = SFLPopupViewManager.class.getDeclaredField("popupViews");
        shown.setAccessible(true);
        // Iterates over a copy so removals through removePopupView cannot disturb iteration of the
        // manager's own list.
        for (Object popup : new ArrayList<>((List<?>) shown.get(SFLPopupViewManager.instance())))
            SFLPopupViewManager.instance().removePopupView((SFLPopupView) popup);
        // One second of looper time lets hide animations and posted removals finish before the
        // next step.
        idleMs(1000);
    }

    /** The progression's objects go, as when the process ends: the next start makes them anew from what was saved. */
    private static void newProcess() throws Exception {
        // Each of these classes keeps its instance in a static field named self; nulling it means
        // the next launch cannot reach the previous run's objects through it.
        for (Class<?> single : new Class<?>[] { SFLProgressionManager.class, SFLGoalManager.class,
                SFLGoalTestHelper.class, SFLEventManager.class }) {
            Field self = single.getDeclaredField("self");
            self.setAccessible(true);
            self.set(null, null);
        }
        // The flag is cleared together with the self fields, so both reflect a process that has
        // not yet set up progression.
        Field initialized = Progression.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
    }

    /**
     * Reflective access to a private SFLProgressionManager field; tests use it to force state such
     * as uiEnabled, askUserToOptInToUi, titlePreferenceAsked or currProgressRecord before a win.
     */
    private static Field progressionField(String name) throws Exception {
        Field f = SFLProgressionManager.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private void launch() throws Exception {
        // JUnit makes a new test instance per method, so launched is false only at a test's first
        // launch; later launches in the same test keep the singletons, like reopening the app
        // within one process.
        if (!launched) {
            closeScreensLeftOpen();
            newProcess();
        }
        // A player in the tutorial test's Control variant: no first-run "learn to play?" prompt.
        activity = Launch.launch(android.net.Uri.parse("freecell://open?abvariant=0"));
        launched = true;
        // Two seconds of looper time let the startup's posted work and first screens settle before
        // the test reads views.
        idle(2);
    }

    private static void idle(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    /**
     * Scans the app's view group from the last child down, so the most recently added (topmost)
     * view of the type wins; popups the manager is closing are skipped, so a fading screen is not
     * mistaken for the open one. Returns null when nothing matches.
     */
    private static <T> T top(Class<T> type) {
        ViewGroup root = FreeCell.appInstance.getViewGroup();
        for (int i = root.getChildCount() - 1; i >= 0; i--)
            if (type.isInstance(root.getChildAt(i)) && !closing(root.getChildAt(i)))
                return type.cast(root.getChildAt(i));
        return null;
    }

    /**
     * A prompt the game shows on its own timers (a loaded machine moves the test clock on) is
     * closed first, as a player would, so it does not take the next tap or Back.
     */
    private static void answerTimedPrompts() {
        // Loops until no live message box is on top, dismissing each and idling half a second for
        // its removal; a second prompt queued behind the first is handled in the next pass.
        for (SFLPopupMessageBox box; (box = top(SFLPopupMessageBox.class)) != null; idleMs(500))
            box.dismiss();
    }

    /** A popup the manager is taking off the screen (its hide animation may still be running). */
    private static boolean closing(View view) {
        SFLPopupViewManager manager = SFLPopupViewManager.instance();
        try {
            Field shown = SFLPopupViewManager.class.getDeclaredField("popupViews");
            shown.setAccessible(true);
            // A view counts as closing when the manager still lists it but no longer reports it as
            // showing; views the manager does not hold, or that are not popups, give false.
            return view instanceof SFLPopupView && ((List<?>) shown.get(manager)).contains(view)
                    && !manager.isPopupViewShowing((SFLPopupView) view);
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field fails the test at once.
            throw new AssertionError(e);
        }
    }

    /**
     * Depth-first in child order: taps the first shown TextView whose text equals the string
     * exactly and returns performClick's result. Unlike press, it ignores enablement and click
     * listeners and compares case-sensitively.
     */
    static boolean click(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown())
            return view.performClick();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (click(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    /**
     * Reports whether any TextView in the subtree has exactly this text, shown or not; tests use
     * it to tell which prompt or screen they hold.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    @Test
    public void goalsButtonOpensGoalsScreenAndFirstTimeInfoPopup() throws Exception {
        launch();
        assertTrue(click(FreeCell.appInstance.getViewGroup(), activity.getString(R.string.goals)));
        // Four seconds let the goals screen open and its info popup appear on its own.
        idle(4);
        SFLGoalsScreen screen = top(SFLGoalsScreen.class);
        assertNotNull(screen);
        // Each slot's current goal must appear as text on the screen, compared through the goal's
        // toString.
        for (SFLGoalSlot slot : SFLGoalManager.instance().getGoalSlots())
            assertTrue(shows(screen, slot.getCurrentGoal().toString()));
        assertNotNull("info popup opens by itself the first time", top(SFLGoalsInfoScreen.class));

        // Up to three Backs, answering timed prompts first: a prompt may take a Back, so the loop
        // repeats until the info popup is gone instead of trusting one press.
        for (int back = 0; back < 3 && top(SFLGoalsInfoScreen.class) != null; back++) {
            answerTimedPrompts();
            activity.onBackPressed();
            idle(1);
        }
        assertNull(top(SFLGoalsInfoScreen.class));
        // With the info popup closed, one more Back closes the goals screen itself.
        activity.onBackPressed();
        idle(1);
        assertNull(top(SFLGoalsScreen.class));
    }

    @Test
    public void skippingAGoalWatchesTheRewardedAdAndGrantsANewGoal() throws Exception {
        launch();
        // Opens the goals screen by calling goals() directly instead of tapping its button.
        FreeCell.appInstance.goals();
        idle(4);
        activity.onBackPressed(); // the first-time info popup
        idle(1);
        SFLGoalSlot slot = SFLGoalManager.instance().getGoalSlots().get(0);
        SFLGoal before = slot.getCurrentGoal();
        // Tag lookup compares with equals, so the autoboxed Integer 2 matches a view tagged with
        // Integer 2 and not one tagged with the string "2".
        FreeCell.appInstance.getViewGroup().findViewWithTag(2).performClick(); // slot 1's skip button
        idle(1);
        SFLPopupMessageBox prompt = top(SFLPopupMessageBox.class);
        assertTrue(shows(prompt, activity.getString(R.string.skipGoalPromptTitle)));
        assertTrue(click(prompt, activity.getString(R.string.watch)));
        // After Watch, three seconds of looper time pass; the slot must then hold a different
        // goal, and the goals screen must show it.
        idle(3);
        assertNotEquals(before, slot.getCurrentGoal());
        assertTrue(shows(top(SFLGoalsScreen.class), slot.getCurrentGoal().toString()));
    }

    @Test
    public void winningGamesProgressesAndCompletesAGoalForItsXp() throws Exception {
        launch();
        SFLGoal winTwoRandom = SFLGoalManager.instance().getGoalWithID(42); // medium: win 2 random deals
        // setActive(false) followed by setCurrentGoalOverride is the pairing every test here uses
        // to put a chosen goal into a slot; getGoalSlotWithGoal then finds which slot holds it.
        winTwoRandom.setActive(false);
        SFLGoalManager.instance().setCurrentGoalOverride(winTwoRandom);
        SFLGoalSlot slot = SFLGoalManager.instance().getGoalSlotWithGoal(winTwoRandom);
        // The XP total before the wins, for the final comparison.
        long xp = SFLProgressionManager.instance().getTotalXpCollected();

        // A Numbered win must not count toward a random-deals goal, so its steps stay at 0; the
        // two Random wins then take it to 1 and then to complete.
        sendWin("Numbered");
        assertEquals(0, winTwoRandom.getCurrSteps());
        sendWin("Random");
        assertEquals(1, winTwoRandom.getCurrSteps());
        assertEquals(SFLGoalSlot.State.GOAL_INCOMPLETE, slot.getCurrentGoalState());
        sendWin("Random");
        assertEquals(SFLGoalSlot.State.GOAL_COMPLETE, slot.getCurrentGoalState());
        // The check is "at least 200 more" rather than exact, which allows for XP from anything
        // else the same wins complete.
        assertTrue(SFLProgressionManager.instance().getTotalXpCollected() >= xp + 200);
    }

    /**
     * Sends an SFL.GameWon event straight to the event manager without playing a game; the
     * GameType property is what separates random from numbered deals.
     */
    private static void sendWin(String gameType) {
        SFLEvent won = new SFLEvent("SFL.GameWon");
        won.setProperty("GameType", gameType);
        SFLEventManager.instance().sendEvent(won);
    }

    @Test
    public void xpMakesLevelsAndLevelsMakeKingAndQueenTitles() throws Exception {
        launch();
        SFLProgressionManager pm = SFLProgressionManager.instance();
        // The app halves the table's XP (400, 440, ...).
        assertEquals(200, pm.getXpNeededForLevel(2));
        assertEquals(220, pm.getXpNeededForLevel(3));
        SFLProgressionManager.SFLProgressionRecord record =
                pm.updateProgressionRecord(new SFLProgressionManager.SFLProgressionRecord(1, 0), 450);
        assertEquals(3, record.currLevel);
        assertEquals(30, record.xpTowardsNextLevel);

        // One title at the start, a new one at level 2 and every third level after, the last at 100.
        assertEquals(0, pm.getTitleIndexForLevel(1));
        assertEquals(1, pm.getTitleIndexForLevel(2));
        assertEquals(1, pm.getTitleIndexForLevel(4));
        assertEquals(2, pm.getTitleIndexForLevel(5));
        // Level 100 gets the last index, titles - 1, and level 101 gets titles, one past the
        // list's end.
        int titles = pm.getCurrTitleList().size();
        assertEquals(titles - 1, pm.getTitleIndexForLevel(100));
        assertEquals(titles, pm.getTitleIndexForLevel(101));

        // The same level's title must differ between the two lists, and setUsingMaleTitleList
        // switches between them.
        pm.setUsingMaleTitleList(true);
        String king = pm.getTitleForLevel(5);
        pm.setUsingMaleTitleList(false);
        assertNotEquals(king, pm.getTitleForLevel(5));
    }

    @Test
    public void goalNotificationsAreScheduledAndPostedWhenTheSettingIsOn() throws Exception {
        launch();
        SFLProgressionManager pm = SFLProgressionManager.instance();
        Context app = RuntimeEnvironment.getApplication();
        // Robolectric's shadow records the alarms set on the AlarmManager, so the test can inspect
        // them without waiting for them.
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Turning notifications off first gives a known start: no alarm scheduled.
        pm.setNotificationsEnabled(false);
        assertNull(alarms.getNextScheduledAlarm());

        pm.setNotificationsEnabled(true);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // Turning them on must schedule exactly five alarms; getNextScheduledAlarm returns the
        // earliest, which must lie in the future.
        assertEquals(5, scheduled.size());
        ShadowAlarmManager.ScheduledAlarm first = alarms.getNextScheduledAlarm();
        assertTrue(first.triggerAtTime > System.currentTimeMillis());

        // Instead of waiting for the alarm, the receiver is handed the PendingIntent's saved
        // intent directly, as if the alarm had fired.
        new SFLNotificationBroadcastReceiver().onReceive(app, Shadows.shadowOf(first.operation).getSavedIntent());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the manager's progression id, and its title must be the
        // app's name.
        Notification posted = Shadows.shadowOf(nm).getNotification(SFLProgressionManager.NOTIFICATION_ID_PROGRESSION);
        assertNotNull(posted);
        assertEquals(app.getString(R.string.app_name), Shadows.shadowOf(posted).getContentTitle().toString());

        // Turning notifications off again must leave no pending alarm.
        pm.setNotificationsEnabled(false);
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void rateUsPromptComesAfterAGameOnlyWhenItsCountersAreDue() throws Exception {
        launch();
        // The end-of-game hook is called directly, without playing a game.
        FreeCell.onResultsScreenFinished(false, false);
        idle(1);
        assertNull("not due on a new install", ShadowDialog.getLatestDialog());

        // The activity is finished before the counters are written, so the next launch builds a
        // new activity after they are in place.
        activity.finish();
        // 7 launches, 5 won games, 3 days: the next launch's end of game asks for a rating.
        RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE).edit()
                .putInt("launchCount", 7).putInt("sigEvents", 5)
                .putLong("firstLaunch", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit();
        launch();
        FreeCell.onResultsScreenFinished(false, false);
        idle(1);
        Dialog rate = ShadowDialog.getLatestDialog();
        assertNotNull(rate);
        assertTrue(rate.isShowing());
    }

    // ---- the tutorial, the one-time overlays, the end of a game and its prompts ----

    private static void idleMs(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Taps the shown, enabled button with this text, the topmost first. */
    private static boolean press(View view, String text) {
        // Children are tried from the last to the first, so the topmost match wins when several
        // views show the same label, such as OK on two stacked popups. The match ignores case and
        // needs the view shown, enabled and with a click listener.
        if (view instanceof ViewGroup)
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--)
                if (press(((ViewGroup) view).getChildAt(i), text))
                    return true;
        if (view instanceof TextView && view.isShown() && view.isEnabled() && view.hasOnClickListeners()
                && text.equalsIgnoreCase(((TextView) view).getText().toString()))
            return view.performClick();
        return false;
    }

    /**
     * Finds the card by the game's numeric suit and rank among the board's cards; a card that is
     * not there fails the test.
     */
    private static Card card(int suit, int rank) {
        for (Card c : FreeCell.mwview.cards)
            if (c.getSuit() == suit && c.getRank() == rank)
                return c;
        throw new AssertionError("no card " + suit + "/" + rank);
    }

    /** A tap with the finger on the visible top edge of the card. */
    private static void tap(Card c) {
        long t = SystemClock.uptimeMillis();
        // Worked: a card at (200, 300), 80 wide and 100 high, is touched at (240, 310), centred
        // across and one tenth of the way down.
        int x = c.getCardX() + c.getW() / 2, y = c.getCardY() + c.getH() / 10;
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            // DOWN at t and UP 50 ms later at the same point make a short tap; the events go to
            // the board view directly.
            MotionEvent e = MotionEvent.obtain(t, t + (action == MotionEvent.ACTION_UP ? 50 : 0), action, x, y, 0);
            FreeCell.mwview.dispatchTouchEvent(e);
            // Each obtained event is recycled after dispatch, which returns it to MotionEvent's
            // pool.
            e.recycle();
        }
        // One second lets the card's move and any tutorial page change finish.
        idleMs(1000);
    }

    /**
     * Depth-first in child order, returns the first shown MWRoundedView or null; followTutorial
     * and the tutorial tests press it as the overlay page's button.
     */
    private static MWRoundedView shownButton(View view) {
        if (view instanceof MWRoundedView && view.isShown())
            return (MWRoundedView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                MWRoundedView b = shownButton(((ViewGroup) view).getChildAt(i));
                if (b != null)
                    return b;
            }
        return null;
    }

    /** Settings from the header, with a tap on the row of each key given. */
    private Preferences settings(String... tapped) {
        // The header's settings button starts the settings activity by intent; Robolectric records
        // that intent instead of starting it, so the test builds Preferences from it itself.
        assertTrue(activity.findViewById(R.id.settingsButton).performClick());
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        Preferences settings = Robolectric.buildActivity(Preferences.class, intent).setup().get();
        idleMs(200);
        ListView list = settings.getListView();
        ListAdapter rows = list.getAdapter();
        // Rows are matched by identity with the preference for each key, and performItemClick at
        // that position acts as a tap on the row; a key with no row taps nothing.
        for (String key : tapped)
            for (int i = 0; i < rows.getCount(); i++)
                if (rows.getItem(i) == settings.findPreference(key))
                    list.performItemClick(null, i, 0);
        return settings;
    }

    /** Settings (from the header) -> "Learn to play", then yes to ending the game in progress. */
    private void learnToPlayFromSettings() {
        Preferences settings = settings("tutorialPref");
        // Tapping Learn to play must finish the settings activity, and the game then asks for
        // confirmation over the board.
        assertTrue(settings.isFinishing());
        idleMs(500);
        SFLPopupMessageBox ask = top(SFLPopupMessageBox.class);
        assertTrue(shows(ask, activity.getString(R.string.warningLoseProgress)));
        assertTrue(press(ask, activity.getString(R.string.yes)));
        idle(3);
    }

    /** Goes on through the tutorial as it asks (Next/OK, or the card it points at) until it ends. */
    private static void followTutorial(List<Integer> pages) {
        // At most 40 steps, so a tutorial that stops advancing ends the loop, and the page
        // assertions report it instead of the test hanging.
        for (int i = 0; i < 40 && MWView.onBoardingInProgress; i++) {
            // A page number is added only when it differs from the last one recorded, so a page
            // spanning several steps counts once.
            if (pages.isEmpty() || pages.get(pages.size() - 1) != OnBoardingManager.currentPageNumber)
                pages.add(OnBoardingManager.currentPageNumber);
            // While an overlay page shows, its button advances the tutorial; otherwise the
            // tutorial waits for a move, so the card it names by suit and rank is tapped.
            if (OnBoardingManager.overlayIsVisible())
                shownButton(OnBoardingManager.getPagesRootLayout()).performClick();
            else
                tap(card(OnBoardingManager.cardSuit, OnBoardingManager.cardRank));
            idleMs(1000);
        }
    }

    @Test
    public void learnToPlayFromSettingsRunsItsNineteenPagesOnTheTutorialDeal() throws Exception {
        launch();
        learnToPlayFromSettings();
        assertTrue(MWView.onBoardingInProgress);
        assertEquals("Game 25904", ((TextView) activity.findViewById(R.id.gameLabel)).getText().toString());
        List<Integer> pages = new ArrayList<>();
        followTutorial(pages);
        // Following the tutorial to its pause gives pages 1 to 17 in order, and the toolbar is no
        // longer locked.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17), pages);
        assertFalse(OnBoardingManager.lockToolbar);

        // playing on, the first column emptied brings the last two pages
        tap(card(2, 10)); // 10 of diamonds onto the jack of spades
        tap(card(3, 2)); // 2 of clubs home: its column is empty
        // After the column empties, two more pages follow, making 19 in all with page 19 last, and
        // onboarding then ends.
        followTutorial(pages);
        assertEquals(19, pages.size());
        assertEquals(Integer.valueOf(19), pages.get(18));
        assertFalse(MWView.onBoardingInProgress);
    }

    @Test
    public void backStepsTheTutorialBackAndLeavesItFromTheFirstPage() throws Exception {
        launch();
        learnToPlayFromSettings();
        shownButton(OnBoardingManager.getPagesRootLayout()).performClick(); // page 1: Next
        idleMs(500);
        Card aceOfDiamonds = card(2, 1);
        // The ace of diamonds (suit 2, rank 1) is the move page 2 waits for, and making it takes
        // the tutorial to page 3.
        tap(aceOfDiamonds);
        assertEquals(3, OnBoardingManager.currentPageNumber);

        activity.onBackPressed(); // back to page 2, the ace taken back from the foundation
        idleMs(1000);
        assertEquals(2, OnBoardingManager.currentPageNumber);
        assertEquals(0, aceOfDiamonds.getStack().getIndex());
        activity.onBackPressed();
        idleMs(1000);
        assertEquals(1, OnBoardingManager.currentPageNumber);
        activity.onBackPressed(); // on page 1: leave?
        idleMs(500);
        // Back on the first page must ask before leaving rather than finish the activity.
        assertFalse(activity.isFinishing());
        SFLPopupMessageBox leave = top(SFLPopupMessageBox.class);
        assertTrue(shows(leave, activity.getString(R.string.tutorialExitPrompt)));
        assertTrue(press(leave, activity.getString(R.string.yes)));
        idleMs(500);
        // After yes, the overlay tells where the tutorial lives in settings; seven more seconds
        // end onboarding.
        assertTrue(shows(OnBoardingManager.getPagesRootLayout(), activity.getString(R.string.tutorialInSettingsMessage)));
        idle(7);
        assertFalse(MWView.onBoardingInProgress);
        // the tutorial deal stays on the board as an ordinary game
        tap(aceOfDiamonds);
        assertTrue(aceOfDiamonds.getStack() instanceof FoundationStack);
    }

    /** A player who has played an earlier version of the app. */
    private static void returningPlayer() {
        // Writes a last-run version code of 0 and a GameNum of 7 into MWFreeCell before launch
        // reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("MWFreeCell", Context.MODE_PRIVATE).edit()
                .putInt(Settings.LAST_RUN_VERSION_CODE, 0).putInt("GameNum", 7).commit();
    }

    private void randomDealFromPlayMenu() {
        // The play menu is opened only if it is absent or hidden, so a menu left open by the
        // previous deal is used as it is.
        if (FreeCell.getPlayMenu() == null || !FreeCell.getPlayMenu().isShown())
            assertTrue(click(FreeCell.appInstance.getViewGroup(), activity.getString(R.string.menu_play)));
        idleMs(500);
        assertTrue(click(FreeCell.appInstance.getViewGroup(), SFLApp.Resource.STRING_RANDOM_DEAL.getString()));
        idleMs(500);
        // Its result is not asserted: the New deal confirmation is tapped only if it is there.
        click(FreeCell.appInstance.getViewGroup(), activity.getString(R.string.newDeal));
        idle(3);
    }

    @Test
    public void newSettingsButtonOverlayShowsOnceToAReturningPlayer() throws Exception {
        returningPlayer();
        launch();
        // A What's New dialog may be open for a returning player; it is dismissed so it does not
        // cover the play menu.
        if (ShadowDialog.getLatestDialog() != null)
            ShadowDialog.getLatestDialog().dismiss(); // What's New
        randomDealFromPlayMenu();
        TutorialOverlayScreen overlay = top(TutorialOverlayScreen.class);
        assertNotNull(overlay);
        // The expected text is the overlay's format string filled with the settings menu's name.
        assertTrue(shows(overlay, activity.getString(R.string.newSettingsLocationOverlay, activity.getString(R.string.menu_settings))));
        idle(1);
        // One second passes before the tap, and a tap on the overlay itself must close it.
        overlay.performClick();
        idleMs(500);
        assertNull(top(TutorialOverlayScreen.class));

        // The overlay must not return on a second deal, nor after a relaunch in the same process.
        randomDealFromPlayMenu();
        assertNull(top(TutorialOverlayScreen.class));
        activity.finish();
        launch();
        randomDealFromPlayMenu();
        assertNull("not after a restart either", top(TutorialOverlayScreen.class));
    }

    @Test
    public void whatsNewShowsOnceToAPlayerComingFromAnEarlierVersion() throws Exception {
        returningPlayer();
        launch();
        Dialog whatsNew = ShadowDialog.getLatestDialog();
        // The first launch after a version change shows a WhatsNewDialog, and its Done button must
        // close it.
        assertTrue(whatsNew instanceof WhatsNewDialog);
        assertTrue(whatsNew.isShowing());
        whatsNew.findViewById(R.id.whatsNewDoneButton).performClick();
        idleMs(500);
        assertFalse(whatsNew.isShowing());
        activity.finish();

        launch();
        // assertSame shows that the relaunch created no new dialog: the latest one is still the
        // closed one.
        assertSame(whatsNew, ShadowDialog.getLatestDialog());
        activity.finish();
        // its flag ("whatsnew-5") belongs to this release's news: another version change alone does not bring it back
        returningPlayer();
        launch();
        assertSame(whatsNew, ShadowDialog.getLatestDialog());
    }

    /**
     * Wins the deal on the board and goes through the screens that follow as the player does
     * (OK, or Queen on the title choice), noting each screen once, in order, up to the results.
     */
    private List<String> winAndPassTheEndOfGameScreens() {
        List<String> seen = new ArrayList<>();
        // debugWin ends the deal as won; the loop then idles in quarter-second steps, up to 200 of
        // them (50 s of looper time), until the results screen exists.
        FreeCell.mwview.debugWin();
        for (int i = 0; i < 200 && FreeCell.getResultsScreen() == null; i++) {
            idleMs(250);
            ViewGroup root = FreeCell.appInstance.getViewGroup();
                for (int c = root.getChildCount() - 1; c >= 0; c--) {
                View popup = root.getChildAt(c);
                // Particle renderer views are also SFLPopupViews; they are skipped, so they are
                // neither noted nor pressed.
                if (!(popup instanceof SFLPopupView) || popup instanceof SFLParticleRendererView)
                    continue;
                // Simple class names are noted once, in first-seen order, which gives the order
                // the screens appeared in.
                if (!seen.contains(popup.getClass().getSimpleName()))
                    seen.add(popup.getClass().getSimpleName());
                // Queen is tried before OK, so the title choice takes the queen list; after one
                // press the scan stops and resumes after the next idle step.
                if (press(popup, activity.getString(R.string.queen)) || press(popup, activity.getString(R.string.ok)))
                    break;
            }
        }
        // On failure the message lists the screens seen and the texts still on screen.
        assertNotNull("results screen after " + seen + " " + WinningTest.texts(FreeCell.appInstance.getViewGroup()),
                FreeCell.getResultsScreen());
        return seen;
    }

    private void winAndDealAgainFromTheResults() {
        winAndPassTheEndOfGameScreens();
        assertTrue(press(FreeCell.getResultsScreen(), activity.getString(R.string.newDeal)));
        idleMs(500);
    }

    @Test
    public void aWinTalliesXpThenShowsLevelUpAndTheTitleChoiceBeforeTheResults() throws Exception {
        launch();
        SFLProgressionManager pm = SFLProgressionManager.instance();
        pm.setUiEnabled(true);
        // The prompt flag is cleared and the record set to level 4 with 0 XP, so this win can
        // bring both a level up and the title question.
        progressionField("titlePreferenceAsked").set(pm, false);
        progressionField("currProgressRecord").set(pm, new SFLProgressionManager.SFLProgressionRecord(4, 0));
        pm.addXp(pm.getXpNeededForLevel(5) - 50); // the win's 100 XP reaches level 5
        // Male titles are set first, so choosing Queen must switch the list away from them.
        pm.setUsingMaleTitleList(true);

        List<String> seen = winAndPassTheEndOfGameScreens();
        int tally = seen.indexOf("SFLXPEarnedPopup"), levelUp = seen.indexOf("SFLLevelUpScreen"),
                titles = seen.indexOf("SFLTitlePreferenceScreen");
        // The screens must come in the order XP tally, level up, title choice; on failure the
        // message shows the list seen.
        assertTrue(seen.toString(), tally >= 0 && levelUp > tally && titles > levelUp);
        assertTrue(pm.getCurrLevel() >= 5);
        assertFalse("Queen chosen: the queen list of titles", pm.isUsingMaleTitleList());
        assertFalse(pm.shouldShowTitlePreferencePrompt());
    }

    @Test
    public void theXpBarGoesWhenAWinWithNoGoalsOrLevelUpReachesTheResults() throws Exception {
        launch();
        SFLProgressionManager.instance().setUiEnabled(true);
        for (int id : new int[] { 1, 42, 9 }) { // goals one win leaves open: 3+ tokens, 2 random wins, 3 wins without undo
            // Each goal goes into its slot the same way, so no slot completes from a single win
            // and no goals screen follows.
            SFLGoalManager.instance().getGoalWithID(id).setActive(false);
            SFLGoalManager.instance().setCurrentGoalOverride(SFLGoalManager.instance().getGoalWithID(id));
        }
        List<String> seen = winAndPassTheEndOfGameScreens();
        assertTrue(seen.toString(), seen.contains("SFLXPEarnedPopup") && !seen.contains("SFLGoalsScreen") && !seen.contains("SFLLevelUpScreen"));
        // Once the results are up, another second must take the XP bar away.
        idleMs(1000);
        assertNull(top(SFLXPEarnedPopup.class));
    }

    @Test
    public void goalAnimationsOptInComesAfterAGameOnceAGoalIsDone() throws Exception {
        // Version code 1, GameNum 7, whatsnew-5 false and a current-version first run three days
        // ago are written before launch reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("MWFreeCell", Context.MODE_PRIVATE).edit()
                .putInt(Settings.LAST_RUN_VERSION_CODE, 1).putInt("GameNum", 7).putBoolean("whatsnew-5", false)
                .putLong("CurrVersionFirstRunTime", System.currentTimeMillis() - 3 * 24 * 3600 * 1000L).commit();
        launch();
        SFLProgressionManager pm = SFLProgressionManager.instance();
        // Goal animations off but the opt-in question armed, with a one-win goal in a slot, so
        // this win completes a goal.
        progressionField("uiEnabled").set(pm, false);
        progressionField("askUserToOptInToUi").set(pm, true);
        SFLGoal winOne = SFLGoalManager.instance().getGoalWithID(7); // win a game without undo
        winOne.setActive(false);
        SFLGoalManager.instance().setCurrentGoalOverride(winOne);
        randomDealFromPlayMenu();

        winAndDealAgainFromTheResults();
        // The opt-in screen shows after the new deal; Yes must turn the UI on and be followed by a
        // confirmation titled for that answer.
        SFLProgressionOptInScreen optIn = top(SFLProgressionOptInScreen.class);
        assertNotNull(optIn);
        assertTrue(press(optIn, SFLApp.Resource.STRING_GOALS_OPT_IN_YES_BUTTON.getString()));
        idleMs(500);
        assertTrue(pm.isUiEnabled());
        assertTrue(shows(top(SFLPopupMessageBox.class), activity.getString(R.string.goalsOptInYesTitle)));
    }

    /** Level, XP, title and the goals as the play menu and the goals screen show them. */
    private static String progressionShown() {
        // Builds one string of title, level, XP, total and every slot's goal, state and steps, so
        // comparing two snapshots checks all of them at once.
        SFLProgressionManager pm = SFLProgressionManager.instance();
        StringBuilder shown = new StringBuilder(pm.getCurrTitle() + ", " + pm.getStatsBarLevelText() + ", "
                + pm.getStatsBarXpText() + ", total " + pm.getTotalXpCollected());
        for (SFLGoalSlot slot : SFLGoalManager.instance().getGoalSlots())
            shown.append(" | ").append(slot.getCurrentGoal()).append(' ').append(slot.getCurrentGoalState())
                    .append(' ').append(slot.getCurrentGoal().getCurrSteps());
        return shown + " | done " + SFLGoalManager.instance().getNumGoalsComplete();
    }

    @Test
    public void progressionAndItsSettingsComeBackInANewProcess() throws Exception {
        launch();
        // Taps both check boxes and closes settings; the restart check below needs both checked,
        // so the taps must leave them on.
        settings("progressionCheckBox", "notificationsCheckBox").finish();
        SFLGoal winOne = SFLGoalManager.instance().getGoalWithID(7); // win a game without undo
        winOne.setActive(false);
        SFLGoalManager.instance().setCurrentGoalOverride(winOne);
        winAndPassTheEndOfGameScreens();
        // Open screens are closed first, so the snapshot is not taken with a popup still on
        // screen.
        closeScreensLeftOpen();
        String before = progressionShown();
        assertTrue(before, before.contains("GOAL_COMPLETE") && SFLProgressionManager.instance().getTotalXpCollected() > 0);

        // the app goes to the background, and its process ends
        ((FreeCell) activity).onPause();
        ((FreeCell) activity).onStop();
        // onPause and onStop run first; launched is already true, so newProcess must be called
        // here to drop the singletons, and the relaunch keeps the preferences while building
        // progression from what was saved.
        newProcess();
        launch();
        assertEquals(before, progressionShown());
        Preferences settings = settings();
        assertTrue(((android.preference.CheckBoxPreference) settings.findPreference("progressionCheckBox")).isChecked());
        assertTrue(((android.preference.CheckBoxPreference) settings.findPreference("notificationsCheckBox")).isChecked());
    }

    @Test
    public void enjoyingAnimationsPromptComesAfterAGameTwoDaysAfterTheOptInAndLeadsToRateUs() throws Exception {
        launch();
        SFLProgressionManager pm = SFLProgressionManager.instance();
        pm.setUiEnabled(true);
        // The opt-in time is set three days back, past the two days the prompt waits.
        progressionField("uiEnabledTime").set(pm, System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);

        winAndDealAgainFromTheResults();
        SFLPopupMessageBox enjoying = top(SFLPopupMessageBox.class);
        assertTrue(shows(enjoying, activity.getString(R.string.enjoyingAnimationsTitle)));
        // A positive answer leads to the rate-us prompt, and Not now closes it.
        assertTrue(press(enjoying, activity.getString(R.string.enjoyingAnimationsPositive)));
        idleMs(500);
        assertTrue(shows(top(SFLPopupMessageBox.class), activity.getString(R.string.animationsRateUsTitle)));
        assertTrue(press(top(SFLPopupMessageBox.class), activity.getString(R.string.notNow)));
        idleMs(500);

        winAndDealAgainFromTheResults();
        // A second win and deal shows no message box, so the prompt was asked only once.
        assertNull("asked once", top(SFLPopupMessageBox.class));
    }

    @Test
    public void tellAFriendIsAskedAfterAGameWhenItsCountersAreDue() throws Exception {
        // 6 launches, 4 wins, 4 days: this launch and the next win make it due
        RuntimeEnvironment.getApplication().getSharedPreferences("tellafriendprompter", Context.MODE_PRIVATE).edit()
                .putInt("launchCount", 6).putInt("sigEvents", 4)
                .putLong("firstLaunch", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit();
        launch();
        // Goal animations off and no opt-in question, so no progression prompt takes the end of
        // the game before Tell a friend.
        progressionField("uiEnabled").set(SFLProgressionManager.instance(), false);
        progressionField("askUserToOptInToUi").set(SFLProgressionManager.instance(), false);

        winAndDealAgainFromTheResults();
        Dialog tell = ShadowDialog.getLatestDialog();
        assertNotNull(tell);
        assertTrue(tell.isShowing());
        assertEquals(activity.getString(R.string.tellFriend), Shadows.shadowOf(tell).getTitle().toString());
        // Remind me later must reset the significant-event counter to 0 and close the dialog.
        assertTrue(press(tell.getWindow().getDecorView(), activity.getString(R.string.remindmelater)));
        SharedPreferences counters = RuntimeEnvironment.getApplication()
                .getSharedPreferences("tellafriendprompter", Context.MODE_PRIVATE);
        assertEquals(0, counters.getInt("sigEvents", -1));
        assertFalse(tell.isShowing());
    }

    @Test
    public void aGoalDoneDuringPlayShowsItsToastWhenGoalAnimationsAreOn() throws Exception {
        launch(); // the first deal, 25904: the ace of diamonds lies free
        SFLProgressionManager.instance().setUiEnabled(true);
        SFLGoal aceHome = SFLGoalManager.instance().getGoalWithID(16); // any Ace (2, 3) home in time
        // Re-applied until the goal's text names an Ace: at least once (i == 0) and at most 50
        // times; afterwards it must be active and about an Ace.
        for (int i = 0; i == 0 || i < 50 && !aceHome.toString().contains("Ace"); i++) {
            aceHome.setActive(false);
            SFLGoalManager.instance().setCurrentGoalOverride(aceHome);
        }
        assertTrue(aceHome.toString(), aceHome.toString().contains("Ace") && aceHome.isActive());

        // Moving the free ace of diamonds home completes the goal during play, and with the UI on,
        // a goal toast must show.
        tap(card(2, 1));
        assertNotNull(top(SFLPopupToastGoal.class));
    }

    @Test
    public void goalAnimationsOptInIsAskedOnTheTenthOpeningOfTheGoalsScreen() throws Exception {
        launch();
        progressionField("uiEnabled").set(SFLProgressionManager.instance(), false);
        progressionField("askUserToOptInToUi").set(SFLProgressionManager.instance(), true);
        // Ten openings; the opt-in must appear on the tenth and on no earlier one.
        for (int open = 1; open <= 10; open++) {
            assertTrue(click(FreeCell.appInstance.getViewGroup(), activity.getString(R.string.goals)));
            idle(4);
            // the screen counts an opening once its animations are done (a loaded machine may need longer)
            for (int wait = 0; wait < 40 && FreeCell.settings.getInt("numGoalsScreenManualOpens", 0) < open; wait++)
                idleMs(250);
            // The info popup may open on the first opening, so Back closes it before the check.
            if (top(SFLGoalsInfoScreen.class) != null) {
                activity.onBackPressed();
                idleMs(500);
            }
            assertEquals("open " + open, open == 10, top(SFLProgressionOptInScreen.class) != null);
            // Up to three Backs clear whatever is on top until the goals screen is gone.
            for (int back = 0; back < 3 && top(SFLGoalsScreen.class) != null; back++) {
                activity.onBackPressed(); // the opt-in ("later"), its answer, the goals screen
                idleMs(500);
            }
        }
    }
}
