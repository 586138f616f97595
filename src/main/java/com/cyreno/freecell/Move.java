package com.cyreno.freecell;

public class Move
{	
	public int fromStack;
	public int toStack;
	public int count;
	public int type;
	
	public static int moves = 0;
	
	public Move(int fromStack, int toStack, int count)
	{
		this.fromStack = fromStack;
		this.toStack = toStack;
		this.count = count;
	}

	public static void incMove()
	{
		moves++;
	}
	
	public static void resetMoves()
	{
		moves = 0;
	}
	
	@Override
	public String toString() 
	{
		return fromStack + " -> " + toStack + " : " + count;
	}
	
	public boolean countsTowardsMoves()
	{
		// a move between two stacks that both lie in the range 8..11 is not a move
		if( fromStack >= 8 && toStack >= 8 && fromStack < 12 && toStack < 12)
		{
			return false;
		}
		
		// between stacks 0..7, moving an entire stack onto an empty stack is not a move
		if( fromStack >= 0 && fromStack < 8 && toStack >= 0 && toStack < 8 )
		{
			// The check uses current stack sizes, so it assumes the move has already been applied.
			// Moving a whole column onto an empty one only relabels it and is not counted.
			if( MWView.getNumberOfCardsInStack(fromStack) == 0 && MWView.getNumberOfCardsInStack(toStack) == count )
			{
				return false;
			}
			
			// The same whole-column case, checked against the sizes before the move is applied.
			if( MWView.getNumberOfCardsInStack(fromStack) == count && MWView.getNumberOfCardsInStack(toStack) == 0 )
			{
				return false;
			}
		}
		return true;
	}
}
