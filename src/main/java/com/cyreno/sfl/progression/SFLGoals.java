/*
 * Defines the game's progression goals and a factory that builds one from a type string. The
 * factory asks SFLApp first and otherwise maps known strings to the nested classes below. Each
 * goal extends SFLGoal and draws its random targets in resetData from valuesList, rankList or
 * gamesList. It reacts in handleEvent by updating counters or flags and calls completeGoal once
 * its condition holds. Progress is kept by pairing saveData and loadData under matching string
 * keys, and is shown through getCurrSteps, getTotalSteps, getDetailInfo and a localized toString
 * built from SFLApp.Resource strings.
 */
package com.cyreno.sfl.progression;

import android.util.Log;

import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.SFLCard;
import com.cyreno.sfl.common.SFLEvent;
import com.cyreno.sfl.common.Shared;

/**
 * Serves as a namespace for the factory and the nested goal classes, and holds no state of its
 * own.
 */
public class SFLGoals {

    /**
     * Selects which measure a constrained goal checks. The factory passes TIME or MOVES to the
     * foundation and win-within-a-limit goals, and HINTS or UNDOS to
     * WinGamesWithoutUsingConstraint; SCORE is read only by WinAnyGameWithConstraint.
     */
    private enum Constraint {

        SCORE,
        TIME,
        MOVES,
        HINTS,
        UNDOS,

        SMTHW
    }

    /**
     * SFLApp gets the first chance to supply a goal, so a type it knows takes precedence over the
     * same name here; the local table applies only when it returns null. An unknown string is
     * logged and null is returned, so callers must handle a null goal. Several strings share one
     * class and differ only in the Constraint or deal-type argument, e.g. "WinAnyGameInTime" and
     * "WinAnyGameInMoves" both build WinAnyGameWithConstraint.
     */
    public static SFLGoal getNewGoalFromTypeString(String goalClassType) {
        SFLGoal goal = SFLApp.getNewGoalFromTypeString(goalClassType);
        if (goal == null) {
            switch (goalClassType) {
                case "CollectXTokens":
                    goal = new CollectXTokens();
                    break;
                case "WinGamesWithoutHints":
                    goal = new WinGamesWithoutUsingConstraint(Constraint.HINTS);
                    break;
                case "WinGamesWithoutUndo":
                    goal = new WinGamesWithoutUsingConstraint(Constraint.UNDOS);
                    break;
                case "MoveXOfSuitToFoundation":
                    goal = new MoveXOfSuitToFoundation();
                    break;
                case "MoveXOfRankToFoundation":
                    goal = new MoveXOfRankToFoundation();
                    break;
                case "GetAnyOfRankToFoundationInTime":
                    goal = new GetAnyOfRankToFoundationWithConstraints(Constraint.TIME);
                    break;
                case "GetAnyOfRankToFoundationInMoves":
                    goal = new GetAnyOfRankToFoundationWithConstraints(Constraint.MOVES);
                    break;
                case "GetAllOfRankToFoundationInTime":
                    goal = new GetAllOfRankToFoundationWithConstraints(Constraint.TIME);
                    break;
                case "GetAllOfRankToFoundationInMoves":
                    goal = new GetAllOfRankToFoundationWithConstraints(Constraint.MOVES);
                    break;
                case "GetNumCardsToFoundationInTime":
                    goal = new GetNumCardsToFoundationsWithConstraints(Constraint.TIME);
                    break;
                case "GetNumCardsToFoundationInMoves":
                    goal = new GetNumCardsToFoundationsWithConstraints(Constraint.MOVES);
                    break;
                case "WinAnyGameInTime":
                    goal = new WinAnyGameWithConstraint(Constraint.TIME);
                    break;
                case "WinAnyGameInMoves":
                    goal = new WinAnyGameWithConstraint(Constraint.MOVES);
                    break;
                case "WinRandomAndNumberedDeal":
                    // Both strings must equal the GameType values carried by win events exactly,
                    // and toString has text only for this Random and Numbered pair.
                    goal = new WinDealTypes("Random", "Numbered");
                    break;
                case "WinXRandomGames":
                    // "Random" is the only deal type for which WinXOfDealType.toString returns
                    // text.
                    goal = new WinXOfDealType("Random");
                    break;
                case "WinGameMovingXCardsAtATime":
                    goal = new WinGameMovingXCardsAtATime();
                    break;
                case "WinGameX":
                    goal = new WinGameX();
                    break;
                case "WinGameXInMoves":
                    goal = new WinGameXInMoves();
                    break;
                case "WinXGamesInARow":
                    goal = new WinXGamesInARow();
                    break;
                default:
                    Log.e("SFLGoals", "getNewGoalFromTypeString() cant load goal class for type : " + goalClassType);
                    goal = null;
                    break;
            }
        }
        return goal;
    }

    /**
     * Counter base for goals completed after a number of occurrences. Subclasses set numNeeded in
     * their own resetData after calling super, then call incrementAndCheck from handleEvent;
     * progress is reported as currCount out of numNeeded.
     */
    public static abstract class DoSomethingXTimes extends SFLGoal {

