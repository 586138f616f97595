/*
 * Checks that the loaders Unity calls read back what the FreeCell app saved: the winning-deal
 * score lists, as JSON, and the dealt games kept in the stats database. In the first test the app
 * writes through Deck and MWView.statsDB, then UnityPlayer.currentActivity is set so the loaders
 * have a context. The loader's string is decoded with SFLUtils.DecodeStringFromUnity before it is
 * parsed. The other tests cover an activity with nothing saved and a scores file that holds only a
 * serialized best-scores list.
 */
package com.cyreno.freecellnativeandroidutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.cyreno.freecell.Deck;
import com.cyreno.freecell.FreeCell;
import com.cyreno.freecell.MWView;
import com.cyreno.sflnativeandroidutils.SFLDatabaseQuery;
import com.cyreno.sflnativeandroidutils.SFLUtils;
import com.unity3d.player.UnityPlayer;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Unity's loaders read the winning-deal scores and statistics the app saved. */
@RunWith(RobolectricTestRunner.class)
public class UnityDataLoaderTest {

    @Test
    public void loadersReturnTheScoresAndStatisticsTheAppSaved() throws Exception {
        // setup() runs the activity's create, start and resume, and the next lines rely on that
        // for FreeCell.mwview and MWView.statsDB.
        FreeCell game = Robolectric.buildActivity(FreeCell.class).setup().get();
        // The app's part: a winner deal is won and saved, two deals are recorded
        Deck deck = new Deck(game, FreeCell.mwview.imageManager, game);
        deck.setPlayingAWinner(true);
        // Ann's 1200 beats Bob's 900, so she leads bestScores, while Bob's 70 moves beat her 85,
        // so he leads fewestMoves.
        deck.reportWinner(0, 0, null, new com.cyreno.freecell.WinDealScore("Ann", 1200, 85, 240), false);
        deck.reportWinner(0, 0, null, new com.cyreno.freecell.WinDealScore("Bob", 900, 70, 300), true);
        // The scores must be saved before the loader runs, because the loader reads the saved
        // data, not this Deck.
        deck.save();
        // Deal 25904 is recorded as won and 617 as not won; the assertions below expect them in
        // the opposite order.
        MWView.statsDB.updateDBWithDealtGame(25904, true);
        MWView.statsDB.updateDBWithDealtGame(617, false);

        // The loaders take their context from this static field, so it must be set before they are
        // called.
        UnityPlayer.currentActivity = game;
        JSONObject scores = new JSONObject(SFLUtils.DecodeStringFromUnity(FreeCellNativeDataLoader.GetWinningDealScoresData()));
        // Every score field comes back as a string, including the numbers: 1200, 85, 240.
        assertEquals("[[\"Ann\",\"1200\",\"85\",\"240\"],[\"Bob\",\"900\",\"70\",\"300\"]]", scores.getJSONArray("bestScores").toString());
        assertEquals("[[\"Ann\",\"1200\",\"85\",\"240\"]]", scores.getJSONArray("firstPlays").toString());
        assertEquals("[[\"Bob\",\"900\",\"70\",\"300\"],[\"Ann\",\"1200\",\"85\",\"240\"]]", scores.getJSONArray("fewestMoves").toString());
        // currentScore is the last deal reported, Bob's, as a flat array rather than a list of
        // rows.
        assertEquals("[\"Bob\",\"900\",\"70\",\"300\"]", scores.getJSONArray("currentScore").toString());
        assertEquals(false, scores.getBoolean("currentScoreFirstPlay"));

        FreeCellStatsDBWrapper stats = FreeCellNativeDataLoader.GetStatsDBWrapper();
        // The IDs come back ascending even though 25904 was inserted first, and the states run
        // parallel to them: won is 1 and not won is 0.
        assertArrayEquals(new int[] {617, 25904}, stats.GetDealtGameIDs());
        assertArrayEquals(new int[] {0, 1}, stats.GetDealtGameStates());
        // The raw query gives each column value followed by a space, row after row, so two rows of
        // two columns give four tokens.
        assertEquals("617 0 25904 1 ", SFLDatabaseQuery.GetDatabaseQueryData("statsdb", "select gid, state from stats order by gid"));
    }

    @Test
    public void noScoresFileOrEmptyDatabaseGivesNothing() {
        // A plain Activity has no scores file and an empty stats database, so the loaders return
        // null.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        assertNull(FreeCellNativeDataLoader.GetWinningDealScoresData());
        FreeCellStatsDBWrapper stats = FreeCellNativeDataLoader.GetStatsDBWrapper();
        assertNull(stats.GetDealtGameIDs());
        assertNull(stats.GetDealtGameStates());
        assertEquals("", SFLDatabaseQuery.GetDatabaseQueryData("statsdb", "select gid, state from stats"));
        // Querying a table that does not exist gives an empty string, the same as an empty result.
        assertEquals("", SFLDatabaseQuery.GetDatabaseQueryData("statsdb", "select * from no_such_table"));
    }

    @Test
    public void olderScoresFileGetsFewestMovesFromTheBestScores() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // An older app saved only the best scores list, in the app's own WinDealScore form
        ArrayList<com.cyreno.freecell.WinDealScore> best = new ArrayList<>(Arrays.asList(
                new com.cyreno.freecell.WinDealScore("Ann", 1200, 85, 240),
                new com.cyreno.freecell.WinDealScore("Bob", 900, 70, 300)));
        // Mode 0 is Context.MODE_PRIVATE; the file goes into the app's files directory under the
        // name the loader reads.
        try (ObjectOutputStream out = new ObjectOutputStream(activity.openFileOutput("scores.dat", 0))) {
            out.writeObject(best);
        }
        // firstPlays is empty and there is no currentScore, but fewestMoves is rebuilt from the
        // best list, so Bob's 70 moves come first.
        JSONObject scores = new JSONObject(SFLUtils.DecodeStringFromUnity(FreeCellNativeDataLoader.GetWinningDealScoresData()));
        assertEquals(0, scores.getJSONArray("firstPlays").length());
        assertEquals("Bob", scores.getJSONArray("fewestMoves").getJSONArray(0).getString(0));
        assertTrue(!scores.has("currentScore") && !scores.getBoolean("currentScoreFirstPlay"));
    }
}
