package com.cyreno.freecell;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;

import java.util.ArrayList;

/**
 * Cards moved together as one unit. The first card is the anchor: the group's x and y are its
 * position.
 */
public class CardGroup implements AnimationManager.Animated{

	private final String TAG = "FreeCell.CardGroup";
	ArrayList<Card> cards;
	private int x;
	private int y;
	private int destX;
	private int destY;
	private AnimatorSet animatorSet;
	public boolean animating;
	
	private static final int MOVE_TIME = 250;

	
	public CardGroup(){
		cards = new ArrayList<Card>();
	}
	
	public CardGroup(Card c){
		cards = new ArrayList<Card>();
		add(c);
	}

	public ArrayList<Card> getCards(){
		return cards;
	}

	public int size(){
		return cards.size();
	}

	public boolean isLegal(){
		boolean legal = true;
	
		for(int i = 0; i < cards.size() - 1; i++){
			// each card should be one rank lower than the previous
			if (cards.get(i).getRank() != (cards.get(i + 1).getRank() + 1)){
				legal = false;
				break;
			}
	
			// each card should be of alternating colors
			else if(cards.get(i).getColor() == cards.get(i + 1).getColor()){
				legal = false;
				break;
			}
			
			// otherwise the card group is legal
			else{
				legal = true;
			}
		}
		
		return legal;
	}

	public Card getFirst(){
		return (cards.size() == 0) ? null : cards.get(0);
	}
	
	public void add(Card c){
		// Only the first card added sets the group's position and target; later cards keep them.
		c.cardGroup = this;
		
		cards.add(c);
		
		if(cards.size() == 1){
			x = c.getCardX();
			y = c.getCardY();
			destX = x;
			destY = y;
		}
	}
	
	public void add(ArrayList<Card> cl){
		for(Card c: cl){
			cards.add(c);
			
			c.cardGroup = this;
		}
		
		// This fails when the group is still empty after the list is added.
		x = cards.get(0).getCardX();
		y = cards.get(0).getCardY();
		destX = x;
		destY = y;
	}
	
	public CardStack getStack(){
		return (cards.size() == 0) ? null : cards.get(0).getStack();
	}
	
	public void bringToFront(){
		for(Card c: cards){
			c.bringToFront();
		}
	}
	
	public void setLocation(int nx, int ny){
		x = nx;
		y = ny;
		int locx = nx, locy = ny;
		
		for(Card c: cards){
			c.setLocation(locx, locy);
			c.bringToFront();
			CardStack s = c.getStack();
			
			if(s != null){
				// Cards in a stack fan downward by 35% of card height, so with h 64 each is 22 px
				// below the one before. Cards with no stack are drawn on top of each other.
				locy += c.getH() * 35 / 100;
			}
		}
	}
	
	/*
	 * Stop the animation of the card group
	 */
	public void stopAnimation(){
		if(animatorSet != null){
			animatorSet.cancel();
		}
		animating = false;
	}
	
	/*
	 * animate this card group to it's destination X, Y coordinates
	 */
	public void animateToDest() {
		
		// if this CardGroup is already animating, we shouldn't attempt yet another animation
		if((cards.isEmpty() || !cards.get(0).animating) && ((x != destX) || (y != destY))){
			// lock each card in the card group down
			for(int i = 0; i < cards.size(); i++){
				// Marking each card as animating keeps it from starting its own move or shake
				// during the group move.
				cards.get(i).animating = true;
			}
			
	    	ObjectAnimator moverX = ObjectAnimator.ofInt(this, "x", x, destX);	
	    	moverX.setDuration(MOVE_TIME);
	    	
	    	ObjectAnimator moverY = ObjectAnimator.ofInt(this, "y", y, destY);	
	    	moverY.setDuration(MOVE_TIME);
	    	
	        animatorSet = new AnimatorSet();
	        animatorSet.play(moverX).with(moverY);
	        animatorSet.start();
	        final CardGroup group = this;
	        // The listener is added after start(); this works because AnimatorSet reports start
	        // and end on later frames.
	        animatorSet.addListener(new Animator.AnimatorListener() {
				
				public void onAnimationStart(Animator animator) {
					
				}
	
				public void onAnimationRepeat(Animator arg0) {
					
					
				}
	
				public void onAnimationEnd(Animator animation) {
					animating = false;
					setLocation(destX, destY);
					
					// make sure the cardGroup is still valid after the animation ends
					if(!cards.isEmpty()){
						// invalidate each card in the card group to make sure they get drawn properly
						for(Card c: cards){
							c.invalidate();
						}
						
						CardStack s = cards.get(0).getStack();
						
						// repaint the entire cardStack the CardGroup is in to make everything looks ok.
						if(s != null){
							s.repaint();
						}
						
						MWView.bringToolbarToFront();
						
						// unlock the card group
						for(int i = 0; i < cards.size(); i++){
							cards.get(i).animating = false;
						}
						
						FreeCell.animationManager.remove(group);
					}
				}
				
				public void onAnimationCancel(Animator arg0) {
					setLocation(destX, destY);
				}
			});
	        FreeCell.animationManager.add(this);
		}
    }
	
	/*
	 * set the X Coordinate of the CardGroup
	 */
	public void setX(int _x){
		x = _x;
	}
	
	/*
	 * 
	 * set the Y Coordinate of the CardGroup
	 */
	public void setY(int _y){
		y = _y;
		
		setLocation(x, y);
	}
	
	/*
	 * Animate the cardGroup to X and Y
	 */
	public void animateToDest(int _x, int _y) {
		destX = _x;
		destY = _y;
		
		animating = true;
		
		animateToDest();
    }

}
