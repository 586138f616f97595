/*
 * Exercises winning deals end to end against a local DealServer. The server is started per test on
 * a free port and reached by setting http.proxyHost and http.proxyPort, so the game's plain-HTTP
 * requests go to it. Tests play through the UI (play menu, numbered-deal dialog, leaderboards,
 * settings, the Play Games screen) and also call WinDeal, WinStats and the signing helper
 * directly. Fetching and reporting run on WinDeal and WinStats threads, so the helpers idle the
 * main looper and then poll until no such thread is alive. @After clears the proxy and stops every
 * server.
 */
package com.cyreno.freecell;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.robolectric.shadows.ShadowInstrumentation;

import com.cyreno.freecell.server.DealServer;
import com.cyreno.sfl.common.SFLPlayMenu;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.games.GamesActivityResultCodes;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Winning deals, their leaderboards and Play Games, against the stand-in deal server
 * (com.cyreno.freecell.server.DealServer, reached through http.proxyHost/http.proxyPort as the
 * README says) and the Play Games stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WinDealTest {

    /**
     * The deal DealServer.start is given. Tests use 77 as a deal the server holds no solution for.
     */
    private static final int DEAL = 3;
    // the first row of numbered deal 3: K clubs, 2 diamonds, Q clubs, 7 hearts, 6 spades, 8 hearts, 10 hearts, 4 diamonds
    private static final int[][] DEAL_3_FIRST_ROW = {{13, 3}, {2, 2}, {12, 3}, {7, 4}, {6, 1}, {8, 4}, {10, 4}, {4, 2}};

    private DealServer server;
    /**
     * Set only by replyWith(). It stays null otherwise, which is why stopServers checks it.
     */
    private HttpServer badServer;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS pick a free port, and getPort() reports the one chosen.
        server = DealServer.start(new InetSocketAddress("127.0.0.1", 0), DEAL);
        proxyTo(server.getPort());
    }

    @After
    public void stopServers() {
        // Cleared so a later test in the same JVM does not keep routing HTTP to a server that has
        // stopped.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
        if (badServer != null)
            badServer.stop(0);
    }

    /**
     * Java's URL connections honour these properties for http URLs, so requests to any host are
     * sent to this local port.
     */
    private static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    // ---- the jobs, as the player does them ----

    @Test
    public void winningDealFromThePlayMenuIsDealtAndReplayed() throws Exception {
        FreeCell fc = start();
        playMenu(fc, SFLPlayMenu.ButtonType.WINNING_DEAL);
        Deck deck = FreeCell.mwview.deck;
        // A winning deal from the menu must be flagged as a winner, carry gid 3, deal the known
        // first row, and come with a solution longer than 50.
        assertTrue(deck.playingAWinner);
        assertEquals(String.valueOf(DEAL), deck.getDisplayGid());
        assertFirstRowIsDeal3();
        assertTrue(deck.getSolutionLength() > 50);
        assertEquals(View.VISIBLE, fc.findViewById(R.id.winningButton).getVisibility());

        // Replay must deal the same winning deal again, not a new one.
        playMenu(fc, SFLPlayMenu.ButtonType.REPLAY_DEAL);
        assertTrue(FreeCell.mwview.deck.playingAWinner);
        assertEquals(String.valueOf(DEAL), FreeCell.mwview.deck.getDisplayGid());
        assertFirstRowIsDeal3();
    }

    @Test
    public void numberedDealGetsTheServersSolutionOrTheGreyStar() throws Exception {
        FreeCell fc = start();
        // With no solution on the server, the deal is not a winner and shows the grey star. With
        // DEAL, both are the other way round.
        numberedDeal(fc, 77);   // the server holds no solution of deal 77
        assertFalse(FreeCell.mwview.deck.playingAWinner);
        assertTrue(FreeCell.mwview.deck.shouldDisplayGreyStar());

        numberedDeal(fc, DEAL);
        assertTrue(FreeCell.mwview.deck.playingAWinner);
        assertFalse(FreeCell.mwview.deck.shouldDisplayGreyStar());
        assertFirstRowIsDeal3();
    }

    @Test
    public void winOnAWinningDealIsReportedAndShowsInTheLists() throws Exception {
        FreeCell fc = start();
        playMenu(fc, SFLPlayMenu.ButtonType.WINNING_DEAL);

        // the nickname, from the leaderboards' alias button
        fc.findViewById(R.id.winningButton).performClick();
        idle(500);
        fc.findViewById(R.id.alias).performClick();
        Intent aliasIntent = Shadows.shadowOf(fc).getNextStartedActivity();
        AliasConfig alias = Robolectric.buildActivity(AliasConfig.class, aliasIntent).setup().get();
        ((EditText) alias.findViewById(R.id.aliasText)).setText("Ace Runner");
        alias.findViewById(R.id.aliasSave).performClick();
        Shadows.shadowOf(fc).receiveResult(aliasIntent, Activity.RESULT_OK, null);
        fc.findViewById(R.id.winDone).performClick();
        idle(500);

        String score = winTheDealInPlay();

        // Exactly one report must reach the server, carrying g=3, a=the stored Alias_UUID, s=the
        // final score and f=1.
        List<String> reports = server.getReports();
        assertEquals(1, reports.size());
        String uuid = FreeCell.settings.getString("Alias_UUID", null);
        assertTrue(reports.get(0), reports.get(0).contains("&g=" + DEAL + "&") && reports.get(0).contains("&a=" + uuid + "&")
                && reports.get(0).contains("&s=" + score + "&") && reports.get(0).contains("&f=1"));

        // the lists of the deal in play show the win under the nickname
        fc.findViewById(R.id.winningButton).performClick();
        idle(500);
        assertTrue(fc.isWinningShowing());
        // The win must rank 1 under the nickname, with the player's own score shown and the alias
        // button relabelled updateAlias.
        assertEquals("1", rowOf("Ace Runner")[0]);
        assertEquals(score, ((TextView) fc.findViewById(R.id.yourScoreOrMoves)).getText().toString());
        assertEquals(fc.getString(R.string.updateAlias), ((TextView) fc.findViewById(R.id.alias)).getText().toString());
        fc.findViewById(R.id.winDone).performClick();
        idle(500);

        // the next time the game is played, the winning deal comes with the server's lists, made
        // from the report
        assertEquals(score, listedNextTime("Player " + uuid.substring(0, 8))[2]);
    }

    @Test
    public void winWithoutANicknameIsReportedUnderThePlayersOwnId() throws Exception {
        FreeCell fc = start();
        playMenu(fc, SFLPlayMenu.ButtonType.WINNING_DEAL);
        String score = winTheDealInPlay();

        // With no nickname set, the report uses the UUID setting instead of Alias_UUID.
        String uuid = FreeCell.settings.getString("UUID", null);
        List<String> reports = server.getReports();
        assertEquals(1, reports.size());
        assertTrue(reports.get(0), reports.get(0).contains("&a=" + uuid + "&"));
        assertEquals(score, listedNextTime("Player " + uuid.substring(0, 8))[2]);
    }

    @Test
    public void aNewBestScoreReachesPlayGamesAtSignInAndALowerOneIsNotSent() throws Exception {
        FreeCell fc = start();
        // Reset first, so the debug win becomes the high score while the player is signed out.
        Statistics.instance().reset();
        FreeCell.mwview.debugWin(); // signed out: the first win is the best score
        idle(3000);
        int best = Statistics.getIntStat(Statistics.Stat.WIN_SCORE_HIGH);
        assertTrue(best > 0);
        // Signing in must push the held best score. The leaderboards intent carries a "bestScores"
        // bundle keyed by leaderboard id.
        FreeCell.playServices.signIn();
        idle(500);
        FreeCell.playServices.showLeaderboards();
        Intent boards = Shadows.shadowOf(fc).getNextStartedActivityForResult().intent;
        assertEquals(best, boards.getBundleExtra("bestScores").getLong(fc.getString(R.string.leaderboard_high_scores)));

        FreeCell.playServices.signOut();
        // A later win that scores one below the best, made while signed out, must not queue
        // anything. Integer.MIN_VALUE marks an empty pendingHighScore.
        Score.score = best - 1;
        Statistics.instance().gameWon(100, 100);
        assertEquals("nothing waits for the next sign-in", Integer.MIN_VALUE, FreeCell.playServices.pendingHighScore);
    }

    @Test
    public void leaderboardListsRankShowMeAndDone() throws Exception {
        FreeCell fc = start();
        // two players' wins, reported as the game reports them
        report("p-first-aaaa", 9000, 120, 300, false);
        report("p-second-bbb", 8000, 95, 250, false);
        numberedDeal(fc, DEAL);
        fc.findViewById(R.id.winningButton).performClick();
        idle(500);
        assertTrue(fc.isWinningShowing());

        fc.findViewById(R.id.bestScoreText).performClick();
        // A name is cut to 8 characters: "p-first-aaaa" lists as "Player p-first-". The best-score
        // tab ranks 9000 first, and the fewest-moves tab ranks 95 moves first.
        assertArrayEquals(new String[] {"1", "Player p-first-", "9000"}, rowOf("Player p-first-"));
        fc.findViewById(R.id.fewestMovesText).performClick();
        assertArrayEquals(new String[] {"1", "Player p-second", "95"}, rowOf("Player p-second"));
        assertEquals(fc.getString(R.string.yourMoves), ((TextView) fc.findViewById(R.id.yourScoreOrMovesLabel)).getText().toString());
        fc.findViewById(R.id.firstPlayText).performClick();
        // An empty list shows a single noscores text view in place of a table.
        assertEquals(fc.getString(R.string.noscores), ((TextView) scroll(fc).getChildAt(0)).getText().toString());

        // "Show win" closes the lists and plays the solution. After 5 s of looper time at least
        // one card must sit in stacks 12 to 15.
        fc.findViewById(R.id.showwin).performClick();
        assertFalse(fc.isWinningShowing());
        idle(5000);
        int placed = 0;
        for (int i = 12; i < 16; i++)
            placed += MWView.getNumberOfCardsInStack(i);
        assertTrue("the solution plays", placed > 0);

        fc.findViewById(R.id.winningButton).performClick();
        idle(500);
        fc.findViewById(R.id.winDone).performClick();
        assertFalse(fc.isWinningShowing());
        assertNotNull(fc.findViewById(R.id.main_view));
    }

    @Test
    public void signingInToPlayGamesShowsThePlayerAndTheUnlockedAchievements() throws Exception {
        FreeCell fc = start();
        Preferences p = openSettings(fc);
        // Tapped before going to the gaming screen, so the achievement is already unlocked when
        // the player signs in.
        tapSetting(p, "tellFriendPref");            // unlocks "shout it out" while signed out
        tapSetting(p, "gamingScreen");
        assertTrue(p.isFinishing());
        // Pausing and resuming the game plays its return from the finished Settings screen, after
        // which the gaming screen must be showing.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(fc);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(fc);
        idle(500);
        assertTrue(fc.isGamingShowing());

        SignInButton signIn = find(fc.getWindow().getDecorView(), SignInButton.class);
        assertTrue(signIn.isShown());
        signIn.performClick();
        idle(500);
        // After sign-in, the user button shows "Local player" and the sign-in button is hidden.
        assertEquals("Local player", ((TextView) fc.findViewById(R.id.userButtonText)).getText().toString());
        assertFalse(signIn.isShown());

        fc.findViewById(R.id.gamingAchievementsLayout).performClick();
        Intent achievements = Shadows.shadowOf(fc).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", achievements.getAction());
        // The achievements intent must list the tell-a-friend achievement among those unlocked.
        assertTrue(achievements.getStringArrayListExtra("unlockedAchievements").contains(fc.getString(R.string.achievement_shout_it_out)));
        Shadows.shadowOf(fc).receiveResult(achievements, Activity.RESULT_OK, null);

        fc.findViewById(R.id.gamingLeaderboardsLayout).performClick();
        Intent boards = Shadows.shadowOf(fc).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", boards.getAction());
        Shadows.shadowOf(fc).receiveResult(boards, Activity.RESULT_OK, null);

        // signing out from the Play Games settings screen
        fc.findViewById(R.id.googleUserLayout).performClick();
        Intent settings = Shadows.shadowOf(fc).getNextStartedActivityForResult().intent;
        // RESULT_RECONNECT_REQUIRED from the Play Games settings screen counts as signed out, so
        // the sign-in button shows again.
        Shadows.shadowOf(fc).receiveResult(settings, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
        assertFalse(FreeCell.playServices.isConnected());
        assertTrue(signIn.isShown());

        fc.findViewById(R.id.googleDone).performClick();
        assertFalse(fc.isGamingShowing());
    }

    // ---- the client's signing, parsing and error paths ----

    @Test
    public void aSignInThatFailedForTheNetworkIsTriedAgainAtTheNextTap() throws Exception {
        start();
        // the automatic sign-in failed for the network: the client keeps that result
        FreeCell.playServices.onConnectionFailed(new ConnectionResult(ConnectionResult.NETWORK_ERROR));
        FreeCell.playServices.signIn(); // told of the kept failure
        idle(500);
        assertFalse(FreeCell.playServices.isConnected());
        FreeCell.playServices.signIn();
        idle(500);
        assertTrue(FreeCell.playServices.isConnected());
    }

    @Test
    public void requestsAreSignedWithTheMd5OfTheirQuery() throws Exception {
        // The signature is the MD5 of everything after '?', here
        // "&v=0&g=12&statRows=100&statTabs=3". It is written as 32 zero-padded lowercase hex
        // digits and appended as &signature=.
        String url = "http://www.cardgames.example/FreeCell/Verified2A.php?&v=0&g=12&statRows=100&statTabs=3";
        String md5 = String.format("%032x", new BigInteger(1,
                MessageDigest.getInstance("MD5").digest("&v=0&g=12&statRows=100&statTabs=3".getBytes(StandardCharsets.UTF_8))));
        assertEquals(url + "&signature=" + md5, WinDeal.addSignatureParameter(url));
    }

    @Test
    public void replyIsParsedIntoDealSolutionAndTheThreeLists() throws Exception {
        start();
        report("p-one-111111", 7000, 110, 200, true);
        report("p-two-222222", 7500, 130, 180, false);
        WinDeal deal = new WinDeal(DEAL, false);
        assertEquals(String.valueOf(DEAL), deal.getGid());
        // The deck string must be 104 characters and the solution length a multiple of 3.
        // maxNumOfScores is 100.
        assertEquals(104, deal.getDeck().length());
        assertEquals(0, deal.getSolution().length() % 3);
        assertEquals(100, WinDeal.maxNumOfScores);
        // The best list is ordered by score, so 7500 comes ahead of 7000. The fewest-moves list is
        // ordered by moves, so 110 comes ahead of 130. Only the report with firstPlay true appears
        // in first plays.
        assertEquals("Player p-two-22", deal.getBestScores().get(0).alias);
        assertEquals(7500, deal.getBestScores().get(0).score);
        assertEquals(180, deal.getBestScores().get(0).playTime);
        assertEquals(110, deal.getFewestMoves().get(0).moves);
        assertEquals(1, deal.getFirstPlays().size());
        assertEquals("Player p-one-11", deal.getFirstPlays().get(0).alias);

        // An unknown deal keeps its gid but has no solution and empty lists.
        WinDeal unknown = new WinDeal(77, false);
        assertEquals("77", unknown.getGid());
        assertNull(unknown.getSolution());
        assertTrue(unknown.getBestScores().isEmpty());
    }

    @Test
    public void serverDownGivesNoDealAndTheMenuDealsANumberedGame() throws Exception {
        int closed;
        // Binds an ephemeral port and closes it at once, so nothing listens there and the
        // connection is refused.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closed = s.getLocalPort();
        }
        proxyTo(closed);
        WinDeal deal = new WinDeal(DEAL, false);
        // A failed fetch must leave fetching false and the gid null, so callers see no deal rather
        // than one still on its way.
        assertFalse(deal.fetching);
        assertNull(deal.getGid());
        assertNull(deal.getSolution());
        assertTrue(deal.getBestScores().isEmpty());

        FreeCell fc = start();
        playMenu(fc, SFLPlayMenu.ButtonType.WINNING_DEAL);
        // Without a winning deal, the menu falls back to a selected, numbered deal with a valid
        // gid.
        assertFalse(FreeCell.mwview.deck.playingAWinner);
        assertTrue(FreeCell.mwview.deck.playingASelected);
        assertTrue(MWView.isGidValid(FreeCell.mwview.getGid()));
    }

    @Test
    public void aReplyLaidOutOnLinesGivesTheSameLists() throws Exception {
        // The same fields, laid out with newlines and indentation and with id after the lists,
        // must give the same results.
        replyWith("<deal>\n <scores>\n  <i>\n   <score>7000</score>\n   <alias>Ann</alias>\n  </i>\n </scores>\n <id>3</id>\n</deal>\n");
        WinDeal deal = new WinDeal(DEAL, false);
        assertEquals("Ann", deal.getBestScores().get(0).alias);
        assertEquals(7000, deal.getBestScores().get(0).score);
        assertEquals("3", deal.getGid());
    }

    @Test
    public void badReplyGivesNoDealAndANumberedDealGetsTheGreyStar() throws Exception {
        // An HTML error page that is never closed, which the reply parser must reject.
        replyWith("<html><body>Service unavailable");
        WinDeal deal = new WinDeal(DEAL, false);
        assertNull(deal.getGid());
        assertNull(deal.getDeck());
        assertNull(deal.getSolution());

        FreeCell fc = start();
        numberedDeal(fc, DEAL);
        assertFalse(FreeCell.mwview.deck.playingAWinner);
        assertTrue(FreeCell.mwview.deck.shouldDisplayGreyStar());
        // Deal 3 is still dealt, from the game's own shuffle rather than the server's deck.
        assertFirstRowIsDeal3();   // the game's own shuffle of deal 3
    }

    // ---- helpers ----

    // a server in place of the deal server that answers every request with this text
    private void replyWith(String text) throws Exception {
        badServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        badServer.createContext("/", ex -> {
            byte[] body = text.getBytes(StandardCharsets.UTF_8);
            // The length is fixed ahead of the body, so the response is not chunked.
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        badServer.start();
        proxyTo(badServer.getAddress().getPort());
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Starts the game and waits for the winning deal it fetches at start. */
    private static FreeCell start() throws Exception {
        FreeCell fc = (FreeCell) Launch.launch();
        // Gives the launch 3 s of looper time, then waits for the WinDeal fetch started at launch.
        idle(3000);
        awaitThreads(WinDeal.class);
        return fc;
    }

    /**
     * Polls every 20 ms for up to 10 s of wall-clock time. It fails if any live thread of the
     * given class remains.
     */
    private static void awaitThreads(Class<? extends Thread> type) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            boolean running = false;
            for (Thread t : Thread.getAllStackTraces().keySet())
                running |= type.isInstance(t) && t.isAlive();
            if (!running)
                return;
            Thread.sleep(20);
        }
        fail(type.getSimpleName() + " still running");
    }

    /** A win report, made and signed by the game's own WinStats. */
    private static void report(String player, int score, int moves, int time, boolean firstPlay) throws Exception {
        // WinStats is a thread that sends and signs the report. join waits up to 10 s. The last
        // argument is the inverse of firstPlay.
        new WinStats(1, DEAL, 0, 0, player, new WinDealScore(player, score, moves, time), !firstPlay).join(10000);
    }

    /** Opens the play menu from the toolbar, taps a button and confirms a new deal. */
    private static void playMenu(FreeCell fc, SFLPlayMenu.ButtonType button) throws Exception {
        View play = findText(fc.getWindow().getDecorView(), fc.getString(R.string.menu_play));
        // After a win the toolbar is hidden. A tap at three quarters of the board's height,
        // halfway across, brings it back.
        if (play == null) {
            // the toolbar is hidden (after a win): a tap on the board's lower half shows it
            int x = FreeCell.mwview.getWidth() / 2, y = FreeCell.mwview.getHeight() * 3 / 4;
            WinningTest.touch(MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis(), x, y);
            WinningTest.touch(MotionEvent.ACTION_UP, SystemClock.uptimeMillis(), x, y);
            idle(1000);
            play = findText(fc.getWindow().getDecorView(), fc.getString(R.string.menu_play));
        }
        assertNotNull("toolbar Play", play);
        play.performClick();
        idle(500);
        // The menu item's text equals the button type's toString().
        View item = findText(fc.getWindow().getDecorView(), button.toString());
        assertNotNull("play menu " + button, item);
        item.performClick();
        idle(500);
        // The new-deal confirmation is tapped only if it is shown.
        View newDeal = findText(fc.getWindow().getDecorView(), fc.getString(R.string.newDeal));
        if (newDeal != null)
            newDeal.performClick();
        idle(3000);
        awaitThreads(WinDeal.class);
    }

    private static void numberedDeal(FreeCell fc, int number) throws Exception {
        playMenu(fc, SFLPlayMenu.ButtonType.NUMBERED_DEAL);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Writes the number into the first EditText found in the deal dialog's view tree.
        find(dialog.getWindow().getDecorView(), EditText.class).setText(String.valueOf(number));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(3000);
        awaitThreads(WinDeal.class);
    }

    private static void assertFirstRowIsDeal3() {
        CardStack[] stacks = MWView.getAllStacks();
        // Compares the bottom card of each of the first 8 stacks with the known first row of deal
        // 3.
        for (int i = 0; i < 8; i++) {
            Card c = stacks[i].getCards().get(0);
            assertArrayEquals("column " + i, DEAL_3_FIRST_ROW[i], new int[] {c.getRank(), c.getSuit()});
        }
    }

    /** Wins the winning deal in play by hand and waits for its report: the score. */
    private static String winTheDealInPlay() throws Exception {
        playTheDealsSolutionByHand();
        // The score is read as soon as the last move is played, before the report threads are
        // waited for.
        String score = String.valueOf(Score.score);
        idle(3000);
        awaitThreads(WinStats.class);
        return score;
    }

    /** The row of the name on the winning deal's lists, the next time the game is played. */
    private static String[] listedNextTime(String name) throws Exception {
        FreeCell fc = start();
        playMenu(fc, SFLPlayMenu.ButtonType.WINNING_DEAL);
        fc.findViewById(R.id.winningButton).performClick();
        idle(500);
        return rowOf(name);
    }

    /** Plays the dealt deal's own solution, each move dragged by the finger. */
    private static void playTheDealsSolutionByHand() {
        Deck deck = FreeCell.mwview.deck;
        assertTrue(deck.solutionReady());
        // getNextMove() advances through the deck's solution and returns null when it runs out.
        for (Move m = deck.getNextMove(); m != null; m = deck.getNextMove()) {
            CardStack[] stacks = MWView.getAllStacks();
            Card card = stacks[m.fromStack].getLastCard();
            CardStack dest = stacks[m.toStack];
            Card under = dest.getLastCard();
            int x, y;
            // When dropping on one of columns 0-7 that holds a card, aim at that card's centre
            // pushed down by a sixth of a card's height. For a 60x90 card that is x+30, y+45+15.
            // Otherwise aim at the centre of the stack's origin.
            if (m.toStack < 8 && under != null) {
                x = under.getCardX() + card.getW() / 2;
                y = under.getCardY() + card.getH() / 2 + card.getH() / 6;
            } else {
                x = dest.getStackX() + card.getW() / 2;
                y = dest.getStackY() + card.getH() / 2;
            }
            WinningTest.drag(card, x, y);
            // Each drag must land the card on the move's target stack.
            assertEquals("move " + m, m.toStack, card.getStack().getIndex());
            // Stops once the solution is nearly finished, leaving the remaining moves unplayed by
            // this loop.
            if (deck.solutionIsNearlyFinished())
                break;
        }
    }

    private static ViewGroup scroll(Activity a) {
        return (ViewGroup) a.findViewById(R.id.leaderboardScrollView);
    }

    /** The rank, name and score (or moves) of the shown list's row with the name. */
    private static String[] rowOf(String name) {
        ViewGroup list = scroll(FreeCell.appInstance);
        // The list shown must be a TableLayout. In each row, child 0 is the rank, the name text is
        // found inside child 1, and child 2 is the score or moves.
        assertTrue("no list shown", list.getChildAt(0) instanceof TableLayout);
        TableLayout table = (TableLayout) list.getChildAt(0);
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            TextView nameText = find(row.getChildAt(1), TextView.class);
            if (nameText.getText().toString().equals(name))
                return new String[] {((TextView) row.getChildAt(0)).getText().toString(), name,
                        ((TextView) row.getChildAt(2)).getText().toString()};
        }
        fail("no row " + name);
        // Never reached, since fail() throws. The return is there for the compiler.
        return null;
    }

    private static Preferences openSettings(FreeCell fc) {
        fc.findViewById(R.id.settingsButton).performClick();
        Intent intent = Shadows.shadowOf(fc).getNextStartedActivity();
        // Builds the started Preferences Activity straight from the recorded intent, without
        // checking its class as SettingsTest's next() does.
        Preferences p = Robolectric.buildActivity(Preferences.class, intent).setup().get();
        idle(500);
        return p;
    }

    private static void tapSetting(Preferences p, String key) {
        android.widget.ListAdapter adapter = p.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == p.findPreference(key)) {
                p.getListView().performItemClick(null, i, 0);
                idle(500);
                return;
            }
        }
        fail("no setting " + key);
    }

    /**
     * The first shown TextView whose text equals the string, found depth first, or null.
     */
    private static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown())
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findText(((ViewGroup) v).getChildAt(i), text);
                if (f != null)
                    return f;
            }
        return null;
    }

    /**
     * The first view of the given class in a depth-first walk that includes the root itself, or
     * null.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v))
            return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T f = find(((ViewGroup) v).getChildAt(i), type);
                if (f != null)
                    return f;
            }
        return null;
    }
}
