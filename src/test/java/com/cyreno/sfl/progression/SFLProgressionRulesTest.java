/*
 * Checks the goal and progression rules by launching the FreeCell activity, which loads the goals
 * and XP levels into shared singletons, and then driving those singletons only through events sent
 * on SFLEventManager. The first test compares the loaded goals with the raw JSON, then takes one
 * goal through progress, undone progress, completion and the game-won award. The second test
 * checks the level table lookups and how updateProgressionRecord rolls XP over into levels. Both
 * tests call launch first, so that the singletons and their listeners exist before any event is
 * sent or any value is read.
 */
package com.cyreno.sfl.progression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyreno.freecell.FreeCell;
import com.cyreno.freecell.R;
import com.cyreno.sfl.common.SFLEvent;
import com.cyreno.sfl.common.SFLEventManager;
import com.cyreno.sfl.progression.SFLProgressionManager.SFLProgressionRecord;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Goals from res/raw/progression_goals, their progress, and XP to level, with the app's listeners. */
@RunWith(RobolectricTestRunner.class)
public class SFLProgressionRulesTest {

    /**
     * Builds and sets up the activity, then drains the main looper, so that anything startup
     * posted to the main thread has run before the singletons are read.
     */
    private static FreeCell launch() {
        FreeCell game = Robolectric.buildActivity(FreeCell.class).setup().get();
        ShadowLooper.idleMainLooper();
        return game;
    }

    /**
     * Sends one card event on the given topic with the suit always 1, so only the rank varies
     * between calls; the goal's state is read right after these calls without idling the looper.
     */
    private static void cardMoved(String topic, int rank) {
        SFLEvent event = new SFLEvent(topic);
        event.setProperty("CardRank", rank);
        event.setProperty("CardSuit", 1);
        SFLEventManager.instance().sendEvent(event);
    }

