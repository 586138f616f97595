/*
 * Drives the game through its real views, the way a player would: it launches the activity, opens
 * the toolbar and its menus by label, types into dialogs, and sends synthetic touch sequences to
 * the board. The Robolectric main looper is advanced by hand after every action so that animations
 * and delayed callbacks finish before the test checks anything. Board state is read through
 * reflection on the private stack arrays of MWView and turned into text, with ranks from
 * A23456789TJQK and suits as single letters. arrange() can rebuild any position directly, which
 * lets a test reach a chosen rule case without playing through to it. generated() computes the
 * expected numbered deals independently of the app.
 */
package com.cyreno.freecell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.cyreno.sfl.common.SFLApp;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Playing a game as a player does, from the start command: deal from the play menu, move cards
 * by dragging and tapping, undo, hints, auto-complete, the toolbar, save and restore.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class GamePlayTest {
    /**
     * Both fields are set again by every start(), so they always point at the most recently
     * launched game.
     */
    private FreeCell fc;
    private MWView view;

    // Deal 1 by the Microsoft numbering: each column top to bottom.
    private static final String GAME_1 = "JD KD 2S 4C 3S 6D 6S|2D KC KS 5C TD 8S 9C|9H 9S 9D TS 4S 8D 2H|JC 5S QD QH TH QS 6H"
            + "|5D AD JS 4H 8H 6C|7H QC AS AC 2C 3D|7C KH AH 4D JH 8C|5H 3H 3C 7S 7D TC";

    @Test
    public void numberedDealFromPlayMenuLaysOutTheGeneratorsDeal() throws Exception {
        start();
        dealNumbered("1");
        assertEquals(GAME_1, tableaus());
        assertEquals(generated(1), tableaus());
        assertEquals(fc.getString(R.string.gameLabel) + " 1", text(R.id.gameLabel));
        assertFalse(MWView.dealing);

        // out of range: a message, then the dialog again; the board stays
        dealNumbered("1000001");
        assertEquals(GAME_1, tableaus());
        // Accepting the range message brings the number dialog back, already filled with 2, while
        // the board still shows game 1.
        click(fc.getString(R.string.ok));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("2", ((EditText) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class, null)).getText().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(3000);
        assertEquals(generated(2), tableaus());
    }

    @Test
    public void randomDealAsksWhileAGameIsInProgressAndReplayDealsTheSameCards() throws Exception {
        start();
        String first = tableaus();
        toolbar(R.string.menu_play);
        click(SFLApp.Resource.STRING_RANDOM_DEAL.getString());
        // game 25904 is in progress: the player is asked first; cancel keeps it
        assertNotNull(find(fc.getViewGroup(), TextView.class, fc.getString(R.string.newDealPromptMessage)));
        click(fc.getString(R.string.cancel));
        assertEquals(first, tableaus());

        toolbar(R.string.menu_play);
        click(SFLApp.Resource.STRING_RANDOM_DEAL.getString());
        click(fc.getString(R.string.newDeal));
        idle(3000);
        String random = tableaus();
        assertNotEquals(first, random);
        // A random deal must still place all 52 cards, so splitting on both separators gives 52
        // names.
        assertEquals(52, random.replace("|", " ").split(" ").length);
        // A random deal has no number, so the game label is empty.
        assertEquals("", text(R.id.gameLabel));

        // Moves one card into a free cell so that the replay has something to undo; replay must
        // put it back and restore the same layout.
        drag(card(last(0)), cells()[0]);
        toolbar(R.string.menu_play);
        click(SFLApp.Resource.STRING_MENU_REPLAY.getString());
        click(fc.getString(R.string.newDeal));
        idle(3000);
        assertEquals(random, tableaus());
        assertEquals(0, cells()[0].size());

        // any order can be dealt: the card in the last place stays there about once in 52 shuffles
        Deck deck = FreeCell.mwview.deck;
        // The card at index 51 is read again before every shuffle. With 1000 shuffles the expected
        // count is about 1000 / 52 ≈ 19, so a result of zero means the last place can never keep
        // its card.
        int stayed = 0;
        for (int i = 0; i < 1000; i++) {
            Card last = deck.getCards()[51];
            deck.shuffle();
            if (deck.getCards()[51] == last)
                stayed++;
        }
        assertTrue(stayed > 0);
    }

    @Test
    public void cardsMoveByDragAndTapByTheRulesAndTheHeaderCounts() throws Exception {
        start();
        dealNumbered("1");
        // 8C is the last card of column 6 in deal 1. Moving it to a cell uncovers JH, which the TC
        // tap below relies on.
        drag(card("8C"), cells()[0]);
        assertEquals("8C", name(cells()[0].getLastCard()));
        assertEquals("1", text(R.id.movesValue));

        // 6S on 9C: not one rank lower; the card goes back
        drag(card("6S"), tabs()[1]);
        assertEquals("6S", last(0));
        assertEquals("9C", last(1));
        assertEquals("1", text(R.id.movesValue));

        // a tap moves TC onto JH, the only place it fits
        tap(card("TC"));
        assertEquals("7C KH AH 4D JH TC", tableaus().split("\\|")[6]);
        assertEquals("2", text(R.id.movesValue));

        // a tap on a card that cannot move (2S lies under 4C 3S 6D 6S) shakes it
        Card twoSpades = card("2S");
        touchAndRelease(twoSpades);
        // The shaking flag is read before idling, while the shake is still running. After a second
        // the column must be unchanged.
        assertTrue(twoSpades.shaking);
        idle(1000);
        assertEquals("JD KD 2S 4C 3S 6D 6S", tableaus().split("\\|")[0]);

        // foundations take the ace first, then the same suit upwards
        drag(card("3D"), cells()[1]);
        drag(card("2C"), foundations()[0]);
        assertEquals(0, foundations()[0].size());
        drag(card("2C"), cells()[2]);
        String score = text(R.id.scoreValue);
        drag(card("AC"), foundations()[0]);
        drag(card("2C"), foundations()[0]);
        assertEquals("AC 2C", tableau(foundations()[0]));
        assertNotEquals(score, text(R.id.scoreValue));
        assertEquals("6", text(R.id.movesValue));
        // Five idle seconds move the game clock past zero.
        idle(5000);
        assertNotEquals("0:00", text(R.id.timeValue));
    }

    @Test
    public void tapDoesNotMoveWhenTapToMoveIsOff() throws Exception {
        // The preference is written before start() so the game reads it at launch.
        prefs().edit().putBoolean("TapMove", false).commit();
        start();
        dealNumbered("1");
        drag(card("8C"), cells()[0]);
        tap(card("TC"));
        assertEquals("5H 3H 3C 7S 7D TC", tableaus().split("\\|")[7]);
        drag(card("TC"), tabs()[6]);
        assertEquals("7C KH AH 4D JH TC", tableaus().split("\\|")[6]);
    }

    @Test
    public void undoFromTheToolbarRestoresTheBoard() throws Exception {
        start();
        dealNumbered("1");
        String dealt = tableaus();
        drag(card("8C"), cells()[0]);
        drag(card("TC"), tabs()[6]);
        drag(card("7D"), cells()[1]);
        assertEquals("3", text(R.id.movesValue));
        toolbar(R.string.menu_undo);
        // The first undo takes back only the last move, so 7D returns from cell 1 to column 7.
        assertEquals("5H 3H 3C 7S 7D", tableaus().split("\\|")[7]);
        assertEquals(0, cells()[1].size());
        toolbar(R.string.menu_undo);
        toolbar(R.string.menu_undo);
        assertEquals(dealt, tableaus());
        assertEquals(0, cells()[0].size());
        // an undo counts as a move
        assertEquals("6", text(R.id.movesValue));
    }

    @Test
    public void aGameInProgressIsSavedOnPauseAndComesBackWithItsUndoHistory() throws Exception {
        start();
        dealNumbered("1");
        String dealt = tableaus();
        drag(card("8C"), cells()[0]);
        drag(card("TC"), tabs()[6]);
        String played = tableaus();

        android.app.Instrumentation host = org.robolectric.shadows.ShadowInstrumentation.getInstrumentation();
        // Pause, stop and destroy are called in order, like a real close, so the game saves on
        // pause before the new launch restores it.
        host.callActivityOnPause(fc);
        host.callActivityOnStop(fc);
        host.callActivityOnDestroy(fc);
        start();
        assertEquals(played, tableaus());
        assertEquals("8C", name(cells()[0].getLastCard()));
        assertEquals("2", text(R.id.movesValue));
        assertEquals(fc.getString(R.string.gameLabel) + " 1", text(R.id.gameLabel));
        // The restored game comes back with no play menu open.
        assertNull(FreeCell.getPlayMenu());

        toolbar(R.string.menu_undo);
        toolbar(R.string.menu_undo);
        assertEquals(dealt, tableaus());
        assertEquals(0, cells()[0].size());
    }

    @Test
    public void hintShowsTheGhostMoveOrNoMoves() throws Exception {
        start();
        dealNumbered("1");
        // deal 1 has no move between columns: the hint points at the free cells
        toolbar(R.string.menu_hints);
        assertEquals(fc.getString(R.string.movetofrees), text(R.id.hint));
        drag(card("8C"), cells()[0]);
        toolbar(R.string.menu_hints);
        // The hint text takes the form "<move> 1 <of> N" for any number of hint moves N, so the
        // count is matched by a pattern.
        assertTrue(text(R.id.hint).matches(fc.getString(R.string.move) + " 1 " + fc.getString(R.string.of) + " \\d+"));
        HintMove ghost = (HintMove) find(fc.getViewGroup(), HintMove.class, null);
        assertEquals("TC", name(ghost.cards[0]));
        // The ghost move must carry TC as its first card and column 6, where JH lies, as its
        // target.
        assertEquals(tabs()[6], ghost.destStack);

        // kings fill the free cells, every column ends in a black card, and nothing else fits
        arrange("AH 2H 3H 5S 6S 7S|4H 5H 6H AS 2S 3S|7H 8H 9H 4S 8S 9S|TH JH QH TS JS QS"
                + "|AD 2D 3D AC 2C 3C|4D 5D 6D 4C 5C 6C|7D 8D 9D 7C 8C 9C|TD JD QD TC JC QC", "KS KC KH KD", "");
        toolbar(R.string.menu_hints);
        assertEquals(fc.getString(R.string.nomoremoves), text(R.id.hint));
    }

    @Test
    public void autoHintsGlowAfterIdleWhenOn() throws Exception {
        start();
        dealNumbered("1");
        drag(card("8C"), cells()[0]);
        // Sixteen seconds with no touch after a move are enough to start the auto-hint glow.
        idle(16000);
        assertTrue(MWView.autoHintActive);
        assertNotNull(find(fc.getViewGroup(), HintMove.class, null));
        // any touch stops it
        touchAndRelease(card("TC"));
        assertFalse(MWView.autoHintActive);
    }

    @Test
    public void noAutoHintsWhenOffAndMovableCardsHighlightedWhenOn() throws Exception {
        prefs().edit().putBoolean("Hints", false).putBoolean("HighlightMovableCards", true).commit();
        start();
        dealNumbered("1");
        // Twenty seconds is longer than the auto-hint wait above, so with Hints off nothing may
        // glow.
        idle(20000);
        assertFalse(MWView.autoHintActive);
        assertNull(find(fc.getViewGroup(), HintMove.class, null));
        // only the last card of each column can be picked up in deal 1
        assertFalse(card("6S").dimCard);
        assertTrue(card("6D").dimCard);
        drag(card("8C"), cells()[0]);
        drag(card("TC"), tabs()[6]);
        assertFalse(card("TC").dimCard);
        assertFalse(card("JH").dimCard);
        assertTrue(card("4D").dimCard);
    }

    /** A board whose rest plays itself, after the move that makes it so: the game offers auto-complete. */
    private void offerAutoComplete() throws Exception {
        start();
        dealNumbered("1");
        // Each column is already in order, and 2C sits on AC. Moving 2C to a free cell uncovers
        // AC, after which every card can go up to the foundations.
        arrange("KS QS JS TS 9S 8S 7S|6S 5S 4S 3S 2S AS|KH QH JH TH 9H 8H 7H|6H 5H 4H 3H 2H AH"
                + "|KD QD JD TD 9D 8D 7D|6D 5D 4D 3D 2D AD|KC QC JC TC 9C 8C 7C|6C 5C 4C 3C AC 2C", "", "");
        drag(card("2C"), cells()[0]);
    }

    @Test
    public void autoCompleteIsOfferedWhenTheRestPlaysItselfAndRunsWhenAccepted() throws Exception {
        offerAutoComplete();
        assertNotNull(find(fc.getViewGroup(), TextView.class, fc.getString(R.string.autoCompleteMessage)));
        clickIn(fc.getViewGroup(), fc.getString(R.string.autoComplete));
        idle(12000);
        for (FoundationStack f : foundations())
            assertEquals(13, f.size());
    }

    @Test
    public void autoCompleteDeclinedStaysOnTheToolbar() throws Exception {
        offerAutoComplete();
        click(fc.getString(R.string.cancel));
        assertEquals(0, foundations()[0].size());
        toolbar(R.string.menu_complete);
        idle(12000);
        for (FoundationStack f : foundations())
            assertEquals(13, f.size());
    }

    @Test
    public void anOpenMessageBoxStaysAboveCardsAndToolbarRaisedAfterIt() throws Exception {
        offerAutoComplete();
        View offer = find(fc.getViewGroup(), com.cyreno.sfl.common.SFLPopupMessageBox.class, null);
        assertNotNull(offer);
        card("KH").bringToFront();
        // The card is raised and the toolbar shown after the message box, so the check below tests
        // that the box is put back on top.
        view.showToolbar(true);
        ViewGroup board = fc.getViewGroup();
        // The box must be the last child of the board, which keeps it drawn above all the cards
        // and the toolbar.
        assertEquals(offer, board.getChildAt(board.getChildCount() - 1));
    }

    @Test
    public void toolbarHidesByAFlingDownAndShowsByATapBelowTheCards() throws Exception {
        start();
        dealNumbered("1");
        Toolbar bar = MWView.getToolbar();
        assertTrue(bar.visible);
        long down = SystemClock.uptimeMillis();
        int x = bar.getWidth() / 2;
        // A press near the top of the toolbar is followed by moves 30 px apart every 10 ms and a
        // release at y 95, making a short, fast downward fling.
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 5, 0));
        for (int i = 1; i <= 3; i++) {
            idle(10);
            bar.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, 5 + 30 * i, 0));
        }
        bar.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, 95, 0));
        idle(1000);
        assertFalse(bar.visible);
        // Once hidden, the toolbar's translationY equals its full height, which moves it
        // completely out of view.
        assertEquals(fc.findViewById(R.id.toolbar).getHeight(), (int) fc.findViewById(R.id.toolbar).getTranslationY());

        down = SystemClock.uptimeMillis();
        // The tap lands at half of mw and three quarters of mh, below the cards of deal 1.
        touch(MotionEvent.ACTION_DOWN, down, view.mw / 2, view.mh * 3 / 4);
        touch(MotionEvent.ACTION_UP, down, view.mw / 2, view.mh * 3 / 4);
        idle(1000);
        assertTrue(bar.visible);
        assertEquals(0, (int) fc.findViewById(R.id.toolbar).getTranslationY());
    }

    @Test
    public void soundsPlayWhenOnAndAreSilentWhenOff() throws Exception {
        start();
        dealNumbered("1");
        // Waits in real time, up to 100 checks of 50 ms each (5 seconds), for soundsLoaded, since
        // loading happens outside the looper.
        for (int i = 0; i < 100 && !view.soundsLoaded; i++)
            Thread.sleep(50);
        // The pool is read from a private MWView field so that its shadow can report which sound
        // resources were played.
        org.robolectric.shadows.ShadowSoundPool pool = org.robolectric.Shadows.shadowOf((android.media.SoundPool) field("soundPool"));
        drag(card("8C"), cells()[0]);
        assertTrue(pool.wasResourcePlayed(R.raw.dropcard));

        // the settings screen stores the choice and hands it to the game
        prefs().edit().putBoolean("Sounds", false).commit();
        // newSettings() passes the stored Sounds=false to the running game. clearPlayed() then
        // drops the drop sound already recorded.
        FreeCell.newSettings();
        pool.clearPlayed();
        drag(card("TC"), tabs()[6]);
        toolbar(R.string.menu_undo);
        // Confirms that the undo really ran, so the missing undo sound is not just a missing undo.
        assertEquals("5H 3H 3C 7S 7D TC", tableaus().split("\\|")[7]);
        assertFalse(pool.wasResourcePlayed(R.raw.dropcard));
        assertFalse(pool.wasResourcePlayed(R.raw.undo));
    }

    /* Move rules */

    @Test
    public void tableausTakeAlternatingDescendingCardsAndFoundationsASuitFromItsAce() throws Exception {
        start();
        dealNumbered("1");
        // Column 6 is empty, the free cells hold 6S, 6D and 2D, and foundation 0 holds AS 2S,
        // which is why foundation 1 starts empty.
        arrange("AH|2H|5H 4S|3H 2C|7H|5C 4C||5S", "6S 6D 2D", "2S");
        drag(card("2H"), cells()[0]);
        // A drop onto an occupied free cell is refused, so 6S stays there.
        assertEquals("6S", name(cells()[0].getLastCard()));
        drag(card("2H"), foundations()[1]);
        assertEquals(0, foundations()[1].size());
        drag(card("AH"), foundations()[1]);
        drag(card("2D"), foundations()[1]);
        drag(card("2H"), foundations()[1]);
        assertEquals("AH 2H", tableau(foundations()[1]));
        assertEquals("2D", name(cells()[2].getLastCard()));
        drag(card("3H"), foundations()[1]);
        // 3H is covered by 2C and cannot be picked up.
        assertEquals("3H 2C", tableau(tabs()[3]));

        // 6D onto 7H is red on red and is refused. 5S onto 7H is not one rank lower and is refused
        // too.
        drag(card("6D"), tabs()[4]);
        drag(card("5S"), tabs()[4]);
        assertEquals("7H", tableau(tabs()[4]));
        drag(card("6S"), tabs()[4]);
        assertEquals("7H 6S", tableau(tabs()[4]));
        drag(card("6D"), tabs()[6]);
        assertEquals("6D", tableau(tabs()[6]));
        // 5C cannot be lifted with 4C on it, because two clubs do not form an alternating run.
        drag(card("5C"), tabs()[6]);
        assertEquals("5C 4C", tableau(tabs()[5]));
        // 5H 4S moves as a two-card run onto 6S and leaves column 2 empty.
        drag(card("5H"), tabs()[4]);
        assertEquals("7H 6S 5H 4S", tableau(tabs()[4]));
        assertEquals(0, tabs()[2].size());
    }

    @Test
    public void runsAreLimitedByFreeCellsAndEmptyColumnsWithATip() throws Exception {
        start();
        dealNumbered("1");
        // 30 cards in columns, 2 in cells and 20 in foundations add up to 52, so no cards are left
        // over to slip under column 7. The run QH JS TH 9S 8H has five cards.
        arrange("KS QH JS TH 9S 8H|KC|KD QS JD TS 9D 8S 7D 6S|QD QC JH JC|TD TC 9H 9C|8D 8C 7S|7C 6D 7H|KH",
                "6C 6H", "5S 5D 5C 5H");
        // 2 free cells: 3 cards at most
        drag(card("QH"), tabs()[1]);
        assertEquals("KC", tableau(tabs()[1]));
        assertEquals(String.format(fc.getString(R.string.badMoveCase1), 2, "s", 3), toast());
        // 6H goes onto 7S and 6C onto 7H, which frees all four cells.
        drag(card("6H"), tabs()[5]);
        drag(card("6C"), tabs()[6]);
        // 4 free cells: 5 cards
        drag(card("QH"), tabs()[1]);
        assertEquals("KC QH JS TH 9S 8H", tableau(tabs()[1]));

        // 12 column cards, 4 cells and four foundations of 9 cards add up to 52, so column 7
        // really is empty.
        arrange("KS QH JS TH|KC|QS|QC KD|QD JH|JD|KH|", "TS TD TC JC", "9S 9D 9C 9H");
        // no free cell and one empty column: 2 cards
        drag(card("QH"), tabs()[1]);
        assertEquals("KC", tableau(tabs()[1]));
        assertEquals(String.format(fc.getString(R.string.badMoveCase2), 0, "s", 1, "", 2), toast());
        // into the empty column itself: half of that
        drag(card("JS"), tabs()[7]);
        assertEquals(0, tabs()[7].size());
        assertEquals(String.format(fc.getString(R.string.badMoveCase3), 0, "s", 1, ""), toast());
        // JD goes onto QS and empties column 5. With columns 5 and 7 empty, the limit doubles
        // again.
        drag(card("JD"), tabs()[2]);
        // two empty columns: 4 cards
        drag(card("QH"), tabs()[1]);
        assertEquals("KC QH JS TH", tableau(tabs()[1]));
    }

    @Test
    public void noTipWhenMoveRuleTipsAreOff() throws Exception {
        // With the Toast preference off, a refused move is still undone but shows no message.
        prefs().edit().putBoolean("Toast", false).commit();
        start();
        dealNumbered("1");
        arrange("KS QH JS TH|KC|QS|QC KD|QD JH|JD|KH|", "TS TD TC JC", "9S 9D 9C 9H");
        drag(card("QH"), tabs()[1]);
        assertEquals("KC", tableau(tabs()[1]));
        assertNull(toast());
    }

    /* ------------------------------------------------------------------------------------- */

    private void start() throws Exception {
        // A player in the tutorial test's Control variant: no first-run "learn to play?" prompt.
        fc = (FreeCell) Launch.launch(android.net.Uri.parse("freecell://open?abvariant=0"));
        idle(3000);
        view = FreeCell.mwview;
    }

    /**
     * Runs the main looper forward by this much simulated time, so posted animations and delayed
     * callbacks finish.
     */
    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Reads a private MWView field of the current view by name. A wrong name fails with the
     * reflection exception.
     */
    private Object field(String name) throws Exception {
        Field f = MWView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(view);
    }

    private TableauStack[] tabs() throws Exception {
        return (TableauStack[]) field("tableaus");
    }

    private CellStack[] cells() throws Exception {
        return (CellStack[]) field("cells");
    }

    private FoundationStack[] foundations() throws Exception {
        return (FoundationStack[]) field("foundations");
    }

    private static String name(Card c) {
        return "A23456789TJQK".charAt(c.getRank() - 1) + "" + "SDCH".charAt(c.getSuit() - 1);
    }

    /**
     * Looks the card up by its two-letter name among all the cards of the view. A name that is not
     * there fails the test.
     */
    private Card card(String name) {
        for (Card c : view.cards) {
            if (name(c).equals(name))
                return c;
        }
        throw new AssertionError(name);
    }

    private String text(int id) {
        return ((TextView) fc.findViewById(id)).getText().toString();
    }

    private static android.content.SharedPreferences prefs() {
        // Mode 0 opens the private preferences file the game reads, so values written here must be
        // committed before start() to take effect.
        return org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("MWFreeCell", 0);
    }

    private static String tableau(CardStack s) {
        StringBuilder col = new StringBuilder();
        for (Card c : s.getCards())
            col.append(col.length() > 0 ? " " : "").append(name(c));
        return col.toString();
    }

    private String last(int tableau) throws Exception {
        return name(tabs()[tableau].getLastCard());
    }

    /**
     * Writes the columns in order, top card last, with spaces between cards and "|" between
     * columns, the same form as GAME_1 and generated().
     */
    private String tableaus() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (TableauStack t : tabs()) {
            if (sb.length() > 0)
                sb.append('|');
            StringBuilder col = new StringBuilder();
            for (Card c : t.getCards())
                col.append(col.length() > 0 ? " " : "").append(name(c));
            sb.append(col);
        }
        return sb.toString();
    }

    /** The Microsoft deal numbering, written out here: cards dealt row by row into 8 columns. */
    static String generated(long seed) {
        // The 52 indices start in order. Each step draws one at random, copies the last index into
        // its place and removes the last, so the list shrinks by one each time.
        List<Integer> deck = new ArrayList<>();
        for (int i = 0; i < 52; i++)
            deck.add(i);
        List<StringBuilder> cols = new ArrayList<>();
        for (int i = 0; i < 8; i++)
            cols.add(new StringBuilder());
        for (int i = 0; i < 52; i++) {
            // The seed is kept to 31 bits, so seed >> 16 is at most 15 bits wide before the modulo
            // picks an index from 0 to size - 1.
            seed = (seed * 214013 + 2531011) & 0x7fffffffL;
            int j = (int) (seed >> 16) % deck.size();
            int c = deck.get(j);
            deck.set(j, deck.get(deck.size() - 1));
            deck.remove(deck.size() - 1);
            // Card i goes to column i % 8, so 52 cards give 7 cards to columns 0–3 and 6 to
            // columns 4–7. The index c picks rank c / 4 and suit c % 4, for example 0 → "AC" and
            // 51 → "KS".
            StringBuilder col = cols.get(i % 8);
            col.append(col.length() > 0 ? " " : "").append("A23456789TJQK".charAt(c / 4)).append("CDHS".charAt(c % 4));
        }
        return String.join("|", cols);
    }

    /**
     * Goes through the play menu and the number dialog as a player would, then idles three seconds
     * so the deal can finish before the board is read.
     */
    private void dealNumbered(String number) {
        toolbar(R.string.menu_play);
        click(SFLApp.Resource.STRING_NUMBERED_DEAL.getString());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class, null)).setText(number);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(3000);
    }

    /** Clicks the toolbar button with this label. */
    private void toolbar(int label) {
        ViewGroup bar = fc.findViewById(R.id.toolbar);
        View button = find(bar, TextView.class, fc.getString(label));
        // Fails with the label text when no shown toolbar button carries it.
        assertNotNull(fc.getString(label), button);
        button.performClick();
        idle(1200);
    }

    /**
     * Lays out a position: the columns ("|" between them, top card last), the free cells, and the
     * foundations given by their top cards (each holds its suit from the ace up). Cards named
     * nowhere go under the last column's cards.
     */
    private void arrange(String columns, String freeCells, String foundationTops) throws Exception {
        List<String> named = new ArrayList<>();
        List<List<String>> piles = new ArrayList<>();
        // The -1 limit keeps trailing empty columns, so "…|" still gives eight entries and the
        // free cells stay at index 8.
        for (String col : columns.split("\\|", -1))
            piles.add(words(col));
        piles.add(words(freeCells));
        for (String top : words(foundationTops)) {
            List<String> f = new ArrayList<>();
            // A foundation top expands to its whole suit: "2S" gives index 1, so the pile is AS
            // then 2S.
            for (int r = 0; r <= "A23456789TJQK".indexOf(top.charAt(0)); r++)
                f.add("A23456789TJQK".charAt(r) + top.substring(1));
            piles.add(f);
        }
        for (List<String> p : piles)
            named.addAll(p);
        List<String> rest = new ArrayList<>();
        for (Card c : view.cards)
            if (!named.contains(name(c)))
                rest.add(name(c));
        // Cards not named anywhere go at the front of column 7, which puts them under the cards
        // listed for it.
        piles.get(7).addAll(0, rest);

        // After the stacks are cleared, piles 0–7 fill the columns, pile 8 fills the free cells
        // from cell 0, and piles 9 onward fill foundations in the order the tops were given.
        view.clearCards();
        for (int i = 0; i < 8; i++)
            for (String n : piles.get(i))
                tabs()[i].add(card(n));
        for (int i = 0; i < piles.get(8).size(); i++)
            cells()[i].add(card(piles.get(8).get(i)));
        for (int i = 9; i < piles.size(); i++)
            for (String n : piles.get(i))
                foundations()[i - 9].add(card(n));
        for (CardStack s : MWView.getAllStacks())
            s.repaint();
        for (Card c : view.cards)
            c.setVisibility(View.VISIBLE);
        // Every card is made visible and dimming is worked out again, so the movable-card
        // highlight matches the new position.
        view.dimCards();
        idle(100);
    }

    private static List<String> words(String s) {
        List<String> l = new ArrayList<>();
        // Trimming and dropping empty words lets "" give an empty list, which leaves that column
        // or the free cells empty.
        for (String w : s.trim().split(" "))
            if (!w.isEmpty())
                l.add(w);
        return l;
    }

    /** The text of the custom toast on screen, if any. */
    private static String toast() {
        // Idles first so the toast has time to appear. The result is null when there is no layout,
        // the reference has been cleared, or the layer is not attached.
        idle(300);
        ViewGroup layer = CustomToast.mLayout == null ? null : CustomToast.mLayout.get();
        View t = layer == null || layer.getParent() == null ? null : find(layer, TextView.class, null);
        return t == null ? null : ((TextView) t).getText().toString();
    }

    private void clickIn(View root, String text) {
        View v = find(root, TextView.class, text);
        assertNotNull(text, v);
        v.performClick();
        idle(1200);
    }

    private void click(String text) {
        View v = find(fc.getWindow().getDecorView(), TextView.class, text);
        assertNotNull(text, v);
        v.performClick();
        idle(1200);
    }

    /** The last shown view of this type (with this text, if given) in the tree. */
    private static View find(View root, Class<?> type, String text) {
        View found = null;
        if (root.isShown() && type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString())))
            found = root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = find(g.getChildAt(i), type, text);
                if (v != null)
                    found = v;
            }
        }
        return found;
    }

    private void touch(int action, long downTime, float x, float y) {
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        // Every touch goes to the board's view group, as the screen would deliver it, and the
        // event is recycled after use.
        fc.getViewGroup().dispatchTouchEvent(e);
        e.recycle();
    }

    /** Drags the card (and what lies on it) onto the stack's top card or its empty spot. */
    private void drag(Card c, CardStack dest) {
        // The card is gripped 5 px below its top at its centre, which in a fanned column is the
        // part of it left uncovered.
        float x = c.getRect().centerX(), y = c.getRect().top + 5;
        android.graphics.Rect to = dest.size() > 0 ? dest.getLastCard().getRect() : dest.getRect();
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, x, y);
        for (int i = 1; i <= 10; i++) {
            idle(16);
            // Ten moves 16 ms apart walk in a straight line to the target; at i = 5 the finger is
            // halfway.
            touch(MotionEvent.ACTION_MOVE, down, x + (to.centerX() - x) * i / 10, y + (to.top + 5 - y) * i / 10);
        }
        touch(MotionEvent.ACTION_UP, down, to.centerX(), to.top + 5);
        // A second of idle time lets the drop, or the return of a refused card, finish animating.
        idle(1000);
    }

    private void tap(Card c) {
        touchAndRelease(c);
        idle(1000);
    }

    /**
     * Holds for 50 ms and returns without idling afterwards, so a caller can check a state such as
     * shaking right after the release.
     */
    private void touchAndRelease(Card c) {
        float x = c.getRect().centerX(), y = c.getRect().top + 5;
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, x, y);
        idle(50);
        touch(MotionEvent.ACTION_UP, down, x, y);
    }
}
