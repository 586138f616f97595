/*
 * Checks StatsDB's record of dealt games. A game number can be recorded and queried either as an
 * int or as a numeric string. A non-numeric string is never found, and deleting the game's records
 * makes it undealt again.
 */
package com.cyreno.freecell;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatsDBTest {
    @Test
    public void recordsDealtGamesAndForgetsDeletedOnes() {
        StatsDB db = new StatsDB(RuntimeEnvironment.getApplication());
        assertFalse(db.hasBeenDealt(25904));
        // The same game is recorded twice, once through the string overload and once through the
        // int overload, with opposite flags.
        db.updateDBWithDealtGame("25904", false);
        db.updateDBWithDealtGame(25904, true);
        assertTrue(db.hasBeenDealt("25904"));
        assertFalse(db.hasBeenDealt("not a number"));
        db.deleteRecordsForGame(25904);
        assertFalse(db.hasBeenDealt(25904));
    }
}
