/*
 * A playing-card view that draws a face bitmap with an optional blurred drop shadow and dimming
 * filter, tracks its own board position, and animates moves and shakes. Card size, shadow size and
 * the shadow bitmap are static, so all cards share them: the constructor, setDimensions and
 * refreshCardSize overwrite the size for every card, and createDropShadow rebuilds the shadow only
 * when the width changes. animateToDest drives the "x" and "y" properties through setX and setY,
 * and setY applies both through setLocation. setStack also reveals and drops a progression token
 * once the card leaves the tableau column that token belongs to.
 */
package com.cyreno.freecell;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.cyreno.sfl.animation.MWViewPropertyAnimator;
import com.cyreno.sfl.animation.MWViewPropertyAnimatorManager;
import com.cyreno.sfl.common.SFLCard;
import com.cyreno.sfl.common.SFLPopupViewManager;
import com.cyreno.sfl.progression.SFLProgressionToken;
import com.cyreno.tools.OnBoardingManager;

public class Card extends View implements AnimationManager.Animated {

	/**
	 * Alpha of the shadow colour, out of 255.
	 */
	private static final int SHADOW_OPACITY = 210;
	/**
	 * Blur radius as a fraction of card width; for w = 100 the radius is round(7.25) = 7 and the
	 * padding below the card is 14.
	 */
	private static final float SHADOW_RADIUS_PERCENT = (float) .0725;
	private static int shadowRadius;
	private static int shadowPadding;
	private static Bitmap shadowBitmap;

    /**
     * Static, so every card shares one size and the last writer wins.
     */
    public static int w = 43;
    public static int h = 64;

    private Bitmap front;
    private final Paint cardPaint = new Paint();
    private CardStack stack;
    
    private SFLProgressionToken token;
    
    /**
     * Multiplies each colour channel by 192/255, darkening a dimmed card to about three quarters
     * brightness.
     */
    private static ColorFilter colorFilter = new LightingColorFilter(Color.rgb(192, 192, 192), 0);
    public boolean dimCard = false;
    
    public final static int DIAMONDS = 2;
    public final static int HEARTS   = 4;
    public final static int CLUBS    = 3;
    public final static int SPADES   = 1;
    /**
     * Colour codes are compared only with getColor results, never with suit codes.
     */
    public final static int BLACK    = 2;
    public final static int RED      = 1;
    public final static int ACE      = 1;
    public final static int KING     = 13;
    
    private int suit;
    private int rank;
    private int x, y;
    private int destX, destY;
    
    private MWViewPropertyAnimator shake;
    
    private static final int MOVE_TIME = 250;
    private static final int HINT_MOVE_TIME = 575;
    public static final int FADE_TIME = 200;
    private static final int WAIT_TIME = 75;
    
    Context context;
    
    public int hintNbrAnimMoves = 10;
    public static int NbrAnimMoves = 10;
    public boolean hint = false;
    
    public AnimatorSet animatorSet;
    private Card self;
    /**
     * Width the shadow was last built for; it starts at 0 so the first card always builds one.
     */
    private static int oldW = 0;
    public boolean animating;
    public boolean movingToFoundation;
    public boolean shaking;
    public CardGroup cardGroup;
    private final long SHAKE_DURATION = 200;
    
    private AnimationManager.AnimationListener animateFinish;
    
    MWViewPropertyAnimatorManager mwanimationmanager = MWViewPropertyAnimatorManager.getSharedInstance();
    
    public Card(Context context, int s, int r, int width, int height) {
    	super(context);
    	w = width;
    	h = height;
		suit = s;
		rank = r;
		x = 0;
		y = 0;
		// Lets the animation listeners below refer to this card.
		self = this;
		createDropShadow();
	}
	
	public void setDimensions(int width, int height){
		w = width;
		h = height;
	}
	
	public void notifyWhenAnimateFinish(AnimationManager.AnimationListener al){
		animateFinish = al;
	}
	
