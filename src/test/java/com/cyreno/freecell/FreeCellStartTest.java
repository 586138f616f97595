/*
 * Launches the game through Launch, runs the main looper for three seconds so the deal can settle,
 * then inspects the static state kept on FreeCell and MWView. The first test rebuilds the dealt
 * board from the tableau stacks, in the same text form GamePlayTest.generated produces, and
 * compares it with seed 25904. The other tests pass a deep link with an abvariant to decide
 * whether the first-run prompt appears, or launch five times in a row to reach the survey prompt.
 */
package com.cyreno.freecell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The start command: the launcher Activity is FreeCell, and a first run lays out deal 25904. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class FreeCellStartTest {
    @Test
    public void firstRunShowsTheGameScreenWithDeal25904() throws Exception {
        Activity activity = Launch.launch();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        // The launched Activity must be the one held statically, so every later check on FreeCell
        // and MWView reads the same game.
        assertSame(FreeCell.appInstance, activity);
        MWView view = FreeCell.mwview;
        assertTrue(view.isShown());
        assertTrue(MWView.isNewInstall);
        // dealing must be cleared by now, or the board read below could be caught in the middle of
        // the deal.
        assertFalse(MWView.dealing);
        assertTrue(view.isGameDealt());

        StringBuilder board = new StringBuilder();
        for (TableauStack t : view.getTableauStacks()) {
            // The "|" goes in only once something has been written, so columns are joined exactly
            // as String.join does in generated().
            board.append(board.length() > 0 ? "|" : "");
            for (int i = 0; i < t.size(); i++) {
                Card c = t.get(i);
                assertTrue(c.isShown());
                // Every card shares its column's x, which means each column lies in one vertical
                // line.
                assertEquals(t.getStackX(), c.getCardX());
                // Rank 1..13 and suit 1..4 index these letter strings, so rank 10 with suit 4
                // becomes "TH".
                board.append(i > 0 ? " " : "").append("A23456789TJQK".charAt(c.getRank() - 1)).append("SDCH".charAt(c.getSuit() - 1));
            }
        }
        assertEquals(GamePlayTest.generated(25904), board.toString());
    }

    @Test
    public void newInstallAsksAV1PlayerToLearnToPlay() throws Exception {
        // The abvariant query parameter in the launch URI selects the variant; 1 gets the
        // learn-to-play prompt and 0, in the next test, does not.
        Activity activity = Launch.launch(Uri.parse("freecell://open?abvariant=1"));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        assertTrue(FreeCell.mwview.isGameDealt());
        assertTrue(ProgressionTest.shows(FreeCell.appInstance.getViewGroup(), activity.getString(R.string.learnToPlayPrompt)));
        // yes: the tutorial starts at once, with movable cards highlighted for the new player
        assertTrue(ProgressionTest.click(FreeCell.appInstance.getViewGroup(), activity.getString(R.string.yes)));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Accepting the prompt must start onboarding and also turn the HighlightMovableCards
        // setting on.
        assertTrue(MWView.onBoardingInProgress);
        assertTrue(FreeCell.settings.getBoolean("HighlightMovableCards", false));
    }

    @Test
    public void newInstallDoesNotAskAControlPlayer() throws Exception {
        Activity activity = Launch.launch(Uri.parse("freecell://open?abvariant=0"));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        assertTrue(FreeCell.mwview.isGameDealt());
        assertFalse(ProgressionTest.shows(FreeCell.appInstance.getViewGroup(), activity.getString(R.string.learnToPlayPrompt)));
    }

    @Test
    public void surveyPromptShowsOnTheFifthStartAndOpensTheSurvey() throws Exception {
        Activity activity = null;
        for (int start = 1; start <= 5; start++) {
            activity = Launch.launch();
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            // Starts 1 to 4 must show no survey prompt, and start 5 must show it.
            assertEquals(start == 5, ProgressionTest.shows(FreeCell.appInstance.getViewGroup(), activity.getString(R.string.surveyPromptText)));
        }

        assertTrue(ProgressionTest.click(FreeCell.appInstance.getViewGroup(), activity.getString(R.string.takeSurvey)));
        // The shadow records the started intent instead of opening it, so the test can check that
        // it is a VIEW of the surveyUrl string.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(activity.getString(R.string.surveyUrl), page.getDataString());
    }
}
