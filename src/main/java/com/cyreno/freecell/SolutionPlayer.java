package com.cyreno.freecell;

import android.os.Handler;
import android.util.Log;

import com.cyreno.sfl.common.SFLPopupMessageBox;

import java.util.ArrayList;

public class SolutionPlayer
{
	private Deck deck;
	private CardStack[] allStacks;
	private int autoTime;
	private Handler handler;
	private MWView mwview;

	private boolean oneStep = false;

	public enum SPEED
	{
		SLOW,
		NORMAL,
		FAST
	}

	/**
	 * Constructor for the Solution Player class. Sets speed of solution to slow initially, stores
	 * the deck passed in and refreshes the stacks.
	 *
	 * @param mwv    The view that the solution is being played on.
	 * @param d      The deck that the solution's moves represent.
	 * @param cstack All stacks of the game.
	 */
	public SolutionPlayer( MWView mwv, Deck d, CardStack[] cstack )
	{
		// set defaults
		deck = d;
		allStacks = cstack;
		// The delay between automatic moves is in milliseconds. It starts at the SLOW value.
		autoTime = 1000;
		mwview = mwv;

		for( int i = 0; i < allStacks.length; i++ )
		{
			allStacks[i].refreshDrawableState();
			allStacks[i].refreshLocation();
		}

	} // End, constructor.


	/**
	 * Sets whether the solution should be played one step at a time or play all moves.
	 *
	 * @param b True sets the solution to one at a time, false does all moves repeatedly until
	 *          solved.
	 */
	public void setOneStep( boolean b )
	{
		oneStep = b;

	} // End, setOneStep.


	/**
	 * Returns the current state of if the solution is or isn't set to one step at a time.
	 *
	 * @return If the solution is or isn't set to one step at a time.
	 */
	public boolean isOneStep()
	{
		return oneStep;

	} // End, isOneStep.


	/**
	 * Sets the speed of the solution depending on the SPEED enum value passed in.
	 *
	 * @param speed The SPEED enum to set the speed of the solution player to.
	 */
	public void setSpeed( SPEED speed )
	{
		switch( speed )
		{
			case SLOW:
				autoTime = 1000;
				break;

			case NORMAL:
				autoTime = 500;
				break;

			case FAST:
				autoTime = 300;
				break;

			default:
				break;
		}

	} // End, setSpeed.


	/**
	 * Method that actually plays the solution by taking cards and moving them to the desired
	 * location on the given move.
	 *
	 * @param move The Move object for one step of the solution.
	 */
	private void doAutoPlay( Move move )
	{
		try
		{
			// ignore null moves
			while( move == null )
			{
				move = deck.getNextMove();
			}
			CardStack origStack = allStacks[move.fromStack];
			CardStack destStack = allStacks[move.toStack];
			origStack.refreshStackSize( mwview.imageManager );
			destStack.refreshStackSize( mwview.imageManager );

			ArrayList<Card> cards = new ArrayList<Card>( move.count );
			CardGroup cg = new CardGroup();

			mwview.playTapMoveSound();

			// The casts assume each move type matches its stack kinds. A mismatch throws
			// ClassCastException, which the catch below turns into the bad-solution popup and a
			// stop.
			switch( move.type )
			{
				// Move cards from one tableau stack to another.
				case 0:
				{
					TableauStack ts = (TableauStack)origStack;

					int ssize = ts.size();
					// The top move.count cards are taken bottom-up by inserting each at the front,
					// so the group keeps its stacking order. For a count of 3 on a stack of size
					// 10, the indices are 9, 8, 7 and the group ends up as 7, 8, 9.
					for( int i = 0; i < move.count; i++ )
					{
						cards.add( 0, ts.get( ssize - 1 - i ) );
					}
					cg.add( cards );
					((TableauStack)destStack).add( cg, true );

					break;
				}

				// Move a card from a tableau stack to the foundation.
				case 1:
				{
					Card c = ((TableauStack)origStack).getLastCard();
					if( c != null )
					{
						cards.add( c );
						cg.add( cards );
						((FoundationStack)destStack).add( cg, true );
					}
					break;
				}

				// Move a card from a tableau stack to a free cell.
				case 2:
				{

					Card c = ((TableauStack)origStack).getLastCard();
					if( c != null )
					{
						cards.add( c );
						cg.add( cards );
						((CellStack)destStack).add( cg, true );
					}

					break;
				}

				// Move a card from a free cell to a tableau stack.
				case 3:
				{
					Card c = ((CellStack)origStack).getLastCard();
					if( c != null )
					{
						cards.add( c );
						cg.add( cards );
						TableauStack ts = (TableauStack)destStack;
						ts.add( cg, true );
					}
					break;
				}

				// Move a card from a free cell to the foundation.
				case 4:
				{

					Card c = ((CellStack)origStack).getLastCard();
					if( c != null )
					{
						cards.add( c );
						cg.add( cards );
						((FoundationStack)destStack).add( cg, true );
					}
					break;
				}

				// Move a card from a free cell to another free cell.
				case 5:
				{

					Card c = ((CellStack)origStack).getLastCard();
					if( c != null )
					{
						cards.add( c );
						cg.add( cards );
						((CellStack)destStack).add( cg, true );
					}
					break;
				}

				default:
					Log.d( "SolutionPlayer", "DEBUG Invalid moveType=" + move.type );
					break;
			}
		}
		catch( Throwable e )
		{
			Log.e( "SolutionPlayer", "DEBUG Exception", e );
			if( FreeCell.appInstance != null )
			{
				new SFLPopupMessageBox.Builder( FreeCell.appInstance ).setMessage( R.string.badsol )
				     .setButton1( android.R.string.ok, null )
				     .setIconFancyPants( "img_popup_icon_messagebox_warning_" ).create().show();
			}
			// Any failure ends playback completely so the task does not reschedule on a bad state.
			stop();
			mwview.solutionComplete();
			mwview.clearCards();
		}
		
	} // End, doAutoPlay.


