package com.cyreno.freecell;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import com.cyreno.sfl.common.SFLEvent;
import com.cyreno.sfl.common.SFLEventManager;
import java.util.ArrayList;
import java.util.Stack;

public class MWView extends View implements MediaPlayer.OnErrorListener, AnimationManager.AnimationListener {
	private static CardStack[] 			allStacks;					
	private TableauStack[]	 			tableaus;
	private CellStack[]		 			cells;
	private FoundationStack[]			foundations;
	private int							cardCount;
	public static boolean				dealing;
	private boolean						orientationChanged;			
	private Card						c;
	private boolean						showToast;
	private Handler						handler;
	private Runnable					HintTimerTask;
	static boolean						autoHintActive = false;
	public static boolean				onBoardingInProgress = false;
	public static boolean				onBoardingUndoAllowed = false;

	private boolean						paused;
	public boolean						completing;
	private boolean						gameOver;
	private int 						prevMoveColor = -1;
	private int 						prevMoveRank = -1;
	private boolean						noUsefulMoves;


	private CardGroup					movingCardGroup = null;
	private static Toolbar				toolbar;
	
	public static boolean				sounds;					
	public static boolean				useNewSounds;
	private MediaPlayer					oldDealSound;
	private MediaPlayer					newDealSound;
	private MediaPlayer					shuffleSound;
	private int							classicCardMoveSound;		
	private SoundPool					soundPool;
	private int							dropCardSound;
	private int							tapMoveSound;
	private int							scoreSound1;
	private int							scoreSound2;
	private int							scoreSound3;
	private int							scoreSound4;
	private int							scoreSound5;
	private int							scoreSound6;
	private int							scoreSound7;
	private int							scoreSound8;
	private int							scoreSound9;
	private int							scoreSound10;
	private int							autoCompleteSound;
	private int							undoSound;
	private int							victorySound;
	private int							shakeSound;
	public static int					celebrationIntensityLevel;
	public boolean						highestIntensity;
	private int 						lastStreamPlayed;
	private int 						lastAutoCompleteStreamPlayed;
	
	private static Stack<Move>			undos;
	
	public	static boolean				undoPressed;
	
	
    private void refresh() {
    	for (int i = 0; i < allStacks.length; i++) {
    		allStacks[i].refreshLocation();
    	}
    }

    // AnimationListener 
    
	@Override
	public void animationFinished(Card card) {
		// A finished hint animation starts the hint timer again after 650 ms, unless auto-hint or
		// onboarding is active.
		if (card != null && card.hint) {
			card.hint = false;
			
			if (handler == null)
				handler = new Handler();
						
			setHintTextLength(650);
			if (!autoHintActive && !onBoardingInProgress)
				handler.postDelayed(HintTimerTask, 650);
		} else if (card != null && card.movingToFoundation) {
			card.movingToFoundation = false;
			finishFoundationAnimation(card);
		} else {
			// Any other finished animation counts as a dealt card; card must not be null here.
			// After 52 cards the deal is complete, and a layout refresh held back during the deal
			// runs now.
			cardCount++;
			card.notifyWhenAnimateFinish(null);
			
			if (cardCount >= 52) {
				if (card.getStack() != null)
					card.getStack().repaint();
				
				dealing = false;
				if (orientationChanged) {
					orientationChanged = false;
					refresh();
				}
				// Lay out the Progression token views after the deal
				Progression.layoutTokenViews();
			}
		}
	}
	