        protected int numNeeded;
        protected int currCount;

        @Override
        protected void resetData() {
            // Only the counter is cleared here and numNeeded is left for the subclass to draw,
            // which is why subclasses call super.resetData() before assigning it.
            currCount = 0;
        }

        protected final void incrementAndCheck() {
            incrementAndCheck(1);
        }

        /**
         * Adds inc, then completes the goal once the count reaches the target; >= means
         * overshooting still completes, e.g. numNeeded 5, currCount 4 and inc 2 give 6 and
         * complete. Decrements written directly to currCount elsewhere bypass this check.
         */
        protected final void incrementAndCheck(int inc) {
            currCount += inc;
            if (currCount >= numNeeded) {
                completeGoal();
            }
        }

        @Override
        public int getCurrSteps() {
            return currCount;
        }

        @Override
        public int getTotalSteps() {
            return numNeeded;
        }

        @Override
        public void saveData() {
            // numNeeded is saved along with the count because it is drawn at random in resetData
            // and cannot be rebuilt from anything else.
            saveIntValue("numNeeded", numNeeded);
            saveIntValue("currCount", currCount);
        }

        @Override
        protected void loadData() {
            // Keys must match those in saveData; subclasses that add fields call super.loadData()
            // first and then read their own keys.
            numNeeded = loadIntValue("numNeeded", numNeeded);
            currCount = loadIntValue("currCount", currCount);
        }

        @Override
        public boolean doesGoalRequireWin() {
            // Counting goals can be met without winning a game; the win-counting subclass
            // WinXGames overrides this to true.
            return false;
        }

        @Override
        protected GoalDetailInfo getDetailInfo() {
            return new GoalDetailInfo().setRequiredValue(numNeeded);
        }
    }

    /**
     * Base for goals met by getting cards onto the foundations while staying inside a move or time
     * limit. MoveMade events keep constraintFailed current against constraintValue. Each
     * CardToFoundation event schedules a delayed check that combines that flag with the subclass
     * test in additionalConstraintsSatisfied.
     */
    public static abstract class GetCardsToFoundationWithConstraints extends SFLGoal {

        protected Constraint constraint;
        protected int constraintValue;
        /**
         * Holds a rank for the rank goals but a card count for
         * GetNumCardsToFoundationsWithConstraints; in both cases it is drawn from rankList.
         */
        protected int cardValue;
        /**
         * True while the limit is exceeded, or when no move has been seen since reset; it blocks
         * completion, and the subclasses report zero progress while it is set.
         */
        protected boolean constraintFailed;

        public GetCardsToFoundationWithConstraints(Constraint constraint) {
            this.constraint = constraint;
            // Only TIME sets the base-class isTimeBased flag.
            isTimeBased = (constraint == Constraint.TIME);
            addEventTopicsToRegister("SFL.MoveMade", "SFL.CardToFoundation");
        }

        @Override
        protected void resetData() {
            // The limit and the card value are drawn independently from two separate lists.
            constraintValue = valuesList.getRandomInt();
            cardValue = rankList.getRandomInt();
            // Starts as failed, so a CardToFoundation event cannot complete the goal before the
            // first MoveMade event has checked the limit.
            constraintFailed = true;
        }

        @Override
        protected void loadData() {
            constraintValue = loadIntValue("constraintValue", constraintValue);
            cardValue = loadIntValue("cardValue", cardValue);
            constraintFailed = loadBoolValue("constraintFailed", constraintFailed);
        }

        @Override
        public void saveData() {
            saveIntValue("constraintValue", constraintValue);
            saveIntValue("cardValue", cardValue);
            saveBoolValue("constraintFailed", constraintFailed);
        }