	/**
	 * Restarts the solution; used if the player has played the solution and decides to play it
	 * again.
	 */
	public void restart()
	{
		// A non-null handler means playback is already running, so repeated calls do nothing.
		if( handler == null )
		{
			handler = new Handler();
			handler.removeCallbacks( AutoTask );
			handler.post( AutoTask );
		}
	} // End, restart.


	/**
	 * Starts the solution with a 2 second delay.
	 */
	public void start()
	{
		if( handler == null )
		{
			handler = new Handler();
			handler.removeCallbacks( AutoTask );
			handler.postDelayed( AutoTask, 2000 );
		}
	} // End, start.


	/**
	 * Plays a single step of the solution, if possible/allowed. Triggers the ending of the solution
	 * if the deck is nearly solved.
	 */
	public void oneStep()
	{
		if( handler == null )
		{
			handler = new Handler();
			handler.removeCallbacks( AutoTask );
			Move m = deck.getNextMove();
			if( m != null )
			{
				doAutoPlay( m );
				if( deck.solutionIsNearlyFinished() )
				{
					handler = null;
					mwview.solutionComplete();
				}
			}
			else
			{
				handler = null;
				mwview.solutionComplete();
			}
			// The handler is always cleared afterwards, so later step or start calls are accepted
			// and no repost happens.
			handler = null;
		}
	} // End, oneStep.


	/**
	 * Stops the solution from playing remaining moves and removes handlers.
	 */
	public void stop()
	{
		mwview.removeAutoComplete();
		mwview.setPauseIconToOneStep();
		if( handler != null )
		{
			handler.removeCallbacks( AutoTask );
			handler = null;
		}
	} // End, stop.


	/**
	 * Task that runs the solution one step at a time via a Runnable.
	 */
	private Runnable AutoTask = new Runnable()
	{
		@Override
		public void run()
		{
			Move m = deck.getNextMove();
			if( m != null )
			{
				doAutoPlay( m );
				// stop() may have nulled the handler during doAutoPlay. In that case the chain
				// ends without a repost.
				if( handler != null )
					handler.postDelayed( AutoTask, autoTime );
			}
			else
			{
				// This path assumes the handler is still set. If stop() cleared it earlier, this
				// line would throw a NullPointerException.
				handler.removeCallbacks( AutoTask );
				handler = null;
				mwview.solutionComplete();
			}
		}
	};

} // End, class SolutionPlayer.
