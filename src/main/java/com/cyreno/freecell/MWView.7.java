package com.cyreno.freecell;

import android.content.Context;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyreno.sfl.animation.MWViewPropertyAnimator;
import com.cyreno.sfl.animation.MWViewPropertyAnimatorManager;
import com.cyreno.sfl.animation.RandomUtil;
import com.cyreno.sfl.common.SFLEvent;
import com.cyreno.sfl.common.SFLEventManager;
import com.cyreno.sfl.common.SFLPopupMessageBox;
import java.util.ArrayList;

// MWView: The actual Freecell game.
public class MWView extends View implements MediaPlayer.OnErrorListener, AnimationManager.AnimationListener {
	public static Context context;

	// Runnable posted by the timer.
	private Runnable TimerTask;

	private static Toolbar toolbar;
	private static int toolbarTabYPosition;

	private ViewGroup main;

	protected Deck deck;

	// Dimensions of view (in pixels)
	public int mw;
	public int mh;
	public int dpi; 

	// Control Buttons
	private ImageView settingsButton; 
	private ImageView winningButton; 
	private TextView settingsLabel;
	private TextView winningLabel;
	private TextView timeTextValue;
	
	public static int celebrationIntensityLevel;
	
	// Solution Player Buttons
	private static boolean solutionPlaying = false;
	ImageButton solStop;
	ImageButton solPause;
	ImageButton solPlay;
	ImageButton solFwd;
	ImageButton solFastFwd;
	private SolutionPlayer solutionPlayer;

	private long seedNum;

	private CardGroup movingCardGroup = null;

	boolean isLegal;
	
	// 8 Tableau piles and 4 Freecells.
	private TableauStack[] tableaus;
	private CellStack[] cells;
	// All card stacks
	private static CardStack[] allStacks;

	private TextView msgLabel;

	public static boolean sounds;

	private Handler handler;

	public static boolean stackMoved;

	private long gameTimeElapsed;
	private long gameTimeStarted;

	public static boolean dealing;

	int tempnum = 0;
	int count = 0;
	public static int numTabCells;
	private int prevMoveColor = -1;
	private int prevMoveRank = -1;

	public boolean completing;
	private int trueCount;
	private boolean timerPaused;
	private boolean timerStarted;
	private boolean gameOver;

	private Card c;

	private ArrayList<ImageView> spadeParticles;
	private ArrayList<ImageView> heartParticles;
	private ArrayList<ImageView> diamondParticles;
	private ArrayList<ImageView> clubParticles;

