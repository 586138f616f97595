/*
 * Base class for the win celebration. generateRandomAnimation makes a weighted random choice of a
 * subclass and posts its start after getStartDelay. start blocks input through FreeCell.blocked
 * and raises Card.NbrAnimMoves, saving the old value. restoreUI, reached through EndTask or
 * stopAnimation, undoes both and sets killAnimations so running animators cancel themselves in
 * updateNotifier. It then returns every foundation card to its stack. Subclasses drive cards with
 * animateCardTo and animate and may override scheduleCleanup.
 */
package com.cyreno.freecell;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.os.Build;
import android.os.Handler;
import android.view.View;

import com.cyreno.sfl.animation.RandomUtil;

import java.util.ArrayList;

public class WinningAnimation {

	private static float MISC_FREQUENCY = Build.VERSION.SDK_INT >= 11 ? 10 : 6;
	private static float SVG_FREQUENCY = 12;	// 12
	private static float SVG_PATH_FREQUENCY = 3;	// 3
	private static float PATH_FREQUENCY = 15;	// 15
	
	protected Card[] cards;
	protected FoundationStack[] foundations;
	protected Handler handler;
	protected boolean teleportToFoundation = false;
	
	protected int dispWidth, dispHeight;
	protected int smallerScreenDimension, largerScreenDimension;
	protected int cardWidth, cardHeight;
	
	protected boolean kill, killAnimations, cleanupScheduled;
	protected int saveNbrAnimMoves;
	/**
	 * Stays null below API 11, where ValueAnimator is not available; otherwise every animator
	 * wired through addCleanupListener checks killAnimations on each frame.
	 */
	protected ValueAnimator.AnimatorUpdateListener updateNotifier = null;

