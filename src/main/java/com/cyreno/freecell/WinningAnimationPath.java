/*
 * The default win animation. The constructor randomly picks animNum: a random scatter, ZigZag,
 * FigureEight or one entry of interestingCirclePaths. In scatter mode every foundation card flies
 * to a random spot, and animationFinished counts completions to start the second and third rounds
 * and then PathEndTask. In path modes start builds a ring of points around the screen centre. The
 * first WinTask pass puts cards on successive points; later passes move one card per foundation,
 * pathSkip points ahead. PathEndTask calls restoreUI after 4000 ms.
 */
package com.cyreno.freecell;

import android.graphics.Point;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Random;

public class WinningAnimationPath extends WinningAnimation implements AnimationManager.AnimationListener {

	public static final int WIN_ANIM_MOVE_TIME = 300;

	// debug
	static boolean Debug=false;
	static boolean DebugAllAnimations=false;
	static boolean DebugMakeToast=false;
	static int DebugAnimNum=0;
	static Point DebugInterestingCircleLengthSkipPoint;

	/**
	 * Ordinals 0 to 2 are the fixed modes; the ordinal of the last constant is where
	 * interestingCirclePaths indexes begin, so it must stay last.
	 */
	public enum Animation {Random, ZigZag, FigureEight, InterestingPath_MUST_BE_LAST, }
	
	/**
	 * Each point's x is the number of ring points and y the step per move. For example, (5, 2)
	 * visits points 0, 2, 4, 1, 3.
	 */
	static ArrayList<Point> interestingCirclePaths = new ArrayList<Point>();
	static {
		interestingCirclePaths.add(new Point(3, 1));
		interestingCirclePaths.add(new Point(3, 2));
		interestingCirclePaths.add(new Point(4, 1));
		interestingCirclePaths.add(new Point(4, 2));
		interestingCirclePaths.add(new Point(4, 3));
		interestingCirclePaths.add(new Point(5, 1));
		interestingCirclePaths.add(new Point(5, 2));
		interestingCirclePaths.add(new Point(5, 3));
		interestingCirclePaths.add(new Point(5, 4));
		interestingCirclePaths.add(new Point(6, 1));
		interestingCirclePaths.add(new Point(6, 2));
		interestingCirclePaths.add(new Point(6, 3));
		interestingCirclePaths.add(new Point(6, 4));
		interestingCirclePaths.add(new Point(6, 5));
		interestingCirclePaths.add(new Point(12, 1));
		interestingCirclePaths.add(new Point(12, 6));
		interestingCirclePaths.add(new Point(12, 11));
		interestingCirclePaths.add(new Point(13, 7));
		interestingCirclePaths.add(new Point(13, 8));
		interestingCirclePaths.add(new Point(15, 4));
		interestingCirclePaths.add(new Point(15, 10));
		interestingCirclePaths.add(new Point(17, 2));
		interestingCirclePaths.add(new Point(17, 4));
		interestingCirclePaths.add(new Point(17, 5));
		interestingCirclePaths.add(new Point(19, 4));
		interestingCirclePaths.add(new Point(19, 15));
		interestingCirclePaths.add(new Point(20, 14));
		interestingCirclePaths.add(new Point(20, 6));
		interestingCirclePaths.add(new Point(26, 4));
		interestingCirclePaths.add(new Point(26, 5));
		interestingCirclePaths.add(new Point(26, 8));
		interestingCirclePaths.add(new Point(26, 11));
		interestingCirclePaths.add(new Point(26, 13));
		interestingCirclePaths.add(new Point(26, 18));
		interestingCirclePaths.add(new Point(39, 4));
		interestingCirclePaths.add(new Point(39, 5));
		interestingCirclePaths.add(new Point(39, 9));
		interestingCirclePaths.add(new Point(39, 12));
		interestingCirclePaths.add(new Point(39, 15));
		interestingCirclePaths.add(new Point(39, 18));
		interestingCirclePaths.add(new Point(39, 24));
		interestingCirclePaths.add(new Point(39, 28));
		interestingCirclePaths.add(new Point(52, 4));
		interestingCirclePaths.add(new Point(52, 7));
		interestingCirclePaths.add(new Point(52, 8));
		interestingCirclePaths.add(new Point(52, 14));
		interestingCirclePaths.add(new Point(52, 16));
		interestingCirclePaths.add(new Point(52, 20));
		interestingCirclePaths.add(new Point(52, 25));
		interestingCirclePaths.add(new Point(52, 39));
		interestingCirclePaths.add(new Point(52, 47));
		interestingCirclePaths.add(new Point(367, 67));
		interestingCirclePaths.add(new Point(500, 300));
		interestingCirclePaths.add(new Point(1000, 300));
		interestingCirclePaths.add(new Point(1000, 650));
	}
	