	// MediaPlayer.OnErrorListener
	@Override
	public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
		Log.e("FreeCell.MWView", "MediaPlayer Error occurred: " + arg1 + " , " + arg2);
		// Resetting the player returns it to the idle state, so it must be prepared again before
		// it can play.
		arg0.reset();
		return true;		//Return true if you have prevented the completion listener
							//from being called due to this error.
	}
	
	//****************************************************************************
	//undo()
	//
	//Undo the most recent move that was stored. The undo button is disabled when
	//no moves remain in the array.
	//****************************************************************************
	public void undo() {

		// The flag is set even when the undo is refused by the checks below.
		undoPressed = true;
		
		// Undo is refused while a game ends, auto-completes, deals, or drags a group, and during
		// onboarding unless a single undo was allowed; that allowance is then used up.
		if (gameOver || completing || dealing || movingCardGroup != null || (onBoardingInProgress && !onBoardingUndoAllowed))
			return;
			
		onBoardingUndoAllowed = false;
		
		stopHintsIfActive();
		updateScoreLabel();
		if (undos != null && !undos.empty()) {
			prevMoveColor = -1;
			prevMoveRank = -1;
			incMoves(true);
			Move move = undos.pop();
			
			if (move.countsTowardsMoves())
			{
				Score.undos++;			
				SFLEvent e = new SFLEvent("SFL.Events.UndoUsed");
				e.setProperty("UndosUsed", Score.undos);
				SFLEventManager.instance().sendEvent(e);
			}
					
			// Stack indexes 12 and above count as foundations: moves there are not scored back,
			// but they lower the celebration level.
			if (move.toStack < 12 && move.countsTowardsMoves()) {
				Score.undo();
			}
			
			if(move.toStack >= 12)
				decrementCelebrationIntensityLevel();			
			
			Score.undoUpdateAchievements(undos.size());

					
			//Case for moving to and from the same spot
			if (move.toStack == move.fromStack) {
			    if (allStacks[move.toStack].size() == 0) {
			    	//The undo list is corrupted, so all undos are cleared
					undos.clear();
					Log.d("undo", "corrupted: from="+move.fromStack+" to="+move.toStack+" count="+move.count);
					return;
				} else if (undos.empty()) {
					Log.d("undo", "corrupted undos,missing undo after card flip");
					return;
				}
			}
			//check number of cards on stack to make sure it mirrors undo
			int ssize = allStacks[move.toStack].size();
			// If the destination holds fewer cards than the move recorded, the whole undo history
			// is dropped, because it cannot be replayed.
			if (ssize < move.count){
				undos.clear();
				Log.d("undo", "corrupted2: from="+move.fromStack+" to="+move.toStack+" count="+move.count);
				return;				
			}
			// Get the CardGroup to be undone...
			ArrayList<Card> cs = new ArrayList<Card>(ssize);
			// Cards are taken from the top of the stack down and inserted at the front, so cs
			// keeps its bottom-to-top order; any animation running on them is stopped first.
			for (int i = 0; i < move.count; i++) {
				Card card;
			    card = allStacks[move.toStack].get(ssize - 1 - i);
			    
			    if (card.cardGroup != null && card.cardGroup.animating)
					card.cardGroup.stopAnimation();
			    if (card.animating)
			    	card.stopAnimation();
				cs.add(0, card);
			}
			
			CardGroup cg = new CardGroup();
			cg.add(cs);

			// ...and add it back to where it came from
			allStacks[move.fromStack].undoAdd(cg);
				
			dimCards();
			updateMoves();
			updateScoreLabel();
		}
		
		// undos is read here even when the earlier null check failed, so it must be set before
		// undo is called.
		if (undos.empty()) {
			toolbar.disableUndoButton();
		}
		
		playUndoSound();
		checkGameOver();
		bringToolbarToFront();
		
	}


	//****************************************************************************
	//playMediaPlayerSound(MediaPlayer sound, String logTag)
	//
	//This method handles playing the sounds that are loaded as MediaPlayers. It
	//takes a passed in MediaPlayer and attempts to play the sound represented by
	//that. The logTag String is used to log any Exceptions that are thrown; it
	//should be the same as the name of the MediaPlayer object being passed in. A
	//boolean is returned to indicate if all went well.
	//****************************************************************************
	public boolean playMediaPlayerSound(MediaPlayer sound, String logTag) {
		boolean done = false;
		 // Playing is skipped while sounds are off or the view is paused, and false is returned.
		 if (sounds && !paused) {
			 try {
				 // Rewinding lets the same player be restarted for repeated plays.
				 sound.seekTo(0); //Moves a MediaPlayer to the beginning of the sound to be ready for repeated replay
				 sound.start();  
				 sound.setOnErrorListener(this);
				 done = true;
			 } catch (Exception e) {  
				 Log.e(logTag, "Exception", e);
			 }
		 }
        return(done);
	}
	
	//****************************************************************************
	//loadSoundPoolSound(int resourceID)
	//
	//This method is a convenience for loading a new SoundPool sound.
	//****************************************************************************
	public int loadSoundPoolSound(int resourceID) {
		return soundPool.load(getContext(), resourceID, 1);
	}
	
	//****************************************************************************
	//playSoundPoolSound(int sound, float volume, int numberOfLoops)
	//
	//This method handles playing the sounds that are loaded into the SoundPool.
	//It takes a sound ID returned by loadSoundPoolSound and attempts to play the
	//sound represented by that. It takes a desired volume as well as if the sound
	//should be looped or not. 0 = no loop, -1 = loop forever, x = loop x number
	//of times. A boolean is returned to indicate if all went well.
	//****************************************************************************
	public boolean playSoundPoolSound(int sound, float volume, int numberOfLoops) {
		boolean done = false;
		if (sounds && !paused) {
			try {
				// done becomes true even when play throws, so a true result only means sound was
				// on and the view not paused.
				lastStreamPlayed = soundPool.play(sound, volume, volume, 1, numberOfLoops, 1.0f);
			} catch(Throwable t) {}
			done = true;
        }
        return(done);
	}
	
	//****************************************************************************
	//playDealSound()
	//
	//This method plays the appropriate deal sound. This is based on using the new
	//sound feature or not.
	//****************************************************************************
	public boolean playDealSound() {
		boolean done = false;
		if (useNewSounds)
			done = playMediaPlayerSound(newDealSound, "newDealSound");
		else
			done = playMediaPlayerSound(oldDealSound, "oldDealSound");
		return done;
	}
	
	private boolean playShuffleSound() {
		boolean done = false;
		if (useNewSounds) {
			done = playMediaPlayerSound(shuffleSound, "shuffleSound");
		}
		return done;
	}
	
	//****************************************************************************
	//playScoreSound()
	//
	//This method plays the appropriate card sound. This is based on using the new
	//sound feature or not.
	//****************************************************************************
	public boolean playScoreSound() {
		boolean done = false;
		if (useNewSounds) {
			// At the top intensity the stream id is kept, so the auto-complete sound can be
			// referred to later.
			done = playSoundPoolSound(getScoreSoundToPlay(), 1.0f, 0);
			if (highestIntensity)
				lastAutoCompleteStreamPlayed = lastStreamPlayed;
		} else {
			done = playSoundPoolSound(classicCardMoveSound, 1.0f, 0);
		}
		return done;
	}
		
	public boolean playDropCardSound() {
		boolean done = false;
		if (useNewSounds) {
			done = playSoundPoolSound(dropCardSound, 1.0f, 0);
		} else {
			done = playSoundPoolSound(classicCardMoveSound, 1.0f, 0);
		}
		return done;
	}
	
	public boolean playShakeSound() {
		boolean done = false;
		if (useNewSounds) {
			done = playSoundPoolSound(shakeSound, 1.0f, 0);
		}
		return done;
	}
	
	public boolean playTapMoveSound() {
		boolean done = false;
		if (useNewSounds) {
			done = playSoundPoolSound(tapMoveSound, 1.0f, 0);
		} else {
			done = playSoundPoolSound(classicCardMoveSound, 1.0f, 0);
		}
		return done;
	}
	
	public boolean playUndoSound() {
		boolean done = false;
		if (useNewSounds) {
			done = playSoundPoolSound(undoSound, 1.0f, 0);
		}
		return done;
	}
	
	public boolean playVictorySound() {
		boolean done = false;
		if (useNewSounds) {
			done = playSoundPoolSound(victorySound, 1.0f, 0);
		}
		return done;
	}
	
	private int getScoreSoundToPlay() {
		int scoreSoundToPlay;		
		
		// Levels 9 and up count as the highest intensity; during auto-complete at that level one
		// fixed sound is used, and levels below 2 or above 10 fall back to scoreSound1.
		if(celebrationIntensityLevel < 9)	
			highestIntensity = false;
		else
			highestIntensity = true;
		
		if(completing == true && highestIntensity == true)
			scoreSoundToPlay = autoCompleteSound;
		else {
			switch (celebrationIntensityLevel) {
		        case 2: scoreSoundToPlay = scoreSound2;
		                break;
		        case 3: scoreSoundToPlay = scoreSound3;
		                break;
		        case 4: scoreSoundToPlay = scoreSound4;
		                break;
		        case 5: scoreSoundToPlay = scoreSound5;
		                break;
		        case 6: scoreSoundToPlay = scoreSound6;
		                break;
		        case 7: scoreSoundToPlay = scoreSound7;
		                break;
		        case 8: scoreSoundToPlay = scoreSound8;
		                break;
		        case 9: scoreSoundToPlay = scoreSound9;
		                break;
		        case 10: scoreSoundToPlay = scoreSound10;
		                break;
			
		        default: scoreSoundToPlay = scoreSound1;
		                break;
			}
		}
		
		return scoreSoundToPlay;
	}

	private void displayToast(CharSequence message) {
		if (showToast && FreeCell.appInstance != null)		// check flag for showing toast
			FreeCell.appInstance.makeToast(message, 7000L).show();		// pass toast message to main app with a 7 second duration
	}
	
	//****************************************************************************
	//hasFoundationMove(int rank, int suit)
	//
	//This method takes in a rank and a suit and uses that information to check if any
	//foundations exist that a card with the specified rank and suit can move to.
	//Returns true if there is a foundation that is looking for this card
	//****************************************************************************
	public boolean hasFoundationMove(int rank, int suit) {
		// Only non-empty foundations are checked, so an ace never matches here.
		for(int i = 0; i < 4; i++) {
			if(foundations[i].size() > 0 && (rank == foundations[i].getLastCard().getRank() + 1) && (suit == foundations[i].getLastCard().getSuit()))
				return true;
		}	
		return false;
	}
	
	//****************************************************************************
	//findAllHoldMoves()
	//
	//This method handles checking all holding cells for moves and then calls the
	//addHintMove method. No information is returned from this method.
	//****************************************************************************

	public void findAllHoldMoves() {
		// topCard has four slots but botCard, movCount and cardSuit have eight; only indexes 0 to
		// 3 are filled, one per cell.
		int[] topCard = new int[4];
		int[] botCard = new int[8];
		int[] movCount = new int[8];
		int[] cardSuit = new int[8];
		int tempFree = 0;		// local CNT of free cells

		
		//loop through holding cells and get count of empty cells.
		for (int i = 0; i < 4; i++) {
			if (cells[i].size() == 0)
				tempFree++;				
		}
		
		CellStack.numFreeCells = tempFree;		
		
		//for each holding cell i, grab property values:
		//last card of tableau i: botCard = rank, cardSuit = suit
		//card in holding cell: topCard = card rank
		
		for (int i = 0; i < 4; i++) {
			//makes sure only occupied stacks are analyzed
			if(cells[i] != null && cells[i].size() >= 1) {
		
				// For cell i, this reads tableau i, the tableau with the same index; botCard and
				// cardSuit are filled but not read later in this method.
				if(tableaus[i].size() > 0) {
					int prevSuit = tableaus[i].getLastCard().getSuit();
            		int prevRank = tableaus[i].getLastCard().getRank();
            		
            		//Stores the prevRank of the last tableau card into botCard to check move conditions later on.
            		botCard[i] = prevRank;	            		
            		cardSuit[i] = prevSuit;	            	
            	}
				
				topCard[i] = cells[i].getFirstCard().getRank();	     //topmost card in holding stack.       
        		movCount[i] = 1;                              			//movCount tracks the number of cards being moved.
        		
        		//check each stack - even 1 card stacks
        		//store movCount for each stack
        		for(int j = cells[i].size() - 2; j >= 0; j--) {         //cells[i].size() - 2 initially to start the for loop directly on the card with index just beneath the top card.        		
	                int rank = cells[i].get(j).getRank();
	                topCard[i] = rank;									//updating topmost holding card rank.
	                movCount[i]++; 										//increments movCount for every card added to cards being moved.	            		
        		}
			} else {
				topCard[i] = -1;
				botCard[i] = -1;
				movCount[i] = 0;
				cardSuit[i] = -1;
			}
		}
		    
		ArrayList<Integer> badMovesToFoundation = new ArrayList<Integer>(); 
		ArrayList<Integer> badMovesToTableau = new ArrayList<Integer>();
		
		for(int a = 0; a < 4; a++){
			if(cells[a].size() == 0)
				continue;
			
			int topColor = cells[a].getFirstCard().getColor();
            int topSuit = cells[a].getFirstCard().getSuit();
            
            //compare all holding stack cards to the bottom cards of all tableaus.
            for(int b = 0; b < 8; b++) {
            	//a 2 whose suit already has a foundation is left for the foundation check below
				if(topCard[a] == 2 && ( (1 == topSuit && foundations[0].size() > 0) || (4 == topSuit && foundations[1].size() > 0) ||
						  (2 == topSuit && foundations[2].size() > 0) || (3 == topSuit && foundations[3].size() > 0) ) )
					continue;
            	 	    
            	if (tableaus[b].size() > 0) {
            		int botColor = tableaus[b].getLastCard().getColor();
            		
            		// Tests for a move from the holding cell to the tableau
            		if((topCard[a] + 1) == tableaus[b].getLastCard().getRank() && topColor != botColor && topCard[a] != 1){
            			// An ace is never offered to a tableau; a single card that
            			// dontMoveToFoundation does not reject is held back to the end of the
            			// list.
            			boolean dontMove = dontMoveToFoundation(topColor, topCard[a]);
            			if (movCount[a] == 1 && !dontMove){
	            			if (!dontMove) {
	            				badMovesToTableau.add(a);
	            				badMovesToTableau.add(b);
	            			}
            			
            			}else{
            				addHintMove(movCount[a], cells[a], tableaus[b]);
                		}
            		}
                }
			}
            // topSuit is read again before the foundation loop, with the same value as before.
            topSuit = cells[a].getFirstCard().getSuit();
            //test for move to the foundation only
            for (int c = 0; c < 4; c++){
            	// An ace is handled once for the whole c loop; the break after it avoids one hint
            	// per foundation.
            	if(topCard[a] == 1) {
					boolean filled = false;
					
					if( (1 == topSuit && foundations[0].size() > 0) || (4 == topSuit && foundations[1].size() > 0) ||
							(2 == topSuit && foundations[2].size() > 0) || (3 == topSuit && foundations[3].size() > 0) )
						filled = true;
					//look for empty foundation to move to, as long as there are no foundations containing the suit
					
					for(int a1 = 0; a1 < 4; a1++) {
						if((filled && foundations[a1].size() == 0) || ((1 == topSuit && a1 == 0) && foundations[0].size() == 0) || ((4 == topSuit && a1 == 1) && foundations[1].size() == 0 ) || ((2 == topSuit && a1 == 2) && foundations[2].size() == 0 ) || ((3 == topSuit && a1 == 3) && foundations[3].size() == 0)) {
							addHintMove(movCount[a], cells[a], foundations[a1]);
							break;
						}
					}
					
					break;
            	}
            	
            	// A card from a cell can go to a foundation only if the foundation is non-empty,
            	// has the same suit, and its top card is one rank lower.
            	if(topCard[a] != 1 && foundations[c].size() > 0){     
            		int botSuit = foundations[c].getLastCard().getSuit();
        			        			
            		// test for move to the foundation only
        			if(topCard[a] == (foundations[c].getLastCard().getRank() + 1) && (topSuit == botSuit)) {
        				if (!dontMoveToFoundation(topColor, topCard[a])){
        					addHintMove(movCount[a], cells[a], foundations[c]);
        				} else {
        					// Save cell and foundation index to add as a later hint
        					badMovesToFoundation.add(a); 
        					badMovesToFoundation.add(c);
        				}
        			}
            	}
            }
    	}
		
		// Moves held back above are added at the end
		for(int i = 0; i < badMovesToFoundation.size(); i+=2){
			addHintMove(1, cells[badMovesToFoundation.get(i)], foundations[badMovesToFoundation.get(i+1)]);
		}
		
		// bad move to tableau
		for(int i = 0; i < badMovesToTableau.size(); i+=2){
			addHintMove(1, cells[badMovesToTableau.get(i)], tableaus[badMovesToTableau.get(i+1)]);
		}
	}

		
	public void findAllTableauMoves() {
		noUsefulMoves = false;
		
		//local integer objects for all tableau moves
		int[] topCard = new int[8]; 
		int[] botCard = new int[8]; 
		int[] movCount = new int[8]; 
		int[] cardColor = new int[8];
		int[] cardSuit = new int[8];
		
		//contains data for moving pieces in multi-move tableaus, later used in tableau to tableau moves
		ArrayList<Integer> pieceTopCard = new ArrayList<Integer>(); 
		ArrayList<Integer> pieceMoveCount = new ArrayList<Integer>(); 
		ArrayList<Integer> pieceColor = new ArrayList<Integer>(); 
		ArrayList<Integer> pieceTableau = new ArrayList<Integer>();
		
		int emptyCount = 0;		// local CNT of empty tableaus

		//loop through tableaus and get count of empty stacks.
		for (int i = 0; i < 8; i++) {
			if (tableaus[i].size() == 0)
				emptyCount++;
		}
		
		int tempFree = 0;		// local CNT of free cells
		// loop through holding cells and get count of empty cells.
		for (int i = 0; i < 4; i++) {
			if (cells[i].size() == 0)
				tempFree++;
		}
		CellStack.numFreeCells = tempFree;		
		
		checkTabCell();
		
	    //******
		// CALC AVAILABLE EMPTY CELLS
		//******
			
		int numFreeCells = CellStack.numFreeCells;
		
			
		//Max number of cards that may be moved
		int maxMoveCards = (numFreeCells + 1) * (int) Math.pow(2, emptyCount);
            
		/*grab bottom cards on all tableaus in the game for comparison to other cards in other tableaus (for bot cards suit,color,rank method)*/
       	for (int i = 0; i < 8; i++) {
       		if (tableaus[i] != null && tableaus[i].size() >= 1) {
        		int prevSuit = tableaus[i].getLastCard().getSuit();
        		int prevColor = tableaus[i].getLastCard().getColor();
        		int prevRank = tableaus[i].getLastCard().getRank();

        		//Stores the prevRank of the last tableau card into botCard to check move conditions later on.
        		botCard[i] = prevRank;
        		cardColor[i] = prevColor;
        		cardSuit[i] = prevSuit;

        		//stores the rank of the uppermost card in the sequence
        		topCard[i] = tableaus[i].getFirstCard().getRank();
        		
        		//movCount tracks the number of cards being moved.
                movCount[i] = 1;
                
                //checks for valid sequences the size of the column, bottom to top.
                for(int j = tableaus[i].size() - 2; j >= 0; j--) {
                	// suit is read from the bottom card on every pass, so cardSuit follows the
                	// bottom card while cardColor and rank follow the card at index j.
                	int suit = tableaus[i].getLastCard().getSuit();
                	int color = tableaus[i].get(j).getColor();
	                int rank = tableaus[i].get(j).getRank();
	                
	                // A run ends at a same-colour card, a break in rank order, the move limit, or
	                // an ace, and topCard, cardColor and cardSuit keep the last card that still
	                // fits the run.
	                if(color == prevColor || rank != ( prevRank + 1 ) || movCount[i] >= maxMoveCards || prevRank == 1) {
		                topCard[i] = prevRank;
		                cardColor[i] = prevColor;
		                cardSuit[i] = prevSuit;
		                
		                break;				//card can't be added to column's move so stop searching.
		            }
	
		            //card is added to the complete piece of the column.
		            pieceMoveCount.add(movCount[i]);
		            
		            pieceColor.add(prevColor);
		            pieceTopCard.add(prevRank);
		            pieceTableau.add(i);
		            
		            prevSuit = suit;
		            prevColor = color;
		            prevRank = rank;
		            
		            cardSuit[i] = suit;
		            cardColor[i] = color;
		            
		            movCount[i]++; 										//increments movCount for every card added to cards being moved.
            	}
			}
        }
       	
		ArrayList<Integer> badMovesToTableau = new ArrayList<Integer>();
       	
       	// ************************************************************************
    	
    	//check if card top on current tableau sequence can fit on another tableau's bottom card, or if that card can fit on the foundation.
    	//check correct color and rank to make sure valid move can be made.                  
    	for(int a = 0; a < 8; a++) {
    		//skip empty tableaus
    		if(movCount[a] == 0)
            	continue;
		
    		// First: Tableaus to Tableaus
    		for(int b = 0; b < 8; b++) {
    			
    			// A 2 whose suit already has a foundation is skipped here, so it is only offered
    			// by the foundation pass below.
    			if((topCard[a] == 2) && ( (1 == cardSuit[a] && foundations[0].size() > 0) || (4 == cardSuit[a] && foundations[1].size() > 0) ||
						( 2 == cardSuit[a] && foundations[2].size() > 0) || (3 == cardSuit[a] && foundations[3].size() > 0)))
					continue;
    			
    			// Skips b unless the run's top card is one rank below b's bottom card with the
    			// other colour, or the run top is an ace; an empty tableau has botCard 0, so it
    			// only matches when topCard is -1.
    			if((!((botCard[b] == (topCard[a] + 1)) && ((tableaus[b].size() == 0) || ((cardColor[a] % 2) != (tableaus[b].getLastCard().getColor() % 2)))) && !(topCard[a] == 1))) 
    				continue;
			
    			if(topCard[a] == 1) {
					boolean filled = false;
					
					if( ( 1 == cardSuit[a] && foundations[0].size() > 0) || (4 == cardSuit[a] && foundations[1].size() > 0) ||
							( 2 == cardSuit[a] && foundations[2].size() > 0) ||	(3 == cardSuit[a] && foundations[3].size() > 0))
						filled = true;
					
					//look for empty foundation to move to, as long as there are no foundations containing the suit
					for(int i = 0; i < 4; i++) {
						// With the suit already on a foundation, any empty foundation is offered;
						// otherwise only the foundation index kept for that suit (1, 4, 2, 3 map
						// to 0, 1, 2, 3).
						if((filled && foundations[i].size() == 0) || ((1 == cardSuit[a] && i == 0) && foundations[0].size() == 0) || 
								((4 == cardSuit[a] && i == 1) && foundations[1].size() == 0 ) || ((2 == cardSuit[a] && i == 2) && foundations[2].size() == 0 ) || 
								((3 == cardSuit[a] && i == 3) && foundations[3].size() == 0)) {
							addHintMove(movCount[a], tableaus[a], foundations[i]);
							break;
						}
					}
					
					// An ace is handled once for the whole b loop; the break stops it from being
					// offered eight times.
					break;
				} else {
       				boolean dontMove = dontMoveToFoundation(cardColor[a], topCard[a]);
       				
					//A single card that can also go to a foundation is suggested last
            		if((movCount[a] == 1) && !dontMove && hasFoundationMove(topCard[a], cardSuit[a]) ) {
            			badMovesToTableau.add(a); 
            			badMovesToTableau.add(b);
            		} else if (tableaus[a].size() >= movCount[a] + 1 && tableaus[b].size() > 0 && tableaus[a].get(tableaus[a].size() - 1 - movCount[a]).getRank() == tableaus[b].get(tableaus[b].size() - 1).getRank() &&
            				tableaus[a].get(tableaus[a].size() - 1 - movCount[a]).getColor() == tableaus[b].get(tableaus[b].size() - 1).getColor()) {
            			//the card left behind matches the destination's card, so the move gains nothing
            			noUsefulMoves = true;
            		} else {
						addHintMove(movCount[a], tableaus[a], tableaus[b]);
					}
				}
			}
    	}
    	
    	// Foundation moves that dontMoveToFoundation rejects are kept as index pairs (tableau,
    	// foundation) and added after the useful hints.
    	ArrayList<Integer> badMovesToFoundation = new ArrayList<Integer>();
    	
    	// Second: moves from tableaus to foundations
    	for(int i = 0; i < 4; i++) {
			for(int j = 0; j < 8; j++) {
				// botCard is 0 for an empty tableau, and foundation ranks start at 1, so the
				// getLastCard call on tableaus[j] only runs for non-empty columns.
				if(foundations[i].size() > 0 && (botCard[j] == (foundations[i].getLastCard().getRank() + 1)) && (tableaus[j].getLastCard().getSuit() == foundations[i].getLastCard().getSuit()) ) {
					if (!dontMoveToFoundation(tableaus[j].getLastCard().getColor(), botCard[j])) {
						addHintMove(1, tableaus[j], foundations[i]);
					} else {
						badMovesToFoundation.add(j);
						badMovesToFoundation.add(i);
					}
				}
			}
		}
	
    	//Third: add good moves to tableaus before the ones that lead to D moves.
    	for (int i = 0; i < 8; i++) {
    		if(tableaus[i] == null || tableaus[i].size() < 1) {
    			continue;
    		}
    		
    		for(int j = 0; j < pieceMoveCount.size(); j++){
    			// Part-runs are matched against every non-empty tableau, including the one they
    			// came from, and rely on the same rank and colour rules as whole runs.
    			if (botCard[i] == (pieceTopCard.get(j)+1) && ((pieceColor.get(j) % 2) != (tableaus[i].getLastCard().getColor() % 2))){
        			int tSize = tableaus[pieceTableau.get(j)].size() - pieceMoveCount.get(j) - 1;

        			if (tableaus[pieceTableau.get(j)].size() >= pieceMoveCount.get(j) + 1 && tableaus[i].size() > 0 && 
    						tableaus[pieceTableau.get(j)].get(tSize).getRank() == tableaus[i].get(tableaus[i].size() - 1).getRank() &&
    								tableaus[pieceTableau.get(j)].get(tSize).getColor() == tableaus[i].get(tableaus[i].size() - 1).getColor()) {
	        			noUsefulMoves = true;
	        		} else {
        			
        				addHintMove(pieceMoveCount.get(j), tableaus[pieceTableau.get(j)], tableaus[i]);
        			}
	        	}
    		}
    	}
    	
    	//**********************
    	//***  CHECKS ALL CELLS, TABLEAUS, FOUNDATIONS FOR MOVABLE CARDS  ***
    	findAllHoldMoves();
    	
    	// Fourth: Add D moves at end of moves list.
    	for(int i = 0; i < badMovesToFoundation.size(); i+=2){
    		addHintMove(1, tableaus[badMovesToFoundation.get(i)], foundations[badMovesToFoundation.get(i+1)]);
    	}
    	
    	// bad move to tableau needs to be done after all moves from tableaus and holds
    	for(int i = 0; i < badMovesToTableau.size(); i+=2){
    		addHintMove(1, tableaus[badMovesToTableau.get(i)], tableaus[badMovesToTableau.get(i+1)]);
    	}
    	
    	// Resets the last-move colour and rank so a fresh search does not compare against a stale
    	// move.
    	prevMoveColor = -1;
    	prevMoveRank= -1;
    }

}
