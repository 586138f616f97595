/*
 * Holds the progression state of one goal slot: the goal it currently offers with that goal's
 * completion state, the goal last shown to the player with its own state, and counters for goals
 * seen and easier-goal skips. Callers change this state through the setters. They persist it with
 * saveData and restore it with loadData. Both go through the shared storage manager under keys
 * that carry the slot index, so each slot's values stay apart. Goals are stored by ID and looked
 * up through the goal manager on load, and an ID the manager cannot resolve leaves the goal field
 * unset.
 */
package com.cyreno.sfl.progression;

import com.cyreno.sfl.common.SFLStorageManager;

import java.util.Arrays;
import java.util.List;

public class SFLGoalSlot
{
	/*
	 * Keys for goal data.
	 */
	private static final String GOAL_SLOT_KEY			=	"SFLGoalSlot%d_%s";
	private static final String CURR_GOAL_KEY			=	"CurrGoal";
	private static final String CURR_GOAL_STATE_KEY		=	"CurrGoalState";
	private static final String LAST_GOAL_SEEN_KEY		=	"LastGoalSeen";
	private static final String CURR_GOAL_SEEN			=	"CurrGoalSeen";
	private static final String LAST_GOAL_SEEN_STATE_KEY =	"LastGoalSeenState";
	private static final String ANY_GOAL_COMPLETE_KEY	=	"SlotAnyGoalComplete";
	private static final String NUM_GOALS_SEEN_KEY		=	"SlotNumGoalsSeen";
	private static final String SKIP_TO_EASIER_GOAL_KEY	=	"SlotSkipToEasierGoal";
	
	/**
	 * The slot index is fixed at construction and used both in storage keys and in toString.
	 */
	private final int index;
	private final List<SFLGoal.Difficulty> allowedDifficulties;
	private SFLGoal currentGoal;
	private State currentGoalState;
	private SFLGoal lastGoalSeen;
	private State lastGoalSeenState;
	private boolean completedAnyGoal;
	private int numGoalsSeen;
	private int skipToEasierGoalCount;
	
	/**
	 * Constructor
	 * 
	 * @param index				goal slot index
	 * @param allowedDifficulties
	 *            one or more SFLGoal.Difficulty enums
	 */
	public SFLGoalSlot( int index, SFLGoal.Difficulty... allowedDifficulties )
	{
		this.index = index;
		// Arrays.asList returns a fixed-size list backed by the varargs array.
		this.allowedDifficulties = Arrays.asList( allowedDifficulties );
		
		// Both states start as incomplete while both goal fields start null.
		currentGoalState = State.GOAL_INCOMPLETE;
		lastGoalSeenState = State.GOAL_INCOMPLETE;
	}
	
	/**
	 * Clones another SFLGoalSlot
	 * @param slot	the slot to copy
	 */
	public SFLGoalSlot( SFLGoalSlot slot )
	{
		this.index = slot.index;
		// Only references are copied, so the clone shares this list and the same SFLGoal instances
		// with the original.
		this.allowedDifficulties = slot.allowedDifficulties;
		this.currentGoal = slot.currentGoal;
		this.currentGoalState = slot.currentGoalState;
		this.lastGoalSeen = slot.lastGoalSeen;
		this.lastGoalSeenState = slot.lastGoalSeenState;
		this.completedAnyGoal = slot.completedAnyGoal;
		this.numGoalsSeen = slot.numGoalsSeen;
		this.skipToEasierGoalCount = slot.skipToEasierGoalCount;
	}
	
	public int getIndex()
	{
		return index;
	}
	
	public List<SFLGoal.Difficulty> getAllowedDifficulties()
	{
		return allowedDifficulties;
	}
	
	public SFLGoal getCurrentGoal()
	{
		return currentGoal;
	}
	
	public State getCurrentGoalState()
	{
		return currentGoalState;
	}
	
	public void setCurrentGoal( SFLGoal goal )
	{
		currentGoal = goal;
	}
	
	/**
	 * The comparison below is by reference, so when both goals are null the state is still copied
	 * into lastGoalSeenState.
	 */
	public void setCurrentGoalState( State state )
	{
		currentGoalState = state;

		// If we are tracking the current goal as the 'last goal seen', update that too.
		if( currentGoal == lastGoalSeen )
			lastGoalSeenState = state;
	}

	public SFLGoal getLastGoalSeen()
	{
		return lastGoalSeen;
	}
	
	public void setLastGoalSeen( SFLGoal goal )
	{
		lastGoalSeen = goal;
	}
	
	public boolean isCurrentGoalSeen()
	{
		// Seen means the last goal shown is this very instance; a null current goal never counts
		// as seen.
		return currentGoal != null && currentGoal == lastGoalSeen;
	}
	
	/**
	 * Marks the current goal as shown and carries its state along, so later setCurrentGoalState
	 * calls keep the two in step while the goals stay the same instance.
	 */
	public void setLastGoalSeenToCurrentGoal()
	{
		lastGoalSeen = currentGoal;
		lastGoalSeenState = currentGoalState;
	}
	
	public State getLastGoalSeenState()
	{
		return lastGoalSeenState;
	}
	
	public void setLastGoalSeenState( State state )
	{
		lastGoalSeenState = state;
	}
	
	public boolean isCompletedAnyGoal()
	{
		return completedAnyGoal;
	}
	
	public void setCompletedAnyGoal( boolean val )
	{
		completedAnyGoal = val;
	}
	
