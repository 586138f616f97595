package com.cyreno.freecell;
import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.cyreno.sfl.animation.MWViewPropertyAnimator;
import com.cyreno.sfl.animation.MWViewPropertyAnimatorManager;
import com.cyreno.sfl.animation.RandomUtil;
import com.cyreno.tools.OnBoardingManager;

/**
 * Board view for FreeCell: turns touch events into drags, taps and double taps on cards, and runs
 * the foundation celebration effects. Relies on tableaus having 8 stacks and cells and foundations
 * having 4 each.
 */
public class MWView extends View implements MediaPlayer.OnErrorListener, AnimationManager.AnimationListener
{
    private static Toolbar toolbar;
    private ViewGroup main;

    private Drawable redGlowDrawable;
    private Drawable blackGlowDrawable;


    public static int animationsAndSounds = 0;

    public static boolean undoPressed;

    private static boolean solutionPlaying = false;

    public static int celebrationIntensityLevel = 0;

    public static boolean stackMoved;
    public static boolean onBoardingInProgress = false;
    public static boolean onBoardingTapMoveActive = false;

    public static boolean onBoardingDealInProgress = false;
    public static boolean dealing;
    public static boolean useNewSounds;

    private TableauStack[] tableaus;
    private FoundationStack[] foundations;
    private CellStack[] cells;

    private int moved; // number of move events since the touch went down
    private int tolerance; // number of pixels moved before it wont count as a
                            // tap
    private long gameTimeStarted = 0;
    private CardGroup movingCardGroup = null;
    private Card c;

    public int mh;
    private WinningAnimation winAnim;

    // touch data
    private int downX;
    private int downY;
    private int prevX;
    private int prevY;

    private int offsetX;
    private int offsetY;
    private boolean tapMove;
    private boolean movedTooFar;
    private long prevDownTime;
    private int prevMoveColor=-1;
    private int prevMoveRank=-1;
    boolean isLegal;
    private boolean gameOver;
    private Card prevCard;

    public boolean completing;

    private int trueCount = 0;
    private TableauStack t = null;

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {   
    	// While the onboarding overlay is showing, every touch is consumed so the board underneath
    	// cannot change.
    	if(onBoardingInProgress && OnBoardingManager.overlayIsVisible()) {
    		return true;
    	}
    	

        int x, y, i;


        int tempFree = 0;
        // The free-cell count is recomputed on every touch event, before any early return, so
        // CellStack.numFreeCells is current for any move checked during this event.
        for( int j=0;j<4;j++ ) {
            if(cells[j].size()==0) {
                tempFree++;
            }
        }
        CellStack.numFreeCells = tempFree;



        if (solutionPlaying)
            return true;

        boolean isActionDown = false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            isActionDown = true;
        }

		// Win and XP animations are only cancelled on ACTION_DOWN, so the rest of that gesture is
		// swallowed and does not also move a card.
		if (isActionDown && FreeCell.getYouWinAnimation() != null && FreeCell.getYouWinAnimation().isRunning()) {
            FreeCell.getYouWinAnimation().cancel();
            return true;
        }
		else if (FreeCell.blocked && winAnim != null && !winAnim.killingWinAnimation()) {
			killWinningAnimation();
			return true;
		}
		else if (winAnim != null && winAnim.killingWinAnimation())
			return true;
        else if (isActionDown && Progression.getXpCollectAnimation() != null && Progression.getXpCollectAnimation().isRunning()) {
            Progression.getXpCollectAnimation().cancel();
            return true;
        }

        // From here on, any touch that reaches this point cancels running hints and restarts the
        // auto-hint timer, even one that does nothing else.
        stopHintsIfActive();
        resetAutoHintTimer();

        hideCrossPromoTray();

        if (gameOver) {
            if (isActionDown)
                toolbar.toggle();
            return true;
        }

        if (dealing || completing)
        	return true;
        