	int pathSkip=1;
	Point[] path;
	int[] customPathSkip;
	int cardCount;
	Random rand = new Random();
	/**
	 * 3 fixed modes plus 55 list entries gives 58 choices.
	 */
	int animCount = Animation.InterestingPath_MUST_BE_LAST.ordinal() + interestingCirclePaths.size();
	int animNum;
	boolean firstMove;
	private static final int RANDOM_PAUSE_LENGTH = 400;
	
	public WinningAnimationPath(Card[] cards, FoundationStack[] foundations) {
		super(cards, foundations);
		
		// debug
		if (Debug) {
			if (DebugAllAnimations) {
				animNum = 0;
			}
			else if (DebugAnimNum > -1) {
				animNum = DebugAnimNum % animCount;
			} else {
				animNum = rand.nextInt(animCount);
			}
		} else {
			animNum = rand.nextInt(animCount);
		}
		
	}

	/**
	 * Removing pending copies first keeps a single animateCards pass queued; the loop carries on
	 * through the posts made in animateCards and animationFinished.
	 */
	private Runnable WinTask = new Runnable() {
		public void run() {
			handler.removeCallbacks(WinTask);
			animateCards();
		}
	};

	/**
	 * In debug-all mode each ending restarts with the next animNum until all have played.
	 */
	protected Runnable PathEndTask = new Runnable() {
		public void run() {
			if (Debug && DebugAllAnimations) {
				animNum++;
				if (animNum < animCount) {
					start();
					return;
				}
			}
			restoreUI();
		}
	};

	private void animateCards()  {
			
		if (foundations == null) return;

		if (animNum == Animation.Random.ordinal()) {
			for (FoundationStack vstack : foundations) {
				ArrayList<Card> vect = vstack.getCards();
				if (vect == null)  continue;
				try {
					for (Card card : vect) {
						// nextInt throws if a card is not smaller than the screen; the catch then
						// ends the pass.
						int x = rand.nextInt(dispWidth-cardWidth);
						int y = rand.nextInt(dispHeight-cardHeight);
						card.notifyWhenAnimateFinish(this);
						card.animateToDest(x, y, WIN_ANIM_MOVE_TIME);
					}
				} catch (Throwable t) {
					return;
				}
			}
		}
		else {
			// counter runs across all foundations, so on the first move card k lands on path[k %
			// path.length].
			int counter = 0;
			for (FoundationStack vstack : foundations) {
				ArrayList<Card> vect = vstack.getCards();
				int cardNum = 0;
				if (vect == null)  continue;
				try {
					for (Card card : vect) {
						
						// cardNum advances only after the first move and wraps at 13, so each
						// later pass picks the card at index cardCount in every foundation.
						boolean doThisCard = (cardNum == cardCount);
						if (!firstMove)
							cardNum = (cardNum+1)%13;
						
						// on the first move every card is placed; afterwards only the card matching cardCount moves
						if (firstMove || doThisCard) {
						
							// restoreUI is synchronized on the same object, so once it clears
							// blocked no new move can start.
							synchronized (this) {
								if  (!FreeCell.blocked) {
									// if animation was cancelled by the user
									return;
								}
								if (!firstMove) {
									if (doThisCard) {
										for (int pathIndex = 0; pathIndex < path.length; pathIndex++) {
											// A card is matched by exact coordinates, so one still
											// in flight is skipped this pass. ZigZag shifts its
											// duplicated corners by one pixel to keep every point
											// distinct.
											if (card.getCardX() == path[pathIndex].x && card.getCardY() == path[pathIndex].y) {
												card.notifyWhenAnimateFinish(this);
												if (customPathSkip != null) {
													int customSkip = customPathSkip[pathIndex];
													// Maps a negative skip into range: with 6 entries,
													// -1 gives (-1 + (0+1)*6) % 6 = 5, one point back.
													pathSkip = (customSkip + (customSkip < 0 ? (Math.abs(customSkip) / customPathSkip.length + 1) * customPathSkip.length : 0)) % customPathSkip.length;
												}
												Point p = path[(pathSkip+pathIndex)%path.length];
												card.animateToDest(p.x, p.y, WIN_ANIM_MOVE_TIME);
												handler.postDelayed(WinTask, 18);
											}
										}
									}
								} else {
									card.notifyWhenAnimateFinish(this);
									Point p = path[counter%path.length];
									card.animateToDest(p.x, p.y, WIN_ANIM_MOVE_TIME);
									counter++;
								}
							}
						}
					}
				} catch (Throwable t) {
					return;
				}
			}
			
			firstMove = false;
			// cardCount cycles 0 to 12 so the next pass moves the next card of each foundation.
			cardCount = (cardCount + 1) % 13;
		}
	}
	
