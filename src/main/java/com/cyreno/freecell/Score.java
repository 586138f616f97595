/*
 * Keeps the running score and three achievement trackers in static fields, loading them from
 * FreeCell.settings when a Score is constructed and writing them back in saveScore. Game events
 * change points through static calls, and endGame adds a bonus computed from time and move count.
 * Each tracker records the move number at which it changed, so undoUpdateAchievements can restore
 * it when play is rewound past that move. A Score must be constructed before setCurrFreeCellsUsed
 * or saveScore, because the event array is created in loadScore.
 */
package com.cyreno.freecell;

import android.content.SharedPreferences;

public class Score
{

    public static int score;
    public static boolean loadingGame = false; // set while a saved game is being loaded
    public static int undos;
    public static int hints;

    
	// tracking achievements, variables and methods
    private static boolean onlySingleCardMoves = false;
	private static boolean onlyKingsMovedToEmpty = false;    
	private static int maxFreeCellsUsed = 0;
	/**
	 * Indexed by free-cell count minus one, each slot holds the move at which that count was first
	 * reached, so counts must lie from 1 to 4.
	 */
	private static int[] maxFreeCellsUsedEvent = null;
	private static int onlySingleCardMovesEvent = 0;
	private static int onlyKingsMovedToEmptyEvent = 0;	

    
    public Score(FreeCell activity)
    {
		loadScore();
    }

    
    private void loadScore()
    {
		score = FreeCell.settings.getInt( "CurrentScore", 0 );
		undos = FreeCell.settings.getInt( "undos", 0 );
        hints = FreeCell.settings.getInt( "hints", 0 );
        
		// achievements
		maxFreeCellsUsedEvent = new int[4];
		// With no saved value this starts at 4, not 0; onNewGame resets it to 0.
		maxFreeCellsUsed = FreeCell.settings.getInt( "maxFreeCellsUsed", 4);
		maxFreeCellsUsedEvent[0] = FreeCell.settings.getInt( "maxFreeCellsUsedEvent0", 0);
		maxFreeCellsUsedEvent[1] = FreeCell.settings.getInt( "maxFreeCellsUsedEvent1", 0);
		maxFreeCellsUsedEvent[2] = FreeCell.settings.getInt( "maxFreeCellsUsedEvent2", 0);
		maxFreeCellsUsedEvent[3] = FreeCell.settings.getInt( "maxFreeCellsUsedEvent3", 0);
		
		onlySingleCardMoves = FreeCell.settings.getBoolean( "onlySingleCardMoves", false);
    	onlySingleCardMovesEvent = FreeCell.settings.getInt( "onlySingleCardMovesEvent", 0);
    	onlyKingsMovedToEmpty = FreeCell.settings.getBoolean( "onlyKingsMovedToEmpty", false);
    	onlyKingsMovedToEmptyEvent = FreeCell.settings.getInt( "onlyKingsMovedToEmptyEvent", 0);
		
    }

    
    public void saveScore()
    {
	    try
	    {
			SharedPreferences.Editor editor = FreeCell.settings.edit();
			editor.putInt( "CurrentScore", score );
			editor.putInt( "undos", undos );
            editor.putInt( "hints", hints );

			// achievements
			editor.putInt( "maxFreeCellsUsed", maxFreeCellsUsed);
			editor.putInt( "maxFreeCellsUsedEvent0", maxFreeCellsUsedEvent[0]);
			editor.putInt( "maxFreeCellsUsedEvent1", maxFreeCellsUsedEvent[1]);
			editor.putInt( "maxFreeCellsUsedEvent2", maxFreeCellsUsedEvent[2]);
			editor.putInt( "maxFreeCellsUsedEvent3", maxFreeCellsUsedEvent[3]);
			
			editor.putBoolean( "onlySingleCardMoves", onlySingleCardMoves);
			editor.putInt( "onlySingleCardMovesEvent", onlySingleCardMovesEvent);
			editor.putBoolean( "onlyKingsMovedToEmpty", onlyKingsMovedToEmpty);
			editor.putInt( "onlyKingsMovedToEmptyEvent", onlyKingsMovedToEmptyEvent);
			
			// Any failure here or while building the editor is swallowed, so a failed save leaves
			// the stored values unchanged without notice.
			editor.commit();
		}
		catch ( Throwable e ) { }    
    }

