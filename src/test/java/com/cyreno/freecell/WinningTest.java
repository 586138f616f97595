/*
 * Robolectric tests that play FreeCell the way a player would and check what the game does around
 * a win: the win animations, the end-of-game screens, statistics, scoring, solution playback,
 * foundation celebrations and the stats database. Every action goes through the views: touches are
 * dispatched straight to FreeCell.mwview, buttons are found by their text in the view tree, and
 * idle() advances the main looper so delayed game work runs on simulated time. playToTheEnd reads
 * the board from the Card views, asks the nested best-first Solver for a plan and turns each step
 * into a drag. The tests share static game state (Statistics, Move.moves, Score.score,
 * FreeCell.blocked), which start() partly resets, and an optional local deal server that is
 * reached through HTTP proxy system properties and removed again in stopServer.
 */
package com.cyreno.freecell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;

import android.widget.ImageButton;

import com.cyreno.freecell.server.DealServer;
import com.cyreno.freecellnativeandroidutils.FreeCellNativeDataLoader;
import com.cyreno.freecellnativeandroidutils.FreeCellStatsDBWrapper;
import com.cyreno.sfl.common.SFLPlayMenu;

import java.net.InetSocketAddress;
import java.util.Arrays;

/**
 * Each test starts the activity again through start(), because the statistics, move count, score
 * and blocked flag used in the assertions are static and would otherwise carry values from the
 * test before.
 */
@RunWith(RobolectricTestRunner.class)
public class WinningTest {

    /** Started FreeCell with fresh statistics (the Statistics singleton outlives one test). */
    static Activity start() throws Exception {
        // The reset comes after the launch, so the counters read by the test start at zero
        // whatever the launch or an earlier test recorded.
        Activity activity = Launch.launch();
        Statistics.instance().reset();
        // Three seconds of looper time run the work that startup posted with a delay, so the board
        // is settled before the test touches it.
        idle(3000);
        return activity;
    }

    @Test
    public void wonGameShowsAnimationThenResultsWithTheNewStatistics() throws Exception {
        Activity activity = start();
        playToTheEnd(activity);
        // Both values are read now, because the "New deal" click further on resets Move.moves to 0
        // (checked below) and the results screen must show these numbers.
        int moves = Move.moves, score = Score.score;
        // Only a lower bound is checked: 52 * 10 = 520, not an exact total.
        assertTrue(score > 52 * 10);
        // Polls for at most 300 × 100 ms = 30 s of simulated time and stops as soon as the win
        // animation clears FreeCell.blocked.
        for (int i = 0; i < 300 && FreeCell.blocked; i++) idle(100);
        assertFalse("the win animation ends by itself", FreeCell.blocked);
        for (CardStack f : foundations(activity)) assertEquals(13, f.size());

        // passEndOfGameScreens fails the test itself if no results screen appears, so results is
        // never null here.
        ResultsScreen results = passEndOfGameScreens(activity);
        String shown = texts(results);
        // The whole text of the screen is the assertion message, so a failure shows what was
        // actually displayed.
        assertTrue(shown, shown.contains(Integer.toString(score)) && shown.contains(Integer.toString(moves)));
        // With statistics reset by start(), one win makes this game's score the high score and its
        // move count the low move count.
        assertEquals(1, Statistics.getIntStat(Statistics.Stat.WINS));
        assertEquals(0, Statistics.getIntStat(Statistics.Stat.LOSSES));
        assertEquals(score, Statistics.getIntStat(Statistics.Stat.WIN_SCORE_HIGH));
        assertEquals(moves, Statistics.getIntStat(Statistics.Stat.WIN_MOVES_LOW));

        // "New deal" on the results screen deals the next game
        click(results, activity.getString(R.string.newDeal));
        idle(3000);
        // A null results screen means the click closed it before dealing.
        assertNull(FreeCell.getResultsScreen());
        assertEquals(0, Move.moves);
        // All 52 cards are back on columns 0-7, with none in cells or foundations.
        assertEquals(52, countOnTableaus(activity));
    }

    @Test
    public void eachWinAnimationRunsAndEndsAndATapSkipsIt() throws Exception {
        Activity activity = start();
        // debugWin is followed by a wait until the game's own win animation is gone and nothing
        // blocks play, so the foundations hold their final cards before they are read.
        FreeCell.mwview.debugWin();
        idle(1000);
        for (int i = 0; i < 300 && (FreeCell.getYouWinAnimation() != null || FreeCell.blocked); i++) idle(100);
        // The four foundations are cast to FoundationStack because every animation kind takes them
        // in that type; their cards fill a 52-slot array in foundation order.
        Card[] cards = new Card[52];
        int n = 0;
        FoundationStack[] foundations = new FoundationStack[4];
        for (int i = 0; i < 4; i++) {
            foundations[i] = (FoundationStack) foundations(activity).get(i);
            for (Card c : foundations[i].getCards()) cards[n++] = c;
        }
        assertEquals(52, n);
        // All four kinds share the same card and foundation objects, so each run starts from where
        // the previous run left the cards.
        WinningAnimation[] kinds = { new WinningAnimationMisc(cards, foundations), new WinningAnimationSVG(cards, foundations),
                new WinningAnimationSVGPath(cards, foundations), new WinningAnimationPath(cards, foundations) };
        for (WinningAnimation kind : kinds) {
            // Starting an animation must set FreeCell.blocked straight away; the loop then allows
            // up to 600 × 100 ms = 60 s for it to clear.
            kind.start();
            assertTrue(kind.getClass().getSimpleName() + " runs", FreeCell.blocked);
            for (int i = 0; i < 600 && FreeCell.blocked; i++) idle(100);
            assertFalse(kind.getClass().getSimpleName() + " ends", FreeCell.blocked);
            // After the extra three seconds every card must be back at the x of its own
            // foundation, which shows the animation returned the cards it moved.
            idle(3000);
            for (FoundationStack f : foundations)
                for (Card c : f.getCards())
                    assertEquals(kind.getClass().getSimpleName(), f.getStackX(), c.getCardX());
        }

        // a tap on the board skips a running win animation
        // (one kind, set as the game's own: a random kind may end before the tap under the test clock)
        WinningAnimation running = new WinningAnimationMisc(cards, foundations);
        // Reflection puts this animation into MWView's private winAnim field, so
        // isWinningAnimationRunning and the touch handling act on it rather than on a randomly
        // chosen kind.
        java.lang.reflect.Field winAnim = MWView.class.getDeclaredField("winAnim");
        winAnim.setAccessible(true);
        winAnim.set(FreeCell.mwview, running);
        running.start();
        assertTrue(FreeCell.mwview.isWinningAnimationRunning());
        // One ACTION_DOWN at (100, 300) is enough; no move or up event follows before the check.
        touch(MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis(), 100, 300);
        assertFalse(FreeCell.mwview.isWinningAnimationRunning());
    }