	private void generateParticleBurst(Card cardOwner) {

		final int x = cardOwner.getCardX();
		final int y = cardOwner.getCardY();

		final int randomDist = RandomUtil.randIntInRange(20, 40);
		final int numParticles = RandomUtil.getRandomIntFromSlice(
				8, 16, 5, celebrationIntensityLevel/2); 
		final int numParticlesPerSide = numParticles / 4;  // animating all sides of card

		int cardDimWidth;
		int cardDimHeight;
		int cardDominantDimSize;
		cardDimWidth = Card.w;
		cardDimHeight = Card.h;
		if(cardDimWidth > cardDimHeight) {
			cardDominantDimSize = cardDimWidth;
		}
		else {
			cardDominantDimSize = cardDimHeight;
		}
		
		for (int ii= 0; ii < 4; 
				ii++) {  // run particle generation for each side of the card
			
			final MWViewPropertyAnimatorManager am = MWViewPropertyAnimatorManager.getSharedInstance();
			for (int jj = 0; jj < numParticlesPerSide; jj++) {  // number of particles per side
				final ImageView part;
				switch(cardOwner.getSuit()) {
				default:
					part = spadeParticles.get(ii*numParticlesPerSide + jj);
					break;
				case 4:
					part = heartParticles.get(ii*numParticlesPerSide + jj);
					break;
				case 2:
					part = diamondParticles.get(ii*numParticlesPerSide + jj);
					break;
				case 3:
					part = clubParticles.get(ii*numParticlesPerSide + jj);
					break;
				}
				am.endAllAnimationsOnView(part);
				final float scale = 
						RandomUtil.getRandomFloatFromSlice(0.9f, 1.9f, 10, celebrationIntensityLevel);
				final int particleDim = (int)(cardDominantDimSize * 0.15f * scale);
					part.setLayoutParams(new AbsoluteLayout.LayoutParams(
							particleDim, particleDim, 0, 0));
					if(!MWViewPropertyAnimatorManager.useFallback) {
						part.setAlpha(1f);
					}
					part.bringToFront();
					
					final int mid;
					mid = RandomUtil.randIntInRange(0, Card.w + particleDim*2) + x - particleDim;

					final int mid2 = RandomUtil.randIntInRange(0, Card.h + particleDim*2) + y - particleDim;
					final int endY;
					final int endX;
					final int startY;
					final int startX;
					final int animationDuration =
							RandomUtil.getRandomIntFromSlice(900, 1400, 10, celebrationIntensityLevel);
					final int arcCenterDelta = RandomUtil.getRandomIntFromSlice(5, 20, 10, celebrationIntensityLevel);
					final Point startPoint;
					final Point controlPoint;
					final Point endPoint;
					final int cardTop = y;
					final int cardBottom = y + Card.h;
					final int cardLeft = x;
					final int cardRight = x + Card.w;
					switch (ii%4) {
					default:
					case 0: // top
						startX = RandomUtil.randIntInRange(cardLeft, cardRight - particleDim);
						startY = cardTop;
						endX = RandomUtil.randIntInRange(cardLeft, cardRight - particleDim);
						endY = cardTop;
						startPoint = new Point(startX, startY);
						controlPoint = new Point(mid, endY - arcCenterDelta);
						endPoint =  new Point(endX, endY - randomDist - particleDim);
						break;
					case 1: // bottom
						startX = RandomUtil.randIntInRange(cardLeft, cardRight - particleDim);
						startY = cardBottom - particleDim;
						endX = RandomUtil.randIntInRange(cardLeft, cardRight - particleDim);
						endY = cardBottom - particleDim;
						startPoint = new Point(startX, startY);
						controlPoint = new Point(mid, endY + arcCenterDelta + particleDim);
						endPoint =  new Point(endX, endY + randomDist + particleDim);
						break;
					case 2: // left
						startX = cardLeft;
						startY = RandomUtil.randIntInRange(cardTop, cardBottom - particleDim);
						endX = cardLeft;
						endY = RandomUtil.randIntInRange(cardTop, cardBottom - particleDim);
						startPoint = new Point(startX, startY);
						controlPoint = new Point(endX - arcCenterDelta, mid2);
						endPoint =  new Point(endX - randomDist - particleDim, endY);
						break;
					case 3: // right
						startX =  cardRight - particleDim;
						startY = RandomUtil.randIntInRange(cardTop, cardBottom - particleDim);
						endX = cardRight - particleDim;
						endY = RandomUtil.randIntInRange(cardTop, cardBottom - particleDim);
						startPoint = new Point(startX, startY);
						controlPoint = new Point(endX + arcCenterDelta + particleDim, endY);
						endPoint =  new Point(endX + randomDist + particleDim, endY);
						break;
					}
					final MWViewPropertyAnimator partMotion =
							am.makeAnimation(part, null, "");
					partMotion.setDuration(animationDuration).
					alongQuadCurve(startPoint, controlPoint, endPoint)
					.alpha(0f, 1f);

					final ImageView view = part;
					partMotion.onCompletion(new Runnable() {			
						@Override
						public void run() {
							view.setLayoutParams(new AbsoluteLayout.LayoutParams(0, 0, -1, -1));
							if(!MWViewPropertyAnimatorManager.useFallback) {
								view.setX(-1f);
								view.setY(-1f);
							}
						}
					});
					partMotion.start();
			}
		}
		System.nanoTime();

	}