	public int getNumGoalsSeen()
	{
		return numGoalsSeen;
	}
	
	public void setNumGoalsSeen( int count )
	{
		numGoalsSeen = count;
	}
	
	public int getSkipToEasierGoalCount()
	{
		return skipToEasierGoalCount;
	}
	
	public void setSkipToEasierGoalCount( int count )
	{
		skipToEasierGoalCount = count;
	}

	public void saveData()
	{
		// A state is written only alongside a goal ID. When the goal is cleared only the ID key is
		// removed, and any old state key is ignored by loadData because it reads the state only
		// after the ID resolves.
		if( currentGoal != null )
		{
			SFLStorageManager.instance().putInt( getSaveKey( CURR_GOAL_KEY ), currentGoal.getId() );
			SFLStorageManager.instance().putInt( getSaveKey( CURR_GOAL_STATE_KEY ), currentGoalState.ordinal() );
			currentGoal.saveAllData();
		}
		else
		{
			// Clear out the key.
			SFLStorageManager.instance().remove( getSaveKey( CURR_GOAL_KEY ) );
		}
		
		if( lastGoalSeen != null )
		{
			SFLStorageManager.instance().putInt( getSaveKey( LAST_GOAL_SEEN_KEY ), lastGoalSeen.getId() );
			SFLStorageManager.instance().putInt( getSaveKey( LAST_GOAL_SEEN_STATE_KEY ), lastGoalSeenState.ordinal() );
			lastGoalSeen.saveAllData();
		}
		else
		{
			// Clear out the key.
			SFLStorageManager.instance().remove( getSaveKey( LAST_GOAL_SEEN_KEY ) );
		}
		
		SFLStorageManager.instance().putBoolean( getSaveKey( ANY_GOAL_COMPLETE_KEY ), completedAnyGoal );
		SFLStorageManager.instance().putInt( getSaveKey( NUM_GOALS_SEEN_KEY ), numGoalsSeen );
		SFLStorageManager.instance().putInt( getSaveKey( SKIP_TO_EASIER_GOAL_KEY ), skipToEasierGoalCount );
	}

	public void loadData()
	{
		int goalId;
		
		// The -1 default marks "no goal saved", since valid IDs are zero or greater.
		goalId = SFLStorageManager.instance().getInt( getSaveKey( CURR_GOAL_KEY ), -1 );
		if( goalId >= 0 )
		{
			currentGoal = SFLGoalManager.instance().getGoalWithID( goalId );
			if( currentGoal != null )
			{
				// States are stored by ordinal, so reordering State would change the meaning of
				// previously saved data.
				currentGoalState = State.values()[SFLStorageManager.instance().getInt( getSaveKey( CURR_GOAL_STATE_KEY ),  State.GOAL_INCOMPLETE.ordinal() )];

				// Only goals whose state is incomplete are active.
				currentGoal.setActive( getCurrentGoalState() == State.GOAL_INCOMPLETE ); 
				
				currentGoal.loadAllData();
			}
		}
		
		goalId = SFLStorageManager.instance().getInt( getSaveKey( LAST_GOAL_SEEN_KEY ), -1 );
		if( goalId >= 0 )
		{
			lastGoalSeen = SFLGoalManager.instance().getGoalWithID( goalId );
			// Unlike the current goal's state, this state is read even when the ID no longer
			// resolves to a goal.
			lastGoalSeenState = State.values()[SFLStorageManager.instance().getInt( getSaveKey( LAST_GOAL_SEEN_STATE_KEY ),  State.GOAL_INCOMPLETE.ordinal() )];
			
			if( lastGoalSeen != null )
			{
				if( lastGoalSeen != currentGoal ) // skip loading current goal because it happens above
					lastGoalSeen.loadAllData();
			}
		}
		
		// On first run these fall back to false and zero.
		completedAnyGoal = SFLStorageManager.instance().getBoolean( getSaveKey( ANY_GOAL_COMPLETE_KEY ), false );
		numGoalsSeen = SFLStorageManager.instance().getInt( getSaveKey( NUM_GOALS_SEEN_KEY ), 0 );
		skipToEasierGoalCount = SFLStorageManager.instance().getInt( getSaveKey( SKIP_TO_EASIER_GOAL_KEY ), 0 );
		
	}
	
	private String getSaveKey( String key )
	{
		return String.format( GOAL_SLOT_KEY, getIndex(), key );
	}
	
	@Override
	public String toString()
	{
		String result = String.format( "SFLGoalSlot-%d\nCurrGoal=%s, state=%s, anyComplete=%s, numSeen=%d",
			index, 
			(currentGoal != null ? currentGoal : ""), 
			currentGoalState.toString(), 
			completedAnyGoal, 
			numGoalsSeen );

		result += String.format( "\nSFLGoalSlot-%d\nLastGoal=%s, LastGoalState=%s, skipEasierCount=%d", 
			index, 
			(lastGoalSeen != null ? lastGoalSeen : ""), 
			lastGoalSeenState.toString(), 
			skipToEasierGoalCount );

		return result;
	}
	
	/**
	 * saveData stores the ordinals 0, 1 and 2, and loadData defaults a missing state to 0.
	 */
	public enum State
	{
		GOAL_INCOMPLETE,
		GOAL_COMPLETE_PENDING_GAME_WIN,
		GOAL_COMPLETE
	}
}
