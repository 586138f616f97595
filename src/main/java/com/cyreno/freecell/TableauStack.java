package com.cyreno.freecell;

import android.content.Context;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Cards in the stack fan downward. The gap between them shrinks when the full column would not fit
 * above the toolbar or the screen edge.
 */
public class TableauStack extends CardStack {
    // if our stack can height can be more than this percentage, allow hidden cards
    private static final float CARD_HEIGHT_ALLOW_HIDDEN_RATIO = .7f;

    // how many pixels from the top does the tableau stack start for this card (Y location = y + corr. spread)
    private float idealSpread;
    private float currSpread;

    public TableauStack(Context context, ImageManager im, int index, Stack<Move> undos) {
        super(context, 2, im, index, undos);
        refreshSpread();
    }

   public void refreshSpread() {
        // (0.35 * card height) + 2
        idealSpread = h * 35 / 100 + 2;
    }

    @Override
    public CardGroup getCardGroup(Card c) {
        CardGroup cg = new CardGroup(); // make the return structure
        int i = cards.indexOf(c); // find the card

        if (i < 0) // invalid card
            return null;

        for (; i < size(); i++)
            cg.add(cards.get(i));

        return cg;
    }

    @Override
    public void add(Card c) {
        super.add(c);
        c.bringToFront();
    }

    public void addCards(ArrayList<Card> cs, boolean animating) {
        for (Card c : cs) {
            add(c); // add card to destination stack
        }

        MWView.incMoves();
        if (!animating) {
            repaint();
        }   // repaint the stack

        // if the stack was empty and the moved group does not start with a King, record it
        if ((cs != null) && (size() == cs.size()) && (size() > 0) && (get(0).getRank() != 13)) {
            Score.setNonKingMovedToEmpty(undos.size());
        }
    }

    // check if we can add to this stack
    public boolean canAdd(CardGroup cg) {
        boolean bCanAdd = true;
        ArrayList<Card> cs = cg.getCards();

        // make sure the move originates from another stack
        Card firstCard = cs.get(0);
        // Dropping a group back onto its own stack is not a move. Rejecting it here keeps it off
        // the undo stack.
        if (firstCard.getStack() == this) {
            return false;
        }

        // make sure each card matches the previous one
        if (cs.size() > 1) {
            // if we aren't moving a single card, then all the cards have to match each other
            for (int i = 0; i < cs.size() - 1; i++) {
                Card c = cs.get(i);
                Card c1 = cs.get(i + 1);
                if (!c.doesCardMatch(c1)) {
                    bCanAdd = false;
                    break;
                }
            }
            if (!bCanAdd) {
                return false;
            }
        }

        if (size() > 0) {
            // check against our current card
            Card myLastCard = cards.get(size() - 1);
            bCanAdd = myLastCard.doesCardMatch(firstCard);
        }

        return bCanAdd;
    }

    @Override
    public boolean add(CardGroup cg, boolean animating) {
        boolean movePerformed = false;

        if (canAdd(cg)) {
            movePerformed = true;

            // save the move by recording the card's source and target stack
            ArrayList<Card> cs = cg.getCards();
            // The source index must be read before addCards, because adding the cards here may
            // re-parent them and change getStack().
            Move move = new Move(cs.get(0).getStack().getIndex(), this.getIndex(), cs.size());
            undos.push(move);

            if (animating) {
                // The target Y is computed before the cards are added. newCardY therefore points
                // at the slot just past the current top card.
                cg.animateToDest(getStackX(), newCardY());
            }

            addCards(cs, animating);
            recalculateCurrSpread(false, size());
        }

        return movePerformed;
    }

    @Override
    public int newCardY(boolean recalculateCurrSpread) {
        if (recalculateCurrSpread) {
            // The spread is sized for the stack after the incoming card, so the animation lands
            // where that card will finally sit.
            recalculateCurrSpread(true, size() + 1);
        }
        return getCardY(size());
    }

    @Override
    public void repaint() {
        repaint(true, true);
    }

    private void repaint(boolean recalculateCurrSpread, boolean bringCardToFront) {
        if (size() != 0) {
            if (recalculateCurrSpread) {
                recalculateCurrSpread(false);
            }

            for (int i = 0; i < size(); i++) {
                Card c = get(i);    // get the current card

                // set card location
                c.setLocation(x, getCardY(i)); // set the new location

                int currSpreadAsInt = Math.round(currSpread);
                c.updateTokenPosition(currSpreadAsInt);

                // we have to pull the card above everything , including other cards in case
                // the spread is changing and we might start overlapping others.
                if (bringCardToFront) {
                    c.bringToFront();
                }
            }
        }
    }

    public void recalculateCurrSpread(boolean repaintIfNeeded) {
        recalculateCurrSpread(repaintIfNeeded, size());
    }

    private void recalculateCurrSpread(boolean repaintIfNeeded, int size) {
        float prevSpread = currSpread;
        currSpread = idealSpread;
        // With 0 or 1 cards there are no gaps, so spreadDelta is 0 and the shrink below cannot
        // divide by zero unless the stack is still too tall.
        int spreadDelta = Math.max(0, size - 1);
        // Only 30% of the last card's height has to fit, so the bottom of the final card may run
        // under the toolbar.
        float cardHeightOffset = h * (1 - CARD_HEIGHT_ALLOW_HIDDEN_RATIO);
        float requiredHeight = y + (spreadDelta * idealSpread) + cardHeightOffset;	// need to use hardcoded card height ratio
        int availableHeight = MWView.getToolbarCurrY();

        int stackX = getStackX();
        int currXWidth = getW();

        // stacks 3 and 4 are limited by the toolbar or the tabs
        if ((getIndex() >= 3) && (getIndex() <= 4)) {
            availableHeight = MWView.getToolbarOrTabCurrentY();
        } else if ((stackX + currXWidth < MWView.getToolbarX()) || (stackX > (MWView.getToolbarX() + MWView.getToolbarWidth()))) {
            // if we are not under toolbar, then use full height
            availableHeight = FreeCell.height;
        }

        if (requiredHeight > availableHeight) {
            float overage = requiredHeight - availableHeight;
            // The overage is spread evenly across the gaps. For example, with 10 cards (9 gaps),
            // an overage of 45 reduces each gap by 5.
            currSpread = idealSpread - (overage / spreadDelta);
        }

        // Repainting only when the spread actually changed avoids re-laying-out every card on each
        // call.
        if (repaintIfNeeded && (prevSpread != currSpread)) {
            repaint(false, false);
        }
    }

    // Given  an index of the card in this stack, figure out where to place it on the screen
    private int getCardY(int card) {
        return Math.round(y + (currSpread * card));
    }

    @Override
    public void remove(Card c) {
        super.remove(c);
        repaint();
    }

    @Override
    public void setLocation(int x, int y) {
        this.x = x;
        this.y = y;
        repaint();
    }

    @Override
    public boolean intersects(Rect r) {
        if (size() == 0) // no cards in the stack
            return Rect.intersects(getRect(), r);

        return Rect.intersects(cards.get(size() - 1).getRect(), r);
    }

    @Override
    public boolean hit(float x, float y) {
        if (size() == 0) // no cards in the stack
            return super.hit(x, y);

        return cards.get(size() - 1).hit(x, y);
    }

    @Override
    public void refreshStackSize(ImageManager im)
    {
        w = im.getCardW(FreeCell.landscape);
        h = im.getCardH(FreeCell.landscape);
        // The ideal spread depends on h, so it has to be recomputed before the repaint uses it.
        refreshSpread();
        spot = im.getSpot(2);
        repaint();
        this.invalidate();
    }
}