	public void start() {
		super.start();

		if (FreeCell.appInstance == null) return;
		
		cardCount = 0;

		if (animNum == Animation.Random.ordinal()) {
			handler.postDelayed(WinTask, 250);
		} else {
			firstMove = true;
			
			final int BASIC_MULTIBOUNCE_PATH_LENGTH=4;
			android.graphics.Point p;
			int cardDim;

			if (dispWidth > dispHeight)
				cardDim = dispHeight;
			else
				cardDim = dispWidth;

			int h=cardHeight;
			int w=cardWidth;
			
			// Set after super.start has saved the previous value, so restoreUI still brings the
			// original back.
			Card.NbrAnimMoves=FreeCell.appInstance.isHardwareAccelerationEnabled() ? 15 : 10;
			
			// Half the smaller screen side minus half a card keeps the ring on screen. At
			// 1080x1920 with 120-pixel-wide cards the radius is 540-60=480, and center is the
			// top-left of a card centred on screen.
			int radius = cardDim/2 - (dispWidth<dispHeight ? w/2 : h/2);
			Point center = new Point(dispWidth/2-w/2, dispHeight/2-h/2);
			if (animNum == Animation.ZigZag.ordinal()) {
				path = new Point[BASIC_MULTIBOUNCE_PATH_LENGTH + 2];
				// make the basic pattern
				Point[] squarePoints = generateCirclePath(center, radius, BASIC_MULTIBOUNCE_PATH_LENGTH, -Math.PI/4, 2*Math.PI);
				for (int i = 0; i < squarePoints.length; i++) {
					path[i] = squarePoints[i];
				}
				// duplicate two of the corners
				path[BASIC_MULTIBOUNCE_PATH_LENGTH] = new Point(path[BASIC_MULTIBOUNCE_PATH_LENGTH/2].x+1, path[BASIC_MULTIBOUNCE_PATH_LENGTH/2].y);
				path[BASIC_MULTIBOUNCE_PATH_LENGTH+1] = new Point(path[0].x+1, path[0].y);
				customPathSkip = new int[] {2, 3, -1, -3, 1, -2};
			}
			else if (animNum == Animation.FigureEight.ordinal()) { 
				// circular path with custom skips
				path = generateCirclePath(center, radius, 2*BASIC_MULTIBOUNCE_PATH_LENGTH, -Math.PI/2, 2*Math.PI);
				customPathSkip = new int[] {1, BASIC_MULTIBOUNCE_PATH_LENGTH, 1, BASIC_MULTIBOUNCE_PATH_LENGTH, -1, -1, 1, 1};
			}
			else {
				try {
					if (Debug && !DebugAllAnimations && DebugInterestingCircleLengthSkipPoint != null) {
						p = DebugInterestingCircleLengthSkipPoint;
					} else {
						p = interestingCirclePaths.get(animNum - Animation.InterestingPath_MUST_BE_LAST.ordinal());
					}
					path = generateCirclePath(center, radius, p.x, -Math.PI/2, 2*Math.PI);
					customPathSkip = null;
					pathSkip = p.y;
				} catch (Throwable t) {
					restoreUI();
					return;
				}
			}
			
			if (Debug && DebugMakeToast) {
				Toast.makeText(FreeCell.appInstance.getApplicationContext(), "pathLength = " + path.length + ", pathSkip = " + (customPathSkip != null ? "(custom)" : pathSkip), Toast.LENGTH_LONG).show();
			}
			
			try {		
				// Each WinTask run removes the copies still pending.
				for (int i=0; i<13; i++) {
					handler.postDelayed(WinTask, path.length*i+100);
				}

				handler.postDelayed(PathEndTask, 4000);
			} catch (Throwable t) {
				// Do nothing
			}
		}

	}

	
	@Override
	public void animationFinished(Card card) {
		// Scatter mode counts finished moves: 52 and 104 start the second and third rounds, and
		// 156 or more ends the animation.
		if (animNum == Animation.Random.ordinal()) {
			cardCount++;
			if (cardCount >= 52*3)
				handler.postDelayed(PathEndTask, RANDOM_PAUSE_LENGTH);
			else if (cardCount == 52*2)
				handler.postDelayed(WinTask, RANDOM_PAUSE_LENGTH);
			
			if (cardCount == 52)
				handler.postDelayed(WinTask, RANDOM_PAUSE_LENGTH);
		} else {
			handler.postDelayed(WinTask, 50);
		}
	}
		

	private Point[] generateCirclePath(Point center, int radius, int numberOfPoints, double startingAngle, double angleOffset) {
		Point[] returnValue = new Point[numberOfPoints];
		double angle;
		for (int i=0; i<returnValue.length; i++) {
			// Points are spaced angleOffset/n apart from startingAngle and truncated to int. With
			// n=4 from -π/4 the angles are -45°, 45°, 135° and 225°, the corners of a square.
			angle = startingAngle + (angleOffset/returnValue.length)*i;
			returnValue[i] = new Point(center.x + (int)(radius*Math.cos(angle)), center.y + (int)(radius*Math.sin(angle)));
		}
		return returnValue;
	}
}