	public int getStackIndex() {
		// -1 when the card has no stack or is not in its stack's list.
		return stack == null ? -1 : stack.getCardIndex(this);
	}

	public Rect getRect() {
		return new Rect(x, y, (x + w), (y + h));
	}

	public void setStack(CardStack cs) {
		stack = cs;
		
		if (token != null) {
			// Exact class comparison, so only a plain TableauStack with the token's tableau index
			// keeps the token; any other stack reveals it.
			if ( cs == null || !cs.getClass().equals(TableauStack.class) || cs.getIndex() != token.getTableauIndex()) {
				Progression.onTokenRevealed(token);
				token = null;
			}
		}
	}
	
	public CardStack getStack() {
		return stack;
	}

	public void setFront(Bitmap image) {
		front = image;
	}

	public Bitmap getFront() {
		return front;
	}

	public int getColor() {
		return (((suit == HEARTS) || (suit == DIAMONDS))) ? RED : BLACK;
	}

	/**
	 * True when the given card is the opposite colour and exactly one rank lower, e.g. on a black
	 * 7 a red 6 matches.
	 */
	public boolean doesCardMatch(Card card) {
		return (card == null) ? false : ((card.getColor() != getColor()) && (card.getRank() == getRank() - 1));
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		boolean dropShadow = true;
		
		// Don't draw shadows for hint cards or during the winning animation
		if (shadowBitmap == null || hint || (FreeCell.mwview != null && FreeCell.mwview.isWinningAnimationRunning())) {
			dropShadow = false;
		}
		
		if (stack != null) {
			// Don't draw shadows for the cells in landscape mode
			if (FreeCell.landscape && (stack.getClass().equals(CellStack.class) || stack.getClass().equals(FoundationStack.class))) {
				dropShadow = false;
			}
			
			// Don't draw shadows for the top cards in the foundation
			else if (stack.getClass().equals(FoundationStack.class) && (stack.getCardIndex(this) >= 3)) {
				dropShadow = false;
			}
		}
		
		if (dropShadow) {
			// Only the strip below the face is copied, from row h - shadowPadding to the bitmap
			// bottom, at the same place; with h = 64 and padding 6 that is rows 58 to 70.
			Rect srcRect = new Rect(0, (h - shadowPadding), w, shadowBitmap.getHeight());
			canvas.drawBitmap(shadowBitmap, srcRect, srcRect, cardPaint);
		}

		boolean setColorFilter = false;	
		
		// Dimming needs dimCard and no deal or winning animation in progress; the next test also
		// needs showDimming, no auto-complete and no solution playback.
		if (dimCard && !MWView.dealing && FreeCell.mwview != null && !FreeCell.mwview.isWinningAnimationRunning()) {
			setColorFilter = true;
		}
		
		if (setColorFilter && FreeCell.mwview != null && FreeCell.mwview.showDimming && !FreeCell.mwview.completing && !MWView.solutionIsPlaying()) {
			setColorFilter = true;
		}
		else {
			setColorFilter = false;
		}
		
		// Cards in cells or foundations are never dimmed.
		if (stack != null && (stack.getClass().equals(CellStack.class) || stack.getClass().equals(FoundationStack.class))) {
			setColorFilter = false;
		}
		
		if (setColorFilter) {
			cardPaint.setColorFilter(colorFilter);
		}
		else {
			cardPaint.setColorFilter(null);
		}

		// The face sits at the view origin, and the view is shadowPadding taller so the shadow
		// strip fits below it.
		canvas.drawBitmap(front, 0, 0, cardPaint);
	}
	
	/**
	 * After raising the card, overlays are raised again in order (token, toolbar unless this card
	 * is being dragged, solution controls, onboarding, popups) so none end up beneath it.
	 */
	public void bringToFront() {
		if (token != null)
			token.bringToFront();

		super.bringToFront();

		if (FreeCell.mwview != null && !FreeCell.mwview.isCardBeingDragged(this)) {
			MWView.bringToolbarToFront();
		}
		
		FreeCell.bringSolutionControlsToFront();
		
		if (MWView.onBoardingInProgress) {
			OnBoardingManager.bringOnBoardingToFront();
		}			
		SFLPopupViewManager.instance().bringPopupsToFront();
	}