    @Test
    public void withCongratulationsOffTheWinShowsItsMessageAndNoResultsScreen() throws Exception {
        // the player switched the Congratulations screen off in Settings earlier
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("MWFreeCell", 0).edit().putBoolean("Congrats", true).commit();
        Activity activity = start();
        FreeCell.mwview.debugWin();
        idle(1000);
        // The wait ends once no win animation is left and play is no longer blocked, or after 30 s
        // of looper time.
        for (int i = 0; i < 300 && (FreeCell.getYouWinAnimation() != null || FreeCell.blocked); i++) idle(100);
        idle(8000);
        // At most five rounds; in each round the first popup, in list order, that offers OK or No
        // gets one click, then one second of looper time passes.
        for (int i = 0; i < 5; i++) {
            for (Object p : popups())
                if (click((View) p, activity.getString(R.string.ok)) || click((View) p, activity.getString(R.string.no))) break;
            idle(1000);
        }
        // With no results screen, the win message can only be in the activity's own views, so the
        // whole decor view is searched.
        assertNull(FreeCell.getResultsScreen());
        String board = texts(activity.getWindow().getDecorView());
        // a first win sets every personal best
        assertTrue(board, board.contains(activity.getString(R.string.personalscoretimemoves)));
        assertEquals(1, Statistics.getIntStat(Statistics.Stat.WINS));
    }