    @Test
    public void goalsLoadFromTheRawJsonAndCountTheirProgress() throws Exception {
        FreeCell game = launch();
        JSONArray json;
        // Reads the whole raw resource as UTF-8 text; try-with-resources closes the stream even if
        // reading fails.
        try (InputStream in = game.getResources().openRawResource(R.raw.progression_goals)) {
            json = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Each goal is reduced to "id difficulty xpReward", so the equality checks both the set of
        // goals and their order against the file.
        List<String> expected = new ArrayList<>(), loaded = new ArrayList<>();
        for (int i = 0; i < json.length(); i++)
            expected.add(json.getJSONObject(i).getInt("id") + " " + json.getJSONObject(i).getString("difficulty")
                    + " " + json.getJSONObject(i).getInt("xpReward"));
        for (SFLGoal goal : SFLGoalManager.instance().getAllGoals())
            loaded.add(goal.getId() + " " + goal.getDifficulty() + " " + goal.getXpReward());
        assertEquals(expected, loaded);

        // Goal 1007: move 3 cards of one rank to the foundations, in the Easy slot
        SFLGoals.MoveXOfRankToFoundation goal = (SFLGoals.MoveXOfRankToFoundation) SFLGoalManager.instance().getGoalWithID(1007);
        SFLGoalSlot slot = SFLGoalManager.instance().getGoalSlotWithIndex(0);
        goal.setActive(false);
        SFLGoalManager.instance().startNewGoal(slot, goal, false);
        // Picks a rank that differs from goal.rank and stays in 1..13: rank 13 gives 13 % 13 + 1 =
        // 1, and rank 5 gives 6.
        int otherRank = goal.rank % 13 + 1;
        assertEquals(3, goal.getTotalSteps());
        // The XP total and the bonus flag are captured before any progress, so the award after the
        // win is measured as a difference from these values.
        long xpBefore = SFLProgressionManager.instance().getTotalXpCollected();
        boolean bonusBefore = SFLGoalManager.instance().hasBonusBeenAwarded();

        // Only the matching rank counts: goal.rank adds a step and otherRank is ignored, which
        // leaves 1 of 3.
        cardMoved("SFL.CardToFoundation", goal.rank);
        cardMoved("SFL.CardToFoundation", otherRank);
        assertEquals(1, goal.getCurrSteps());
        // Two removals after a single counted move leave the count at 0, not -1, so progress never
        // goes below zero.
        cardMoved("SFL.CardFromFoundation", goal.rank);
        cardMoved("SFL.CardFromFoundation", goal.rank);
        assertEquals(0, goal.getCurrSteps());
        // Three fresh moves reach getTotalSteps, and meeting the goal deactivates it.
        for (int i = 0; i < 3; i++)
            cardMoved("SFL.CardToFoundation", goal.rank);
        assertFalse(goal.isActive());
        // Met during play, it is awarded when the game is won (with any other goal the win completes)
        assertEquals(SFLGoalSlot.State.GOAL_COMPLETE_PENDING_GAME_WIN, slot.getCurrentGoalState());
        // Meeting the goal during play alone adds no XP yet.
        assertEquals(xpBefore, SFLProgressionManager.instance().getTotalXpCollected());
        // Snapshots every slot's state before the win, so that only slots which become
        // GOAL_COMPLETE because of this win are counted in the expected XP.
        List<SFLGoalSlot.State> before = new ArrayList<>();
        for (SFLGoalSlot s : SFLGoalManager.instance().getGoalSlots())
            before.add(s.getCurrentGoalState());
        SFLEvent won = new SFLEvent("SFL.GameWon");
        // Each pair is a property name and its value, set on the game-won event in turn.
        for (Object[] p : new Object[][] {{"GameType", "Random"}, {"GameID", 25904L}, {"IsReplay", false}, {"Score", 900},
                {"Time", 300}, {"Moves", 90}, {"UndosUsed", 0}, {"HintsUsed", 0}, {"FreeCellsUsed", 2}})
            won.setProperty((String) p[0], p[1]);
        SFLEventManager.instance().sendEvent(won);
        assertEquals(SFLGoalSlot.State.GOAL_COMPLETE, slot.getCurrentGoalState());
        // Expected XP is the earlier total, plus the reward of every slot newly complete after the
        // win, plus the bonus if this win awarded it; for example, 100 before, one newly completed
        // 50 XP goal and no new bonus give 150.
        long expectedXp = xpBefore;
        for (SFLGoalSlot s : SFLGoalManager.instance().getGoalSlots())
            if (s.getCurrentGoalState() == SFLGoalSlot.State.GOAL_COMPLETE && before.get(s.getIndex()) != SFLGoalSlot.State.GOAL_COMPLETE)
                expectedXp += s.getCurrentGoal().getXpReward();
        if (SFLGoalManager.instance().hasBonusBeenAwarded() && !bonusBefore)
            expectedXp += SFLProgressionManager.instance().getBonusXp();
        assertEquals(expectedXp, SFLProgressionManager.instance().getTotalXpCollected());

        // A goal whose required values are missing is not loaded
        SFLGoal broken = SFLGoals.getNewGoalFromTypeString("CollectXTokens");
        assertFalse(broken.validateAndLoadParameters(new java.util.HashMap<String, Object>(java.util.Map.of(
                "id", 9999, "type", "CollectXTokens", "difficulty", "Easy", "valuesList", "3"))));
    }

    @Test
    public void xpCarriesOverAsManyLevelsAsItCovers() {
        // The activity is launched only so that the progression singleton has its level table; the
        // returned activity is not used.
        launch();
        SFLProgressionManager progression = SFLProgressionManager.instance();
        // progression_xp_levels lists 0, 400, 440, ... 4320; FreeCell's listener scales them by 0.5
        assertEquals(0, progression.getXpNeededForLevel(0));
        // Level 2 gives 200, which is half of 400, and level 3 gives 220, which is half of 440.
        assertEquals(200, progression.getXpNeededForLevel(2));
        assertEquals(220, progression.getXpNeededForLevel(3));
        // Levels past the end of the table, 100 and 500 alike, get the last entry's 2160, so the
        // lookup clamps instead of failing.
        assertEquals(2160, progression.getXpNeededForLevel(100));
        assertEquals(2160, progression.getXpNeededForLevel(500));

        // Level 1 with 30 XP already gathered toward level 2, which needs 200.
        SFLProgressionRecord start = new SFLProgressionRecord(1, 30);
        // Adding 169 gives 199, one short of 200, so the level stays 1.
        SFLProgressionRecord record = progression.updateProgressionRecord(start, 169);
        assertEquals("1 199", record.currLevel + " " + record.xpTowardsNextLevel);
        // The first 170 completes level 1's 200 and moves to level 2 with 0; the next 220 meets
        // level 3's 220 and moves to level 3; the last 5 carries over, giving "3 5".
        record = progression.updateProgressionRecord(start, 170 + 220 + 5);
        assertEquals("3 5", record.currLevel + " " + record.xpTowardsNextLevel);
        // The start record is unchanged after two updates, so updateProgressionRecord returns a
        // new record and does not modify its argument.
        assertEquals("1 30", start.currLevel + " " + start.xpTowardsNextLevel);
        // The percent is xpTowardsNextLevel over the next level's 200: 100 gives 0.5, and 500,
        // which is more than needed, is capped at 1.
        assertEquals(0.5f, progression.getPercentToNextLevel(new SFLProgressionRecord(1, 100)), 0f);
        assertEquals(1f, progression.getPercentToNextLevel(new SFLProgressionRecord(1, 500)), 0f);
    }
}