	public WinningAnimation(Card[] cards, FoundationStack[] foundations) {
		if (Build.VERSION.SDK_INT >= 11) {	// honeycomb
			updateNotifier = new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					if (killAnimations) {
						animation.cancel();
						if (!cleanupScheduled)
							scheduleCleanup();
					}
				}
			};
		}
		
		this.cards = cards;
		this.foundations = foundations;
		this.handler = new Handler();
		
		dispWidth = FreeCell.width;
		dispHeight = FreeCell.height;
		smallerScreenDimension = Math.min(dispWidth, dispHeight);
		largerScreenDimension = Math.max(dispWidth, dispHeight);
		cardWidth = cards[0].getW();
		cardHeight = cards[0].getH();
	}

	protected int getStartDelay() { return 0; }
	
	static WinningAnimation generateRandomAnimation(Card[] cards, FoundationStack[] foundations) {
		float totalFrequency;
		
		// The frequencies are relative weights. With API 11 or later and both SVG levels met, the
		// total is 10+15+12+3=40, the cutoffs are 10, 22 and 25, and a draw above 25 (15 of 40)
		// falls to WinningAnimationPath.
		totalFrequency = MISC_FREQUENCY + PATH_FREQUENCY + (WinningAnimationSVG.MIN_SDK_LEVEL <= android.os.Build.VERSION.SDK_INT ? SVG_FREQUENCY : 0) + (WinningAnimationSVGPath.MIN_SDK_LEVEL <= android.os.Build.VERSION.SDK_INT ? SVG_PATH_FREQUENCY : 0);
		
		final float MISC_CUTOFF = MISC_FREQUENCY;
		final float SVG_CUTOFF = MISC_CUTOFF + SVG_FREQUENCY;
		final float SVG_PATH_CUTOFF = SVG_CUTOFF + SVG_PATH_FREQUENCY;
		
		final float rand = RandomUtil.randFloatInRange(0.0f, totalFrequency);
		final WinningAnimation winAnim;
		
		// The cutoffs always include the SVG weights, so a draw inside the range of a subclass the
		// device cannot run drops through to the next test.
		if (rand <= MISC_CUTOFF) {
			winAnim = new WinningAnimationMisc(cards, foundations);
		} else if (rand <= SVG_CUTOFF && android.os.Build.VERSION.SDK_INT >= WinningAnimationSVG.MIN_SDK_LEVEL) {
			winAnim = new WinningAnimationSVG(cards, foundations);
		} else if (rand <= SVG_PATH_CUTOFF && android.os.Build.VERSION.SDK_INT >= WinningAnimationSVGPath.MIN_SDK_LEVEL) {
			winAnim = new WinningAnimationSVGPath(cards, foundations);
		} else {
			// Need default animation if all else fails
			winAnim = new WinningAnimationPath(cards, foundations);
		}

		// Amount of delay before the win animation starts is determined by the type of animation, each animation
		// subclass can provide an implementation for this method
		try {
			final WinningAnimation startedAnimation = winAnim;
			
			Handler tempHandler = new Handler();
			// new Handler() binds to the calling thread's looper; if that throws, the animation is
			// returned without ever being started.
			tempHandler.postDelayed(new Runnable() {
				public void run() {
					startedAnimation.start();
				}
			}, winAnim.getStartDelay());
			
		} catch (Throwable e) {
			// Do nothing
		}
		
		// Return the random win animation to the caller
		return winAnim;
	}

	/**
	 * The previous NbrAnimMoves is saved here so restoreUI can put it back; start must run before
	 * restoreUI, which acts only while FreeCell.blocked is set.
	 */
	public void start() {
		FreeCell.blocked = true;
		saveNbrAnimMoves = Card.NbrAnimMoves;
		Card.NbrAnimMoves = 10;
		killAnimations = false;
		cleanupScheduled = false;
	}

	public void stopAnimation() {
		// kill makes this a one-shot until restoreUI clears it, and EndTask runs synchronously on
		// the caller's thread.
		if (FreeCell.blocked && !kill) {
			kill = true;
			EndTask.run();
		}
	}

	/**
	 * Each foundation card that belongs to a stack is either placed instantly and shown (teleport)
	 * or animated to its stack origin. Its finish listener is cleared so subclass callbacks stop.
	 * An exception abandons only the current foundation.
	 */
	protected void moveToFoundation() {
		for (FoundationStack fstack : foundations) {
			ArrayList<Card> vect = fstack.getCards();
			try {
				for (Card card : vect) {
					if (card.getStack() != null) {
						CardStack stack = card.getStack();
						if (teleportToFoundation) {
							card.setLocation(stack.getStackX(), stack.getStackY());
							card.setVisibility(View.VISIBLE);
						}
						else
							card.animateToDest(stack.getStackX(), stack.getStackY());
						card.notifyWhenAnimateFinish(null);
						card.bringToFront();
					}
				}
			} catch (Throwable t) {
				// Do nothing
			}
		}
	}

	protected Runnable EndTask = new Runnable() {
		public void run() {
			restoreUI();
		}
	};

	
	protected void animateCardTo(Card card, int destX, int destY, int duration, int startDelay, TimeInterpolator interpolator) {
		ObjectAnimator xPropAnim;
		ObjectAnimator yPropAnim;

		if (card != null) {
			xPropAnim = ObjectAnimator.ofInt(card, "x", new int[] { card.getCardX(), destX });
			yPropAnim = ObjectAnimator.ofInt(card, "y", new int[] { card.getCardY(), destY });

			animate(duration, startDelay, interpolator, xPropAnim, yPropAnim);
		}
	}
	
	/**
	 * Takes at least one animator. With several, each is paired with anims[0] and delayed by
	 * startDelay inside one AnimatorSet, and the interpolator is set on the whole set; with one,
	 * the delay and interpolator go on it directly.
	 */
	protected void animate(int duration, int startDelay, TimeInterpolator interpolator, ObjectAnimator... anims) {
		if (anims.length > 1) {
			AnimatorSet set = new AnimatorSet();
			for (int i = 0; i < anims.length; i++) {
				anims[i].setDuration(duration);
				addCleanupListener(anims[i]);
				
				if (i > 0)
					set.play(anims[i]).with(anims[0]).after(startDelay);
			
			}
			if (interpolator != null)
				set.setInterpolator(interpolator);
			
			set.start();
		} else {
			anims[0].setDuration(duration);
			anims[0].setStartDelay(startDelay);
			if (interpolator != null)
				anims[0].setInterpolator(interpolator);
			
			addCleanupListener(anims[0]);
			anims[0].start();
		}
	}
	protected void addCleanupListener(ValueAnimator... anims) {
		for (ValueAnimator anim : anims) {
			anim.addUpdateListener(updateNotifier);
		}
	}
	
	protected void scheduleCleanup() {}	

	/**
	 * The blocked guard makes repeated calls no-ops. killAnimations is set before scheduleCleanup
	 * so subclasses see it. Teleport mode hides the cards and moves them back after 500 or 1200 ms
	 * depending on congratsOff.
	 */
	protected synchronized void restoreUI() {
		if (FreeCell.blocked) {
			if (teleportToFoundation && cards != null) {
				// Assumes cards holds at least 52 entries.
				for (int i=0; i<52; i++) {
					if (cards[i] != null)
						cards[i].setVisibility(View.INVISIBLE);
				}
			}
			try {
				handler.removeCallbacksAndMessages(null);
			} catch (Throwable t) {}
			killAnimations = true;
			scheduleCleanup();
			Card.NbrAnimMoves = saveNbrAnimMoves;
			FreeCell.onWinningAnimationFinished();
			kill = false;
			FreeCell.blocked = false;
			if (teleportToFoundation) {
				handler.postDelayed(new Runnable() {
					public void run() {
						moveToFoundation();
					}
				}, FreeCell.congratsOff ? 500 : 1200);
			} else
				moveToFoundation();
		}
	}
	
	public boolean killingWinAnimation() {
		return kill;
	}
	
}