    public int getW() {
    	return w;
    }
    
    public int getH() {
    	return h;
    }
    
    public int getCardX() {
    	return x;
    }
    
    public int getCardY() {
    	return y;
    }
    
    public int getSuit() {
    	return suit;
    }
    
    public int getRank() {
    	return rank;
    }
    
    public void setSuit(int nSuit){
    	suit = nSuit;
    }
    
    public void setRank(int nRank){
    	rank = nRank;
    }
    
    public void setLocation(int nx, int ny) {
        x = nx;
        y = ny;
        // Layout height includes shadowPadding so the shadow below the face is not clipped.
        setLayoutParams(new AbsoluteLayout.LayoutParams(w, (h + shadowPadding), x, y));
        invalidate();
    }

    /**
     * Inclusive on every edge and ignores the shadow padding.
     */
    public boolean hit(float xx, float yy) {
        return xx >= x && xx <= x + w
                && yy >= y && yy <= y + h;
    }
    
    /**
     * Cancelling the set runs onAnimationCancel, which snaps the card to its destination.
     */
    public void stopAnimation(){
    	if(mwanimationmanager.isAnimating(this)){
    		mwanimationmanager.endAllAnimationsOnView(this);
    	}
    	
    	if(animatorSet != null){
    		animatorSet.cancel();
    	}
    }
    
    public void animateToDest(int destX, int destY){
    	animateToDest(destX, destY, MOVE_TIME);
    }
    
    public void animateToDest(int destX, int destY, int animationTime)
    // animate the card to the destination X,Y co-ordinates
    // Hint animations use a different time
    {	
    	// If the card is already animating then set it to destination before starting the new animation
    	if(mwanimationmanager.isAnimating(this)){
    		mwanimationmanager.endAllAnimationsOnView(this);
    	}
    	
		// Snaps to the previous destination so the new move starts where the last one would have
		// ended.
		if(animating){
			setLocation(this.destX, this.destY);
		}		

    	this.destX = destX;
    	this.destY = destY;
    	
    	animating = true;

    	// ofInt calls setX(int) and setY(int); setX only stores x, and setY applies both
    	// coordinates through setLocation, which works because both animators share one duration.
    	ObjectAnimator moverX = ObjectAnimator.ofInt(this, "x", x, destX);
    	ObjectAnimator moverY = ObjectAnimator.ofInt(this, "y", y, destY);
    	// Animating alpha to 1.0 changes nothing; it only adds a WAIT_TIME pause after a hint
    	// move.
    	ObjectAnimator doNothing = ObjectAnimator.ofFloat(this, "alpha", 1.0f);
    	
    	if(hint){
    		moverX.setDuration(HINT_MOVE_TIME);
    		moverY.setDuration(HINT_MOVE_TIME);
    	}
    	else{
    		moverX.setDuration(animationTime);
    		moverY.setDuration(animationTime);
    	}
    	doNothing.setDuration(WAIT_TIME);
    	
    	animatorSet = new AnimatorSet();
    	
    	if(hint){
    		// if this is a hint, play a short dummy animation after the move
    		animatorSet.play(moverX).with(moverY).before(doNothing);
    	}
    	else{
    		// play the desired animation on the card
    		animatorSet.play(moverX).with(moverY);
    	}
    	
    	animatorSet.addListener(new Animator.AnimatorListener() {	
			
			public void onAnimationStart(Animator animator) {
				
			}

			public void onAnimationRepeat(Animator animation) {
			}

			// Android also calls this after a cancel, so the listener, animating flag and manager
			// entry are cleaned up either way.
			public void onAnimationEnd(Animator animation) {
				setLocation(Card.this.destX, Card.this.destY);
				if(hint){
					// A hint card fades out after its pause, and the one-shot hint listener is
					// told it finished.
					ObjectAnimator fadeOut = ObjectAnimator.ofFloat(self, "alpha", 0.0f);
					fadeOut.setDuration(FADE_TIME);
					fadeOut.start();
					
					// notify the AnimationListener that the dummy animation has finished
					hintFinished();
				}
				
				if(animateFinish != null){
					animateFinish.animationFinished(self);
				}	
				
				animating = false;
				FreeCell.animationManager.remove(self);
			}
			
			public void onAnimationCancel(Animator arg0) {
				setLocation(Card.this.destX, Card.this.destY);
			}
		});
    	
    	animatorSet.start();
    	// Removed again in onAnimationEnd.
    	FreeCell.animationManager.add(self);
    }
    
