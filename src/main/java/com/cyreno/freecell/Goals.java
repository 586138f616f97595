/*
 * Defines FreeCell-specific progression goals and a factory that builds one from its type string,
 * returning null for an unknown string. There are three kinds: win while using at most N free
 * cells; win a deal in which no tableau stack's last card has a randomly chosen rank; and hold
 * four qualifying cards in the free cells at once. The free-cell kind shares one event handler
 * that recounts, through each subclass's getGoodCount, after every card-to-free-cell event. The
 * chosen rank is drawn in resetData and kept through saveData and loadData.
 */
package com.cyreno.freecell;

import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.SFLCard;
import com.cyreno.sfl.common.SFLEvent;
import com.cyreno.sfl.common.Shared;
import com.cyreno.sfl.progression.SFLGoal;
import com.cyreno.sfl.progression.SFLGoals;

import java.util.BitSet;

public class Goals {
    public static SFLGoal getNewGoalFromTypeString(String typeString) {
        SFLGoal goal = null;

        // A switch on a null String throws NullPointerException; an unmatched string leaves goal
        // null.
        switch (typeString) {
            case "GetSequenceIntoFreeCells":     goal = new GetSequenceIntoFreeCells(); break;
            case "GetAllRankIntoFreeCells":      goal = new GetAllRankIntoFreeCells(); break;
            case "FillFreeCellsWithFaceCards":   goal = new FillFreeCellsWithFaceCards(); break;
            case "WinGameXWith0FreeCells":       goal = new WinGameXWithFreeCells(0); break;
            case "WinGameXWith1FreeCells":       goal = new WinGameXWithFreeCells(1); break;
            case "WinGameXWith2FreeCells":       goal = new WinGameXWithFreeCells(2); break;
            case "WinGameXWith3FreeCells":       goal = new WinGameXWithFreeCells(3); break;
            case "WinGameNoRankFirstMove":       goal = new WinGameNoRankFirstMove(); break;
        }

        return goal;
    }

    /**
     * Adds one rule to the base win goal: the game's peak free-cell usage must not exceed
     * numFreeCells. With 1 allowed, a win that at some point filled 2 cells does not count.
     */
    public static class WinGameXWithFreeCells extends SFLGoals.WinGameX {
        protected int numFreeCells;

        public WinGameXWithFreeCells(int numFreeCells) {
            this.numFreeCells = numFreeCells;
        }

        @Override
        protected boolean additionalConstraintsSatisfied(SFLEvent gameWonEvent) {
            return (Score.getMaxFreeCellsUsed() <= numFreeCells);
        }

        @Override
        protected GoalDetailInfo getDetailInfo() {
            return super.getDetailInfo().setRequiredValue(numFreeCells);
        }

        @Override
        public String toString() {
            // The singular string takes only the game id; the plural one also takes the count,
            // formatted by Shared.getNumberString.
            return numFreeCells == 1 ?
                    String.format(SFLApp.getString(R.string.progressionFreeCellGoalWinGameXWith1FreeCell), gameId) :
                    String.format(SFLApp.getString(R.string.progressionFreeCellGoalWinGameXWithFreeCells), gameId, Shared.getNumberString(numFreeCells));
        }
    }

    public static class WinGameNoRankFirstMove extends SFLGoal {
        protected int rank;
        /**
         * Kept together with rank by saveData and loadData.
         */
        protected boolean isCurrentGameQualify = false;

        public WinGameNoRankFirstMove() {
            this.addEventTopicsToRegister("SFL.GameDealFinished");
        }

        @Override
        protected void resetData() {
            this.rank = rankList.getRandomInt();
        }

        @Override
        protected void loadData() {
            this.isCurrentGameQualify = this.loadBoolValue("isCurrentGameQualify", this.isCurrentGameQualify);
            this.rank = this.loadIntValue("rank", this.rank);
        }

        @Override
        public void saveData() {
            this.saveBoolValue("isCurrentGameQualify", this.isCurrentGameQualify);
            this.saveIntValue("rank", this.rank);
        }

        @Override
        protected void handleEvent(SFLEvent e) {
            // Each new deal qualifies unless some tableau stack's last card has the target rank.
            // With a target of 7, any stack ending in a 7 disqualifies the deal; with no view
            // available, the deal qualifies.
            if (e.isTopic("SFL.GameDealFinished")) {
                isCurrentGameQualify = true;

                if (FreeCell.mwview != null) {
                    TableauStack[] playStacks = FreeCell.mwview.getTableauStacks();

                    for (TableauStack stack : playStacks) {
                        if (stack.getLastCard().getRank() == rank) {
                            isCurrentGameQualify = false;
                        }
                    }
                }
            }
            else if (e.isTopic("SFL.GameWon")) {
                // Completion depends only on the flag set when the deal finished, not on later
                // moves.
                if (isCurrentGameQualify) {
                    this.completeGoal();
                }
            }
        }

        @Override
        public boolean doesGoalRequireWin() {
            return true;
        }

        @Override
        protected GoalDetailInfo getDetailInfo() {
            return (new GoalDetailInfo()).setRequiredRank(rank);
        }

        @Override
        public String toString() {
            return SFLApp.getString(R.string.progressionFreeCellGoalWinGameNoRankFirstMove);
        }
    }

