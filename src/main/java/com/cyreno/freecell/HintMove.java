/*
 * Shows a suggested move by laying copies of a group's cards over the table, then sliding them
 * toward the destination stack or fading a glow around them in and out. The constructor builds the
 * copies and adds them to the parent view. animateHint or animateGlowOnly then starts the effect,
 * and onDraw sizes the glow from the first copy down to the last. When an animation ends,
 * animationFinished fades the hint text, passes the card once to the listener set through
 * setAnimationListener, and then clears it. remove or cancel detaches this view and the copies and
 * cancels any glow cycle.
 */
package com.cyreno.freecell;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.AbsoluteLayout;

/**********************************************************************
 * This class is used to display the hints when the users hits the hint button.
 **********************************************************************/

public class HintMove extends View implements AnimationManager.AnimationListener
{
	private HintMove self = this;

	public Card cards[];
	public boolean isEmptyStackHint;
	/**
	 * Only matters when animateGlowOnly was called with forever set; it then lifts the
	 * AUTO_HINT_MAX_REPEATS limit, so the glow cycles until the hint is removed.
	 */
	public boolean glowOnlyTutorial;	    // special flag that allows the glow to animate until stopped (for tutorial)

	Drawable hintGlow;
	
	CardStack sourceStack;
	CardStack destStack;
	ViewGroup hostGroup;
	int size;

	private AnimatorSet animSet;
	private boolean glowOnlyRepeat;
	private int numRepeats;

    private static final int AUTO_HINT_MAX_REPEATS = 8;
    private static final int AUTO_HINT_CYCLE_TIME = 1200; // 1200ms cycle time
    private static final int AUTO_HINT_GLOW_TIME = 800;
    private static final int AUTO_HINT_FADE_TIME = 200;   // 200ms for fade in and fade out

	public HintMove(CardGroup g, CardStack srcStack, CardStack dstStack, ImageManager imageManager, Context context, ViewGroup parentView) 
	{
		super(context);
		// An empty group gets a placeholder card at the destination stack's position, added to the
		// caller's group, so there is a card for the glow to surround.
		if( g.size() == 0 )
		{
			// must be a hint trying to move something to an empty stack (without splitting a stack)
			// so add a 1 card to a group and make it pretend to be a card so that
			// that we can trace a line. THIS IS SKETCHY CODE
			Card hintCard = new Card(context, 1, 1, imageManager.getCardW(), imageManager.getCardH());
			hintCard.hint = true;
			hintCard.setLocation( dstStack.x, dstStack.y );
			g.add(hintCard);
			this.isEmptyStackHint = true;
		}
		else
		{
			this.isEmptyStackHint = false;
		}
		this.hostGroup = parentView;
		this.size = g.size();
		this.cards = new Card[size];
		
		for( int i=0; i < g.cards.size(); i++ )
		{
			Card card = g.cards.get(i);
			// Each copy is sized from the landscape flag and placed at its original card's screen
			// position, so it first appears exactly over that card.
			this.cards[i] = new Card(context, card.getSuit(), card.getRank(), imageManager.getCardW(FreeCell.landscape), imageManager.getCardH(FreeCell.landscape));
			this.cards[i].setFront(imageManager.getCardFront(card.getSuit(), card.getRank()));
			this.cards[i].hint = true;
			// This is a starting step count; animateHint sets its own value before moving the
			// copies.
			this.cards[i].hintNbrAnimMoves = 20;
			parentView.addView(this.cards[i], new AbsoluteLayout.LayoutParams(0, 0, 43, 64));
			this.cards[i].setLocation(card.getCardX(), card.getCardY());
			this.cards[i].bringToFront();

			// for empty stack hints only blip the cards in and out
			if( this.isEmptyStackHint )
			{
				// Copies of the placeholder stay hidden, so an empty-stack hint shows only the
				// glow.
				this.cards[i].setVisibility( View.INVISIBLE );
			}
		}
		
		// Get the drawable for our hint glow.
		if( imageManager.getCardW() < 80 )
			hintGlow = context.getResources().getDrawable(R.drawable.hintglow);
		else
			hintGlow = context.getResources().getDrawable(R.drawable.hintglowlarge);
		
		this.sourceStack = (srcStack);
		this.destStack = dstStack;
	}
	
	/*******************************************************************************************************************/
	public void redrawCards(ImageManager imageManager)
	{
		for( int i=0; i < this.size; i++ )
		{
			// Copy i maps to the source card at the same depth from the top: with 7 source cards
			// and 3 copies, copies 0..2 follow source indexes 4..6, and copies with no matching
			// source card are skipped.
			if( this.sourceStack.size() - this.size + i >= 0 && this.sourceStack.size() - this.size + i < this.sourceStack.size() )
			{
				this.cards[i].refreshCardSize(imageManager);
				this.cards[i].setLocation(this.sourceStack.get(this.sourceStack.size() - this.size + i).getCardX(), this.sourceStack.get(this.sourceStack.size() - this.size + i).getCardY());
			}
		}
	}
	
