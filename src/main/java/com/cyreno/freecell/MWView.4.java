package com.cyreno.freecell;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.cyreno.sfl.animation.MWViewPropertyAnimatorManager;
import com.cyreno.sfl.animation.RandomUtil;
import com.cyreno.sfl.common.SFLEvent;
import com.cyreno.sfl.common.SFLEventManager;
import com.cyreno.sfl.common.SFLPopupMessageBox;
import com.cyreno.sfl.common.SFLPopupToastQueue;
import com.cyreno.sfl.progression.SFLPopupToastGoal;
import com.cyreno.sfl.progression.SFLProgressionManager;
import com.cyreno.sfl.progression.SFLProgressionToken;
import com.cyreno.tools.OnBoardingManager;
import java.util.ArrayList;
import java.util.Stack;

public class MWView extends View implements MediaPlayer.OnErrorListener, AnimationManager.AnimationListener {
	public static FreeCell activity;

	public static final long IMPOSSIBLE_GAME_NUMS[] = {11982L, 146692L, 186216L, 455889L, 495505L, 512118L, 517776L, 781948L};
	public static boolean isNewInstall = false;
	public Card[] cards; // 52 cards
	public ImageManager imageManager;

	private static int moves; //used for internal bookkeeping
	private static TextView movesTextValue;
	private TextView scoreTextValue;
    private TextView gameLabel;

	private static Toolbar toolbar;

	private static Stack<Move> undos;

	private static boolean solutionPlaying = false;

	private boolean shouldShowSettingsButtonOverlay;
	private boolean shouldShowWinningButtonOverlay;
	private Card c;
	private static CardStack[] allStacks;
	private CardGroup movingCardGroup = null;
	private TableauStack[] tableaus;
	private FoundationStack[] foundations;
	private CellStack[] cells;
	private boolean gameOver;
	protected Deck deck;
	private Handler cleanupHandler;

	private int oldOrientation = getResources().getConfiguration().orientation;

	public Resources resources;
	public boolean completing;
	private boolean autoCompleteAsked;
	private boolean gameCompleted;
	private int orientation;
	private int backgroundIndex;
	public boolean showDimming;
	private boolean showToast;
	private boolean tapMove;
	public static boolean dealing;
	public static boolean sounds;
	public static int animationsAndSounds;
	public static boolean useNewSounds;
	private boolean useAutoHints;
	private long seedNum;
	private boolean replay;

	public int mw;
	public int mh;

	public static int celebrationIntensityLevel;

	public static boolean showCongrats;

	private boolean dontIncrementGid;

	public static boolean onBoardingInProgress = false;			// Whether the user is going through the On Boarding process.
	public static boolean onBoardingTapMoveActive = false;			// Tells the tapping code that we're in the middle of a tap move.

	private void saveUndos(GameDB gameDB) {
        if (undos == null || undos.empty()) {
            gameDB.deleteUndos();
        } else {
            ArrayList<Move> undoList = new ArrayList<Move>();
            // The stack is drained into a list in bottom-to-top order, with each popped move
            // inserted at index 0, so that it is saved oldest first.
            while (!undos.empty()) {
                Move move = undos.pop();
                undoList.add(0, move);
            }
            gameDB.saveUndos(undoList);
            // The saved moves are pushed back in the same order, leaving the undo stack as it was
            // before saving.
            for (Move undoMove : undoList) {
                undos.push(undoMove);
            }
        }
    }

	public void clearCards() {
		Progression.clearAllTokens();
		int i;
		for (i = 0; i < 4; i++) {
			foundations[i].clear();
			cells[i].clear();
		}
		for (i = 0; i < 8; i++) {
			tableaus[i].clear();
		}
		deck.hide();
		if (gameOver) {
			toolbar.startFlashingPlayButton();
		}
	}

	// On our move being made, check to see if our game has ended.
	private void isGameOver() {
		// The game counts as completed only when all four foundations end in rank 13; an empty
		// foundation stops the check early.
		gameCompleted = false;
		Card tmp;
		for (int i = 0; i < 4; i++) {
			tmp = foundations[i].getLastCard();
			if (tmp == null) {
				gameCompleted = false;
				break;
			} else if (tmp.getRank() < 13) {
				gameCompleted = false;
				break;
			} else {
				gameCompleted = true;
			}
		}
	}

