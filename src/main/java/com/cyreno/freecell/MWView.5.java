package com.cyreno.freecell;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.cyreno.sfl.common.SFLCrossPromoTray2;
import com.cyreno.sfl.common.SFLEvent;
import com.cyreno.sfl.common.SFLEventManager;
import com.cyreno.sfl.common.SFLPopupViewManager;
import com.cyreno.tools.OnBoardingManager;
import java.util.Stack;

public class MWView extends View implements MediaPlayer.OnErrorListener, AnimationManager.AnimationListener {
    // Activity used to launch a variety of activities depending on the user
    public static FreeCell activity;
    // The width and height of the card - adjust depending on screen size
    public static int cardW, cardH;
    // All the stacks
    private static CardStack[] allStacks;
    // 1 when dealing and moves are animated
    public static int animationsAndSounds;
    // Celebration intensity
    public static int celebrationIntensityLevel;

    // toolbar tab
    private static ImageView toolbarTab;
    private static ImageView toolbarTabArrow;

    private boolean avoidLoadingCustomBackground = false;
    static boolean isLandscape;

    // used to properly handle orientation change while dealing
    private boolean orientationChanged;

    // This boolean is used to denote when the view is in the process of being dealt
    public static boolean dealing;

    // WhatsNewDialog
    private static WhatsNewDialog wnd = null;

    // variables use for layout and resizing
    public int mh;

    public static int widthPixels;
    public static int heightPixels;
    private int tolerance, headerHeight;

    private boolean gameOver, hasGameEverBeenDealt = true;

    private static Stack<Move> undos;

    //Used for Tutorial Overlays
    private static boolean onBoardingHintActive = false;
    public static boolean onBoardingInProgress = false;

    // Used for laying out scores and timer
    private ViewGroup toolbarLayout, main;

    private TextView timeTextValue;
    public int mw;             // The width of the view

    // Toolbar
    private static Toolbar toolbar;

    // messages (win, lose, etc) are generated here
    private TextView msgLabel;
    // The hint label at the bottom of the screen
    private TextView hintLabel;
    private TableauStack[] tableaus;
    private FoundationStack[] foundations;
    private CellStack[] cells;
    public  Card[] cards;
    private WinningAnimation winAnim;
    
    // Supplies card and background images
    public ImageManager imageManager;
    private int backgroundIndex;

    protected Deck deck;

    private SFLCrossPromoTray2 crossPromoTray;

    private Card c;

    // Moves
    private Stack<HintMove> hintMoves;

    private Handler handler;
    private Handler handler2;

    private boolean autoCompleteAsked;


    // auto hinting
    private boolean hintsActive;
    // which hint should be shown now
    private int hintNum;


    static boolean autoHintActive = false;

    private long gameTimeStarted;
    private long gameTimeElapsed;

    // Number of cards dealt so far and index of the next card to deal
    int tempnum = 0;
    int count = 0;

    private Runnable HintTimerTask;
    private Runnable HintTextTask;

    /**
     * Stack indices are treated as 8-11 for free cells and 12-15 for foundations. Any other index
     * counts as a tableau and sends no event. On an undo the card travels back, so the from and to
     * sides are swapped when picking which stack the event describes.
     */
    private static void sendCardFromToEvent(int fromStack, int toStack, boolean isUndo, boolean lookForToEvent) {
        int index;
        if (!isUndo) {
            index = (lookForToEvent) ? toStack : fromStack;
        } else {
            index = (lookForToEvent) ? fromStack : toStack;
        }

        String eventName = "";
        int eventCategoryStart = 0;
        if ((index >= 12) && (index < 16)) {
            eventName = (lookForToEvent) ? "SFL.CardToFoundation" : "SFL.CardFromFoundation";
            eventCategoryStart = 12;
        } else if ((index >= 8) && (index < 12)) {
            eventName = (lookForToEvent) ? "SFL.CardToFreeCell" : "SFL.CardFromFreeCell";
            eventCategoryStart = 8;
        } else {
            // category is tableau -- no event is sent
            return;
        }

        // The card is always read from toStack, because after the move it sits on top of that
        // stack. It can be null, and in that case the event goes out without suit and rank.
        Card cardJustMoved = allStacks[toStack].getLastCard();
        SFLEvent e = new SFLEvent(eventName);
        // The reported StackIndex is relative to its group. For example, foundation stack 14 is
        // sent as 2.
        e.setProperty("StackIndex", (index - eventCategoryStart));
        if (cardJustMoved != null) {
            e.setProperty("CardSuit", cardJustMoved.getSuit());
            e.setProperty("CardRank", cardJustMoved.getRank());
        }
        SFLEventManager.instance().sendEvent(e);
    }
    