    @Test
    public void statisticsScreenShowsTheGamesLeft() throws Exception {
        Activity activity = start();
        // one move, then a new deal from the play menu: the game left counts as lost
        Card card = board(activity).get(0).getLastCard();
        CardStack cell = stackAt(activity, 8);
        drag(card, cell.getStackX() + card.getW() / 2, cell.getStackY() + card.getH() / 2);
        // The card's stack index shows the drag was accepted and the card now sits in cell 8.
        assertEquals(8, card.getStack().getIndex());
        View root = activity.getWindow().getDecorView();
        // Play menu, then random deal, then the confirmation: a game with a move in it is left,
        // and the assertion below expects it to count as one loss.
        assertTrue(click(root, activity.getString(R.string.menu_play)));
        assertTrue(click(root, com.cyreno.sfl.common.SFLApp.Resource.STRING_RANDOM_DEAL.getString()));
        assertTrue(click(root, activity.getString(R.string.newDeal)));
        idle(3000);
        assertEquals(1, Statistics.getIntStat(Statistics.Stat.LOSSES));

        // Opening Statistics is recorded by Robolectric as a started intent instead of running the
        // activity, so the test checks the intent and builds StatisticsActivity itself from that
        // intent.
        assertTrue(click(root, activity.getString(R.string.menu_play)));
        assertTrue(click(root, com.cyreno.sfl.common.SFLApp.Resource.STRING_STATISTICS.getString()));
        android.content.Intent intent = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(StatisticsActivity.class.getName(), intent.getComponent().getClassName());
        Activity stats = org.robolectric.Robolectric.buildActivity(StatisticsActivity.class, intent).setup().get();
        idle(500);
        String shown = texts(stats.getWindow().getDecorView());
        // texts() writes each TextView as "[text]" in tree order, so the label followed directly
        // by "[1]" means the value view comes right after its label.
        assertTrue(shown, shown.contains("[" + activity.getString(R.string.statsGamesLost) + "][1]"));
        assertTrue(shown, shown.contains("[" + activity.getString(R.string.statsGamesPlayed) + "][1]"));

        // the same screen from Settings
        android.preference.PreferenceActivity prefs = org.robolectric.Robolectric.buildActivity(Preferences.class).setup().get();
        android.preference.Preference statsPref = prefs.findPreference("statsScreen");
        statsPref.getOnPreferenceClickListener().onPreferenceClick(statsPref);
        assertEquals(StatisticsActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void statisticsKeepTheBestsAndCountTheLosses() {
        // A direct run of the statistics rules without the activity: gameWon and gameLost take
        // moves first and seconds second, as the low-moves and low-time checks below show.
        Statistics stats = Statistics.instance();
        stats.reset();
        Score.score = 9000;
        stats.gameWon(120, 300);
        Score.score = 7000;              // worse score, faster, more moves
        stats.gameWon(150, 200);
        // Expected results: wins 3 (9000, 7000, 8000); losses 1, because the 0-move loss is
        // ignored; high score 9000; low time 1, since the 0 s win is raised to 1; low moves 90;
        // the streak of 2 is broken by the loss and a new streak of 1 starts.
        stats.gameLost(0, 50);           // a deal left without a move is not a game
        stats.gameLost(3, 60);
        Score.score = 8000;
        stats.gameWon(90, 0);            // a 0 s win counts as 1 s
        assertEquals(3, Statistics.getIntStat(Statistics.Stat.WINS));
        assertEquals(1, Statistics.getIntStat(Statistics.Stat.LOSSES));
        assertEquals(9000, Statistics.getIntStat(Statistics.Stat.WIN_SCORE_HIGH));
        assertEquals(1, Statistics.getIntStat(Statistics.Stat.WIN_TIME_LOW));
        assertEquals(90, Statistics.getIntStat(Statistics.Stat.WIN_MOVES_LOW));
        assertEquals(1, Statistics.getIntStat(Statistics.Stat.WIN_STREAK_CURRENT));
        assertEquals(2, Statistics.getIntStat(Statistics.Stat.WIN_STREAK_LONGEST));
        // Reset again so the recorded wins do not reach later tests that build their own
        // statistics.
        stats.reset();
    }

    @Test
    public void endOfGameScoreAddsTimeAndMovePoints() throws Exception {
        start();
        // A Score built with null is enough here, as endGame only changes the static Score.score.
        Score score = new Score(null);
        Score.score = 520;
        // endGame takes seconds first and moves second: 1000000 / 200 = 5000 time points, 8000 -
        // 48 × 100 = 3200 move points, so 520 + 5000 + 3200 = 8720.
        score.endGame(200, 100);                     // 1000000/200 + (8000 - 48*100)
        assertEquals(520 + 5000 + 3200, Score.score);
        Score.score = 520;
        // 1000000 / 1000 = 1000 time points; 8000 - 48 × 200 = -1600 is raised to 0, so 520 + 1000
        // = 1520.
        score.endGame(1000, 200);                    // the move part never goes below 0
        assertEquals(520 + 1000, Score.score);
    }

    @Test
    public void showMeHowToWinPlaysTheSolutionWithItsControls() throws Exception {
        // The deal server must be running, and the proxy properties set, before the winning deal
        // is requested.
        serveDeal3();
        FreeCell fc = (FreeCell) start();
        playMenu(fc, SFLPlayMenu.ButtonType.WINNING_DEAL);
        assertTrue(FreeCell.mwview.deck.playingAWinner);
        // Snapshot of the dealt board, compared after the controls appear and again after the
        // replay.
        String dealt = layout();
        fc.findViewById(R.id.winningButton).performClick();
        idle(500);
        fc.findViewById(R.id.showwin).performClick();
        // solutionControls keys the buttons by their drawable names, so exactly five names
        // beginning with "player" must be on screen.
        Map<String, ImageButton> controls = solutionControls(fc);
        assertEquals(controls.keySet().toString(), 5, controls.size());
        assertEquals(dealt, layout());
        // Nothing moves in the first 1.5 s, but moves appear within the next 3 s, which places the
        // start of playback at about 2 s.
        assertEquals("playback starts after 2 s", 0, movesIn(1500));
        assertTrue(movesIn(3000) > 0);

        // pause stops it and turns the button into "step", which plays one move a click
        controls.get("playerpause").performClick();
        // The same button, still found under its old key, now shows the single-step picture; the
        // shadow gives back the resource the drawable came from.
        assertEquals(R.drawable.playersinglestep, Shadows.shadowOf(controls.get("playerpause").getDrawable()).getCreatedFromResId());
        assertEquals(0, movesIn(3000));
        String before = layout();
        controls.get("playerpause").performClick();
        // One step changes exactly two stacks in the layout string: the one the card leaves and
        // the one it joins.
        assertEquals("one move: a card leaves one stack for another", 2, changedStacks(before, layout()));
        assertEquals(0, movesIn(3000));

        // play goes on at a move a second, forward at two, fast at three and more
        controls.get("playerplay").performClick();
        assertEquals(R.drawable.playerpause, Shadows.shadowOf(controls.get("playerpause").getDrawable()).getCreatedFromResId());
        // Ranges over 3 s each: 2-4 moves means about one a second, 5-7 about two, and 9 or more
        // three or more a second.
        int slow = movesIn(3000);
        controls.get("playerfwd").performClick();
        int normal = movesIn(3000);
        controls.get("playerfastfwd").performClick();
        int fast = movesIn(3000);
        assertTrue(slow + " " + normal + " " + fast, slow >= 2 && slow <= 4 && normal >= 5 && normal <= 7 && fast >= 9);

        // stop ends the playback: the controls go, the board is cleared, and the game offers a new game or the replay
        controls.get("playerstop").performClick();
        // After stop every control is detached from its parent.
        idle(500);
        for (ImageButton b : controls.values()) assertNull(b.getParent());
        // Sixteen bare separators mean every stack returned by getAllStacks is empty.
        assertEquals("||||||||||||||||", layout());
        assertTrue(fc.findViewById(R.id.winningButton).isEnabled());
        // The last popup in the list is used as the one just opened, and it must offer the replay.
        View prompt = (View) popups().get(popups().size() - 1);
        assertTrue(texts(prompt), texts(prompt).contains(fc.getString(R.string.alertReplayWinning)));
        assertTrue(click(prompt, fc.getString(R.string.replay)));
        idle(3000);
        // A replay deals the same cards again and starts from zero moves.
        assertEquals(dealt, layout());
        assertEquals(0, Move.moves);
    }

    @Test
    public void cardsToTheFoundationsInARowCelebrateMoreAndMore() throws Exception {
        Activity activity = start();
        View root = activity.getWindow().getDecorView();
        // Reflection reaches MWView's private SoundPool, so its Robolectric shadow can report
        // which sound resources were played.
        java.lang.reflect.Field pool = MWView.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        ShadowSoundPool sounds = Shadows.shadowOf((android.media.SoundPool) pool.get(FreeCell.mwview));
        // Level n plays scoreSounds[n - 1], so level 1 uses score1 and level 10 uses score10.
        int[] scoreSounds = {R.raw.score1, R.raw.score2, R.raw.score3, R.raw.score4, R.raw.score5, R.raw.score6,
                R.raw.score7, R.raw.score8, R.raw.score9, R.raw.score10};
        // Indexed by card suit 1-4; index 0 has no suit and stays null.
        String[] particles = {null, "spadeparticle", "diamondparticle", "clubparticle", "heartparticle"};
        List<int[]> plan = Solver.solve(board(activity));
        List<Integer> levels = new ArrayList<>();
        List<Integer> bursts = new ArrayList<>();
        int[] lastLanding = null;
        // The loop ends right after a landing reaches level 9, or when the plan runs out.
        for (int i = 0; i < plan.size() && !levels.contains(9); i++) {
            // Played sounds are cleared before each move, so the count below belongs to this move
            // alone.
            sounds.clearPlayed();
            Card card = playMove(activity, plan.get(i));
            // Destinations 12-15 are the foundations; any other move is no landing and is skipped.
            if (plan.get(i)[1] < 12) continue;
            lastLanding = plan.get(i);
            int level = MWView.celebrationIntensityLevel;
            levels.add(level);
            // Exactly one playback of the sound for the current level.
            assertEquals("sound of level " + level, 1, sounds.getResourcePlaybacks(scoreSounds[level - 1]).size());
            // Suits 2 and 4 must get the red glow, the others the black one.
            boolean red = card.getSuit() == 2 || card.getSuit() == 4;
            assertTrue(shown(root, red ? "foundationglowred" : "foundationglowblack") > 0);
            // The number of particle images for the card's suit is kept to compare burst sizes
            // across landings.
            bursts.add(shown(root, particles[card.getSuit()]));
        }
        // each landing within 8 s of the one before raises the level by one; a slower one starts again at 1
        assertEquals(Arrays.asList(1, 2, 3), levels.subList(0, 3));
        for (int i = 1; i < levels.size(); i++)
            assertTrue(levels.toString(), levels.get(i) == levels.get(i - 1) + 1 || levels.get(i) == 1);
        // The first burst has at least eight particles and the last one more than the first.
        assertTrue(bursts.toString(), bursts.get(0) >= 8 && bursts.get(bursts.size() - 1) > bursts.get(0));
        idle(1500);
        // "foundationglow" is a prefix of both glow names, so red and black glows are counted
        // together.
        assertEquals("the glows fade and go", 0, shown(root, "foundationglow"));

        // undoing a landing lowers the level; after more than 8 s the next landing is level 1 again
        assertTrue(click(root, activity.getString(R.string.menu_undo)));
        assertEquals(8, MWView.celebrationIntensityLevel);
        // Nine seconds is more than the 8 s window, so replaying the undone landing must start
        // again at level 1 with the score1 sound.
        idle(9000);
        sounds.clearPlayed();
        playMove(activity, lastLanding);
        assertEquals(1, MWView.celebrationIntensityLevel);
        assertEquals(1, sounds.getResourcePlaybacks(R.raw.score1).size());
    }

    @Test
    public void theDealsLeftAndWonAreRecordedInTheStatsDatabase() throws Exception {
        // Order of deals: first-run random deal, deal 7, deal 5 (which leaves 7), then the winning
        // deal from the server (which leaves 5) with game id 3.
        serveDeal3();
        FreeCell fc = (FreeCell) start();                   // the first-run deal counts as a random deal: no number
        numberedDeal(fc, 7);
        numberedDeal(fc, 5);                                // leaves deal 7
        playMenu(fc, SFLPlayMenu.ButtonType.WINNING_DEAL);  // leaves deal 5
        assertEquals("3", FreeCell.mwview.deck.getDisplayGid());
        // Deal 3 must not be marked as dealt before it is played.
        assertFalse(MWView.statsDB.hasBeenDealt(3));
        playToTheEnd(fc);
        assertTrue("scored as a first play", FreeCell.mwview.deck.currentScoreFirstPlay);

        // what the Unity build reads back
        com.unity3d.player.UnityPlayer.currentActivity = fc;
        FreeCellStatsDBWrapper stats = FreeCellNativeDataLoader.GetStatsDBWrapper();
        // Ids come back in ascending order with a matching state for each: 3 won, 5 and 7 only
        // dealt; the random first-run deal has no number and is not listed.
        assertArrayEquals(new int[] {3, 5, 7}, stats.GetDealtGameIDs());
        assertArrayEquals(new int[] {StatsDB.STATE_WON, StatsDB.STATE_DEALT, StatsDB.STATE_DEALT}, stats.GetDealtGameStates());
    }

    // ---- helpers: the deal server, the playback and what the board shows ----

    private DealServer server;

    /** The stand-in deal server holding deal 3, reached through the proxy settings (README). */
    DealServer serveDeal3() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address; getPort reports the one
        // that was chosen.
        server = DealServer.start(new InetSocketAddress("127.0.0.1", 0), 3);
        // http.proxyHost and http.proxyPort are the standard Java networking properties, so the
        // game's plain HTTP requests go to the local server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        return server;
    }

    @After
    public void stopServer() {
        // The proxy properties are removed before the server stops, so later tests do not send
        // requests to a closed port; tests that never called serveDeal3 leave server null and skip
        // this.
        if (server != null) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop();
        }
    }

