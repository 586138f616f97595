package com.cyreno.freecell;

/**
 * This class is a lightweight class for storing only the necessary fields to
 * save our Solitaire game in progress.  We do this so that we aren't storing
 * a bunch of extra data we don't need and don't have to trouble ourselves 
 * with saving/restoring the variable states of that data.
 */
public class SaveGameCard {
	
	/**
	 * Only the fields needed to restore a card's position and face are kept; showFront is stored
	 * as an int flag, not a boolean.
	 */
	public SaveGameCard ( int cardIndex, int suit, int rank, int stackIndex, int cardIndexInStack, int showFront ) {
		this.suit = suit;
		this.rank = rank;
		this.stackIndex = stackIndex;
		this.cardIndex = cardIndex;
		this.cardIndexInStack = cardIndexInStack;
		this.showFront = showFront;
	}

	public int 	suit;
	public int 	rank;
	public int 	stackIndex;
	public int 	cardIndex;
	public int 	cardIndexInStack;
	public int 	showFront;
	
	/**
	 * Used for logging and debugging; nothing here parses this text back.
	 */
	public String toString() {
		return ( "cardIndex="+cardIndex+" suit="+suit+" rank="+rank+" stackIndex="+stackIndex+" cardIndexInStack="+cardIndexInStack+" showFront="+showFront );		
	}
	
}