        // The label lets a successful move from inside the nested foundation and free-cell loops
        // leave the whole switch with one break.
        touchSwitch:
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                undoPressed = false;
                stackMoved = false;
                checkTabCell();
                if (this.gameTimeStarted == 0 && !gameOver) {
                    this.gameTimeStarted = SystemClock.uptimeMillis();
                    startTimer();

                }
                moved = 0;
                x = (int)event.getX();
                y = (int)event.getY();
                prevX = x;
                prevY = y;
                downX = x;
                downY = y;
                movedTooFar = false;

                int cnt = main.getChildCount();
                movingCardGroup = null;
                // Children are scanned from the top of the z-order down to index 1, so the card
                // drawn on top wins the hit test. Index 0 is never tested.
                for (i = cnt - 1; i >= 1; i--)
                {
                    View obj = main.getChildAt(i);
                    if (obj.getClass().equals(Card.class))
                    {
                        obj = (Card)obj;
                        c = (Card)obj;

                        if (c.hit(x, y) && c.getStack() != null)
                        {
                            checkTabCell();
                            if (c.getStack() instanceof TableauStack)
                                t = (TableauStack) c.getStack();
                            // The group holds the touched card and everything stacked on it. The
                            // offsets keep the grab point under the finger while dragging.
                            movingCardGroup = c.getStack().getCardGroup(c);
                            movingCardGroup.bringToFront();
                            offsetX = x - c.getCardX();
                            offsetY = y - c.getCardY();
                            bringToolbarToFront();
      
                            if(onBoardingInProgress) {
                            	 // During onboarding a wrong card is still raised to the front but
                            	 // is not picked up.
                            	 if(!OnBoardingManager.correctCardClicked(c))
                            		movingCardGroup = null;
                            }

                            FreeCell.clearCustomToast();
                            break;
                        }
                    }

                }
                // Cards already on a foundation can't be picked up.
                if (movingCardGroup!=null && movingCardGroup.getFirst()!=null && movingCardGroup.getFirst().getStack() instanceof FoundationStack) {
                    movingCardGroup = null;
                }
                // An empty touch in the lower half of the view toggles the toolbar, e.g. with mh =
                // 800, any y above 400.
                if (movingCardGroup == null && y > this.mh - (this.mh / 2))
                {
                    toolbar.toggle();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                moved++;
                // Batched historical samples also count, so a fast swipe reaches the threshold of
                // 6 in fewer events.
                moved += event.getHistorySize();
                if (moved >= 6)
                {
                    x = (int)event.getX();
                    y = (int)event.getY();

                    // Movements under a third of the tolerance since the last handled move are
                    // ignored, which filters jitter.
                    if (Math.abs(prevX - x) < tolerance / 3 && Math.abs(prevY - y) < tolerance / 3)
                        break;
                    prevMoveColor = -1;
                    prevMoveRank = -1;
                    // Once set, movedTooFar stays true until the next ACTION_DOWN, so after moving
                    // past the tolerance the gesture can no longer count as a tap.
                    if (!movedTooFar) {
                        int absx = Math.abs(downX-x);
                        int absy = Math.abs(downY-y);
                        if (absx > tolerance || absy > tolerance) {
                            movedTooFar = true;
                        }
                    }

                    if (movingCardGroup != null)
                    {
                        if(movedTooFar) {
                            for(Card c : movingCardGroup.cards) {
                                if(c.shaking) {
                                    c.cancelShake();
                                }
                            }
                        }
                        // A multi-card group only follows the finger when isMovable() allows it. A
                        // single card always follows.
                        if (isMovable() || movingCardGroup.size() == 1)
                            movingCardGroup.setLocation((int)event.getX() - offsetX, (int)event.getY() - offsetY);
                    }
                    prevX = x;
                    prevY = y;

                }

                break;
            case MotionEvent.ACTION_UP:
                long eventTime = event.getEventTime();
                onBoardingTapMoveActive = false;
                if (movingCardGroup != null)
                {
                	
                	// During onboarding a tap is handled like a drop so the guided move goes
                	// through dropCardGroup.
                	if(onBoardingInProgress && tapMove && !movedTooFar && movingCardGroup.getFirst() != null && !movingCardGroup.getFirst().animating) {	
                		onBoardingTapMoveActive = true;
                		}
                	if (movedTooFar || !tapMove || onBoardingTapMoveActive) {
                        if (dropCardGroup(movingCardGroup)) {
                            movingCardGroup = null;
                                trueCount = 0;
                            updateScoreLabel();
                            if(onBoardingInProgress)
                            	OnBoardingManager.cycleToNextPage(true);
                            checkGameOver();
                            break;
                        }
                        //double tap to foundation
                        if (eventTime-prevDownTime < 750 && prevCard != null && prevCard == movingCardGroup.getFirst()) {
                            Card cd = (Card) movingCardGroup.getCards().get(0);
                            for (i=0;i<4;i++) {
                                // An ace only goes to the empty foundation slot matched to its
                                // suit (slots 0-3 hold suits 1, 4, 2, 3) while that slot is empty.
                                // During onboarding only the slot the tutorial expects is tried.
                                if (!onBoardingInProgress && (cd.getRank() == 1 && ((1 != cd.getSuit() && i == 0) || (4 != cd.getSuit() && i == 1) || (2 != cd.getSuit() && i == 2) || (3 != cd.getSuit() && i == 3)) && ((1 == cd.getSuit() && foundations[0].size() == 0) || (4 == cd.getSuit() && foundations[1].size() == 0) || (2 == cd.getSuit() && foundations[2].size() == 0) || (3 == cd.getSuit() && foundations[3].size() == 0))) || (onBoardingInProgress && !OnBoardingManager.isCorrectFoundationDest(i))) {
                                    continue;
                                }
                                if (foundations[i].add(movingCardGroup, true)) {
                                    prevMoveColor = -1;
                                    prevMoveRank = -1;
                                    // The celebration runs through onAnimationFinished once the
                                    // card lands, not here.
                                    movingCardGroup.getFirst().notifyWhenAnimateFinish(this);
                                    movingCardGroup.getFirst().movingToFoundation = true;
                                    movingCardGroup = null;
                                    incMoves();
                                    updateScoreLabel();
                                    trueCount = 0;
                                    checkGameOver();
                                    updateScoreLabel();
                                    if(onBoardingInProgress)
                                    	OnBoardingManager.cycleToNextPage(true);
                                    break touchSwitch;
                                }
                            }
                        }
                    }
                    boolean breakTableau = false;
                    boolean breakCell = false;
                    // The tap path needs more than 250 ms since the last release, so it does not
                    // compete with the double-tap path.
                    if (tapMove && !movedTooFar && movingCardGroup.getFirst()!=null && !movingCardGroup.getFirst().animating && (eventTime-prevDownTime) > 250)    //test move
                    {
                        //quick move to foundation
                        if (movingCardGroup.getCards()!=null && movingCardGroup.size()>0 && !(movingCardGroup.cards.get(0).getStack() instanceof FoundationStack)) {
                            Card cd = (Card) movingCardGroup.getCards().get(0);
                            for (i=0;i<4;i++) {
                                if ((cd.getRank() == 1 && ((1 != cd.getSuit() && i == 0) || (4 != cd.getSuit() && i == 1) || (2 != cd.getSuit() && i == 2) || (3 != cd.getSuit() && i == 3)) && ((1 == cd.getSuit() && foundations[0].size() == 0) || (4 == cd.getSuit() && foundations[1].size() == 0) || (2 == cd.getSuit() && foundations[2].size() == 0) || (3 == cd.getSuit() && foundations[3].size() == 0)))) {
                                    continue;
                                } else { //is a legit move, is better than the previous move
                                    // Cards of rank 3 and up are kept from auto-homing while a
                                    // lower opposite-colour card still lies in play and the card
                                    // could instead go onto a tableau. Tapping the same card again
                                    // changes prevMoveRank/prevMoveColor, so the next tap bypasses
                                    // this check.
                                    if (movingCardGroup.size()==1 && (cd.getRank()>2 && (cd.getRank()!=prevMoveRank || cd.getColor()!=prevMoveColor))) {
                                            boolean dontMove = dontMoveToFoundation(cd.getColor(), cd.getRank());
                                            if (fromAFreeCell(cd) || fromAnEmptyTableau(cd, movingCardGroup.size())) {
                                                prevMoveColor = -1;
                                                prevMoveRank = -1;
                                            }
                                            if (dontMove || !canGoToFoundation(cd))
                                                break;
                                        }
                                    // If a repeated tap could go onto more than one tableau, an
                                    // empty free cell (single card) or an empty tableau stops the
                                    // foundation attempt. breakCell also skips the tableau move,
                                    // and breakTableau is passed on to checkAndMoveCards.
                                    if ((movingCardGroup.size() > 1 || !canGoToFoundation(cd)) && checkPreviousMove(cd,movingCardGroup.size())) { //checkPrevious move runs the risk of a card staying in a FC for an undue amount of time if it can't auto-home (which means it will not be able to be home )
                                        if (movingCardGroup.size()==1) {
                                            for(int k=0;k<4;k++) {
                                                if(cells[k].size()==0) {
                                                    breakCell = true;
                                                }
                                            }
                                        }
                                        if (!breakCell) {
                                            for(int k=0;k<8;k++) {
                                                if(tableaus[k].size()==0) {
                                                    breakTableau = true;
                                                }
                                            }
                                        }
                                        if (breakCell || breakTableau)
                                            break;
                                    }
                                    if (foundations[i].add(movingCardGroup, true)) {
                                        prevMoveColor = -1;
                                        prevMoveRank = -1;
                                        movingCardGroup.getFirst().notifyWhenAnimateFinish(this);
                                        movingCardGroup.getFirst().movingToFoundation = true;
                                        movingCardGroup = null;
                                        playTapMoveSound();
                                        incMoves();
                                        updateScoreLabel();
                                        trueCount = 0;
                                        checkGameOver();
                                        updateScoreLabel();
                                        break touchSwitch;
                                    }
                                }
                            }

                        }

                        //quick move to tableau        
                        if (!breakCell && checkAndMoveCards(movingCardGroup, breakTableau))
                        {
                            playTapMoveSound();
                            updateScoreLabel();
                            movingCardGroup = null;
                            trueCount = 0;
                            checkGameOver();
                            break;
                        }
                        //quick move to free cell
                        if (movingCardGroup.size() > 0 && !(movingCardGroup.cards.get(0).getStack() instanceof FoundationStack) && !(movingCardGroup.cards.get(0).getStack() instanceof CellStack))
                        for (i = 0; i < 4; i++)
                            if(cells[i].add(movingCardGroup, true))
                        {
                            prevMoveColor = -1;
                            prevMoveRank = -1;

                            movingCardGroup = null;
                            checkTabCell();
                            incMoves();
                            playTapMoveSound();
                            isLegal = true;
                            trueCount = 0;
                            checkGameOver();
                            break touchSwitch;

                        }
                        boolean shakeDisabledScrunchCards = false;
                        // During the onboarding deal, a tapped group that can't move as a whole
                        // shakes even if movedTooFar would otherwise block it.
                        if(onBoardingDealInProgress && !movedTooFar && t != null && !isMovable() && movingCardGroup.size() > 1) {
                            shakeDisabledScrunchCards = true;
                        }
                        if ( (movingCardGroup.size()>0 && !movedTooFar) || shakeDisabledScrunchCards) {//must be a scrunch card, shake cards
                            movingCardGroup.getStack().repaint();
                            // Shaking restarts only if some card is not already shaking, so
                            // repeated taps don't stack shakes. The sound plays once, for the
                            // first card.
                            boolean allShaking = true;
                            for(Card c : movingCardGroup.cards) {
                                if(!c.shaking) {
                                    allShaking = false;
                                    break;
                                }
                            }
                            if(!allShaking) {
                                for (Card c : movingCardGroup.cards) {
                                    if (c.shaking) {
                                        c.cancelShake();
                                    }
                                    c.shake();
                                    if (c == movingCardGroup.getFirst()) {
                                        playShakeSound();
                                    }
                                }
                            }

                            movingCardGroup = null;
                            bringToolbarToFront();
                            break;
                        }

                    }
                    // No move was made, so the group animates back to where it came from. Only
                    // single cards are remembered for double-tap detection.
                    movingCardGroup.animateToDest();
                    if(movingCardGroup.size() == 1)
                    	prevCard = movingCardGroup.getFirst();
                    else
                    	prevCard = null;
                    prevDownTime = eventTime;
                    // A tapped multi-card group that can't move as a whole stops its return
                    // animation, and t is cleared for the next gesture.
                    if (!movedTooFar && t != null &&  !isMovable() && movingCardGroup.size() > 1) {
                        movingCardGroup.stopAnimation();
                        t = null;
                    }
                }

                movingCardGroup = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (movingCardGroup != null)
                {
                    CardStack stack = movingCardGroup.getStack();
                    if (stack != null)
                        stack.repaint();
                }
                movingCardGroup = null;
                break;
        }
        return true;

    }

    /**
     * Returns true when homing should wait: a lower opposite-colour card is still in the tableau
     * or a cell, and the card can go onto some tableau instead. This always records color/rank as
     * the previous move, so repeat taps can be detected.
     */
    private boolean dontMoveToFoundation(int color, int rank) {
        int k;
        boolean lesserRankExists = false, canMakeMove = false;
        prevMoveColor = -1;
        prevMoveRank = -1;

        for (k=0;k<8;k++) {
            for (int u=0;u<tableaus[k].size();u++) {
                // The rank must be at least 2 above, e.g. a 5 counts a 3 of the other colour but
                // not a 4.
                if (rank> tableaus[k].get(u).getRank()+1 && color != tableaus[k].get(u).getColor())
                    lesserRankExists = true;
            }
        }
        for (k=0;k<8;k++) {
            //last card in a tableau is one rank higher and of the other color
            if (tableaus[k].getLastCard()!=null && tableaus[k].getLastCard().getRank()==rank+1 && color != tableaus[k].getLastCard().getColor())
                canMakeMove = true;
        }
        for (k=0;k<4;k++) {
            if (cells[k].getFirstCard() != null && rank > cells[k].getFirstCard().getRank()+1 && color != cells[k].getFirstCard().getColor())
                lesserRankExists = true;
        }
        prevMoveRank = rank;
        prevMoveColor = color;
        if (lesserRankExists && canMakeMove) {
            //wouldn't make a move
            return true;
        } else {
            return false;
        }
    }


    /**
     * True only if a non-empty foundation of the same suit ends one rank below. An ace therefore
     * always returns false.
     */
    private boolean canGoToFoundation(Card cd) {
        for (int i=0;i<4;i++) {
            if (foundations[i].size()>0 && foundations[i].getLastCard().getRank()+1 == cd.getRank() && foundations[i].getLastCard().getSuit() == cd.getSuit()) {
                //foundations are set for that card group
                return true;
            }
        }
        return false;

    }

    /**
     * Compares the top card of each non-empty cell by rank and suit, so the card itself is the one
     * found.
     */
    private boolean fromAFreeCell(Card cd) {
        for (int k=0; k<4; k++) {
            if (cells[k].size() > 0 && cells[k].getLastCard().getRank() == cd.getRank() && cells[k].getLastCard().getSuit()==cd.getSuit()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when a tableau holds exactly the group (size cards) starting with cd, so moving it
     * would leave that tableau empty.
     */
    private boolean fromAnEmptyTableau(Card cd, int size) {
        for (int k=0; k<8; k++) {
            if (tableaus[k].size() >= size) {
                Card tCard = tableaus[k].get(tableaus[k].size()-size);
                if (tableaus[k].size() == size && tCard.getRank() == cd.getRank() && tCard.getSuit()==cd.getSuit()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only when cd repeats the previous attempt and at least two tableau spots would accept
     * it: either a tableau top, or the card just below cd's own group.
     */
    private boolean checkPreviousMove(Card cd, int size) {
        boolean result = false;
        if (prevMoveColor==cd.getColor() && prevMoveRank==cd.getRank()) {
            result = true;
            int count = 0;
            for (int i=0;i<8;i++) {
                if (tableaus[i].size() > 0) {
                    if (wouldAdd(cd, tableaus[i].getLastCard())) {
                        count++;
                    }
                    if (tableaus[i].size()-size >= 1) {
                        Card tCard=tableaus[i].get(tableaus[i].size()-size);
                        if (tableaus[i].size()>1 && cd.getRank() == tCard.getRank() && cd.getSuit()==tCard.getSuit()) {
                            if (wouldAdd(cd, tableaus[i].get(tableaus[i].size()-1-size))) {
                                count++;
                            }
                        }
                    }
                }


            }
            if (count <= 1) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Effects run only when animationsAndSounds is 1. Each landing raises the intensity level that
     * drives the random glow strength. Errors while building effects are caught and ignored so a
     * failed effect can't break the move.
     */
    private void finishFoundationAnimation(Card c) {
        if (animationsAndSounds == 1) {
            MWViewPropertyAnimatorManager.getSharedInstance();

            incrementCelebrationIntensityLevel();

            Log.d("MWView","finishedFoundationAnimation");
            try {
                makeGlowBehindCard(c);
                generateParticleBurst(c);
            } catch (Throwable e) {

            }

            if (useNewSounds) {
                playScoreSound();
            }

        }
    }

    /**
     * Shows a fading glow behind the card
     */
    @SuppressLint("NewApi")
	private void makeGlowBehindCard(Card c) {
        Drawable imageDrawable;

        // Suits 2 and 4 get the red glow. Any other suit gets the black glow.
        switch (c.getSuit()) {
            case 2:
            case 4:
                imageDrawable = redGlowDrawable;
                break;
            default:
                imageDrawable = blackGlowDrawable;
                break;
        }


        final ImageView glow = new ImageView(main.getContext());
        glow.setImageDrawable(imageDrawable);

        // The glow extends 15% of the larger card side on every edge, e.g. w=100, h=140 gives a
        // margin of 21 and a 142x182 view.
        int glowMargin = (int)((Card.w>Card.h ? Card.w : Card.h) * .15);
        main.addView(glow, new AbsoluteLayout.LayoutParams(Card.w+(2*glowMargin), Card.h+(2*glowMargin), c.getCardX()-glowMargin, c.getCardY()-glowMargin));
        // The card is raised again so the new glow view sits behind it.
        c.bringToFront();

        MWViewPropertyAnimatorManager am = MWViewPropertyAnimatorManager.getSharedInstance();
        float initialAlpha = RandomUtil.getRandomFloatFromSlice(.5f, 1.0f, 10, celebrationIntensityLevel);
        // Skipped in fallback mode, where only the animator sets alpha. The fade goes from
        // initialAlpha to 0 over one second, then the glow view removes itself so views don't pile
        // up.
        if (!MWViewPropertyAnimatorManager.useFallback)
            glow.setAlpha(initialAlpha);
        MWViewPropertyAnimator fade = am.makeAnimation(glow, null, "").setDuration(1000).alpha(0f, initialAlpha).onCompletion(new Runnable() {
            @Override
            public void run() {
                main.removeView(glow);
            }
        });
        fade.start();

    }

}
