/*
 * A free cell that accepts a one-card group only while it is empty and the card comes from another
 * stack. Each accepted move is pushed onto the shared undo stack, then the card is placed with or
 * without animation. Position and size changes are passed to its cards, with sizing taken from the
 * image manager.
 */
package com.cyreno.freecell;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

/* 
 ＊這是單純的自由格
 */

public class CellStack extends CardStack {
	
	public static int numFreeCells = 4;
	
	public CellStack(Context context, ImageManager imageManager, int startIndex, Stack<Move> undoStack) {
		// Passes 3, the same index refreshStackSize uses for its spot image.
		super(context, 3, imageManager, startIndex, undoStack);
	}

	@Override
	public void remove(Card card) {
		super.remove(card);
	}
	
	@Override
	public void add(Card card) {
		super.add(card);
		
		card.bringToFront();
	}

	private void addAnimate(Card card) {
		super.add(card);
		
		//這張牌將動畫至目的地（空格）
		card.animateToDest(getStackX(), getStackY());
		
		card.bringToFront();
	}
	
	@Override
	public boolean add(CardGroup cardGroup, boolean animate) {
		boolean added = false;
		ArrayList<Card> cards = cardGroup.getCards();
		
		if (cards.size() == 1) {
			Card card = cards.get(0);

			if ((card.getStack() != this) && (this.size() == 0) && (cards.size() == 1)) {
				// Records source index, this cell's index and a count of one for undo.
				Move move = new Move(card.getStack().getIndex(), this.getIndex(), 1);
				undos.push(move);
				
				// The card is added to this cell either way; it is only animated when animate is true.
				if (animate) {
					addAnimate(card);
				} else {
					add(card);
				}
				added = true;
			}
		}
		
		return added;
	}
	
	@Override
	public CardGroup getCardGroup(Card top) {
		CardGroup cardGroup = new CardGroup();
		// Ignores top and returns the last card, so it assumes the cell is not empty.
		cardGroup.add(cards.get(size() - 1));
		return cardGroup;
	}

	@Override
	public void setLocation(int x, int y) {
		this.x = x;
		this.y = y;

		Iterator<Card> it = cards.iterator();
		while (it.hasNext()) {
			Card card = it.next();
			// Every card sits at the cell's own point, with no offset.
			card.setLocation(x, y);
		}
	}

	//已重置牌大小設置
	@Override
	public void refreshStackSize(ImageManager imageManager) {
			
		w = imageManager.getCardW(FreeCell.landscape);
		h = imageManager.getCardH(FreeCell.landscape);
				
				
		spot = imageManager.getSpot(3);
		
		this.repaint();
		this.invalidate();
	}
}