	/*******************************************************************************************************************/
	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);		

		if(hintGlow != null)
		{
			// Invalidate the last location of the glow so that it gets cleared.
			Rect dirty = hintGlow.getBounds();
			invalidate(dirty);
			// The glow takes its left, top and width from the first copy and its bottom from the
			// last copy's Y plus card height, grown by the drawable's padding: first at (10,100),
			// cards 43x64, last Y 160 and padding 5 give bounds (5,95,58,229).
			int l = cards[0].getCardX();
			int t = cards[0].getCardY();
			int r = cards[0].getW();
			int b = cards[0].getH();
			int x = cards[this.size - 1].getCardY();
			Rect hp = new Rect();
			hintGlow.getPadding(hp);
			hintGlow.setBounds(l-hp.left, t-hp.top, l+r+hp.right, x+b+hp.bottom);			
			hintGlow.draw(canvas);
		}
	}
		
	/*******************************************************************************************************************/
	public void animateHint() 
	{
		if( this.isEmptyStackHint )
		{
	        animateGlowOnly(false);
	    }
	    else if( this.sourceStack != this.destStack && this.size > 0 )
	    {
	        int sy = this.cards[0].getCardY();

	        int ey = this.destStack.newCardY(false);
	        int ex = this.destStack.getStackX();

            int nbr = 30;
            // The step count grows with horizontal distance measured in destination widths: a
            // distance of 500 over a width of 50 gives 10, and 4 times that is 40, which beats the
            // floor of 30.
            float dev = Math.abs(this.cards[0].getCardX() - ex) / this.destStack.getW();

            if( 4 * dev >= nbr )
            {
                nbr = (int) (4 * dev);
            }

            for( int i = 0; i < this.size; i++ )
	        {
	            // Keeping each copy's offset from the first copy makes the group land fanned the
	            // same way below the destination's next card slot.
	            int delta = this.cards[i].getCardY() - sy;
	            int y = ey + delta;

	            this.cards[i].hint = true;
	            this.cards[i].setAnimationListener( this );
	            this.cards[i].bringToFront();
	            this.cards[i].hintNbrAnimMoves = nbr;
	            this.cards[i].animateToDest(ex, y);
	        }
	        // Restores full glow opacity, which an earlier glow-only fade may have left at zero,
	        // before the view is attached again.
	        hintGlow.setAlpha(255);
	        // if the hint is not on the screen, add it
	        if( this.getParent() == null )
	        {
			    this.hostGroup.addView(this);
	        }
	        MWView.bringToolbarToFront();
	    }
	}

	public void cancel()
	{
		// Detaches from the parent view given to the constructor.
		remove(hostGroup);
	}

	public void remove(ViewGroup parentView)
	{
		parentView.removeView(this);
		for( int i=0; i < this.size; i++ )
		{
			parentView.removeView(this.cards[i]);
		}

		if( this.animSet != null )
		{
			this.animSet.cancel();
			this.animSet = null;
		}
	}

	public void animateGlowOnly(boolean forever)
	{
        // The glow needs distinct stacks or an empty-stack hint, plus at least one copy and a
        // loaded drawable.
        if( this.sourceStack != this.destStack || this.isEmptyStackHint )
        {
	        if( this.size > 0 && this.hintGlow != null )
	        {
                this.glowOnlyRepeat = forever;
                this.numRepeats = 0;

                // set up alpha settings for the regular alpha hint animation
                ObjectAnimator fadeS1 = ObjectAnimator.ofFloat( this, "alpha", 1 );
                ObjectAnimator fadeS2 = ObjectAnimator.ofFloat( this, "alpha", 0 );
                ObjectAnimator fadeS0 = ObjectAnimator.ofFloat( this, "alpha", 0, 1 );

                fadeS1.setDuration( AUTO_HINT_CYCLE_TIME );
                fadeS2.setDuration( AUTO_HINT_FADE_TIME );
                fadeS0.setDuration( AUTO_HINT_FADE_TIME );

                this.animSet = new AnimatorSet();
                // One cycle fades in over 200ms, holds at full opacity for 1200ms, since fadeS1
                // animates to the value it already has, then fades out over 200ms.
                this.animSet.playSequentially( fadeS0, fadeS1, fadeS2 );
                this.animSet.setInterpolator( new LinearInterpolator() );
                // The counter is pre-incremented, so with forever set and no tutorial the set
                // plays 8 times in all; a null animSet after remove also ends the cycle.
                this.animSet.addListener( new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        // if the animation should be repeated
                        if( glowOnlyRepeat &&
                                ( ++numRepeats < AUTO_HINT_MAX_REPEATS || glowOnlyTutorial ) &&
                                animSet != null )
                        {
                            // start the alpha cycle animation set again
                            animSet.start();
                        }
                        // else time to end the animation
                        else
                        {
                            // this eventually remove the hint
                            self.animationFinished( self.cards[0] );
                        }
                    }
                });
                this.animSet.start();

                this.hostGroup.addView( this );
                MWView.bringToolbarToFront();
	        }
        }
	}
	
	public int size()
	{
		return this.size;
	}
	
	AnimationManager.AnimationListener animation_listener;
	public void setAnimationListener(AnimationManager.AnimationListener al)
	{
		animation_listener = al;
	}

	@Override
	public void animationFinished(Card c)
	{
		if (hintGlow != null)
		{
			// Empty-stack hints skip this fade because they reach this method only after the glow
			// cycle has already faded the view out.
			if( ! this.isEmptyStackHint )
			{
	            ObjectAnimator fadeS2 = ObjectAnimator.ofFloat( this, "alpha", 0 );
	            fadeS2.setDuration( AUTO_HINT_FADE_TIME );
	            fadeS2.start();
			}

			if( FreeCell.mwview != null )
			{
				FreeCell.mwview.fadeOutHintText();
			}
		}

		// Each moving copy registers this as its listener, so this method can run once per copy;
		// clearing the outer listener afterward means it hears only the first call.
		if (animation_listener != null)
			animation_listener.animationFinished(c);

		animation_listener = null;
	}
}