    public abstract static class GetCardsIntoFreeCells extends SFLGoal {
        /**
         * For the sequence goal, this is the low end of the four-rank run; for the all-rank goal,
         * the rank to collect. The face-card goal does not use it.
         */
        protected int rank; // used for all ranks check, or first card in sequence

        public GetCardsIntoFreeCells() {
            this.addEventTopicsToRegister("SFL.CardToFreeCell");
        }

        @Override
        protected void resetData() {
            // Skipped when no rank list is set, leaving rank at its previous or loaded value.
            if (this.rankList != null) {
                this.rank = this.rankList.getRandomInt();
            }
        }

        /**
         * Returns the number of free cells currently holding a qualifying card; it is also
         * reported as progress out of 4.
         */
        protected abstract int getGoodCount();

        @Override
        protected void handleEvent(SFLEvent e) {
            if (e.isTopic("SFL.CardToFreeCell")) {
                // The recount runs 15 ms later rather than inside the handler, and the goal
                // completes only if the count is exactly 4 at that moment.
                Shared.postDelayed(new Runnable() {
                    public void run() {
                        if (GetCardsIntoFreeCells.this.getGoodCount() == 4) {
                            GetCardsIntoFreeCells.this.completeGoal();
                        }
                    }
                }, 15);
            }
        }

        @Override
        public int getCurrSteps() {
            return this.getGoodCount();
        }

        @Override
        public int getTotalSteps() {
            return 4;
        }

        @Override
        public void saveData() {
            this.saveIntValue("rank", this.rank);
        }

        @Override
        protected void loadData() {
            this.rank = this.loadIntValue("rank", this.rank);
        }

        @Override
        public boolean doesGoalRequireWin() {
            return false;
        }

        /**
         * The base detail carries no values; the rank-based subclasses add the required rank.
         */
        @Override
        protected GoalDetailInfo getDetailInfo() { return new GoalDetailInfo(); }
    }

    public static class GetAllRankIntoFreeCells extends GetCardsIntoFreeCells {
        protected int getGoodCount() {
            int numGood = 0;

            if (FreeCell.mwview != null) {
                CellStack[] cellStacks = FreeCell.mwview.getFreeCellStacks();

                for (CellStack stack: cellStacks) {
                    // Only the first card of each non-empty cell is checked, so four cells of the
                    // same rank give 4.
                    if (stack.size() > 0 && stack.getFirstCard().getRank() == this.rank) {
                        numGood += 1;
                    }
                }
            }

            return numGood;
        }

        @Override
        protected GoalDetailInfo getDetailInfo() {
            return super.getDetailInfo().setRequiredRank(this.rank);
        }

        @Override
        public String toString() {
            return String.format(SFLApp.getString(R.string.progressionFreeCellGoalGetAllRankIntoFreeCells), SFLCard.getRankString(this.rank, true));
        }
    }

    public static class GetSequenceIntoFreeCells extends GetCardsIntoFreeCells {

        @Override
        protected int getGoodCount() {
            // One bit per offset from rank, so a rank seen twice counts only once.
            BitSet cardsFound = new BitSet(4);

            if (FreeCell.mwview != null) {
                CellStack[] cellStacks = FreeCell.mwview.getFreeCellStacks();

                for (CellStack stack: cellStacks) {
                    if (stack.size() > 0) {
                        int cardRank = stack.getFirstCard().getRank();
                        // Only ranks from rank to rank + 3 count. With rank 5, cells holding 5, 7,
                        // 8 and 9 set bits 0, 2 and 3 and ignore the 9, giving 3; cells holding 5,
                        // 6, 7 and 8 give 4 and complete the goal.
                        if (cardRank >= this.rank && cardRank < this.rank + 4) {
                            cardsFound.set(cardRank - this.rank);
                        }
                    }
                }
            }

            return cardsFound.cardinality();
        }

        @Override
        protected GoalDetailInfo getDetailInfo() {
            return super.getDetailInfo().setRequiredRank(this.rank);
        }

        @Override
        public String toString() {
            // Shows the four ranks of the run, rank through rank + 3, as short strings.
            return String.format(SFLApp.getString(R.string.progressionFreeCellGoalGetSequenceIntoFreeCells),
                    SFLCard.getRankShortString(this.rank), SFLCard.getRankShortString(this.rank + 1),
                    SFLCard.getRankShortString(this.rank + 2), SFLCard.getRankShortString(this.rank + 3));
        }
    }

    /**
     * Uses the empty base detail, since no rank applies to this goal.
     */
    public static class FillFreeCellsWithFaceCards extends GetCardsIntoFreeCells {

        @Override
        protected int getGoodCount() {
            int numGood = 0;

            if (FreeCell.mwview != null) {
                CellStack[] cellStacks = FreeCell.mwview.getFreeCellStacks();

                for (CellStack stack: cellStacks) {
                    // The face-card test is left to SFLCard.isFaceCard on the first card's rank;
                    // the goal's own rank plays no part.
                    if (stack.size() > 0 && SFLCard.isFaceCard(stack.getFirstCard().getRank())) {
                        numGood += 1;
                    }
                }
            }

            return numGood;
        }

        @Override
        public String toString() {
            return SFLApp.getString(R.string.progressionFreeCellGoalFillFreeCellsWithFaceCards);
        }
    }
}