    /**
     * Waits in real time, not looper time, for up to 10 s until no live WinDeal thread is left,
     * checking every thread the JVM reports every 20 ms; after 10 s it returns without failing.
     */
    static void awaitWinDeal() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            boolean running = false;
            for (Thread t : Thread.getAllStackTraces().keySet())
                running |= t instanceof WinDeal && t.isAlive();
            if (!running) return;
        }
    }

    /** Toolbar Play, a play-menu button, and "new deal" if the game asks. */
    static void playMenu(Activity activity, SFLPlayMenu.ButtonType button) throws Exception {
        // Waiting before the menu and again after the deal keeps a running WinDeal thread from
        // overlapping the clicks or the next step.
        awaitWinDeal();
        View root = activity.getWindow().getDecorView();
        assertTrue(click(root, activity.getString(R.string.menu_play)));
        assertTrue(click(root, button.toString()));
        // The result is ignored because the "new deal" prompt appears only when the game asks.
        click(root, activity.getString(R.string.newDeal));
        idle(3000);
        awaitWinDeal();
    }

    static void numberedDeal(Activity activity, int number) throws Exception {
        playMenu(activity, SFLPlayMenu.ButtonType.NUMBERED_DEAL);
        // The newest dialog is the deal-number prompt opened through the NUMBERED_DEAL button; its
        // first EditText gets the number before the positive button is pressed.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.EditText) find(dialog.getWindow().getDecorView(), android.widget.EditText.class)).setText(String.valueOf(number));
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(3000);
        awaitWinDeal();
    }

    /**
     * Depth-first, parent before children; returns the first view of the given type, or null if
     * the tree has none.
     */
    static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        return null;
    }

    /** Every stack's cards, in stack order. */
    static String layout() {
        // Each card is written as "rank/suit " and each stack ends with '|', so an empty stack is
        // a bare '|'; a stack holding only rank 1 of suit 2 gives "1/2 |".
        StringBuilder sb = new StringBuilder();
        for (CardStack s : MWView.getAllStacks()) {
            for (Card c : s.getCards()) sb.append(c.getRank()).append('/').append(c.getSuit()).append(' ');
            sb.append('|');
        }
        return sb.toString();
    }

    static int changedStacks(String a, String b) {
        // The -1 limit keeps trailing empty fields, so empty stacks at the end still line up; "1/2
        // ||" against "|1/2 |" differs in fields 0 and 1 and gives 2.
        String[] x = a.split("\\|", -1), y = b.split("\\|", -1);
        int n = 0;
        for (int i = 0; i < x.length; i++) if (!x[i].equals(y[i])) n++;
        return n;
    }

    /** How many moves the board makes while the time passes. */
    static int movesIn(long ms) {
        // The board is sampled every 50 ms of looper time, and each sample that differs from the
        // one before counts as one move; two moves inside one 50 ms step count as one.
        int n = 0;
        String last = layout();
        for (long end = SystemClock.uptimeMillis() + ms; SystemClock.uptimeMillis() < end; ) {
            idle(50);
            String now = layout();
            if (!now.equals(last)) n++;
            last = now;
        }
        return n;
    }

    /** The playback buttons, by their pictures. */
    static Map<String, ImageButton> solutionControls(Activity activity) {
        // Only shown ImageButtons whose drawable was made from a resource named "player..." count;
        // two buttons with the same picture keep only the later one in the map.
        Map<String, ImageButton> out = new HashMap<>();
        List<View> all = new ArrayList<>();
        views(activity.getWindow().getDecorView(), all);
        for (View v : all)
            if (v instanceof ImageButton && v.isShown() && ((ImageButton) v).getDrawable() != null) {
                int id = Shadows.shadowOf(((ImageButton) v).getDrawable()).getCreatedFromResId();
                if (id > 0 && activity.getResources().getResourceEntryName(id).startsWith("player"))
                    out.put(activity.getResources().getResourceEntryName(id), (ImageButton) v);
            }
        return out;
    }

    /** Pictures drawn from a drawable whose name starts so, placed with a size on the board. */
    static int shown(View root, String drawable) {
        // Only ImageViews with an explicit positive layout width count, so views laid out with
        // MATCH_PARENT or WRAP_CONTENT (negative values) are left out; the drawable name must
        // start with the given prefix.
        List<View> all = new ArrayList<>();
        views(root, all);
        int n = 0;
        for (View v : all)
            if (v instanceof android.widget.ImageView && ((android.widget.ImageView) v).getDrawable() != null && v.getLayoutParams().width > 0) {
                int id = Shadows.shadowOf(((android.widget.ImageView) v).getDrawable()).getCreatedFromResId();
                if (id > 0 && root.getResources().getResourceEntryName(id).startsWith(drawable)) n++;
            }
        return n;
    }

    /**
     * Collects the whole tree in pre-order, the view itself first.
     */
    static void views(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
    }

    // ---- helpers: the player's eyes and hand ----

    static void idle(long ms) {
        // Advances the simulated clock by ms and runs everything on the main looper that falls due
        // in that time.
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /**
     * Reads the private popupViews list of the SFLPopupViewManager singleton; callers cast each
     * element to View.
     */
    static List<?> popups() throws Exception {
        java.lang.reflect.Field f = com.cyreno.sfl.common.SFLPopupViewManager.class.getDeclaredField("popupViews");
        f.setAccessible(true);
        return (List<?>) f.get(com.cyreno.sfl.common.SFLPopupViewManager.instance());
    }

    /** Taps the goals screen's OK and declines prompts until the results screen is up. */
    static ResultsScreen passEndOfGameScreens(Activity activity) throws Exception {
        // Eight seconds first let the win animation and the screens that follow it appear; then up
        // to ten rounds click OK or No on the newest popup that has one, one click per round,
        // until the results screen exists.
        idle(8000);
        for (int i = 0; i < 10 && FreeCell.getResultsScreen() == null; i++) {
            List<?> shown = popups();
            for (int p = shown.size() - 1; p >= 0; p--) {
                View popup = (View) shown.get(p);
                if (click(popup, activity.getString(R.string.ok)) || click(popup, activity.getString(R.string.no)))
                    break;
            }
            idle(1000);
        }
        assertNotNull("results screen", FreeCell.getResultsScreen());
        return FreeCell.getResultsScreen();
    }

    /** Taps the button with this text inside the view, if there is one. */
    static boolean click(View v, String text) {
        // A match is a shown TextView, Button included, with a click listener and text equal to
        // the given text ignoring case; after the click 500 ms of looper time pass so the click's
        // effects have run.
        if (v instanceof android.widget.TextView && v.hasOnClickListeners() && v.isShown()
                && text.equalsIgnoreCase(((android.widget.TextView) v).getText().toString())) {
            v.performClick();
            idle(500);
            return true;
        }
        // Children are searched from last to first, so the child drawn last, on top, is tried
        // first.
        if (v instanceof ViewGroup)
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--)
                if (click(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    static String texts(View v) {
        // Each TextView becomes "[text]" and other views add only their children's text in tree
        // order; views with no text add nothing.
        if (v instanceof android.widget.TextView) return "[" + ((android.widget.TextView) v).getText() + "]";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    static List<CardStack> foundations(Activity activity) {
        List<CardStack> out = new ArrayList<>();
        // Indices 12-15 are the four foundations.
        for (int i = 12; i < 16; i++) out.add(stackAt(activity, i));
        return out;
    }

    static int countOnTableaus(Activity activity) {
        int n = 0;
        // Indices 0-7 are the tableau columns.
        for (int i = 0; i < 8; i++) n += stackAt(activity, i).size();
        return n;
    }

    /** All cards on the board, keyed by stack index (0-7 tableaus, 8-11 free cells, 12-15 foundations). */
    static Map<Integer, CardStack> board(Activity activity) {
        // Only stacks holding at least one Card view appear in the map, so empty stacks are
        // missing; stackAt finds those.
        Map<Integer, CardStack> stacks = new HashMap<>();
        collect(activity.getWindow().getDecorView(), stacks);
        return stacks;
    }

    private static void collect(View view, Map<Integer, CardStack> stacks) {
        // Every card of a stack puts the same entry again, so each stack appears once under its
        // index.
        if (view instanceof Card && ((Card) view).getStack() != null) {
            CardStack s = ((Card) view).getStack();
            stacks.put(s.getIndex(), s);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), stacks);
    }

    /** Drags a card with the finger from its place onto the given point of the board. */
    static void drag(Card card, int toX, int toY) {
        // Down at the card's centre, eight moves 20 ms apart along a straight line, up at 200 ms;
        // with x0 = 100 and toX = 180, step 4 gives 100 + 80 × 4 / 8 = 140.
        long t = SystemClock.uptimeMillis();
        int x0 = card.getCardX() + card.getW() / 2, y0 = card.getCardY() + card.getH() / 2;
        touch(MotionEvent.ACTION_DOWN, t, x0, y0);
        for (int i = 1; i <= 8; i++)
            touch(MotionEvent.ACTION_MOVE, t + i * 20, x0 + (toX - x0) * i / 8, y0 + (toY - y0) * i / 8);
        touch(MotionEvent.ACTION_UP, t + 200, toX, toY);
        // The event times are only timestamps; the 600 ms idle lets the game run the drop it
        // posted.
        idle(600);
    }

    static void touch(int action, long time, int x, int y) {
        // Each event goes straight to mwview rather than through the window, and it is recycled
        // once dispatched.
        MotionEvent e = MotionEvent.obtain(time, time, action, x, y, 0);
        FreeCell.mwview.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Plays the dealt game to its end with single-card drags found by a small solver. */
    static void playToTheEnd(Activity activity) {
        // The plan is computed once from the starting board; each move is then made by a drag.
        List<int[]> plan = Solver.solve(board(activity));
        assertNotNull("no solution found", plan);
        for (int[] move : plan) {
            playMove(activity, move);
            // the game offers to finish once every column is in order: the player accepts
        }
        // Waits up to 50 × 20 ms = 1 s of looper time for the win to block play.
        for (int i = 0; i < 50 && !FreeCell.blocked; i++) idle(20);
    }

    /** Drags the last card of the move's stack onto its destination; returns the card. */
    static Card playMove(Activity activity, int[] move) {
        // The board is read again for each move, because earlier moves change which stack holds
        // which card.
        Map<Integer, CardStack> stacks = board(activity);
        Card card = stacks.get(move[0]).getLastCard();
        CardStack dest = stacks.get(move[1]);
        int x, y;
        // On a column with cards, the drop point is the last card's centre moved down by a sixth
        // of a card height; cells, foundations and empty columns (missing from the map) use the
        // stack's own centre.
        if (dest != null && dest.getLastCard() != null && move[1] < 8) {
            x = dest.getLastCard().getCardX() + card.getW() / 2;
            y = dest.getLastCard().getCardY() + card.getH() / 2 + card.getH() / 6;
        } else {
            CardStack target = stackAt(activity, move[1]);
            x = target.getStackX() + card.getW() / 2;
            y = target.getStackY() + card.getH() / 2;
        }
        drag(card, x, y);
        // The move counts as made only if the card now belongs to the destination stack.
        assertEquals("move " + move[0] + "->" + move[1] + " not made", move[1], card.getStack().getIndex());
        return card;
    }

    private static CardStack stackAt(Activity activity, int index) {
        // stacks without a card are found through the view tree as well
        List<CardStack> all = new ArrayList<>();
        // The whole view tree is searched, so stacks without cards are found too; an index with no
        // stack fails the test.
        findStacks(activity.getWindow().getDecorView(), all);
        for (CardStack s : all)
            if (s.getIndex() == index)
                return s;
        throw new AssertionError("no stack " + index);
    }

    private static void findStacks(View view, List<CardStack> out) {
        // Pre-order collection of every CardStack view in the tree.
        if (view instanceof CardStack)
            out.add((CardStack) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                findStacks(((ViewGroup) view).getChildAt(i), out);
    }

    /**
     * Best-first search over single-card moves. A card is suit*16+rank; the state is 8 columns,
     * 4 cells (0 = empty) and the top rank per foundation slot.
     */
    static class Solver {
        /**
         * Indexed by suit code 1-4, index 0 unused; foundationFor tries this slot first for an ace
         * and falls back to any empty slot.
         */
        static final int[] ACE_SLOT = {0, 0, 2, 3, 1}; // foundation slot for an ace of suit 1..4

        static class Node {
            /**
             * Columns list cards in the order getCards returns them, so the last element is the
             * movable card; parent and move let solve rebuild the path, and h orders the queue.
             */
            List<List<Integer>> cols = new ArrayList<>();
            int[] cells = new int[4];
            int[] found = new int[4]; // card on top of each foundation slot, 0 = empty
            Node parent;
            int[] move;
            int h;

            /**
             * Columns and arrays are copied deep, so changing the child never changes this node;
             * the caller sets move and h.
             */
            Node copy() {
                Node n = new Node();
                for (List<Integer> c : cols) n.cols.add(new ArrayList<>(c));
                n.cells = cells.clone();
                n.found = found.clone();
                n.parent = this;
                return n;
            }

            /**
             * Columns and cells are sorted before joining, so states that differ only in column
             * order or cell order share a key and are expanded once; foundation slots keep their
             * order.
             */
            String key() {
                List<String> cs = new ArrayList<>();
                for (List<Integer> c : cols) cs.add(c.toString());
                java.util.Collections.sort(cs);
                int[] cl = cells.clone();
                java.util.Arrays.sort(cl);
                return cs + java.util.Arrays.toString(cl) + java.util.Arrays.toString(found);
            }
        }

        /**
         * A code is suit * 16 + rank, so integer division gives the suit: 60 is suit 3, rank 12.
         */
        static boolean red(int c) { int s = c / 16; return s == Card.DIAMONDS || s == Card.HEARTS; }

        static int suitOf(int c) { return c / 16; }

        /**
         * The remainder by 16 is the rank, which works because ranks stay below 16.
         */
        static int rankOf(int c) { return c % 16; }

        static List<int[]> solve(Map<Integer, CardStack> stacks) {
            Node start = new Node();
            // A column missing from the map, which means it has no cards, becomes an empty list.
            for (int i = 0; i < 8; i++) {
                List<Integer> col = new ArrayList<>();
                if (stacks.containsKey(i))
                    for (Card c : stacks.get(i).getCards()) col.add(code(c));
                start.cols.add(col);
            }
            for (int i = 0; i < 4; i++) {
                CardStack s = stacks.get(8 + i);
                // Cells and foundations keep only their top card, the card a move can use.
                start.cells[i] = (s != null && s.getLastCard() != null) ? code(s.getLastCard()) : 0;
                CardStack f = stacks.get(12 + i);
                start.found[i] = (f != null && f.getLastCard() != null) ? code(f.getLastCard()) : 0;
            }
            start.parent = null;
            // A min-heap on h alone ignores the path length, so the plan found is a solution but
            // not necessarily the shortest.
            PriorityQueue<Node> open = new PriorityQueue<>((a, b) -> a.h - b.h);
            Set<String> seen = new HashSet<>();
            start.h = heuristic(start);
            open.add(start);
            // seen holds the key of every node ever queued, so a state reached twice is queued
            // once.
            seen.add(start.key());
            // The search gives up, returning null, when the queue empties or 400000 distinct
            // states have been seen.
            while (!open.isEmpty() && seen.size() < 400000) {
                Node n = open.poll();
                if (onFoundations(n) == 52) {
                    List<int[]> plan = new ArrayList<>();
                    // The parent links are walked back to the start, with each move inserted at
                    // the front, so the plan is in playing order and the start node adds no move.
                    for (Node p = n; p.parent != null; p = p.parent) plan.add(0, p.move);
                    return plan;
                }
                for (Node m : successors(n)) {
                    if (seen.add(m.key())) {
                        m.h = heuristic(m);
                        open.add(m);
                    }
                }
            }
            return null;
        }

        static int code(Card c) { return c.getSuit() * 16 + c.getRank(); }

        /**
         * Foundations fill from the ace up in order, so the sum of top ranks is the number of
         * cards on them: tops of rank 13, 13, 13 and 12 give 51.
         */
        static int onFoundations(Node n) {
            int t = 0;
            for (int f : n.found) t += rankOf(f);
            return t;
        }

        /**
         * Ten points per card not on a foundation, three per occupied cell and four per
         * neighbouring column pair that is not one lower in the other colour; 40 cards left, 2
         * cells used and 5 such pairs give 400 + 6 + 20 = 426.
         */
        static int heuristic(Node n) {
            int h = (52 - onFoundations(n)) * 10;
            for (int c : n.cells) if (c != 0) h += 3;
            for (List<Integer> col : n.cols)
                for (int i = 1; i < col.size(); i++) {
                    int a = col.get(i - 1), b = col.get(i);
                    if (!(red(a) != red(b) && rankOf(a) == rankOf(b) + 1)) h += 4;
                }
            return h;
        }

        /**
         * A slot fits when its top card has the same suit and a rank one lower; an ace gets its
         * ACE_SLOT slot if that is empty, otherwise the first empty slot; -1 means no foundation
         * takes the card.
         */
        static int foundationFor(Node n, int card) {
            for (int i = 0; i < 4; i++) {
                if (n.found[i] != 0 && suitOf(n.found[i]) == suitOf(card) && rankOf(n.found[i]) + 1 == rankOf(card))
                    return i;
            }
            if (rankOf(card) == 1) {
                int slot = ACE_SLOT[suitOf(card)];
                if (n.found[slot] == 0) return slot;
                for (int i = 0; i < 4; i++) if (n.found[i] == 0) return i;
            }
            return -1;
        }

        static List<Node> successors(Node n) {
            // Moves to the foundations are generated first, then moves onto columns, then moves
            // into a cell.
            List<Node> out = new ArrayList<>();
            // to the foundations
            for (int i = 0; i < 8; i++) {
                List<Integer> col = n.cols.get(i);
                if (col.isEmpty()) continue;
                int f = foundationFor(n, col.get(col.size() - 1));
                if (f >= 0) {
                    Node m = n.copy();
                    // remove(int) returns the removed card, which becomes the new foundation top;
                    // col still refers to n's column, whose size matches the copy's before the
                    // removal.
                    m.found[f] = m.cols.get(i).remove(col.size() - 1);
                    m.move = new int[] {i, 12 + f};
                    out.add(m);
                }
            }
            for (int i = 0; i < 4; i++) {
                if (n.cells[i] == 0) continue;
                int f = foundationFor(n, n.cells[i]);
                if (f >= 0) {
                    Node m = n.copy();
                    m.found[f] = m.cells[i];
                    m.cells[i] = 0;
                    m.move = new int[] {8 + i, 12 + f};
                    out.add(m);
                }
            }
            // between columns, and from cells to columns
            for (int from = 0; from < 12; from++) {
                int card;
                if (from < 8) {
                    List<Integer> col = n.cols.get(from);
                    if (col.isEmpty()) continue;
                    card = col.get(col.size() - 1);
                } else {
                    card = n.cells[from - 8];
                    if (card == 0) continue;
                }
                // Empty columns are interchangeable under key(), so only the first empty column is
                // tried for each card.
                boolean emptyTried = false;
                for (int to = 0; to < 8; to++) {
                    if (to == from) continue;
                    List<Integer> dest = n.cols.get(to);
                    boolean ok;
                    if (dest.isEmpty()) {
                        // Moving a column's only card into an empty column would give the same
                        // state, so it is skipped.
                        if (emptyTried || (from < 8 && n.cols.get(from).size() == 1)) continue;
                        ok = true;
                        emptyTried = true;
                    } else {
                        int top = dest.get(dest.size() - 1);
                        // Onto a card of the other colour that is exactly one rank higher.
                        ok = red(top) != red(card) && rankOf(top) == rankOf(card) + 1;
                    }
                    if (!ok) continue;
                    Node m = n.copy();
                    if (from < 8) m.cols.get(from).remove(m.cols.get(from).size() - 1);
                    else m.cells[from - 8] = 0;
                    m.cols.get(to).add(card);
                    m.move = new int[] {from, to};
                    out.add(m);
                }
                // Only column cards go to a cell, so cell-to-cell moves are never generated, and
                // only the first empty cell is used because key() treats cells as interchangeable.
                if (from < 8) {
                    for (int c = 0; c < 4; c++) {
                        if (n.cells[c] != 0) continue;
                        Node m = n.copy();
                        m.cols.get(from).remove(m.cols.get(from).size() - 1);
                        m.cells[c] = card;
                        m.move = new int[] {from, 8 + c};
                        out.add(m);
                        break;
                    }
                }
            }
            return out;
        }
    }
}