        @Override
        protected void handleEvent(final SFLEvent evt) {
            if (evt.isTopic("SFL.MoveMade")) {
                // The flag is recomputed from scratch on every move, so it reflects only the
                // totals carried by the latest MoveMade event. Strictly greater fails, so equal
                // passes: with constraintValue 40, Moves 40 stays good and Moves 41 fails.
                constraintFailed = false;
                if (constraint == Constraint.MOVES) {
                    if (evt.getIntProperty("Moves") > constraintValue) {
                        constraintFailed = true;
                    }
                } else if (constraint == Constraint.TIME) {
                    // Compared in the same units as constraintValue, which toString divides by 60
                    // for display.
                    if (evt.getIntProperty("Time") > constraintValue) {
                        constraintFailed = true;
                    }
                }
            } else if (evt.isTopic("SFL.CardToFoundation")) {
                // Check slightly later so the foundation state reflects the card just moved
                Shared.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // constraintFailed is read when the runnable runs, not when it was posted,
                        // so a MoveMade handled in between decides the outcome; the captured final
                        // event is what the subclass test sees.
                        if (!constraintFailed && additionalConstraintsSatisfied(evt)) {
                            completeGoal();
                        }
                    }
                }, 15);
            }
        }

        /**
         * Subclass test run inside the delayed check. It receives the CardToFoundation event and
         * may also read live foundation state through SFLApp.
         */
        protected abstract boolean additionalConstraintsSatisfied(SFLEvent cardToFoundationEvent);

        @Override
        public boolean doesGoalRequireWin() {
            return false;
        }

        @Override
        protected GoalDetailInfo getDetailInfo() {
            // Other constraints yield detail info with no limit set.
            if (constraint == Constraint.MOVES) {
                return new GoalDetailInfo().setRequiredMoves(constraintValue);
            } else if (constraint == Constraint.TIME) {
                return new GoalDetailInfo().setRequiredTime(constraintValue);
            } else {
                return new GoalDetailInfo();
            }
        }
    }

    /**
     * Completes when a card of the target rank lands and every one of the four foundations then
     * holds that rank or higher, within the limit.
     */
    public static class GetAllOfRankToFoundationWithConstraints extends GetCardsToFoundationWithConstraints {

        public GetAllOfRankToFoundationWithConstraints(Constraint constraint) {
            super(constraint);
        }

        @Override
        protected boolean additionalConstraintsSatisfied(SFLEvent cardToFoundationEvent) {
            // Example: with cardValue 5 and foundation tops 7, 5, 6, 5, there are 4 good stacks,
            // so the goal completes when the card just moved is a 5; tops 7, 5, 5, 4 give 3 and do
            // not complete.
            return (cardToFoundationEvent.getIntProperty("CardRank") == cardValue) && (howManyFoundationStacksAreGood() == 4);
        }

        /**
         * Counts foundations 0 to 3 whose highest rank is at least cardValue; the four-foundation
         * layout is fixed here and in getTotalSteps.
         */
        private int howManyFoundationStacksAreGood() {
            int num = 0;
            for (int i = 0; i < 4; ++i) {
                if (SFLApp.getHighestRankInFoundation(i) >= cardValue) {
                    ++num;
                }
            }
            return num;
        }

        @Override
        public int getCurrSteps() {
            // Reports 0 whenever constraintFailed is set, even if the foundations already hold the
            // rank.
            return (constraintFailed) ? 0 : howManyFoundationStacksAreGood();
        }

        @Override
        public int getTotalSteps() {
            return 4;
        }

        @Override
        protected GoalDetailInfo getDetailInfo() {
            return super.getDetailInfo().setRequiredRank(cardValue);
        }

        @Override
        public String toString() {
            switch (constraint) {
                case MOVES:
                    return String.format(SFLApp.Resource.STRING_PROGRESSION_GOAL_GET_ALL_OF_RANK_TO_FOUNDATION_MOVE_CONSTRAINT.getString(), SFLCard.getRankString(cardValue, true), Shared.getNumberString(constraintValue));
                case TIME:
                    // constraintValue / 60 is integer division: 90 gives 1 and picks the singular
                    // string with no number argument, while 150 gives 2 and passes 2 to the plural
                    // string.
                    return
                        (constraintValue / 60 == 1) ?
                        String.format(SFLApp.Resource.STRING_PROGRESSION_GOAL_GET_ALL_OF_RANK_TO_FOUNDATION_TIME_CONSTRAINT_1.getString(), SFLCard.getRankString(cardValue, true)) :
                        String.format(SFLApp.Resource.STRING_PROGRESSION_GOAL_GET_ALL_OF_RANK_TO_FOUNDATION_TIME_CONSTRAINT_X.getString(), SFLCard.getRankString(cardValue, true), Shared.getNumberString(constraintValue / 60));
                default:
                    return "";
            }
        }
    }

    /**
     * Completes when a card of the target rank reaches a foundation within the limit.
     */
    public static class GetAnyOfRankToFoundationWithConstraints extends GetCardsToFoundationWithConstraints {

        public GetAnyOfRankToFoundationWithConstraints(Constraint constraint) {
            super(constraint);
        }

        @Override
        protected boolean additionalConstraintsSatisfied(SFLEvent cardToFoundationEvent) {
            // The rank is taken from the event's card. After the delay, the loop confirms that
            // some foundation tops out at that rank or higher, returning on the first match.
            if (cardToFoundationEvent.getIntProperty("CardRank") == cardValue) {
                for (int i = 0; i < 4; i++) {
                    if (SFLApp.getHighestRankInFoundation(i) >= cardValue) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        protected GoalDetailInfo getDetailInfo() {
            return super.getDetailInfo().setRequiredRank(cardValue);
        }

        @Override
        public String toString() {
            switch (constraint) {
                case MOVES:
                    return String.format(SFLApp.Resource.STRING_PROGRESSION_GOAL_GET_ANY_OF_RANK_TO_FOUNDATION_MOVE_CONSTRAINT.getString(), SFLCard.getRankString(cardValue), Shared.getNumberString(constraintValue));
                case TIME:
                    return (constraintValue / 60 == 1) ?
                        String.format(SFLApp.Resource.STRING_PROGRESSION_GOAL_GET_ANY_OF_RANK_TO_FOUNDATION_TIME_CONSTRAINT_1.getString(), SFLCard.getRankString(cardValue)) :
                        String.format(SFLApp.Resource.STRING_PROGRESSION_GOAL_GET_ANY_OF_RANK_TO_FOUNDATION_TIME_CONSTRAINT_X.getString(), SFLCard.getRankString(cardValue), Shared.getNumberString(constraintValue / 60));
                default:
                    return "";
            }
        }
    }

    /**
     * Counts the cards on the foundations by summing each foundation's highest rank, treating that
     * rank as the number of cards stacked there, and completes when the total equals cardValue
     * within the limit.
     */
    public static class GetNumCardsToFoundationsWithConstraints extends GetCardsToFoundationWithConstraints {

        public GetNumCardsToFoundationsWithConstraints(Constraint constraint) {
            super(constraint);
        }

        @Override
        protected boolean additionalConstraintsSatisfied(SFLEvent cardToFoundationEvent) {
            // The sum must equal cardValue exactly at the time of the delayed check: with
            // cardValue 10, tops 4, 3, 2, 1 sum to 10 and complete.
            return howManyCardsAreInFoundationStacks() == cardValue;
        }

        private int howManyCardsAreInFoundationStacks() {
            int num = 0;
            for (int i = 0; i < 4; ++i) {
                // Values below 1 are skipped, so a foundation reporting 0 or a negative rank adds
                // nothing to the sum.
                if (SFLApp.getHighestRankInFoundation(i) >= 1) {
                    num += SFLApp.getHighestRankInFoundation(i);
                }
            }
            return num;
        }

        @Override
        public int getCurrSteps() {
            return (constraintFailed) ? 0 : howManyCardsAreInFoundationStacks();
        }

        @Override
        public int getTotalSteps() {
            // Here cardValue serves as the card-count target.
            return cardValue;
        }

        @Override
        protected GoalDetailInfo getDetailInfo() {
            return super.getDetailInfo().setRequiredCards(cardValue);
        }

        @Override
        public String toString() {
            switch (constraint) {
                case MOVES:
                    return String.format(SFLApp.Resource.STRING_PROGRESSION_GOAL_GET_NUM_CARDS_TO_FOUNDATIONS_MOVE_CONSTRAINT.getString(), Shared.getNumberString(cardValue), Shared.getNumberString(constraintValue));
                case TIME:
                    return (constraintValue / 60 == 1) ?
                        String.format(SFLApp.Resource.STRING_PROGRESSION_GOAL_GET_NUM_CARDS_TO_FOUNDATIONS_TIME_CONSTRAINT_1.getString(), Shared.getNumberString(cardValue)) :
                        String.format(SFLApp.Resource.STRING_PROGRESSION_GOAL_GET_NUM_CARDS_TO_FOUNDATIONS_TIME_CONSTRAINT_X.getString(), Shared.getNumberString(cardValue), Shared.getNumberString(constraintValue / 60));
                default:
                    return "";
            }
        }
    }

    /**
     * Counts token collections toward a random target drawn from valuesList.
     */
    public static class CollectXTokens extends DoSomethingXTimes {

        public CollectXTokens() {
            addEventTopicsToRegister("SFL.TokenCollected");
        }

        @Override
        protected void resetData() {
            super.resetData();
            numNeeded = valuesList.getRandomInt();
        }

        @Override
        protected void handleEvent(SFLEvent evt) {
            // Every event delivered here counts as one token without checking its topic, so the
            // count depends on which topics are registered.
            incrementAndCheck();
        }

        /**
         * The goal is excluded while the progression manager has tokens disabled.
         */
        @Override
        public boolean shouldBeAllowed() {
            return SFLProgressionManager.instance().isTokensEnabled();
        }

        @Override
        public String toString() {
            return String.format(SFLApp.Resource.STRING_PROGRESSION_GOAL_COLLECT_X_TOKENS.getString(), Shared.getNumberString(numNeeded));
        }
    }

    /**
     * Counts cards of one random rank placed on foundations, taking one back off the count when
     * such a card leaves a foundation.
     */
    public static class MoveXOfRankToFoundation extends DoSomethingXTimes {

        protected int rank;

        public MoveXOfRankToFoundation() {
            addEventTopicsToRegister("SFL.CardToFoundation", "SFL.CardFromFoundation");
        }

        @Override
        protected void resetData() {
            super.resetData();
            rank = getRandomRank();
            numNeeded = valuesList.getRandomInt();
        }

        @Override
        protected void handleEvent(SFLEvent evt) {
            if (evt.isTopic("SFL.CardToFoundation")) {
                if (evt.getIntProperty("CardRank") == rank) {
                    incrementAndCheck();
                }
            } else if (evt.isTopic("SFL.CardFromFoundation")) {
                if (evt.getIntProperty("CardRank") == rank) {
                    // Removing a matching card lowers the count but never below zero, so moving
                    // the same card off and back on adds no net progress: count 3, card removed
                    // gives 2, placed again gives 3.
                    currCount = Math.max(0, currCount - 1);
                }
            }

        }

        @Override
        public void saveData() {
            super.saveData();
            // Written after the base keys; loadData reads it back the same way, so the rank
            // survives a reload.
            saveIntValue("rank", rank);
        }

        @Override
        protected void loadData() {
            super.loadData();
            rank = loadIntValue("rank", rank);
        }

        @Override
        protected GoalDetailInfo getDetailInfo() {
            return new GoalDetailInfo().setRequiredCards(numNeeded).setRequiredRank(rank);
        }

        @Override
        public String toString() {
            return String.format(SFLApp.Resource.STRING_PROGRESSION_GOAL_MOVE_X_OF_RANK_TO_FOUNDATION.getString(), Shared.getNumberString(numNeeded), SFLCard.getRankString(rank, true));
        }
    }

    /**
     * Counts cards of one random suit placed on foundations, taking one back off the count when
     * such a card leaves a foundation.
     */
    public static class MoveXOfSuitToFoundation extends DoSomethingXTimes {

        protected int suit;

        public MoveXOfSuitToFoundation() {
            addEventTopicsToRegister("SFL.CardToFoundation", "SFL.CardFromFoundation");
        }

        @Override
        protected void resetData() {
            super.resetData();
            suit = getRandomSuit();
            numNeeded = valuesList.getRandomInt();
        }

        @Override
        protected void handleEvent(SFLEvent evt) {
            if (evt.isTopic("SFL.CardToFoundation")) {
                if (evt.getIntProperty("CardSuit") == suit) {
                    incrementAndCheck();
                }
            } else if (evt.isTopic("SFL.CardFromFoundation")) {
                if (evt.getIntProperty("CardSuit") == suit) {
                    // Clamped at zero like the rank variant, so off-and-on moves of the same card
                    // give no net gain.
                    currCount = Math.max(0, currCount - 1);
                }
            }
        }

        @Override
        public void saveData() {
            super.saveData();
            saveIntValue("suit", suit);
        }

        @Override
        protected void loadData() {
            super.loadData();
            suit = loadIntValue("suit", suit);
        }

        @Override
        public boolean doesGoalRequireWin() {
            return false;
        }

        @Override
        protected GoalDetailInfo getDetailInfo() {
            // Only the count goes into detail info; the suit appears only in toString.
            return new GoalDetailInfo().setRequiredCards(numNeeded);
        }

        @Override
        public String toString() {
            return String.format(SFLApp.Resource.STRING_PROGRESSION_GOAL_MOVE_X_OF_SUIT_TO_FOUNDATION.getString(), Shared.getNumberString(numNeeded), SFLCard.getSuitString(suit));
        }
    }

    /**
     * Completes on a win in a game where, since it was dealt, no single move carried more than
     * maxNumCardsAtATime cards.
     */
    public static class WinGameMovingXCardsAtATime extends SFLGoal {

        protected int maxNumCardsAtATime;
        protected boolean isCurrentGameGoodSoFar;

        public WinGameMovingXCardsAtATime() {
            addEventTopicsToRegister("SFL.MoveMade", "SFL.GameDealt");
        }

        @Override
        protected void resetData() {
            maxNumCardsAtATime = valuesList.getRandomInt();
            // Starts false, so a game already in progress at reset cannot satisfy the goal until
            // the next GameDealt event arms it.
            isCurrentGameGoodSoFar = false;
        }

        @Override
        protected void handleEvent(SFLEvent evt) {
            // The win check reads the flag set by earlier GameDealt and MoveMade events in the
            // same game.
            if (evt.isTopic("SFL.GameWon")) {
                if (isCurrentGameGoodSoFar) {
                    completeGoal();
                }
            } else if (evt.isTopic("SFL.MoveMade")) {
                int numCardsMoved = evt.getIntProperty("NumCardsMoved");
                // Once any move exceeds the limit, the flag stays false until the next deal; e.g.
                // with a limit of 1, a three-card move disqualifies the current game.
                if (numCardsMoved > maxNumCardsAtATime) {
                    isCurrentGameGoodSoFar = false;
                }
            } else if (evt.isTopic("SFL.GameDealt")) {
                isCurrentGameGoodSoFar = true;
            }
        }

        @Override
        public void saveData() {
            // The flag is saved so that a game interrupted mid-play keeps its eligibility after a
            // reload.
            saveBoolValue("isCurrentGameGoodSoFar", isCurrentGameGoodSoFar);
            saveIntValue("maxNumCardsAtATime", maxNumCardsAtATime);
        }

        @Override
        public void loadData() {
            isCurrentGameGoodSoFar = loadBoolValue("isCurrentGameGoodSoFar", isCurrentGameGoodSoFar);
            maxNumCardsAtATime = loadIntValue("maxNumCardsAtATime", maxNumCardsAtATime);
        }

        @Override
        public boolean doesGoalRequireWin() {
            return true;
        }

        @Override
        protected GoalDetailInfo getDetailInfo() {
            // The card limit is reported through the required-cards field.
            return new GoalDetailInfo().setRequiredCards(maxNumCardsAtATime);
        }

        @Override
        public String toString() {
            return (maxNumCardsAtATime == 1) ? SFLApp.Resource.STRING_PROGRESSION_GOAL_WIN_GAME_MOVING_1_CARD_AT_A_TIME.getString() : String.format(SFLApp.Resource.STRING_PROGRESSION_GOAL_WIN_GAME_MOVING_X_CARDS_AT_A_TIME.getString(), Shared.getNumberString(maxNumCardsAtATime));
        }
    }

    /**
     * Completes once a game of each of two deal types has been won, in any order and over any
     * number of games; both flags persist between games and are saved.
     */
    public static class WinDealTypes extends SFLGoal {

        protected String dealType1;
        protected String dealType2;
        protected boolean dealType1Won;
        protected boolean dealType2Won;

        public WinDealTypes(String dealType1, String dealType2) {
            this.dealType1 = dealType1;
            this.dealType2 = dealType2;
        }

        @Override
        protected void resetData() {
            dealType1Won = false;
            dealType2Won = false;
        }

        @Override
        protected void loadData() {
            dealType1Won = loadBoolValue("dealType1Won", dealType1Won);
            dealType2Won = loadBoolValue("dealType2Won", dealType2Won);
        }

        @Override
        public void saveData() {
            saveBoolValue("dealType1Won", dealType1Won);
            saveBoolValue("dealType2Won", dealType2Won);
        }

        @Override
        public int getCurrSteps() {
            return (dealType1Won ? 1 : 0) + (dealType2Won ? 1 : 0);
        }

        @Override
        public int getTotalSteps() {
            return 2;
        }

        @Override
        protected void handleEvent(SFLEvent evt) {
            if (evt.isTopic("SFL.GameWon")) {
                // A win matching neither type changes nothing. The completion test runs after each
                // win, so the goal completes on the win that sets the second flag.
                if (evt.getProperty("GameType").equals(dealType1)) {
                    dealType1Won = true;
                } else if (evt.getProperty("GameType").equals(dealType2)) {
                    dealType2Won = true;
                }
                if (dealType1Won && dealType2Won) {
                    completeGoal();
                }
            }
        }

        @Override
        public boolean doesGoalRequireWin() {
            return true;
        }

        @Override
        protected GoalDetailInfo getDetailInfo() {
            return new GoalDetailInfo();
        }

        @Override
        public String toString() {
            return (dealType1.equals("Random") && dealType2.equals("Numbered")) ? SFLApp.Resource.STRING_PROGRESSION_GOAL_WIN_RANDOM_AND_NUMBERED.getString() : "";
        }
    }

    /**
     * Completes on a single win whose moves or time are at or under constraintValue, or whose
     * score is at or above it.
     */
    public static class WinAnyGameWithConstraint extends SFLGoal {

        protected Constraint constraint;
        /**
         * Sets the direction of the comparison: true for MOVES and TIME, where lower is better,
         * and false for SCORE.
         */
        protected boolean needLessThanConstraint = false;
        protected int constraintValue;

        public WinAnyGameWithConstraint(Constraint constraint) {
            this.constraint = constraint;
            // Constraints other than these three keep the defaults; the factory passes only TIME
            // or MOVES.
            switch (constraint) {
                case MOVES:
                    needLessThanConstraint = true;
                    break;
                case TIME:
                    needLessThanConstraint = true;
                    isTimeBased = true;
                    break;
                case SCORE:
                    needLessThanConstraint = false;
                    break;
            }
        }

        @Override
        protected void resetData() {
            constraintValue = valuesList.getRandomInt();
        }

        @Override
        protected void loadData() {
            constraintValue = loadIntValue("constraintValue", constraintValue);
        }

        @Override
        public void saveData() {
            saveIntValue("constraintValue", constraintValue);
        }

        @Override
        protected void handleEvent(SFLEvent evt) {
            if (evt.isTopic("SFL.GameWon")) {
                int value = 0;
                switch (constraint) {
                    case MOVES:
                        value = evt.getIntProperty("Moves");
                        break;
                    case TIME:
                        value = evt.getIntProperty("Time");
                        break;
                    case SCORE:
                        value = evt.getIntProperty("Score");
                        break;
                }
                // Both bounds are inclusive: a TIME limit of 180 is met by a win at 180 and missed
                // at 181, and a SCORE target of 500 is met by 500 or more.
                if ((needLessThanConstraint && value <= constraintValue) ||
                        (!needLessThanConstraint && value >= constraintValue)) {
                    completeGoal();
                }
            }
        }

        @Override
        public boolean doesGoalRequireWin() {
            return true;
        }

        @Override
        protected GoalDetailInfo getDetailInfo() {
            GoalDetailInfo info = new GoalDetailInfo();
            switch (constraint) {
                case MOVES:
                    info.setRequiredMoves(constraintValue);
                    break;
                case TIME:
                    info.setRequiredTime(constraintValue);
                    break;
                default:
                    break;
            }
            return info;
        }

        @Override
        public String toString() {
            switch (constraint) {
                case MOVES:
                    return String.format(SFLApp.Resource.STRING_PROGRESSION_GOAL_WIN_ANY_GAME_WITH_MOVE_CONSTRAINT.getString(), Shared.getNumberString(constraintValue));
                case TIME:
                    return (constraintValue / 60 == 1) ?
                        SFLApp.Resource.STRING_PROGRESSION_GOAL_WIN_ANY_GAME_WITH_TIME_CONSTRAINT_1.getString() : String.format(SFLApp.Resource.STRING_PROGRESSION_GOAL_WIN_ANY_GAME_WITH_TIME_CONSTRAINT_X.getString(), Shared.getNumberString(constraintValue / 60));
                case SCORE:
                    return String.format(SFLApp.Resource.STRING_PROGRESSION_GOAL_WIN_ANY_GAME_WITH_SCORE_CONSTRAINT.getString(), constraintValue);
                default:
                    return "";
            }
        }
    }

    /**
     * Counts wins whose GameType equals dealType toward numNeeded, using the counting from
     * WinXGames.
     */
    public static class WinXOfDealType extends WinXGames {

        protected String dealType;

        public WinXOfDealType(String dealType) {
            this.dealType = dealType;
        }

        @Override
        protected boolean additionalConstraintsSatisfied(SFLEvent gameWonEvent) {
            return gameWonEvent.getProperty("GameType").equals(dealType);
        }

        @Override
        public GoalAction getSpecificAction() {
            // Offers an action that deals a game of this type, which is the kind of game that can
            // count.
            return new GoalAction(GoalAction.Type.DEAL_SPECIFIC_GAME_TYPE, dealType);
        }

        @Override
        public String toString() {
            // Only "Random" has text; any other deal type gives an empty string.
            switch (dealType) {
                case "Random":
                    return (numNeeded == 1) ? SFLApp.Resource.STRING_PROGRESSION_GOAL_WIN_1_RANDOM_DEAL.getString() : String.format(SFLApp.Resource.STRING_PROGRESSION_GOAL_WIN_X_RANDOM_DEALS.getString(), Shared.getNumberString(numNeeded));
            }
            return "";
        }
    }

    /**
     * Completes when one specific game number is won, drawn from gamesList and passed through
     * validateGameId; subclasses add conditions through additionalConstraintsSatisfied.
     */
    public static class WinGameX extends SFLGoal {

        protected int gameId;

        @Override
        protected void resetData() {
            gameId = validateGameId(gamesList.getRandomInt());
        }

        @Override
        protected void loadData() {
            gameId = loadIntValue("gameId", gameId);
        }

        @Override
        public void saveData() {
            saveIntValue("gameId", gameId);
        }

        @Override
        protected void handleEvent(SFLEvent evt) {
            if (evt.isTopic("SFL.GameWon")) {
                // Both the hook and the GameID match must pass, and the hook is evaluated first.
                if (additionalConstraintsSatisfied(evt) && evt.getIntProperty("GameID") == gameId) {
                    completeGoal();
                }
            }
        }

        /**
         * The default hook accepts every win; WinGameXInMoves overrides it with a move limit.
         */
        protected boolean additionalConstraintsSatisfied(SFLEvent gameWonEvent) {
            return true;
        }

        @Override
        public GoalAction getSpecificAction() {
            return new GoalAction(GoalAction.Type.DEAL_SPECIFIC_GAME_NUMBER, gameId);
        }

        @Override
        public boolean doesGoalRequireWin() {
            return true;
        }

        @Override
        protected GoalDetailInfo getDetailInfo() {
            // The game id is passed as text.
            return new GoalDetailInfo().setRequiredGameId(Integer.toString(gameId));
        }

        @Override
        public String toString() {
            return String.format(SFLApp.Resource.STRING_PROGRESSION_GOAL_WIN_GAME_X.getString(), gameId);
        }
    }

    /**
     * Counts wins in which no hints, or no undos, were used, depending on the constraint, until
     * numGamesNeeded is reached.
     */
    public static class WinGamesWithoutUsingConstraint extends SFLGoal {

        protected Constraint constraint;
        protected int numGamesWon;
        protected int numGamesNeeded;

        public WinGamesWithoutUsingConstraint(Constraint constraint) {
            this.constraint = constraint;
        }

        @Override
        protected void resetData() {
            numGamesWon = 0;
            numGamesNeeded = valuesList.getRandomInt();
        }

        @Override
        protected void loadData() {
            numGamesWon = loadIntValue("numGamesWon", numGamesWon);
            numGamesNeeded = loadIntValue("numGamesNeeded", numGamesNeeded);
        }

        @Override
        public void saveData() {
            saveIntValue("numGamesWon", numGamesWon);
            saveIntValue("numGamesNeeded", numGamesNeeded);
        }

        @Override
        protected void handleEvent(SFLEvent evt) {
            if (evt.isTopic("SFL.GameWon")) {
                String key = null;
                switch (constraint) {
                    case HINTS:
                        key = "HintsUsed";
                        break;
                    case UNDOS:
                        key = "UndosUsed";
                        break;
                }
                // A zero or negative count of the chosen aid lets the win count; wins that used
                // the aid are ignored and do not reset progress. Example: with 3 needed, wins
                // using 0, 2, 0 and 0 undos reach 3 on the fourth win.
                if (evt.getIntProperty(key) <= 0) {
                    numGamesWon ++;
                }
                // Checked after every win, including wins that did not count.
                if (numGamesWon >= numGamesNeeded) {
                    completeGoal();
                }
            }
        }

        @Override
        public int getCurrSteps() {
            return numGamesWon;
        }

        @Override
        public int getTotalSteps() {
            return numGamesNeeded;
        }

        @Override
        public boolean doesGoalRequireWin() {
            return true;
        }

        @Override
        protected GoalDetailInfo getDetailInfo() {
            return new GoalDetailInfo().setRequiredGamesWon(numGamesNeeded);
        }

        @Override
        public String toString() {
            switch (constraint) {
                case HINTS:
                    return (numGamesNeeded == 1) ? SFLApp.Resource.STRING_PROGRESSION_GOAL_WIN_1_GAME_WITHOUT_USING_HINTS.getString() : String.format(SFLApp.Resource.STRING_PROGRESSION_GOAL_WIN_X_GAMES_WITHOUT_USING_HINTS.getString(), Shared.getNumberString(numGamesNeeded));
                case UNDOS:
                    return (numGamesNeeded == 1) ? SFLApp.Resource.STRING_PROGRESSION_GOAL_WIN_1_GAME_WITHOUT_USING_UNDO.getString() : String.format(SFLApp.Resource.STRING_PROGRESSION_GOAL_WIN_X_GAMES_WITHOUT_USING_UNDO.getString(), Shared.getNumberString(numGamesNeeded));
                default:
                    return "";
            }
        }
    }

    /**
     * Counts wins that pass additionalConstraintsSatisfied toward a random numNeeded. GameLost is
     * registered here, but in this code only WinXGamesInARow reacts to it.
     */
    public static abstract class WinXGames extends DoSomethingXTimes {

        public WinXGames() {
            addEventTopicsToRegister("SFL.GameLost");
        }

        @Override
        protected void resetData() {
            super.resetData();
            // Drawn after super.resetData() has zeroed currCount.
            numNeeded = valuesList.getRandomInt();
        }

        @Override
        protected void handleEvent(SFLEvent evt) {
            if (evt.isTopic("SFL.GameWon") && additionalConstraintsSatisfied(evt)) {
                incrementAndCheck();
            }
        }

        /**
         * The default hook accepts every win; WinXOfDealType narrows it to one deal type.
         */
        protected boolean additionalConstraintsSatisfied(SFLEvent gameWonEvent) {
            return true;
        }

        @Override
        public boolean doesGoalRequireWin() {
            return true;
        }

        @Override
        protected GoalDetailInfo getDetailInfo() {
            return new GoalDetailInfo().setRequiredGamesWon(numNeeded);
        }

        @Override
        public String toString() {
            return String.format(SFLApp.Resource.STRING_PROGRESSION_GOAL_WIN_X_GAMES.getString(), Shared.getNumberString(numNeeded));
        }
    }

    /**
     * Uses the same counting as WinXGames, but a loss clears the streak.
     */
    public static class WinXGamesInARow extends WinXGames {

        @Override
        protected void handleEvent(SFLEvent evt) {
            // The base handler runs first and does nothing for a GameLost event; the count is then
            // cleared. Example: with numNeeded 3, the sequence win, win, loss, win leaves
            // currCount at 1.
            super.handleEvent(evt);
            if (evt.isTopic("SFL.GameLost")) {
                currCount = 0;
            }
        }

        @Override
        public String toString() {
            return String.format(SFLApp.Resource.STRING_PROGRESSION_GOAL_WIN_X_GAMES_IN_A_ROW.getString(), Shared.getNumberString(numNeeded));
        }
    }

    /**
     * Adds a move limit to WinGameX: the chosen game must be won in at most numMoves moves.
     */
    public static class WinGameXInMoves extends WinGameX {

        protected int numMoves;

        @Override
        protected void resetData() {
            // super picks and validates gameId first, and numMoves is then drawn from valuesList.
            super.resetData();
            numMoves = valuesList.getRandomInt();
        }

        @Override
        protected void loadData() {
            super.loadData();
            numMoves = loadIntValue("numMoves", numMoves);
        }

        @Override
        public void saveData() {
            // Saved after the base key, so gameId and numMoves are restored together.
            super.saveData();
            saveIntValue("numMoves", numMoves);
        }

        @Override
        protected boolean additionalConstraintsSatisfied(SFLEvent gameWonEvent) {
            // Inclusive: with numMoves 120, a win in exactly 120 moves is accepted.
            return gameWonEvent.getIntProperty("Moves") <= numMoves;
        }

        @Override
        protected GoalDetailInfo getDetailInfo() {
            return super.getDetailInfo().setRequiredMoves(numMoves);
        }

        @Override
        public String toString() {
            return String.format(SFLApp.Resource.STRING_PROGRESSION_GOAL_WIN_GAME_X_IN_MOVES.getString(), gameId, Shared.getNumberString(numMoves));
        }
    }
}