	private boolean checkAndMoveCards(CardGroup cg, boolean b) {
		
		if (cg == null)
			return false;

		if (!cg.isLegal())
			return false;

		boolean forceDestToNonEmpty = false;
		int mul = tabMultiplier();
		int maxCards = (CellStack.numFreeCells + 1) * mul;
		// The max number of cards that can be moved when attempting to place in
		// an empty pile
		int maxEmptyCards = maxCards / 2;

		boolean isOverMaxmove = false;

		boolean viableMoveToEmpty = false;
		if (movingCardGroup.size() <= maxEmptyCards) {// if more than the
			// empty pile move
			// max, don't even
			// bother trying
			// empty piles
			
			for(int foo=0;foo<8;foo++){
				if (movingCardGroup.getStack() != null
						&& !(movingCardGroup.getStack() instanceof FoundationStack)
						&& tableaus[foo].size() == 0
						&& tableaus[foo].canAdd(cg)) {
					viableMoveToEmpty = true;
				}
			}
		}
		
		// test if they want to break a tabstack and branch if can fit into an empty pile
		if (b && viableMoveToEmpty) {
			for(int foo=0;foo<8;foo++){
				if (movingCardGroup.getStack() != null
						&& !(movingCardGroup.getStack() instanceof FoundationStack)
						&& tableaus[foo].size() == 0
						&& tableaus[foo].add(cg, true)) {
					prevMoveColor = -1;
					prevMoveRank = -1;
					bringToolbarToFront();
					setTableauMoveState();
					return true;
				}
			}
		}

		if (movingCardGroup.size() <= maxCards) {
			// check for a pile that it can be moved on to:
			for(int jj=0;jj<8;jj++){
				if (tableaus[jj].size() > 0) {
					if (tableaus[jj].add(cg, true)) {
						bringToolbarToFront();
						setTableauMoveState();
						return true;
					}
				}
			}
		}
		if (movingCardGroup.size() > maxCards) {// only checks for a pile if greater than max number of cards
			// allowed to move:
			for(int bar=0;bar<8;bar++){
				if (tableaus[bar].size() > 0) {
					if (movingCardGroup.size() > maxCards) {
						if (movingCardGroup.getFirst() != null
								&& wouldAdd(movingCardGroup.getFirst(),
										tableaus[bar].getLastCard()))
							isOverMaxmove = true;
					}
				}
			}	
		}

		if (movingCardGroup.size() == 1) {
			Card a = null;
			boolean v = false;
			
			a = movingCardGroup.getFirst();
			
			for(int foo=0;foo<4;foo++){
				if (cells[foo].size() > 0) {
					Card c = cells[foo].getFirstCard();
					if (c.getRank() == a.getRank()
							&& c.getSuit() == a.getSuit())
						v = true;
				}
			}
			
			// if not already in a free cell, don't move it while a free cell is open
			if (!v) {
				for(int i=0;i<4;i++){
					if (cells[i].size() == 0) {
						return false;
					}
				}
			}
		}
		if (isOverMaxmove) {
			forceDestToNonEmpty = true;
		}
		
		for(int bar=0;bar<8;bar++){
			if (tableaus[bar].size() == 0) {
				if (movingCardGroup.size() > maxEmptyCards) {
					isOverMaxmove = true;
				} 
				else { // pile is available and has enough room,
					// so add to pile
					if (tableaus[bar].add(cg, true)) {
						prevMoveColor = -1;
						prevMoveRank = -1;
						bringToolbarToFront();
						setTableauMoveState();
						return true;
					}
				}
			}
		}
		
		if (isOverMaxmove)
			showNotEnoughFreeCellsMessage(!forceDestToNonEmpty);

		return false;
	}

	private boolean isMovable() {
		boolean movable=false;
		for (int j = 0; j < 8; j++) {
			ArrayList<Card> cs = movingCardGroup.getCards();
			if (cs.size() == 1 || cs.size() == 0) {
				isLegal=true;
			}

			// cards must descend in rank and alternate in color
			if (cs.size() > 1) {
				for (int i=0; i < cs.size()-1; i++) {
					if (cs.get(i).getRank() == cs.get(i+1).getRank()+1) {
						if (cs.get(i).getColor() != cs.get(i+1).getColor()) {
							movable = true;
						} else {
							movable = false;
							break;
						}
					} else {
						movable = false;
						break;
					}
				}
			}
		}
		return movable;
	}

	private void setTableauMoveState() {
		stackMoved = true;
		trueCount = 0;
		checkGameOver();
		isLegal = true;
	}

	private void setSolutionButtonsColor() {
		solStop.setBackgroundColor(0xFFE6E8FA);
		solPause.setBackgroundColor(0xFFE6E8FA);
		solPlay.setBackgroundColor(0xFFE6E8FA);
		solFwd.setBackgroundColor(0xFFE6E8FA);
		solFastFwd.setBackgroundColor(0xFFE6E8FA);
	}

	public void removeAutoComplete()
	{
		toolbar.removeAutoComplete();
	}

	private void removeSolutionControls()
	{
		if (solutionPlayer != null) {
			solutionPlayer.stop();
			solutionPlayer = null;
			main.removeView(solStop);
			main.removeView(solPause);
			main.removeView(solPlay);
			main.removeView(solFwd);
			main.removeView(solFastFwd);
			solStop = null;
			solPause = null;
			solPlay = null;
			solFwd = null;
			solFastFwd = null;
			toolbar.toggle();
		}
	}

