/*
 * Plays one randomly chosen victory animation over the finished foundations. The cylinder spin,
 * the two bouncing-card effects, the waving flag and the black-hole spiral work on any API level;
 * bouncing balls and rotating gears need API 11 or later. start picks the type and runs its setup,
 * which drives frames in one of three ways: a view Animation per card (cylinders), a ValueAnimator
 * whose 0..1 fraction reaches the shared update listener (balls, gears), or Runnables reposted on
 * the handler through scheduleTaskUpdate (the rest). Each path ends by running EndTask. Frame
 * deltas come from the shared fields startTime, lastFrameTime and lastFrameT.
 */
package com.cyreno.freecell;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.AbsoluteLayout;

import com.cyreno.sfl.animation.RandomUtil;
import com.cyreno.sfl.common.SFLApp;

import java.util.HashSet;
import java.util.Set;

public class WinningAnimationMisc extends WinningAnimation {
	
	/**
	 * Length in milliseconds (8 s). It is the ValueAnimator duration, the default limit in
	 * scheduleTaskUpdate and the divisor that turns elapsed milliseconds into a 0..1 fraction.
	 */
	private static final int ANIM_TIME = 8000;
    /**
     * Milliseconds between scheduleCleanup and the run of cardCleanupTask.
     */
    protected static final int CLEAN_UP_TASK_DELAY = 300;
	
	// Bouncing balls globals
	private static float BALL_RADIUS = 0.95f; // factor of card height
	/**
	 * Each ball forms over 0.075 × 8000 = 600 ms, so all four are formed and moving by t = 0.3.
	 */
	private static float FORM_BALL_TIME = 0.075f; // factor of animation time
	/**
	 * Multiplied by smallerScreenDimension and the per-frame fraction delta, so velocities are in
	 * pixels per whole animation.
	 */
	private static float BALL_GRAVITY = 110.0f; // factor of smaller screen dimension
	
	/**
	 * Fraction of vertical speed kept after each floor bounce.
	 */
	private static float BALL_BOUNCE_ENERGY_LOSS = 0.8f;
	
	/**
	 * Past t = 0.9 (7.2 s) the floor bounce is skipped and gravity is added twice per frame, so
	 * the balls drop off screen.
	 */
	private static float FALL_THROUGH_FLOOR_AFTER = 0.9f; // factor of animation time
	
	// Gear globals
	private static float GEAR_FORM_TIME = 0.2f; // factor of animation time
	/**
	 * Gears form during the first 0.2 of the run (1600 ms); after that t restarts from zero for
	 * the rotation.
	 */
	private static float GEAR_ROTATION_SPEED = 2.5f; // in rotations per animation
	private static float GEAR_FORM_CARD_SPEED = 3.0f; // factor for card formation speed
	/**
	 * At t = 0.91 each gear starts sliding off screen in its own direction.
	 */
	private static float GEAR_LEAVE_TIME = 0.91f; // factor of animation time
	private static float GEAR_LEAVE_SPEED = 6.0f; // in screen sizes per animation
	
	// Flag globals
	private static final float FLAG_CARD_MOVE_SPEED = 0.023f; // fraction of larger screen dimension per update
	/**
	 * Leave delay step. The rank-13 card of foundation 3 leaves at t = 0 and the rank-1 card of
	 * foundation 0 leaves at (12 + 39) × 0.003 = 0.153, about 1.2 s.
	 */
	private static final float RANK_LEAVE_INTERVAL = 0.003f; // factor of animation time
	/**
	 * Phase spread along a flag row: rank 13 gets offset 0 and rank 1 gets 12/13 of this value.
	 */
	private static final float FLAG_WAVELENGTH = 7.8539815f; // in radians
	private static final float FLAG_SPEED = 20.0f;
	private static final float FLAG_Y_RANGE = 0.4f; // in card heights
	
	// Black hole globals
	private static final float BLACK_HOLE_LEAVE_INTERVAL = 0.005f; // factor of animation time
	/**
	 * Radians per second, because BlackHoleUpdateTask measures delta in seconds rather than as a
	 * fraction of ANIM_TIME.
	 */
	private static final float BLACK_HOLE_ROTATION_SPEED = 3.0f; // in radians per second
	private static final float BLACK_HOLE_CARD_MOVE_SPEED = 0.023f; // fraction of larger screen dimension per update

	/**
	 * Set in startBouncingBalls to 0.95 card heights. It is used both as the circle radius and for
	 * the wall and floor tests.
	 */
	private float ballRadius;
	private float gearRadius;
	
	/**
	 * The order matters to start. Entries before BEGIN_SDK_11_AND_ABOVE_ONLY are picked on every
	 * platform; entries after it are picked only on API 11 and above.
	 */
	private enum AnimationType {
		OUTSIDE_CYLINDER,
		INSIDE_CYLINDER,
		BOUNCE_SEPARATE,
		BOUNCE_TRAILS,
		FLAG,
		BLACK_HOLE,
		BEGIN_SDK_11_AND_ABOVE_ONLY,
		BOUNCING_BALLS,
		GEARS;
	}
	
	/**
	 * Set in start before any setup runs. The update listener and the CylinderAnimation
	 * constructor read it.
	 */
	AnimationType animType;
	
	// Callback for new ValueAnimator class
	private android.animation.ValueAnimator.AnimatorUpdateListener animatorUpdateListener;
	