    public void setX(int nx){
    	x = nx;
    }
    
    public void setY(int ny){
    	y = ny;
    	setLocation(x, y);
    }
    
    /**
     * Reloads the face bitmap for the new size, registers it with ImageManager, and rebuilds the
     * shared shadow if the width changed.
     */
    public void refreshCardSize(ImageManager im){
    	w = im.getCardW(FreeCell.landscape);
    	h = im.getCardH(FreeCell.landscape);
    	front = ImageManager.bitmapFromName(getCardName(), FreeCell.landscape);	
    	ImageManager.setCardFront(suit, rank, front);
    	invalidate();
    	createDropShadow();
    }
    
    /**
     * Picks a resource name from the classic flag and the portrait face width; e.g. non-classic at
     * width 80 the 7 of hearts is "m7h", and classic at width 110 the ace of spades is "xs1". An
     * unknown suit gives an empty name.
     */
    private String getCardName() {
    	String cardName = "";
    	// This local width hides the static card width.
    	int w = FreeCell.cardFacePortrait;
    	
    	if (MWView.isClassic != null && MWView.isClassic) {
    		switch(suit) {
			case SPADES:
				// Extra Large
				if (w >= 104) {
					cardName = "xs" + rank;
				}
				// Smaller classic cards
				else
				{
					cardName = "mc" + rank + "s";
				}
				break;
			case DIAMONDS:
				// Extra Large
				if (w >= 104) {
					cardName = "xd" + rank;
				}
				// Smaller classic cards
				else
				{
					cardName = "mc" + rank + "d";
				}
				break;
			case CLUBS:
				// Extra Large
				if (w >= 104) {
					cardName = "xc" + rank;
				}
				// Smaller classic cards
				else
				{
					cardName = "mc" + rank + "c";
				}
				break;
			case HEARTS:
				// Extra Large
				if (w >= 104) {
					cardName = "xh" + rank;
				}
				// Smaller classic cards
				else
				{
					cardName = "mc" + rank + "h";
				}
				break;
    		}
    	}
    	else {
	    	switch(suit) {
			case SPADES:
				// Extra Large
				if (w >= 104) {
					cardName = "lss" + rank;
				}
				// Medium
				else if (w >= 65) {
					cardName = "m" + rank + "s";
				}
				// Small
				else {
					cardName = "l" + rank + "s";
				}
				break;
			case DIAMONDS:
				// Extra Large
				if (w >= 104) {
					cardName = "lsd" + rank;
				}
				// Medium
				else if (w >= 65) {
					cardName = "m" + rank + "d";
				}
				// Small
				else {
					cardName = "l" + rank + "d";
				}
				break;
			case CLUBS:
				// Extra Large
				if (w >= 104) {
					cardName = "lsc" + rank;
				}
				// Medium
				else if (w >= 65) {
					cardName = "m" + rank + "c";
				}
				// Small
				else {
					cardName = "l" + rank + "c";
				}
				break;
			case HEARTS:
				// Extra Large
				if (w >= 104) {
					cardName = "lsh" + rank;
				}
				// Medium
				else if (w >= 65) {
					cardName = "m" + rank + "h";
				}
				// Small
				else {
					cardName = "l" + rank + "h";
				}
				break;
    		}
    	}
    	
		return cardName;
    }
    
