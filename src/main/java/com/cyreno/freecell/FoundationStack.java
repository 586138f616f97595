/*
 * A foundation pile that accepts one card at a time: an ace when empty, otherwise the next rank of
 * the top card's suit. Each accepted card is pushed onto the shared undo stack and scored through
 * Score.cardToFoundation, while removing a card calls Score.undoFromFoundation. All cards sit at
 * one point, the newest brought to the front.
 */
package com.cyreno.freecell;

import android.content.Context;

import java.util.ArrayList;
import java.util.Stack;

public class FoundationStack extends CardStack {

	public FoundationStack(Context context, ImageManager im, int idx, Stack<Move> undos) {
		super(context, 1, im, idx, undos);
	}

	@Override
	public void remove(Card c) {
		super.remove(c);
		Score.undoFromFoundation();
	}

	@Override
	public void add(Card c) {
		// Plain add does no scoring, so the non-animated path of add(CardGroup, boolean) adds the
		// points itself.
		super.add(c);
		c.bringToFront();
	}

	/**
	 * Adds, scores and animates the card to this stack's position.
	 */
	private void addAnimate(Card c) {
		super.add(c);
		Score.cardToFoundation();
		c.animateToDest(getStackX(), getStackY());
		c.bringToFront();

	}

	/**
	 * The move is pushed onto the undo stack and the card is added and scored; it is only
	 * animated when animate is true.
	 */
	@Override
	public boolean add(CardGroup cg, boolean animate) {
		boolean result = false;
		ArrayList<Card> cs = cg.getCards();
		if (cs.size() == 1) {
			Card first = cs.get(0);
			// A card coming from this same pile is refused.
			if (first.getStack() != this) {
				if (size() == 0) {
					if (first.getRank() == 1) {
						Move move = new Move(first.getStack().getIndex(), getIndex(), 1);
						undos.push(move);
						if (animate)
							addAnimate(first);
						else {
							add(first);
							Score.cardToFoundation();
						}
						result = true;
					}
				} else {
					Card myLast = cards.get(size() - 1);
					if (myLast.getSuit() == first.getSuit() && myLast.getRank() == first.getRank() - 1) {

						Move move = new Move(first.getStack().getIndex(), getIndex(), 1);
						undos.push(move);
						if (animate)
							addAnimate(first);
						else {
							add(first);
							Score.cardToFoundation();
						}
						result = true;
					}
				}
			}
		}
		return result;
	}

	@Override
	public CardGroup getCardGroup(Card c) {
		CardGroup cg = new CardGroup();
		cg.add(cards.get(size() - 1));
		return cg;
	}

	@Override
	public void setLocation(int x, int y) {
		this.x = x;
		this.y = y;
		for (Card c : cards) {
			c.setLocation(x, y);
		}
	}

	@Override
	public void refreshStackSize(ImageManager im) {
		w = im.getCardW(FreeCell.landscape);
		h = im.getCardH(FreeCell.landscape);
		spot = im.getSpot(1);
		repaint();
		invalidate();
	}

}