	/**
	 * -1 until the first scheduleTaskUpdate call stores the clock. Only the constructor resets it,
	 * and the flag and black-hole updates measure t from it.
	 */
	private long startTime;
	
	private BouncingBall[] bouncingBalls;
	private Gear[] gears;
	
	// for bounce separate
	private long lastFrameTime;
	private BounceSeparateCard[] bsCards;
	
	// for bounce trails
	private BounceTrailAnimation bounceTrailAnimation;
	
	// for flag animation
	private Set<Card> flagLeavingCards;
	
	// for black hole animation
	private BlackHoleCard[] blackHoleCards;
	
	/**
	 * Animated fraction of the previous ValueAnimator frame. The ball and gear updates subtract it
	 * from the current value to get their delta.
	 */
	private float lastFrameT = 0.0f;
	
	//-------------------------------------------------------------------------
	// Constructor
	public WinningAnimationMisc(Card[] cards, FoundationStack[] foundations) {
		super(cards, foundations);
		
		// The listener exists only on API 11+, because ValueAnimator is not available earlier.
		// start only picks the ball and gear types there, so startUpdateAnimation never runs with
		// a null listener.
		if (Build.VERSION.SDK_INT >= 11) {
			animatorUpdateListener = new android.animation.ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					// Cancelling a ValueAnimator also calls onAnimationEnd, so this stop still
					// goes through EndTask via the listener added in startUpdateAnimation.
					if (killAnimations || !FreeCell.blocked) {
						animation.cancel();
					}
					else {
						if (animType == AnimationType.BOUNCING_BALLS) {
							doBouncingBallsUpdate((Float)animation.getAnimatedValue());
						}
						else if (animType == AnimationType.GEARS) {
							doGearsUpdate((Float)animation.getAnimatedValue());
						}
	
						// Stored after the update so the next frame's delta is the change since
						// this frame.
						lastFrameT = (Float)animation.getAnimatedValue();
					}
				}
			};
		}
		
		startTime = -1;
	}

	//-------------------------------------------------------------------------
	@Override
	public void start() {
		super.start();
		
		// For all platforms, randomly select between animations that don't require SDK 11
		
		if (Build.VERSION.SDK_INT < 11) {
			// Limits the pick to the all-platform entries at the start of the enum.
			animType = AnimationType.values()[RandomUtil.randIntInRange(0, AnimationType.BEGIN_SDK_11_AND_ABOVE_ONLY.ordinal())];
		}
		else {
			// for API level 11 and above, randomly select any animation, skipping the BEGIN_SDK_11_AND_ABOVE_ONLY marker
			int index = RandomUtil.randIntInRange(0, AnimationType.values().length-1);
			// Indexes at or past the marker shift up by one: 6 becomes BOUNCING_BALLS (7) and 7
			// becomes GEARS (8), so the marker itself is skipped.
			if (index >= AnimationType.BEGIN_SDK_11_AND_ABOVE_ONLY.ordinal()) {
				index++;
			}
			animType = AnimationType.values()[index];
		}
		
		if (animType == AnimationType.BOUNCE_TRAILS) {
			// The trail overlay needs the app instance; without it no trail object is created.
			if (FreeCell.appInstance != null) {
				bounceTrailAnimation = new BounceTrailAnimation();
				teleportToFoundation = true;
			}
		}
		else if (animType == AnimationType.BOUNCING_BALLS) {
			startBouncingBalls();
			teleportToFoundation = true;
		}
		else if (animType == AnimationType.BOUNCE_SEPARATE) {
			startBounceSeparate();
		}
		else if (animType == AnimationType.GEARS) {
			startGears();
			teleportToFoundation = true;
		}
		else if (animType == AnimationType.FLAG) {
			startFlag();
		}
		else if (animType == AnimationType.BLACK_HOLE) {
			startBlackHole();
		}
		else if (animType != AnimationType.INSIDE_CYLINDER && animType != AnimationType.OUTSIDE_CYLINDER) {
			EndTask.run();
		}
		else { // animType == OUTSIDE_CYLINDER or animType == INSIDE_CYLINDER
			
			// Each card gets its own CylinderAnimation. The extra 50 ms keeps the transforms
			// running until EndTask fires at ANIM_TIME.
			for (int i = 0; i < cards.length; i++) {
				CylinderAnimation a = new CylinderAnimation(cards[i]);
				a.setDuration(ANIM_TIME + 50);
				cards[i].startAnimation(a);
			}
			
			teleportToFoundation = true;
			
			handler.postDelayed(EndTask, ANIM_TIME);
		}
	}

	//-------------------------------------------------------------------------
	// Private methods
	//-------------------------------------------------------------------------
	private void startUpdateAnimation() {
		// Linear 0→1 over ANIM_TIME, so the animated value equals the elapsed fraction: 2 s in
		// gives 0.25.
		ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
		animator.setDuration(ANIM_TIME);
		animator.setInterpolator(new LinearInterpolator());
		animator.addUpdateListener(animatorUpdateListener);
		
		// Runs EndTask on normal completion and after the cancel in the update listener.
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator a) {
				EndTask.run();
			}
		});
		
		animator.start();
	}
	
	private void scheduleTaskUpdate(Runnable task) {
		scheduleTaskUpdate(task, ANIM_TIME);
	}
	
	private void scheduleTaskUpdate(Runnable task, long animTime) {
		// Default frame interval is 15 ms.
		scheduleTaskUpdate(task, 15, animTime);
	}
	
	/**
	 * Reposts task every interval ms while less than animTime has passed since startTime, then
	 * runs EndTask instead, which ends the task chain. The first call fixes startTime. If
	 * killAnimations is set, it returns without posting or ending.
	 */
	private void scheduleTaskUpdate(Runnable task, int interval, long animTime) {
		if (killAnimations) return;
		
		if (startTime < 0) {
			startTime = SystemClock.uptimeMillis();
		}
		
		if(SystemClock.uptimeMillis() - startTime < animTime) {
			handler.postDelayed(task, interval);
		}
		else {
			EndTask.run();
		}
	}
	
	// Moves the specified point towards the destination point
	private boolean moveTowards(PointF point, float destX, float destY, float dist)
	{
		// Example: point (0,0), destination (30,40), dist 10 gives len 50, so the point moves to
		// (6,8) and false is returned. When len is 0, dist >= len holds, so the method snaps and
		// never divides by zero.
		float len = PointF.length(destX - point.x, destY - point.y);
		
		boolean reached;
		
		if (dist >= len)
		{
			point.set(destX, destY);
			reached = true;
		}
		else
		{
			point.offset((destX - point.x) * dist / len, (destY - point.y) * dist / len);
			reached = false;
		}
		
		return reached;
	}
	
	// Bouncing balls methods
	private void startBouncingBalls() {
		ballRadius = cardHeight * BALL_RADIUS;
		
		// Ball i takes foundation 3 − i, so foundation 3 forms and launches first.
		bouncingBalls = new BouncingBall[4];
		for (int i = 0; i < 4; i++) {
			bouncingBalls[i] = new BouncingBall();
			bouncingBalls[i].foundation = foundations[3-i];
			bouncingBalls[i].x = bouncingBalls[i].foundation.x;
			bouncingBalls[i].y = bouncingBalls[i].foundation.y;
			
			// Raises this foundation's cards so the ball draws above the other cards.
			for (Card c : bouncingBalls[i].foundation.cards) {
				c.bringToFront();
			}
		}
		
		startUpdateAnimation();
	}
	
	/**
	 * Lays a foundation's cards on a circle of ballRadius whose top is at the card's origin. Angle
	 * 0 maps to −π/2, which is the top. While forming, t scales each card's angle: at t = 0.5 the
	 * rank-13 card is at angle 0.5, giving rads π/2, so it sits at (0, 2·ballRadius), the bottom.
	 * Once moving, rotationVel·t is added to spin the whole ring.
	 */
	private void formBouncingBall(BouncingBall ball, float t) {		
		if (ball == null) return;
		
		if (ball.foundation == null) return;
		
		if (ball.foundation.cards == null) return;
		
		for (Card card : ball.foundation.cards) {
			float currAngle;
			if (!ball.moving) {
				currAngle = ((float)card.getRank() / 13f) * t;
			}
			else {
				currAngle = ((float)card.getRank() / 13f) + ball.rotationVel * t;
			}
			
			final double rads = 2.0f * currAngle * Math.PI - Math.PI / 2.0f;
			float xPos = (float)(ballRadius * Math.cos(rads));
			float yPos = (float)(ballRadius * Math.sin(rads)) + ballRadius;
			
			card.setTranslationX(xPos);
			card.setTranslationY(yPos);
			// Each card is turned by its own angle on the circle.
			card.setRotation(360f * currAngle);
		}
	}
	
	private void doBouncingBallsUpdate(float t) {
		
		// Number of balls whose formation window has passed. At t = 0.2 this is 2 (0.2 / 0.075 =
		// 2.67), so balls 0 and 1 are released and ball 2 is (0.2 % 0.075) / 0.075 ≈ 0.67 formed.
		int ballIndex = (int)(t / FORM_BALL_TIME);
		
		for (int i = 0; i < ballIndex && i < 4; i++) {
			if (!bouncingBalls[i].moving) {
				// Completes the circle before release, so a frame that skipped past the window
				// does not leave a partial ring.
				formBouncingBall(bouncingBalls[i], 1.0f);
				bouncingBalls[i].moving = true;
				bouncingBalls[i].xVel = RandomUtil.randFloatInRange(dispWidth*2.0f, dispWidth*4.0f);
				// Vertical launch speed is set only in landscape; in portrait the ball starts with
				// yVel 0. A foundation at y = 0 launches at −5 display heights per animation, and
				// lower foundations launch faster.
				if (dispWidth > dispHeight) {
					bouncingBalls[i].yVel = -dispHeight * (5.0f + 13.0f * ((float)bouncingBalls[i].foundation.y / (float)dispHeight));
				}
				bouncingBalls[i].rotationVel = RandomUtil.randFloatInRange(0.25f, 2.5f);
			}
		}
		
		// Guards the index once all four balls are released.
		if (ballIndex < 4) {
			formBouncingBall(bouncingBalls[ballIndex], (t % FORM_BALL_TIME) / FORM_BALL_TIME);
		}
		
		// Fraction of the animation since the last frame; a 16 ms frame gives 0.002.
		float delta = t - lastFrameT;
		
		for (BouncingBall ball : bouncingBalls) {
			if (ball.moving) {
				float gravAccel = BALL_GRAVITY * smallerScreenDimension * delta;
				ball.yVel += gravAccel;
				
				if (t < FALL_THROUGH_FLOOR_AFTER) {
					// The floor test uses the ball's full diameter plus a card height. It flips
					// only downward motion, so a ball still below the floor is not reversed again
					// on the next frame.
					if (ball.y + ballRadius*2 + cardHeight > dispHeight && ball.yVel > 0.0f) {
						ball.yVel = -ball.yVel * BALL_BOUNCE_ENERGY_LOSS;
					}
				}
				else {
					// fall through floor
					ball.yVel += gravAccel;
				}
				
				if ((ball.x - ballRadius < 0.0f && ball.xVel < 0.0f) || (ball.x + ballRadius + cardWidth > dispWidth && ball.xVel > 0.0f)) {
					ball.xVel = -ball.xVel;
				}
				
				ball.x += ball.xVel * delta;
				ball.y += ball.yVel * delta;
				
				// Stops repositioning once the ball is more than a card height below the screen.
				if (ball.y - cardHeight <= dispHeight && ball.foundation != null && ball.foundation.cards != null) {
					for (Card c : ball.foundation.cards) {
			            c.setLocation((int)ball.x, (int)ball.y);
			    	}
				}
				
				// Rotation is driven by elapsed time, so every moving ball keeps spinning at its
				// own rotationVel.
				formBouncingBall(ball, (t / 1.0f - FORM_BALL_TIME));
			}
		}
	}
	
	// Gears methods
	private void startGears() {
		// Four gears of diameter 2r span 4r, the full smaller dimension, in a 2×2 grid centred on
		// screen: gear 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
		gearRadius = smallerScreenDimension / 4;
		float gearX = dispWidth / 2 - gearRadius;
		float gearY = dispHeight / 2 - gearRadius;
		
		gears = new Gear[4];
		for (int i = 0; i < 4; i++) {
			gears[i] = new Gear();
			gears[i].foundation = foundations[i];
			gears[i].x = i % 2 == 0 ? gearX : gearRadius*2.0f + gearX;
			gears[i].y = i < 2 ? gearY : gearRadius*2.0f + gearY;
			
			if (dispWidth > dispHeight) {
				gears[i].y -= dispHeight * 0.01f;
			}
			
			// Gears 1 and 2 turn the other way, so each gear turns opposite to its horizontal and
			// vertical neighbours.
			gears[i].reverseRotate = (i == 1 || i == 2) ? true : false;
			
			for (Card c : gears[i].foundation.cards) {
				c.bringToFront();
			}
		}
		
		startUpdateAnimation();
	}
	
	private void doGearsUpdate(float t) {
		float delta = t - lastFrameT;
		
		int cardIndex = 0;
		
		boolean forming = false;
		
		// While forming, t is rescaled to 0..1 over the formation window. Afterwards it counts
		// from the window's end, and t + GEAR_FORM_TIME recovers the absolute fraction.
		if (t < GEAR_FORM_TIME) {
			forming = true;
			t /= GEAR_FORM_TIME;
		}
		else {
			t -= GEAR_FORM_TIME;
		}
		
		for (int i = 0; i < 4; i++) {
			Gear gear = gears[i];
			// A missing gear or card list stops the loop, so later gears are not updated.
			if (gear == null) break;
			if (gear.foundation == null) break;
			if (gear.foundation.cards == null) break;
				
			// Exit directions: gear 0 up, 1 right, 2 left, 3 down.
			if (!forming && t + GEAR_FORM_TIME > GEAR_LEAVE_TIME) {
				if (i == 0) {
					gear.y -= dispHeight * GEAR_LEAVE_SPEED * delta;
				}
				else if (i == 1) {
					gear.x += dispWidth * GEAR_LEAVE_SPEED * delta;
				}
				else if (i == 2) {
					gear.x -= dispWidth * GEAR_LEAVE_SPEED * delta;
				}
				else if (i == 3) {
					gear.y += dispHeight * GEAR_LEAVE_SPEED * delta;
				}
			}
			
			for (Card card : gear.foundation.cards) {
				float currAngle = ((float)card.getRank() / 13f);
				if (!forming) {
					currAngle += (gear.reverseRotate ? -1.0f : 1.0f) * GEAR_ROTATION_SPEED * t;
				}
				
				final double rads = 2.0f * currAngle * Math.PI - Math.PI / 2.0f;
				// The ring radius is reduced by half a card height and then by 0.93 so cards stay
				// inside the gear. Subtracting half a card size centres each card on its point.
				float xPos = (float)((gearRadius - cardHeight / 2) * Math.cos(rads) * 0.93f) - cardWidth / 2;
				float yPos = (float)((gearRadius - cardHeight / 2) * Math.sin(rads) * 0.93f) - cardHeight / 2;
				
				float cardT;
				if (forming) {
					// cardIndex runs across all gears to stagger the 52 cards. At t = 0.5, card 0
					// gets (0.65 − 0) × 3, clamped to 1, while card 26 gets (0.65 − 0.5) × 3 =
					// 0.45.
					cardT = Math.max(Math.min((t * 1.3f - (float)cardIndex / 52.0f) * GEAR_FORM_CARD_SPEED, 1.0f),0.0f);
				}
				else {
					cardT = 1.0f;
				}
				card.setTranslationX(xPos * cardT);
				card.setTranslationY(yPos * cardT);
				
				// Slides the card from its foundation to the gear position in proportion to cardT.
				card.setLocation(
						(int)(gear.foundation.x + (gear.x - gear.foundation.x) * (cardT)),
						(int)(gear.foundation.y + (gear.y - gear.foundation.y) * (cardT))
					);
				
				// Maps angles above half a turn to negative ones, so 0.75 becomes −0.25. The card
				// then eases through −90° instead of 270° while forming and ends at the same
				// orientation.
				if (currAngle > 0.5f) {
					currAngle -= 1.0f;
				}
				
				card.setRotation(360f * currAngle * cardT);
				
				cardIndex++;
			}
		}
	}
	
	// Bounce Separate methods
	private final float SCREEN_SIZE_FACTOR = smallerScreenDimension / 1080.0f;
	/**
	 * Velocity spans are scaled from a 1080-pixel reference; a 540-pixel smaller dimension gives
	 * factor 0.5 and an X span of 7500. Field initialisers run after the base constructor, so they
	 * use the screen size known at construction.
	 */
	private final float X_RAND_VEL_SPAN = 15000.0f * SCREEN_SIZE_FACTOR;
	private final float Y_RAND_VEL_SPAN = 20000.0f * SCREEN_SIZE_FACTOR;
	private final float GRAVITY = 200000.0f * (dispHeight / 1080.0f);
	
	private class BounceSeparateCard {
		Card card;
		float x, y;
		float xVel, yVel;
		float energyLoss;
	}
	
	private void startBounceSeparate() {
		bsCards = new BounceSeparateCard[cards.length];
		for (int i = 0; i < bsCards.length; i++) {
			bsCards[i] = new BounceSeparateCard();
			bsCards[i].card = cards[i];
			bsCards[i].x = cards[i].getCardX();
			bsCards[i].y = cards[i].getCardY();
			// Fraction of vertical speed kept per bounce: rank 13 gives 0.75 and rank 1 about
			// 0.95, so low cards keep bouncing longer.
			bsCards[i].energyLoss = 0.75f + (1.0f - (float)cards[i].getRank() / 13.0f) * 0.22f;
			
			// Horizontal speed is uniform in [−span/2, span/2).
			bsCards[i].xVel = (float)(Math.random() * X_RAND_VEL_SPAN - X_RAND_VEL_SPAN / 2.0f);
			
			if (dispWidth < dispHeight) {
				// In portrait, vertical speed lies in [−2/3·span, 1/3·span). In landscape it lies
				// in [−span, −span/2), always upward.
				bsCards[i].yVel = (float)(Math.random() * Y_RAND_VEL_SPAN - Y_RAND_VEL_SPAN * 2.0f / 3.0f);
			}
			else {
				bsCards[i].yVel = -(float)(Math.random() * Y_RAND_VEL_SPAN / 2.0f) - Y_RAND_VEL_SPAN / 2.0f;
			}
		}
		
		scheduleTaskUpdate(BounceSeparateUpdateTask);
		// Must follow scheduleTaskUpdate, which sets startTime on its first call.
		lastFrameTime = startTime;
	}
	
	private Runnable BounceSeparateUpdateTask = new Runnable() {
		@Override
		public void run() {			
			long currTime = SystemClock.uptimeMillis();
			// Fraction of ANIM_TIME since the last frame, so velocities and GRAVITY are in pixels
			// per 8-second run.
			float delta = (float)(currTime - lastFrameTime) / ANIM_TIME;
			lastFrameTime = currTime;
			
			for (BounceSeparateCard card : bsCards) {
				card.x += card.xVel * delta;
				card.y += card.yVel * delta;
				card.yVel += GRAVITY * delta;
				
				// Walls reverse speed only when it points outward, so a card past an edge does not
				// flip every frame.
				if ((card.x < 0.0f && card.xVel < 0.0f) || (card.x + cardWidth > dispWidth && card.xVel >= 0.0f)) {
					card.xVel = -card.xVel;
				}
				
				if (card.y + cardHeight > dispHeight && card.yVel >= 0.0f) {
					card.yVel = -card.yVel * card.energyLoss;
				}
				
				card.card.setLocation((int)card.x, (int)card.y);;
			}
			
			scheduleTaskUpdate(BounceSeparateUpdateTask);
		}
	};
	
	// Flag animation methods
	private void startFlag() {
		// Holds the cards that have started moving. Once all 52 are in it, the delay test is
		// skipped.
		flagLeavingCards = new HashSet<Card>();
		scheduleTaskUpdate(FlagUpdateTask);
	}
	
	private Runnable FlagUpdateTask = new Runnable() {
		@Override
		public void run() {
			float t = (SystemClock.uptimeMillis() - startTime) / (float)ANIM_TIME;
			
			for (int i = 0; i < 4; i++) {
				// Walks each foundation from top to bottom.
				for (int j = foundations[i].size()-1; j >= 0; j--) {
					Card card = foundations[i].get(j);
					
					// only animate the card leaving if we haven't reached the end yet
					if (flagLeavingCards.size() < 52) {
						// Same leave order as RANK_LEAVE_INTERVAL describes: by foundation from 3
						// down to 0, and by rank from 13 down to 1.
						if (t < (13 - card.getRank() + (3-i) * 13) * RANK_LEAVE_INTERVAL) {
							continue;
						}
						else {
							if (!flagLeavingCards.contains(card)) {
								flagLeavingCards.add(card);
								card.bringToFront();
							}
						}
					}
					
					// Rank 13 goes to x = 0 and rank 1 to dispWidth − cardWidth, spaced evenly
					// across 13 columns.
					float x = (float)(13 - card.getRank()) * (float)(dispWidth - cardWidth) / 12f;
					// One row per foundation: foundation 0 sits two card heights above centre, and
					// foundation 3 one card height below.
					float y = dispHeight/2.0f + cardHeight*(i-2);
					
					double xOffset = (float)(13 - card.getRank()) / 13f * FLAG_WAVELENGTH;
					
					// The wave travels with t. Its amplitude is 0.4 card heights and its phase
					// depends on the card's column.
					y += Math.sin(FLAG_SPEED * t + xOffset) * cardHeight * FLAG_Y_RANGE;
					
					PointF point = new PointF(card.getCardX(), card.getCardY());
					// Steps at most 2.3% of the larger dimension per frame, so cards glide in and
					// then follow the moving wave.
					moveTowards(point, x, y, largerScreenDimension * FLAG_CARD_MOVE_SPEED);
					card.setLocation((int)point.x, (int)point.y);
				}
			}
			
			scheduleTaskUpdate(FlagUpdateTask);
		}
	};
	
	// Black hole methods
	private class BlackHoleCard {
		Card card;
		float leaveTime;
		float startRadius;
		float radius;
		float angle;
		boolean rotationStarted;
	}

	private void startBlackHole() {
		blackHoleCards = new BlackHoleCard[52];
		
		int index = 0;
		for (int i = 0; i < 4; i++) {
			for (int j = foundations[i].size()-1; j >= 0; j--) {
				BlackHoleCard c = new BlackHoleCard();
				c.card = foundations[i].get(j);
				
				// Same leave order as the flag but with a 0.005 step, so the last card leaves at
				// 51 × 0.005 = 0.255, about 2 s.
				c.leaveTime = (13 - c.card.getRank() + (3-i) * 13) * BLACK_HOLE_LEAVE_INTERVAL;
				// Start radius lies between 0.3 and 0.8 of the smaller dimension.
				c.startRadius = (float)smallerScreenDimension * (float)(0.3f + Math.random() * 0.5);
				c.radius = c.startRadius;
				
				// The orbit starts right of centre in portrait and above centre in landscape.
				c.angle = (float)(dispWidth < dispHeight ? 0 : -Math.PI / 2);
				
				blackHoleCards[index++] = c;
			}
		}
		
		scheduleTaskUpdate(BlackHoleUpdateTask);
		lastFrameTime = startTime;
	}
	
	private Runnable BlackHoleUpdateTask = new Runnable() {
		@Override
		public void run() {			
			long currTime = SystemClock.uptimeMillis();
			// Seconds since the last frame.
			float delta = (float)(currTime - lastFrameTime) / 1000;
			lastFrameTime = currTime;
			
			float t = (currTime - startTime) / (float)ANIM_TIME;
			
			float centerX = dispWidth / 2.0f;
			float centerY = dispHeight / 2.0f;
			
			for (BlackHoleCard c : blackHoleCards) {
				if (t < c.leaveTime) continue;
				
				// The orbit point uses the radius from before this frame's shrink.
				float currX = (float)(centerX + Math.cos(c.angle) * c.radius - cardWidth/2.0f);
				float currY = (float)(centerY + Math.sin(c.angle) * c.radius - cardHeight/2.0f);
				
				// The radius shrinks linearly to zero at t = 1; at t = 0.5 it is half the start
				// radius.
				c.radius = c.startRadius - c.startRadius * t;
				
				if (!c.rotationStarted) {
					
					PointF point = new PointF(c.card.getCardX(), c.card.getCardY());
					// The card flies toward its moving orbit point. Once it arrives, it switches
					// to orbiting, and only then does its angle advance.
					if (moveTowards(point, currX, currY, largerScreenDimension * BLACK_HOLE_CARD_MOVE_SPEED)) {
						c.rotationStarted = true;
					}
					currX = point.x;
					currY = point.y;
				}
				else {
					c.angle += BLACK_HOLE_ROTATION_SPEED * delta;
				}
				
				c.card.setLocation((int)currX, (int)currY);
			}
			
			scheduleTaskUpdate(BlackHoleUpdateTask);
		}
	};
	
	// Spins the cards around a cylinder, one ring per suit
	private class CylinderAnimation extends Animation {

		private Camera camera;
		private Card card;
		private boolean outside;

		/**
		 * A null card leaves every field null.
		 */
		public CylinderAnimation(Card card) {
			
			if (card != null) {
				this.card = card;
				camera = new Camera();
				// The card is placed at the origin because the matrix adds the centring
				// translation.
				card.setLocation(0, 0);
				
				outside = animType == AnimationType.OUTSIDE_CYLINDER ? true : false;
			}
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			
			if (killAnimations) {
				card.clearAnimation();
				t.getMatrix().reset();
			}
			else {
			    camera.save();
			    t.setTransformationType(Transformation.TYPE_MATRIX);
			    
			    // Rank sets the start angle in 13ths of a turn. The constants are 360·12/13 and
			    // 360/13 and add up to 360, so each card turns exactly once: rank 13 goes from
			    // about 27.7° to about 387.7°.
			    float r = 360.0f * ((float)(13-card.getRank())/13.0f) + 332.30768f * interpolatedTime + 27.692308f;

			    // The outside ring hides cards over a wider arc, 14° more on each side.
			    final float ANGLE_OFFSET = outside ? 14.0f : 0.0f;
			    
			    float cameraZ = 0.0f;
			    if (outside && dispWidth < dispHeight) {
			    	cameraZ = -100.0f;
			    }
			    else if (!outside) {
			    	cameraZ = -425.0f;
			    }
			    
			    // The camera is pushed back by cameraZ, rotated by r, and then offset 134 along z,
			    // so the card orbits a ring. The sign flips between the outside and inside views.
			    camera.translate(0.0f, 0.0f, cameraZ);
			    camera.rotateY(outside ? -r : r);
			    camera.translate(-32.5f, 0.0f, outside ? -134.0f : 134.0f);
			    
			    // r never exceeds about 387.7, so one subtraction brings it into the 0..360 range
			    // for the hide test.
			    if (r > 360) {
			    	 r -= 360;
			    }
			    
			    boolean hideCard = false;
			    
			    // Cards on the far half of the ring, between 90° and 270°, are hidden.
			    if (r > 90.0f-ANGLE_OFFSET && r < 270.0f+ANGLE_OFFSET) {
			    	hideCard = true;
			    }
			    
			    Matrix m = t.getMatrix();
			    camera.getMatrix(m);

			    // Normalises to a 65-pixel card width so the camera distances give the same look
			    // at any card size.
			    final float cardScale = 65f/cardWidth;
			    
			    m.preScale(cardScale, cardScale);
			    // Offsets each suit vertically into its own ring: suit 1 at −2 card heights, suit
			    // 4 at +1.
			    m.preTranslate(0f, cardHeight*(card.getSuit()-1) - cardHeight*2);
			    m.postScale(1f/cardScale, 1f/cardScale);
			    
			    if (!hideCard) {
			    	m.postTranslate(dispWidth/2f, dispHeight/2f);
			    }
			    else {
			    	// Hidden cards are moved far off screen rather than made invisible.
			    	m.postTranslate(-99999, -99999);
			    }
			    camera.restore();
			}
		}
	}
	
	private class Gear {
		private FoundationStack foundation;
		private boolean reverseRotate;
		private float x;
		private float y;
	}
	
	private class BouncingBall {
		FoundationStack foundation;
		float rotationVel;
		float x, y;
		float xVel, yVel;
		/**
		 * Stays false until doBouncingBallsUpdate releases the ball.
		 */
		boolean moving = false;
	}
	
	@Override
	protected void scheduleCleanup() {
		
		// The flag is cleared by cardCleanupTask when it finishes.
		cleanupScheduled = true;

        handler.postDelayed(cardCleanupTask, CLEAN_UP_TASK_DELAY);
	}
	
	protected Runnable cardCleanupTask = new Runnable() {
		@Override
		public void run () {
			
			if (bounceTrailAnimation != null) {
				bounceTrailAnimation.cleanup();
			}
			
			// The rotation, scale and translation properties exist only from API 11, so older
			// devices skip the reset.
			if (cards != null && Build.VERSION.SDK_INT >= 11) {
				for (Card c : cards) {
					if (c != null) {
						c.setRotation(0);
						
						c.setScaleX(1);
						c.setScaleY(1);
						
						c.setRotationX(0);			
						c.setRotationY(0);
						
						c.setTranslationX(0);
						c.setTranslationY(0);
					}
				}
			}
			cleanupScheduled = false;
		}
	};
	
	/**
	 * Draws each released card's face into a full-screen bitmap that draw never clears, so earlier
	 * positions remain as trails. An overlay view displays the bitmap.
	 */
	private class BounceTrailAnimation {
		// Constants
		private final float SCREEN_SIZE_FACTOR = smallerScreenDimension / 1080.0f;
		/**
		 * One card is released every 8000 / 52 = 153 ms.
		 */
		private final int SEND_INTERVAL = ANIM_TIME / 52;
		private final float GRAVITY = 4000.0f * SCREEN_SIZE_FACTOR;
		private final float BOUNCE_ENERGY_VERT = 0.65f;
		private final float BOUNCE_ENERGY_HORIZ = 0.8f;
		/**
		 * 8000 × 1375 / 1000 = 11000 ms, which lets the last cards finish bouncing.
		 */
		private final long TRAIL_ANIM_TIME = ANIM_TIME * 1375 / 1000;
		
		// Canvas for trails
		private Canvas drawCanvas;
		private Bitmap drawBitmap;
		private View overlayView;
		
		private CardInfo[] cardInfos;
		private float bounceEnergy;
		
		// class to hold trail info for each card
		private class CardInfo
		{
			Bitmap bitmap;
			float x, y;
			float xVel, yVel;
			boolean hasLeft;
			
			public CardInfo(Card c)
			{
				bitmap = c.getFront();
				hasLeft = false;
				x = c.getCardX();
				y = c.getCardY();
				
				if (dispWidth < dispHeight) {
					// Portrait cards drift left slowly with random vertical speed in ±1000.
					// Landscape cards move left faster and start upward at 500 to 1500, all scaled
					// to screen size.
					xVel = -300.0f * SCREEN_SIZE_FACTOR;
					yVel = (float)(Math.random() * 2000.0 - 1000.0) * SCREEN_SIZE_FACTOR;
				}
				else {
					xVel = -800.0f * SCREEN_SIZE_FACTOR;
					yVel = (float)(Math.random() * -1000.0 - 500.0) * SCREEN_SIZE_FACTOR;
				}
			}
		}
		
		// Task to update trails
		private Runnable BounceTrailsUpdateTask = new Runnable() {
			@Override
			public void run() {
				update();
				draw(drawCanvas);
				overlayView.invalidate();
				// Ten-millisecond frames until TRAIL_ANIM_TIME has passed.
				scheduleTaskUpdate(BounceTrailsUpdateTask, 10, TRAIL_ANIM_TIME);
			}
		};
		
		//=====================================================================
		public BounceTrailAnimation() {
			try {
				// Note that this code path occurs only when FreeCell.appInstance is not null
				if (FreeCell.appInstance != null && FreeCell.mwview != null) {
					cardInfos = new CardInfo[52];
					
					for(int i = 0; i < 52; i++) {
						FoundationStack foundation = foundations[i%4];
						// Interleaves the foundations: entries 0–3 are the top cards of
						// foundations 0–3, and entries 4–7 are the cards just below them.
						cardInfos[i] = new CardInfo(foundation.get(foundation.size()-1-(i/4)));
					}
					
					// Portrait and landscape use different bounce energies
					bounceEnergy = (dispWidth <= dispHeight) ? BOUNCE_ENERGY_VERT : BOUNCE_ENERGY_HORIZ;
					
					// Set up canvas for drawing trails
	                drawBitmap = Bitmap.createBitmap(FreeCell.getWidth(), FreeCell.getHeight(), Bitmap.Config.ARGB_8888);
	                drawCanvas = new Canvas();
	                drawCanvas.setBitmap(drawBitmap);
	                
	                // Create a view to draw on top of all other views
	                overlayView = new View(FreeCell.appInstance);
	                overlayView.setBackgroundDrawable(new BitmapDrawable(drawBitmap));
	                // The −1 width and height mean MATCH_PARENT, so the overlay covers the whole
	                // screen from (0,0).
	                SFLApp.getMainViewGroup().addView(overlayView, new AbsoluteLayout.LayoutParams(-1,-1,0,0));
	                
	                scheduleTaskUpdate(BounceTrailsUpdateTask, TRAIL_ANIM_TIME);
	                lastFrameTime = startTime;
				}
			}
			catch (Throwable e) {
				EndTask.run();
				Log.i("WinAnimMisc", "Exception in BounceTrailAnimation.init()");
			}
		}
		
		//=====================================================================
		// This should be called periodically, e.g. every frame
		//=====================================================================
		public void update() {
			long currTime = SystemClock.uptimeMillis();
			
			boolean sendAnotherCard = false;
			// True when a multiple of SEND_INTERVAL was crossed since the last frame. The elapsed
			// remainder wraps: at 300 ms it is 147 and at 310 ms it is 4, and 147 > 4, so a card
			// is sent.
			if ((lastFrameTime - startTime) % SEND_INTERVAL > (currTime - startTime) % SEND_INTERVAL) {
				sendAnotherCard = true;
			}
			
			float delta = (float)(currTime - lastFrameTime) / 1000;
			lastFrameTime = currTime;
			
			for (int i = 0; i < cardInfos.length; i++) {
				// Releases only the first card not yet sent, so at most one card leaves per frame.
				if (!cardInfos[i].hasLeft && sendAnotherCard) {
					sendAnotherCard = false;
					cardInfos[i].hasLeft = true;
				}
				
				if (cardInfos[i].hasLeft) {			
					cardInfos[i].yVel += GRAVITY * delta;
					cardInfos[i].x += cardInfos[i].xVel * delta;
					cardInfos[i].y += cardInfos[i].yVel * delta;
					
					if (cardInfos[i].y + cardHeight > dispHeight && cardInfos[i].yVel > 0.0f) {
						cardInfos[i].yVel = -cardInfos[i].yVel * bounceEnergy;
						// Clamps the card to the floor so it cannot sink further between frames.
						cardInfos[i].y = dispHeight - cardHeight;
					}
				}
			}
		}
		
		//=====================================================================
		// This should be called periodically, e.g. every frame
		//=====================================================================
		public void draw(Canvas canvas) {
			for (CardInfo cardInfo : cardInfos) {
				// Only cards horizontally on screen are drawn.
				if (cardInfo.hasLeft && cardInfo.x > -cardWidth && cardInfo.x < dispWidth) {
					canvas.drawBitmap(cardInfo.bitmap, Math.round(cardInfo.x), Math.round(cardInfo.y), null);
				}
			}
		}
		
		public void cleanup() {
			try {
				// Removes the overlay and frees its bitmap; errors are logged rather than thrown.
				SFLApp.getMainViewGroup().removeView(overlayView);
				
				if (drawBitmap != null) {
					drawBitmap.recycle();
					drawBitmap = null;
				}
			}
			catch (Throwable t) {
				Log.e("WinAnimMisc", "Exception", t);
			}
		}
	}
}