    public Move getLastMove() {
    	if (undos != null && undos.size() > 0) {
    		return undos.peek();
    	} 
    	return null;
    }


    private void finishDeal() {
        playDealSound();
        celebrationIntensityLevel = 0;
        msgLabel.setText("");

        deck.stack();

        handler2 = new Handler();
        handler2.post(Task);


        toolbar.stopFlashingPlayButton();

    }
    
    

    /**
     * The task re-posts itself every 10 ms until handler2 is set to null. Because onDealFinished
     * nulls handler2 and removes the callbacks, the loop stops once dealing is done.
     */
    private Runnable Task = new Runnable() {
        public void run() {
            layoutCards2();
            if (handler2 != null) {
                handler2.postDelayed(this, 10);
            }
        }

    };

    // Deals the next card onto the tableaus; finishes the deal once all 52 cards are placed
    public void layoutCards2() {
        // Deals one card per call. The card at tempnum goes to tableau tempnum % 8, so cards 0..51
        // fill the eight tableaus round-robin: stacks 0-3 end with 7 cards and stacks 4-7 with 6.
        if (tempnum < 52) {
            cards[count].bringToFront();

            if (animationsAndSounds == 1) {
                Card currentCard = cards[count];
                tableaus[tempnum % 8].animateAdd(currentCard, false);
                currentCard.notifyWhenAnimateFinish(this);
            } else {
                tableaus[tempnum % 8].add(cards[count]);
                refresh();
            }

            count++;
            tempnum++;
        }

        // This is checked after the increment, so the call that places the 52nd card finishes the
        // deal at once. Later calls of this method do nothing more, because tempnum stays at 52.
        if (tempnum == 52) {
            onDealFinished();
        }
    }