    public void endGame( int timeSeconds, int moves)
    {
        // A timeSeconds of zero throws ArithmeticException; 200 seconds gives 5000.
        int s = (1000000/timeSeconds);
        // With 100 moves, m is 48 * 100 = 4800 and t is 3200, so the game adds 8200 at 200
        // seconds; fewer than 52 moves makes m negative and t above 8000.
        int m = (moves - 52) * moves;
        int t = (8000 - m);

        if( t < 0 )
            t = 0;

        int game = s + t;

        score = score + game;
    } // End, endGame.
	

    public static void cardToFoundation()
    {
        score += 10;
    }

    public static void onNewGame()
    {
    	score = 0 ;
        undos = 0;
        hints = 0;
        
        // achievements
    	
    	 // number of free cells used
        maxFreeCellsUsed = 0;
        
        // single card moves only -- reset true for new deal
        onlySingleCardMoves = true;
        
        // kings only to empty cells/stacks -- reset true for new deal
        onlyKingsMovedToEmpty = true;
    }

    // achievements methods
    public static void setCurrFreeCellsUsed( int count, int currentMove )
    {
    	if ( maxFreeCellsUsed < count)
    	{
    		// Runs only when the count rises past the stored maximum; a count above 4 throws
    		// ArrayIndexOutOfBoundsException.
    		maxFreeCellsUsedEvent[count-1] = currentMove;
           	maxFreeCellsUsed = count;
    	}
    }
    
    public static int getMaxFreeCellsUsed()
    {
    	return maxFreeCellsUsed;
    }
    
    public static void multipleCardMoveMade( int currentMove )
    {
    	if ( onlySingleCardMoves )
    	{
    		onlySingleCardMoves = false;
    		onlySingleCardMovesEvent = currentMove;
    	}
    }
    
    public static boolean getOnlySingleCardMoves()
    {
    	return onlySingleCardMoves;
    }
    
    public static void setNonKingMovedToEmpty( int currentMove)
    {
    	if ( onlyKingsMovedToEmpty )
    	{
    		onlyKingsMovedToEmpty = false;
    		onlyKingsMovedToEmptyEvent = currentMove;
    	}
    }
    
    public static boolean getOnlyKingsMovedToEmpty()
    {
    	return onlyKingsMovedToEmpty;
    }
    
    public static void undo( )
    {
        // subtract points for an undo

        score -= 5;

        // Clamped so repeated undos never drive the score below zero.
        if( score < 0 )
        {
            score = 0;
        }
    }

    public static void undoFromFoundation()
    {
        // subtract points for an undo

        score -= 10;

        // Ten points are taken back here rather than five, matching the ten that cardToFoundation
        // adds.
        if( score < 0 )
        {
            score = 0;
        }
    }
    
    
    public static void undoUpdateAchievements( int undo )
    {
        // A flag is restored only when the move that cleared it lies after the move being undone
        // to.
        if ( onlyKingsMovedToEmpty == false)
        {
        	if ( onlyKingsMovedToEmptyEvent > undo)
        		onlyKingsMovedToEmpty = true;
        }
    	
        if ( onlySingleCardMoves == false)
        {
        	if ( onlySingleCardMovesEvent > undo)
        		onlySingleCardMoves = true;
        }
        
       	if ( maxFreeCellsUsed > 0)
    	{
       		// Steps back just one level per call, using the move at which the current maximum was
       		// reached; a maximum of 3 reached at move 12, undone to move 10, drops to 2.
       		if ( maxFreeCellsUsedEvent[maxFreeCellsUsed-1] > undo)
       			--maxFreeCellsUsed;
    	}
 	
    }

} // End, class Score.