	public void solutionComplete()
	{
		if (solutionPlayer != null) {
			endSolutionPlayer();
			replayWinningDeal();
		}
	}

	public void setPauseIconToOneStep()
	{
		solutionPlayer.setOneStep(true);
		solPause.setImageResource(R.drawable.playersinglestep);
	}

	private void resetPauseIcon()
	{
		solutionPlayer.setOneStep(false);
		solPause.setImageResource(R.drawable.playerpause);
	}

	private void temporarilySetOneStepColor()
	{
		setSolutionButtonsColor();
		solPause.setBackgroundColor(0xFF1E90FF);
	}

	private void setupSolutionControls()
	{
		if (context == null)
			return;

		toolbar.removeAutoComplete();

		solStop = new ImageButton(context);
		solStop.setSoundEffectsEnabled(sounds);
		solStop.setImageResource(R.drawable.playerstop);
		main.addView(solStop);
		solStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				if (solutionPlayer != null) {
					solutionPlayer.stop();
					solutionComplete();
					clearCards();
				}
			}
		});

		solPause = new ImageButton(context);
		solPause.setSoundEffectsEnabled(sounds);
		solPause.setImageResource(R.drawable.playerpause);
		main.addView(solPause);
		solPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (solutionPlayer != null) {
					if (solutionPlayer.isOneStep()) {
						solutionPlayer.oneStep();
						if (solutionPlayer != null) {
							setSolutionButtonsColor();
							solPause.setBackgroundColor(0xFF1E90FF);
						}
					} else {
						solutionPlayer.stop();
					}
					if (solutionPlayer != null) {
						temporarilySetOneStepColor();
					}
				}
			}
		});

		solPlay = new ImageButton(context);
		solPlay.setSoundEffectsEnabled(sounds);
		solPlay.setImageResource(R.drawable.playerplay);
		main.addView(solPlay);
		solPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (solutionPlayer != null) {
					resetPauseIcon();
					solutionPlayer.setSpeed(SolutionPlayer.SPEED.SLOW);
					solutionPlayer.restart();
					setSolutionButtonsColor();
					solPlay.setBackgroundColor(0xFF1E90FF);
				}
			}
		});

		solFwd = new ImageButton(context);
		solFwd.setSoundEffectsEnabled(sounds);
		solFwd.setImageResource(R.drawable.playerfwd);
		main.addView(solFwd);
		solFwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (solutionPlayer != null) {
					resetPauseIcon();
					solutionPlayer.setSpeed(SolutionPlayer.SPEED.NORMAL);
					solutionPlayer.restart();
					setSolutionButtonsColor();
					solFwd.setBackgroundColor(0xFF1E90FF);
				}
			}
		});

		solFastFwd = new ImageButton(context);
		solFastFwd.setSoundEffectsEnabled(sounds);
		solFastFwd.setImageResource(R.drawable.playerfastfwd);
		main.addView(solFastFwd);
		solFastFwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (solutionPlayer != null) {
					resetPauseIcon();
					solutionPlayer.setSpeed(SolutionPlayer.SPEED.FAST);
					solutionPlayer.restart();
					setSolutionButtonsColor();
					solFastFwd.setBackgroundColor(0xFF1E90FF);
				}
			}
		});

		solutionPlaying = true;

		settingsButton.setEnabled(false);
		winningButton.setEnabled(false);

		settingsLabel.setAlpha(0.65f);
		winningLabel.setAlpha(0.65f);

		positionSolutionControls();
		setSolutionButtonsColor();
		solPlay.setBackgroundColor(0xFF1E90FF);

		if (deck.playingAWinner || deck.playingASelected)
			seedNum = deck.getGid();

		updateGameLabel();
	}

	private void positionSolutionControls()
	{
		if (solutionPlaying && solStop != null && solPause != null && solPlay != null && solFwd != null
				&& solFastFwd != null) {
			float f;

			if (mw > mh)
				f = 0.0625f;
			else
				f = 0.1f;

			float minAllButtonWidthInches = 1.9f;
			float maxAllButtonWidthInches = 2.5f;
			int bw = Math.round(mw * f);
			// keep the row of five buttons between the min and max physical width
			float widthInches = bw * 5.0f / dpi;
			if (widthInches > maxAllButtonWidthInches)
				bw = Math.round(dpi * maxAllButtonWidthInches / 5.0f);
			else if (widthInches < minAllButtonWidthInches)
				bw = Math.round(dpi * minAllButtonWidthInches / 5.0f);

			if (bw * 5 > mw)
				bw = (int) Math.floor(mw / 5.0);

			int bh = Math.round(bw * 0.8f);
			int x = (int) Math.round((mw - (bw * 5)) / 2.0);
			int y = toolbarTabYPosition - bh - convertToPixel(5);

			solStop.setLayoutParams(new AbsoluteLayout.LayoutParams(bw, bh, x, y));
			x += bw;
			solPause.setLayoutParams(new AbsoluteLayout.LayoutParams(bw, bh, x, y));
			x += bw;
			solPlay.setLayoutParams(new AbsoluteLayout.LayoutParams(bw, bh, x, y));
			x += bw;
			solFwd.setLayoutParams(new AbsoluteLayout.LayoutParams(bw, bh, x, y));
			x += bw;
			solFastFwd.setLayoutParams(new AbsoluteLayout.LayoutParams(bw, bh, x, y));
		}
	}

	public void bringSolutionControlsToFront()
	{
		if (solutionPlayer != null && solStop != null) {
			solStop.bringToFront();
			solPlay.bringToFront();
			solPause.bringToFront();
			solFwd.bringToFront();
			solFastFwd.bringToFront();
		}
	}

	public void playSolution()
	{
		if (deck.solutionReady()) {
			msgLabel.setText("");
			clearCards();
			layoutCards();
			if (!gameOver) {
				loseCurrentGame();
				gameOver = true;
			}
			resetTableau();
			CellStack.numFreeCells = 4;
			tempnum = 0;
			count = 0;
			refresh();
			removeSolutionControls();
			solutionPlayer = new SolutionPlayer(this, deck, allStacks);
			setupSolutionControls();
			toolbar.hide(false);
			solutionPlayer.start();
			FreeCell.logEvent("SMHTW");
			SFLEventManager.instance().sendEvent(new SFLEvent("SFL.SMHTWStarted"));
		}
	}

	public void askWinning() {
		if (!dealing && !completing && FreeCell.appInstance != null) {
			try {
				new SFLPopupMessageBox.Builder(FreeCell.appInstance)
						.setMessage(R.string.howtowin)
						.setButton1(R.string.no, null)
						.setButton2(R.string.yes, new Runnable(){
							public void run(){
								FreeCell.showHowToWinWithoutDisplay();
							}
						}).create().show();
			} catch (Throwable e) {
			}
		}
	}

	private int tabMultiplier()
	{
		switch (numTabCells) {
			case 1: return 2;
			case 2: return 4;
			case 3: return 8;
			case 4: return 16;
			case 5: return 32;
			case 6: return 64;
			case 7: return 128;
			case 8: return 256;
			default: return 1;
		}
	}

	private void resetTableau()
	{
		for(int i=0;i<8;i++){
			tableaus[i].repaint();
		}
	}

	private void updateTimeLabel()
	{
		int tot = getGameTime();
		int mins = tot / 60;
		int hrs = mins / 60;
		mins = mins % 60;
		int secs = tot % 60;
		if (tot > 35999)
			timeTextValue.setText("-:--:--");
		else if (hrs > 0)
			timeTextValue.setText(hrs + ":" + String.format("%02d",mins) + ":" + String.format("%02d",secs));
		else
			timeTextValue.setText(mins + ":" + String.format("%02d",secs));
	}

	public void startTimer() {
		if (handler == null || gameOver || !timerStarted) {
			if (handler != null && !gameOver){
				handler.post(TimerTask);
				timerStarted = true;
			}else{
				handler = new Handler();
				handler.post(TimerTask);
				timerStarted = true;
			}
		}	
	}

	public void stopTimer() {
		if (handler != null){
			try {
				handler.removeCallbacks(TimerTask);
			} catch(Exception e) {}
			handler = null;
		}
		timerStarted = false;
	}

	public void pauseTimer() {
		if (timerStarted) {
			if (gameTimeStarted > 0) {
				gameTimeElapsed += SystemClock.uptimeMillis() - gameTimeStarted;
				gameTimeStarted = 0;
				timerPaused = true;
			}
		}
	}

	public void resumeTimer() {
		if (timerStarted) {
			if (gameTimeStarted == 0) {
				gameTimeStarted = SystemClock.uptimeMillis();
				timerPaused = false;
				updateTimeLabel();
			}
		}
	}

}