    private AnimationManager.AnimationListener animation_listener;
    
    public void setAnimationListener(AnimationManager.AnimationListener al){
    	animation_listener = al;
    }
    
    /**
     * One-shot: the listener is cleared after it is called.
     */
    private void hintFinished(){
    	if(animation_listener != null){
    		animation_listener.animationFinished(this);
    	}
    	
    	animation_listener = null;
    }

    public void shake() {
    	
    	// Skipped while the card moves, already shakes, or the shared animator manager is busy or
    	// disabled.
    	if(!animating && !shaking && !mwanimationmanager.isAnimating(this) && !mwanimationmanager.getKillswitch()){
			animating = true;
			shaking = true;
			if(shake == null){
	    		// Amplitude comes from the width when the shake is first built, e.g. w = 60 gives
	    		// ceil(4.8) = 5; later size changes do not rebuild it.
	    		double shakeRatio = (w < 43) ? 0.1 : 0.08;
	    		Card card = this;
		    	shake = MWViewPropertyAnimatorManager.makeSinShake(this, (int)Math.ceil(w * shakeRatio), 2, SHAKE_DURATION, "shakeEnd").withEndAction(new Runnable() {
					public void run() {
						animating = false;
						shaking = false;
						// we must reset the X and Y properties IF we converted this to a Translation
						if(!MWViewPropertyAnimatorManager.useFallback){
							card.setTranslationX(0.0f);
							card.setTranslationY(0.0f);
						}
						stack.repaint();
						MWView.bringToolbarToFront();
					}	
		    	});
			}
			shake.start();
		}
    }
    
    public void cancelShake(){
    	if(shake != null && shaking){
    		if(!mwanimationmanager.getKillswitch()){
    			// end(true) is skipped while the manager's killswitch is on.
    			shake.end(true);
    		}
    	}
    }
    
    public String toString() {
		return SFLCard.getCardName(rank, suit);
	}
    
    private static void createDropShadow() {
    	if(oldW != w){
	    	oldW = w;
	    	// Shadow values are static and shared by all cards.
	    	shadowRadius = Math.round(w * SHADOW_RADIUS_PERCENT);
	    	shadowPadding = shadowRadius * 2;
	    	Canvas canvas;
	    	
	    	try {
	    		Paint p = new Paint();
	    		p.setColor(Color.argb(SHADOW_OPACITY, 0, 0, 0));
	    		p.setMaskFilter(new BlurMaskFilter(shadowRadius, BlurMaskFilter.Blur.NORMAL));
	    		// Bitmap is w by h + padding; the rectangle is inset by the radius on the left,
	    		// right and top and ends at h, so the blur spreads into the padding below.
	    		shadowBitmap = Bitmap.createBitmap(w, (h + shadowPadding), Bitmap.Config.ARGB_8888);
	    		canvas = new Canvas(shadowBitmap);
	    		canvas.drawRect(shadowRadius, shadowRadius, (w - shadowRadius), h, p);
	    	}
	    	catch (Throwable t) {
	    		// Something went wrong with the shadow. We will suppress it.
	    		shadowBitmap = null;
	    	}
    	}
    }
    
    public SFLProgressionToken getToken() {
    	return token;
    }
    
    public void setToken(SFLProgressionToken token) {
    	this.token = token;
    	
    	if (this.token != null) {
    		// Links the token back so it can follow this card.
    		this.token.setCardReference(this);
    	}
    }
    
    public void updateTokenPosition( int spacing ) {
    	if (token != null) {
        	// Passes the card's current size and position on so the token can place itself.
        	token.updateCardDimensions(w, h, x, y, spacing);
    	}
    }
    
    
}