    // called when a game is finished being dealt (after the animation of cards being placed is complete or after cards are set in place if animation is off).
    private void onDealFinished() {
        if (handler2 != null) {
            try {
                handler2.removeCallbacks(Task);

            } catch (Exception e) {
            	
            }
            handler2 = null;
        }

        // At this point the dealt layout is the starting position, so the undo history, the move
        // count and the timer all begin again from zero.
        undos.clear();
        deck.show();

        msgLabel.setText("");
        Move.resetMoves();
        MWView.updateMoves();
        autoCompleteAsked = false;
        dealing = false;

        gameOver = false;
        gameTimeElapsed = 0;
        gameTimeStarted = 0;
        timeTextValue.setText("0:00");

        for (CardStack cs : allStacks) {
            cs.repaint();
        }
        this.dimCards();
        Score.onNewGame();
        updateScoreLabel();
        resetAutoHintTimer();


        if (onBoardingInProgress) {
            // When animation is on, the onboarding view is added after a longer delay, 250 ms
            // instead of 50 ms.
            long delay = 50;
            if (animationsAndSounds == 1) {
                delay = 250;
            }
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    addOnBoardingView();
                }
            }, delay);
        } else if (!hasGameEverBeenDealt) {
                // onboarding not enabled, and game was just dealt -- set hasGameBeenDealt to true
                setHasGameBeenDealt(true);
        } else if (anyTutorialOverlayNeedsToShow()) {
            showAnyTutorialOverlaysNeeded();
        }else {
            // no onboarding View will be added -- will directly show the Ad
            activity.displayAd();

        }

        SFLEvent event = new SFLEvent("SFL.GameDealFinished");
        SFLEventManager.instance().sendEvent(event);
    }

    /**
     * The flag is kept in memory even if saving it to preferences throws. If that happens, the
     * stored value may not match after a restart.
     */
    private void setHasGameBeenDealt(boolean b) {
        hasGameEverBeenDealt = b;
        try {
        SharedPreferences.Editor edit = FreeCell.settings.edit();
        edit.putBoolean("hasGameEverBeenDealt", hasGameEverBeenDealt);
        edit.commit();
        } catch (Throwable t) {}
    }


    // Lays out the stacks and views for the new view size
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	FreeCell.width = w;
    	FreeCell.height = h;

        isLandscape = w > h;
        FreeCell.landscape = isLandscape;
        // FreeCell.width and height are recorded before this point, but layout cannot run until
        // the views exist. msgLabel stands in as the sign that they have been built.
        if(msgLabel == null)
        {
            return;
        }

        FreeCell.animationManager.stopAnimations();

        // Any resize in the middle of a deal is flagged here, because the running animations were
        // just stopped.
        if (dealing) {
            orientationChanged = true;
        }

        mw = w;
        mh = h;
        // most layout changes will be done here.

        updateXmlLayoutDimensions();

        updateGameLabel();

        // widthPixels and heightPixels are normalised so that width is the shorter side, whatever
        // the orientation.
        if (widthPixels>heightPixels){
            int oldHeight = heightPixels;
            heightPixels = widthPixels;
            widthPixels = oldHeight;
        }

        // The tolerance is 3% of the shorter side, capped at 20 px. For example, a 480 px side
        // gives 14, and anything from 667 px up gives 20.
        if (mw > mh) {
            tolerance = mh * 3 / 100;
        } else {
            tolerance = mw * 3 / 100;
        }
        if (tolerance > 20){
            tolerance = 20;
        }

        Log.d("FreeCell.MWView","w="+w+" h="+h+" oldw="+oldw+" oldh="+oldh+" tolerance="+tolerance);
        // Margins
        int stackXMargin = convertToPixel(1);
        int stackYMargin = convertToPixel(5);
        int freecellReserveWidth = convertToPixel(13);

        changeCardSize();

        int foundationYMargin = headerHeight + stackYMargin;
        int topStackRowHeight = foundationYMargin;

        int xCardMargin = stackXMargin;
        int foundationTopgapW = tableaus[0].getW() / 15;
        int foundationGapW = stackXMargin;

        // This centres eight tableau widths plus seven gaps. In portrait the gap is recomputed if
        // the row would overflow the margin, or if it would start to the right of the foundation
        // row.
        int startX = (mw - tableaus[0].getW()*8 - foundationTopgapW*7)/2;
        int locY;
        int foundationStartX;
        int cellStartX;

        if (!isLandscape) {
            locY = foundations[0].getH() + foundationYMargin + freecellReserveWidth;
            // In portrait, the foundations are centred in the right half of the view and the free
            // cells in the left half.
            foundationStartX = (mw * 3 / 4) - ((foundations[0].getW() * 4 + foundationGapW * 3) / 2);
            cellStartX = (mw / 2 - cells[0].getW() * 4 - xCardMargin *3)  /2;
            if (startX < stackXMargin) {
                foundationTopgapW = convertToPixel(2);
                startX = (mw - tableaus[0].getW()*8 - foundationTopgapW*7)/2;
            } else if (startX > foundationStartX) {
                foundationTopgapW = (startX - foundationStartX) / 7;
                startX = (mw - tableaus[0].getW()*8 - foundationTopgapW*7)/2;
            }
        } else {
            // In landscape, the cells run down the left edge and the foundations down the right
            // edge, so the tableaus start at the top.
            locY = headerHeight + stackYMargin;
            foundationStartX = mw - foundations[0].getW() - stackYMargin;
            cellStartX = stackYMargin;
        }

        for (int i = 0; i < 4; i ++) {
            // Move cells over
            foundations[i].setLocation(foundationStartX, foundationYMargin);
            foundations[i].invalidate();

            cells[i].setLocation(cellStartX, topStackRowHeight);
            cells[i].invalidate();

            // The next cell and foundation are placed sideways in portrait but stacked downwards
            // in landscape.
            if (!isLandscape) {
                foundationStartX += foundations[i].getW() + foundationGapW;

                cellStartX += cells[i].getW() + xCardMargin;


            } else {

                foundationYMargin += foundations[i].getH() + foundationGapW;

                topStackRowHeight += cells[i].getH() + xCardMargin;

            }
        }


        for (int i = 0; i < 8; i++) {
            // Move tableaus over

            tableaus[i].setLocation(startX, locY);
            tableaus[i].invalidate();
            startX += tableaus[i].getW() + foundationTopgapW;


        }

        // if msglabel is changing size, it's text is reset.
        String msg = msgLabel.getText().toString();
        // Resizing resets the label's text, so the current message is put back through setMsg.
        // Empty text is skipped.
        if (msg != null) {
            if (!msg.equals("")) {
                setMsg(msg);
            }
        }
        msgLabel.bringToFront();


        hintCardLayoutChanged();

        if (winAnim != null) {
            winAnim.stopAnimation();
        }

        resetAutoHintTimer();
        if (wnd != null) {
            wnd.onSizeChanged(mw, mh);
        }
        //hide the toolbar and reposition this mainly for rotation
        toolbarLayout.setVisibility(View.INVISIBLE);
        // Sizing the toolbar is posted to run after this layout pass. It stays invisible until it
        // has been resized and positioned.
        postDelayed(new Runnable() {
            public void run() {

                if (toolbar != null) {
                    toolbar.setSize(mw, mh);
                    positionSolutionControls();

                    if (!toolbar.visible) {
                        toolbar.hide(false);
                    } else {
                        toolbar.show(false);
                    }
                    toolbarLayout.setVisibility(View.VISIBLE);
                    bringToolbarToFront();

                    if (onBoardingInProgress) {
                        OnBoardingManager.updateTutorialToolbarPages();
                    }
                }

            }
        }, 0);

        // Laying out Cross Promo Tray
        if (crossPromoTray != null) {
            crossPromoTray.layoutViews();
        }

        // custom background is rebuilt for the new size
        if (!avoidLoadingCustomBackground && imageManager != null && backgroundIndex == 3) {
            imageManager.setBackground(backgroundIndex, mw, mh);
            setBackgroundDrawable(imageManager.getBackground());
        }
        avoidLoadingCustomBackground = false;
        Progression.layoutTokenViews();

        if (onBoardingInProgress) {
            OnBoardingManager.onSizeChanged(mw, mh);
        }

        SFLPopupViewManager.instance().layoutViews();

        verifyOrientationIsSet();

    }


    // Change card size to fit the view width
    public void changeCardSize() {

        // cardW and cardH are first set from the view width: 10% in landscape above 500 px,
        // otherwise 8%. Height uses a 1.394 ratio above 72 px and 1.488 at or below it. After
        // that, cardW is replaced by the ImageManager width, but cardH keeps the computed value.
        if(isLandscape && mw>500){
            cardW = (int)(mw*10.0/100.0);
        }else {
            cardW = (int)(mw*8.0/100.0);
        }
        //Card height
        if (cardW > 72) {
            cardH = (int)(cardW * 1.394); //Fullsize height
        } else {
            cardH = (int)(cardW * 1.488); //Halfsize height
        }

        cardW = imageManager.getCardW(FreeCell.landscape);

        deck.resizeDeck();



        // Resize all the stacks
        for (int i = 0; i < 8; i++) {
            tableaus[i].refreshStackSize(imageManager);
        }

        for (int i = 0; i < 4; i++) {
            foundations[i].refreshStackSize(imageManager);
        }

        for (int i = 0; i < 4; i++) {
            cells[i].refreshStackSize(imageManager);
        }
    }

    public static void bringToolbarToFront() {
        if (toolbar != null) {
            toolbarTab.bringToFront();
            toolbarTabArrow.bringToFront();
            toolbar.bringToFront();
        }

        if (onBoardingInProgress) {
            OnBoardingManager.bringOnBoardingToFront();
        }

    }

    public static Toolbar getToolbar() {
        return toolbar;
    }

	public boolean isCardBeingDragged(Card card) {
		if (card != null && FreeCell.mwview.movingCardGroup != null) {
			for (Card c:FreeCell.mwview.movingCardGroup.cards) {
				if (c==card) {
					return true;
				}
			}		
		}
		return false;	
	}

	
	public void startWinningAnimation() {
		winAnim = WinningAnimation.generateRandomAnimation(cards, foundations);	

	}
	
	public void killWinningAnimation() {
		// The win animation is stopped only while the game is blocked, and only if it is not
		// already being killed.
		if (FreeCell.blocked && winAnim != null && !winAnim.killingWinAnimation()) {
			winAnim.stopAnimation();
		}		
	}

	public boolean isWinningAnimationRunning() {
		return FreeCell.blocked && winAnim != null;
	}

	
		
	
	public void stopHintsIfActive() {

		if (hintsActive) {
			// hintNum is treated as 1-based. The hint currently showing is at index hintNum - 1,
			// and it is only removed if that index is inside hintMoves.
			if (hintNum > 0 && hintMoves.size() > hintNum - 1) {
				HintMove phm = hintMoves.get(hintNum - 1);
				phm.remove(main);
			}

			hintsActive = false;
			autoHintActive = false;
			if (hintLabel != null) {
				hintLabel.setText("");
			}
			
			try {
				handler.removeCallbacks(HintTimerTask);
				handler.removeCallbacks(HintTextTask);
			} catch (Exception e) {			
			}
			
			// Every hint move is detached and its cards are unflagged and stripped of listeners,
			// so a finished hint animation cannot fire into a stopped hint sequence.
			for (int i=0;i<hintMoves.size();i++) {
				hintMoves.get(i).remove(main);
				for (int j=0; j<hintMoves.get(i).cards.length; j++) {
					hintMoves.get(i).cards[j].hint = false;
					hintMoves.get(i).cards[j].setAnimationListener(null);
				}
				hintMoves.get(i).setAnimationListener(null);
			}
		} 
		
		
		// Auto hints and onboarding hints also empty the hint list. Manual hints keep theirs.
		if (autoHintActive || onBoardingHintActive) {
			for (HintMove hm:hintMoves) {
				hm.remove(main);
			}
			hintMoves.clear();

			autoHintActive = false;
			onBoardingHintActive = false;
		}



		
	}


}