	private void setGameOver() {
		stopTimer();
		gameOver = true;
		updateTimeLabel();
	}

	public boolean isGameDealt() {
		return gameOver == false;
	}

	public void autoComplete(boolean yes) {
		// Ignored while an auto-complete is already running, so a second confirmation cannot start
		// a second cleanup chain.
		if (! completing) {
			if (yes) {
				toolbar.removeAutoComplete();
				for (SFLProgressionToken token : SFLProgressionManager.instance().getCurrGameTokens())
				{
					token.preventBringCardToFront();
				}
				SFLPopupToastQueue.inst().removeToastTypeFromQueue(SFLPopupToastGoal.class);
				completing = true;
				cleanupHandler = new Handler();
				cleanupHandler.post(cleanupTask);
				// Repeats every 750 ms, or every 2500 ms at intensity level 9, for as long as
				// completing stays true.
				cleanupHandler.post (new Runnable() {
					@Override
					public void run() {
						if (completing) {
							incrementCelebrationIntensityLevel();
							playScoreSound();
							long delay = 750;
							if (celebrationIntensityLevel == 9) {
								delay = 2500;
							}
							cleanupHandler.postDelayed(this, delay);
						}
					}
				});

				SFLEventManager.instance().sendEvent(new SFLEvent("SFL.AutocompleteStarted"));
			} else {
				toolbar.removeUndo();
				toolbar.showCompleteButton();
				gameCompleted = false;
			}
		}
	}

	private void askAutoComplete() {
		try{
		autoCompleteAsked = true;
		new SFLPopupMessageBox.Builder(FreeCell.appInstance)
		.setTitle(R.string.autoComplete)
		.setMessage(resources.getString(R.string.autoCompleteMessage))
		.setButton2(R.string.autoComplete, new Runnable() {
			@Override
            public void run() {
				autoComplete(true);
            }
        })
		.setButton1(R.string.cancel, new Runnable() {
			@Override
            public void run() {
				autoComplete(false);
            }
        })
		.setOnCanceledAction(new Runnable() {
			@Override
			public void run() {
				autoComplete(false);
			}
		})
		.setIconFancyPants("img_popup_icon_messagebox_autocomplete_")
		.create()
		.show();
		} catch (Throwable e ) {
		}
	}

	public void greyStarSolution() {
		if (FreeCell.appInstance != null) {
			int messageID = deck.hasScores() ? R.string.justSolvedGreyStar : R.string.noSolutionYet;
			new SFLPopupMessageBox.Builder(FreeCell.appInstance)
					.setMessage(messageID)
					.setButton1(R.string.ok, null)
					.setCancelableTouchOutside(true)
					.create()
					.show();
		}
	}

	private void replayWinningDeal() {
		if (FreeCell.appInstance != null) {
			new SFLPopupMessageBox.Builder(FreeCell.appInstance)
					.setMessage(R.string.alertReplayWinning)
					.setButton1(R.string.newGame, new Runnable() {
						@Override
						public void run() {
							if (FreeCell.appInstance != null) {
								FreeCell.appInstance.play();
							}
						}
					})
					.setButton2(R.string.replay, new Runnable() {
						@Override
						public void run() {
							dealReplayDeal();
						}
					})
					.setIconFancyPants("img_popup_icon_messagebox_replaywinningdeal_")
					.setCancelableTouchOutside(true)
					.create()
					.show();
		}
	}

	/**
	 * Picks a deal number from 1 to 1000000; the upper bound of 1000001 is taken as exclusive so
	 * that the result matches isGidValid.
	 */
	private long getRandomGameID(boolean avoidImpossibleGames) {
	    int iterations = 0;
		long gameID;
		while (true) {
			gameID = RandomUtil.randIntInRange(1, 1000001);
			if (avoidImpossibleGames) {
				boolean badGameID = false;
				for (long impossibleGameNum : IMPOSSIBLE_GAME_NUMS) {
					if (impossibleGameNum == gameID) {
						badGameID = true;
						break;
					}
				}

				// Listed unsolvable deals are retried at most 100 times, so the loop always ends
				// even if the random source keeps repeating a bad number.
				if (badGameID && ++iterations < 100) {
					continue;
				}
			}
			break;
		}
		return gameID;
	}

	/**
	 * Falls back from the deck's number to seedNum and returns -1 when neither is between 1 and
	 * 1000000.
	 */
	public long getGid() {
		long gid = deck.getGid();
		if (!isGidValid(gid)) {
			gid = seedNum;
		}
		if (!isGidValid(gid)) {
			gid = -1;
		}
		return gid;
	}

	public static boolean isGidValid(long gid) {
		return  (gid >= 1 && gid <= 1000000);
	}

	public void setDontIncrementGid(boolean dontIncrementGid) {
		if (this.dontIncrementGid != dontIncrementGid) {
			this.dontIncrementGid = dontIncrementGid;
			FreeCell.settings.edit().putBoolean("DontIncrementGid", dontIncrementGid).apply();
		}
	}

	public void askNumberedDeal() {
		long presetGid = getRandomGameID(false);
		// When the player is working through numbered deals, the suggested next number follows the
		// current one and wraps from 1000000 back to 1.
		if (deck.playingASelected && !dontIncrementGid) {
			long currGid = getGid();
			if (isGidValid(currGid)) {
				if (currGid < 1000000) {
					presetGid = currGid + 1;
				} else {
					presetGid = 1;
				}
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(FreeCell.appInstance);
		builder.setTitle(resources.getString(R.string.alertTitle));
		builder.setMessage(resources.getString(R.string.alertMessage));

		final EditText input = new EditText(FreeCell.appInstance);
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_NORMAL);
		input.setText(Long.toString(presetGid));
		builder.setView(input);

		input.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch clears the preset number, so the player types a fresh one without
				// deleting the suggestion first.
				input.setText("");
				return false;
			}
		} );

		builder.setPositiveButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
            public void onClick(DialogInterface dialog, int whichButton) {
				// An empty or unparsable entry stays at -1, which fails isGidValid and reopens the
				// prompt after a message.
				long seedNumInput = -1;
				if (input.getText().length() > 0) {
					try{
						seedNumInput = Long.parseLong(input.getText().toString());
					} catch (NumberFormatException e ) {
					}
				}
				if (isGidValid(seedNumInput)) {
					// The cast to int is lossless because a valid number is at most 1000000.
					deal((int) seedNumInput, true);
				} else {
					dealing = false;
					new SFLPopupMessageBox.Builder(FreeCell.appInstance)
							.setMessage(R.string.seedPrompt)
							.setButton1(R.string.ok, new Runnable() {
								@Override
								public void run() {
									askNumberedDeal();
								}
							})
							.create()
							.show();
				}
			}
		});

		builder.setNegativeButton(resources.getString(R.string.cancel), null);
		builder.setCancelable(true);

		try {
            AlertDialog alertSeed = builder.create();
            alertSeed.setCanceledOnTouchOutside(true);
            alertSeed.show();
        } catch (Throwable e ) {
        }
	}

	public void dealRandomDeal() {
		deck.setShouldDisplayGreyStar(false);
		seedNum = -1;
		deal(false, false, false);
	}

    public void dealWinningDeal() {
		deck.setShouldDisplayGreyStar(false);
		deal(true, false, false);
    }

	public void dealReplayDeal() {
		deal(deck.playingAWinner, deck.playingASelected, true);
	}

	public void dealNextDealFromResultsScreen() {
		if (deck.playingASelected && !dontIncrementGid) {
			long gid = getGid();
			if (isGidValid(gid)) {
				if (gid < 1000000) {
					gid += 1;
				} else {
					gid = 1;
				}
				deal((int) gid, deck.playingAWinner);
			} else {
				dealRandomDeal();
			}
		} else if (deck.playingAWinner) {
			dealWinningDeal();
		} else {
			dealRandomDeal();
		}
	}

	public void dealGameType(String gameType) {
		switch (gameType) {
			case "Random":
				dealRandomDeal();
				break;
			case "Winning":
				dealWinningDeal();
				break;
		}
	}

	private void updateScoreLabel() {
		// Values above five digits are shown as dashes so they fit the label.
		if (Score.score > 99999) {
			scoreTextValue.setText("-----");
		} else {
			scoreTextValue.setText(String.valueOf(Score.score));
		}
	}

    private void updateGameLabel() {
        if (seedNum > 0) {
            if (isFullGameLabelUnsupported()) {
                gameLabel.setText("#" + String.valueOf(seedNum));
            } else {
                gameLabel.setText(FreeCell.appInstance.getString(R.string.gameLabel) + " " + String.valueOf(seedNum));
            }
        } else {
            gameLabel.setText("");
        }

		updateGameLabelVisibility();
		updateWinningButtonVisibility();
    }

	public void promptForNewDealIfNeeded(final Runnable dealAction, final String dealType) {
		if (gameOver) {
			dealAction.run();
		} else {
			SFLPopupMessageBox.Builder builder =
					new SFLPopupMessageBox.Builder(FreeCell.appInstance)
							.setTitle(R.string.dealInProgress)
							.setMessage(R.string.newDealPromptMessage)
							.setButton1(R.string.cancel, null)
							.setButton2(R.string.newDeal, new Runnable() {
								@Override
								public void run() {
									dealAction.run();
								}
							});
			builder.setIconFancyPants("Random".equals(dealType)
					? "img_popup_icon_messagebox_newdealgameinprogress_"
					: "img_popup_icon_messagebox_winningdealgameinprogress_");
			builder.create().show();
		}
	}

	private void layoutCards() {
		int count = 0;

		deck.stack();

		// lay cards out in row fashion
        for (int i=0; i<52; i++) {
            tableaus[i % 8].add(cards[count]);
            count++;
        }
		// A new layout cannot be undone, so the undo history is cleared.
		undos.clear();
	}

	private boolean wouldAdd(Card moveCard, Card baseCard) {
		// Suits of opposite parity count as opposite colours, and the base card must be exactly
		// one rank higher.
		return moveCard.getSuit() % 2 != baseCard.getSuit() % 2 && baseCard.getRank() == moveCard.getRank() +1;
	}

	private boolean dropCardGroup(CardGroup cg) {
		// Try the drop targets in order: foundations, non-empty tableaus, empty tableaus, then free cells.

		if (cg == null || cg.size() == 0) {
			return false;
		}

		int i;
		for (i = 0; i < 4; i++) {
			// During onboarding with a tap move, the destination comes only from the onboarding
			// step and the card's position is ignored; on a drag, both the overlap and the
			// onboarding step must agree.
			boolean allowFoundationMove = foundations[i].intersects(cg.getFirst().getRect());
			if (onBoardingInProgress) {
				if (onBoardingTapMoveActive) {
					allowFoundationMove = OnBoardingManager.isCorrectFoundationDest(i);
				} else {
					allowFoundationMove = allowFoundationMove & OnBoardingManager.isCorrectFoundationDest(i);
				}
			}
			if (allowFoundationMove && foundations[i].add(cg, true)) {
				incMoves();
				playDropCardSound();
				updateScoreLabel();
				cg.getFirst().notifyWhenAnimateFinish(this);
				cg.getFirst().movingToFoundation = true;
				return true;
			}
		}

        // A group of N cards is movable onto a non-empty tableau when N <= (free cells + 1) *
        // tabMultiplier(); e.g. 2 free cells with a multiplier of 2 allows (2+1)*2 = 6 cards.
        int maxMoveCards = (CellStack.numFreeCells + 1) * tabMultiplier();
        // Dropping onto an empty tableau halves the limit because that column cannot serve as
        // temporary space for the move itself; 6 becomes 3, and integer division turns 5 into 2.
        int maxMoveEmptyCards = (maxMoveCards / 2);
		boolean tooManyCards = false;
		boolean destIsEmptyTableau = false;

		for (i = 0; i < 8; i++) {
			if (tableaus[i].size() > 0) {
				boolean allowNonEmptyTableauMove = tableaus[i].intersects(cg.getFirst().getRect());
				if (onBoardingInProgress) {
					if (onBoardingTapMoveActive) {
						allowNonEmptyTableauMove = OnBoardingManager.isCorrectTableauDest(i);
					} else {
						allowNonEmptyTableauMove = allowNonEmptyTableauMove & OnBoardingManager.isCorrectTableauDest(i);
					}
				}
				if (allowNonEmptyTableauMove) {
					// The too-many-cards flag is set only when the group would otherwise fit this
					// column by suit and rank, so the warning appears for a legal-looking drop
					// that lacks space, not for a mismatched one.
					if (movingCardGroup.size() > maxMoveCards && movingCardGroup.getFirst() != null && wouldAdd(movingCardGroup.getFirst(), tableaus[i].getLastCard())) {
						tooManyCards = true;
					} else if (tableaus[i].add(cg, true)) {
						setTableauMoveState();
						playDropCardSound();
						updateScoreLabel();
						return true;
					}
				}
			}
		}

		for (i = 0; i < 8; i++) {
			boolean allowEmptyTableauMove = (tableaus[i].size() == 0 && tableaus[i].intersects(cg.getFirst().getRect()));
			if (onBoardingInProgress) {
				if (onBoardingTapMoveActive) {
					allowEmptyTableauMove = tableaus[i].size() == 0 && OnBoardingManager.isCorrectTableauDest(i);
				} else {
					allowEmptyTableauMove = allowEmptyTableauMove & OnBoardingManager.isCorrectTableauDest(i);
				}
			}
			if (allowEmptyTableauMove){
				if (movingCardGroup.size() > maxMoveEmptyCards) {
					tooManyCards = true;
					destIsEmptyTableau = true;
				} else if (tableaus[i].add(cg, true)) {
					setTableauMoveState();
					playDropCardSound();
					updateScoreLabel();
					return true;
				}
			}
		}

		// The warning is shown before the free cells are tried, so a single card can still land in
		// a cell after the message.
		if (tooManyCards) {
			showNotEnoughFreeCellsMessage(destIsEmptyTableau);
		}

		// Free cells come last so that foundation and tableau destinations take priority over
		// parking a card.
		for (i = 0; i < 4; i++) {
			boolean allowFreeCellMove = (cells[i].intersects(cg.getFirst().getRect()));
			if (onBoardingInProgress) {
				if (onBoardingTapMoveActive) {
					allowFreeCellMove = (OnBoardingManager.isCorrectFreeCellDest(i));
				} else {
					allowFreeCellMove = (allowFreeCellMove & OnBoardingManager.isCorrectFreeCellDest(i));
				}
			}
			if (allowFreeCellMove && cells[i].add(cg, true)) {
				playDropCardSound();
				incMoves();
				updateScoreLabel();
				return true;
			}
		}
		return false;
	}

	private void loadSettings() {
		// Everything that can potentially be customized in the "Settings" option is initialized here.
		sounds = FreeCell.settings.getBoolean("Sounds", true);
		tapMove = FreeCell.settings.getBoolean("TapMove", true);
		showToast = FreeCell.settings.getBoolean("Toast", true);
		showDimming = FreeCell.settings.getBoolean("HighlightMovableCards", false);
		showCongrats = FreeCell.settings.getBoolean("Congrats", true);

		animationsAndSounds = FreeCell.settings.getInt("AnimationsAndSounds", 1);
		useNewSounds = animationsAndSounds == 1;
		loadSounds();

		useAutoHints = FreeCell.settings.getBoolean("Hints", true);

		// Animations are turned off only when the setting is 0.
		MWViewPropertyAnimatorManager am = MWViewPropertyAnimatorManager.getSharedInstance();
		am.setKillswitch(animationsAndSounds == 0);

		int oldOrientation = orientation;
		orientation = FreeCell.settings.getInt("Orientation", 0);
		if (orientation != oldOrientation) {
			setOrientation();
		}

		// Background 3 is reloaded even when unchanged; the image is applied only once the image
		// manager exists.
		if (FreeCell.settings.getInt("Background", 0) != backgroundIndex || 
			FreeCell.settings.getInt("Background", 0) == 3) {
			
			backgroundIndex = FreeCell.settings.getInt("Background", 0);

            // The image manager may not be initialized yet.
            if (imageManager != null) {
                imageManager.setBackground(backgroundIndex, mw, mh);
                setBackgroundDrawable(imageManager.getBackground());
            }
		}
		// This reads the same "Congrats" key as showCongrats, but with a default of false instead
		// of true.
		FreeCell.congratsOff = FreeCell.settings.getBoolean("Congrats", false);

		dontIncrementGid = FreeCell.settings.getBoolean("DontIncrementGid", false);

		shouldShowSettingsButtonOverlay = FreeCell.settings.getBoolean("ShouldShowSettingsButtonOverlay", !isNewInstall);
		boolean showOverlayByDefault = true;
		shouldShowWinningButtonOverlay = FreeCell.settings.getBoolean("ShouldShowWinningButtonOverlay", isNewInstall ? false : showOverlayByDefault);
    }

	public int getCardW() {
		return (imageManager != null)?imageManager.getCardW():-1;
	}

	public int getCardH() {
		return (imageManager != null)?imageManager.getCardH():-1;
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		// Pending card animations are cleared on a rotation so they don't finish at positions from
		// the old layout.
		if (oldOrientation != newConfig.orientation) {
			if (allStacks != null) {
				for (CardStack cs : allStacks) {
					for (Card c : cs.cards) {
						c.clearAnimation();
					}
				}
			}
		}
		oldOrientation = newConfig.orientation;
		super.onConfigurationChanged(newConfig);
	}

	private void setOrientation() {
		if (!FreeCell.smallScreen) {
			if (activity == null) {
				return;
			}
			activity.setRequestedOrientation(getDesiredOrientationFlags(orientation));
		}
	}

	private void verifyOrientationIsSet() {
		if (FreeCell.appInstance != null) {
			int currentFlags = FreeCell.appInstance.getRequestedOrientation();
			int desiredFlags = getDesiredOrientationFlags(orientation);
			if (currentFlags != desiredFlags) {
				setOrientation();
			}
		}
	}

	/**
	 * Setting 1 locks to portrait, 2 locks to landscape, and any other value follows the sensor in
	 * all orientations.
	 */
	private static int getDesiredOrientationFlags(int orientationSetting) {
		int desiredFlags;
		switch(orientationSetting) {
			case 1:
				desiredFlags = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
				break;
			case 2:
				desiredFlags = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
				break;
			default:
				desiredFlags = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
				break;
		}
		return desiredFlags;
	}

	public static void updateMoves() {
		if (!dealing) {}
		if (!solutionPlaying) {
			if (!undos.isEmpty() && !Toolbar.autoCompleteShown) {
				toolbar.showUndo();
				toolbar.enableUndoButton();
			}
			moves = Move.moves;
			if (moves > 99999) {
				movesTextValue.setText("-----");
			} else {
				movesTextValue.setText(String.valueOf(Move.moves));
			}
		}
	}

    public static void incMoves() {
        incMoves(false);
    }

    public static void incMoves(boolean isUndo) {
		if (FreeCell.mwview != null) {
			FreeCell.mwview.dimCards();
		}
		// The top move decides whether this action counts; when there is no move, it is always
		// counted.
		Move lastMove = undos.peek();
		if (lastMove == null || lastMove.countsTowardsMoves()) {
			Move.moves++;
			updateMoves();
		}
		if (!solutionPlaying) {
			SFLEvent moveEvent = new SFLEvent("SFL.MoveMade");
			moveEvent.setProperty("NumCardsMoved", lastMove != null ? lastMove.count : 0);
			moveEvent.setProperty("Time", FreeCell.mwview != null ? FreeCell.mwview.getGameTime() : 0);
			moveEvent.setProperty("Moves", Move.moves);
			SFLEventManager.instance().sendEvent(moveEvent);

			// Two card events are sent for each move, one with the final flag true and one with it
			// false.
			if (lastMove != null) {
				sendCardFromToEvent(lastMove.fromStack, lastMove.toStack, isUndo, true);
			}
			if (lastMove != null) {
				sendCardFromToEvent(lastMove.fromStack, lastMove.toStack, isUndo, false);
			}
		}
	}

}
