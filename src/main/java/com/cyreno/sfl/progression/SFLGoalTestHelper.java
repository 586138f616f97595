/*
 * Collects per-slot play statistics while test mode is on and posts them as form parameters to a
 * play-log URL. turnTestOn must be called first: it subscribes to game and app events, builds one
 * SlotData per goal slot and reloads saved counters; before that, every entry point returns early.
 * Game events update the counters of all slots and post a GAME record. A goal start resets the
 * counters of that goal's slot, and a goal completion posts a GOAL record built from them.
 * Counters are written to storage when the app pauses and read back on the next turnTestOn.
 */
package com.cyreno.sfl.progression;

import android.util.Log;

import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.SFLEvent;
import com.cyreno.sfl.common.SFLEventManager;
import com.cyreno.sfl.common.SFLStorageManager;
import com.cyreno.sfl.common.Shared;

import java.util.HashMap;
import java.util.Map;

public class SFLGoalTestHelper
{
	private static final String TAG = "SFL.GoalTestHelper";
	private static final String SAVE_PREFIX = "SFLGoalTest_";
	/**
	 * Sent in the OS field, giving Android_v1.0.0.
	 */
	private static final String DATA_VERSION = "1.0.0";
	
	private static SFLGoalTestHelper self = null;
	/**
	 * These flags gate only the HTTP posts; counting and logging still happen when they are false.
	 */
	private static boolean SEND_GAME_EVENTS = true;
	private static boolean SEND_GOAL_EVENTS = true;
	
	private boolean testEnabled = false;
	private String playLogUrl = null;
	private int currGameId = -1;
	/**
	 * ID of the most recent game-won event, compared in onGoalCompleted so one win is not counted
	 * twice.
	 */
	private long lastGameWonEventID = -1;
	private SlotData[] slotDataList;
	
	/**
	 * Created lazily under the class lock.
	 */
	public static synchronized SFLGoalTestHelper instance()
	{
		if( self == null )
			self = new SFLGoalTestHelper();
		
		return self;
	}

	public boolean isTestOn()
	{
		return testEnabled;
	}
	
	/**
	 * A repeat call replaces slotDataList with fresh entries and then reloads them from storage.
	 */
	public void turnTestOn( String playLogUrl )
	{
		testEnabled = true;
		this.playLogUrl = playLogUrl;
		
		SFLEventManager.EventHandler eHandler = new SFLEventManager.EventHandler()
		{
			@Override
			public SFLEventManager.EventStatus handleEvent( SFLEvent event )
			{
				SFLGoalTestHelper.this.handleEvent( event );
				return SFLEventManager.EventStatus.DONT_CARE;
			}
		};
		
		SFLEventManager.instance().registerEventTopics( eHandler,
			"SFL.GameWon",
			"SFL.GameLost",
			"SFL.GameDealt",
			"SFL.MoveMade");
			
		SFLEventManager.instance().registerEventTopics( eHandler,
			"SFL.AppPaused",
			"SFL.AppResumed");
			
		// Sized by the goal manager's slot count; slot index i maps to element i everywhere in
		// this class.
		slotDataList = new SlotData[ SFLGoalManager.instance().getNumGoalSlots() ];		
		for( int i = 0; i < slotDataList.length; i++ )
			slotDataList[i] = new SlotData();
		
		// Runs after testEnabled is set because loadData returns early otherwise.
		loadData();
	}
	
	private void handleEvent( SFLEvent event )
	{
		if( !testEnabled )
			return;
		
		if( event.isTopic("SFL.GameWon") )
		{
			// A win counts toward every slot, not only slots whose goal concerns this game.
			for( SlotData data : slotDataList )
				data.numGamesWon++;

			lastGameWonEventID = event.getID();
			Map<String, String> params = createGamePlayLogData( event, true );
			addWinData( params, event );
			
			if( SEND_GAME_EVENTS )
				Shared.httpPostRequest( playLogUrl, params );
			
			Log.i( TAG, "game won: " + params.toString() );
		}
		else if( event.isTopic( "SFL.GameLost" ) )
		{
			for( SlotData data : slotDataList )
				data.numGamesLost++;

			Map<String, String> params = createGamePlayLogData( event, false );
			
			if( SEND_GAME_EVENTS )
				Shared.httpPostRequest( playLogUrl, params );
			
			Log.i( TAG, "game lost: " + params.toString() );			
		}
		else if( event.isTopic( "SFL.GameDealt" ) )
		{
			// Reset first so a deal without a GameID leaves -1 rather than the previous game's ID.
			currGameId = -1;
			if( event.getProperty( "GameID" ) != null )
				currGameId = event.getIntProperty( "GameID" );

			for( SlotData data : slotDataList )
			{
				data.numGamesStarted++;
				
				SFLGoal goal = SFLGoalManager.instance().getGoalWithID( data.currGoalId );
				if( goal != null )
				{
					// An attempt counts only when the goal names a required game and the dealt
					// game matches it; with 12 required, dealing 12 adds one and dealing 13 adds
					// none.
					Integer requiredGameId = Shared.getIntFromObject( goal.getDetailInfo().requiredGameId );
					if( requiredGameId != null && requiredGameId == currGameId )
						data.currGoalAttempts++;
				}

				// Random starts are counted when the GameType property equals Random.
				boolean isGameRandom = (event.getProperty("GameType").equals("Random"));
				if (isGameRandom)
					data.numGamesStartedRandom++;

			}
		}
		else if( event.isTopic( "SFL.MoveMade" ) )
		{
			// Moves are not tracked.
		}
		else if( event.isTopic( "SFL.AppPaused" ) )
		{
			saveData();
		}
		else if( event.isTopic( "SFL.AppResumed" ) )
		{
			// Slots whose tracking was cleared by onGoalCompleted, or never started, pick up the
			// slot's current goal here with zeroed counters.
			for( int i = 0; i < slotDataList.length; i++ )
			{
				SlotData data = slotDataList[i]; 
				if( data.currGoalId < 0 )
				{
					SFLGoal goal = SFLGoalManager.instance().getGoalSlotWithIndex( i ).getCurrentGoal();
					data.reset( goal.getId() );
				}
			}
		}
	}
	
	/**
	 * Null values are left out of the map rather than sent as empty strings.
	 */
	private void addInt( Map<String, String> params, String key, Integer value )
	{
		if( value != null )
			params.put( key, Integer.toString( value ) );
	}
	
	private Map<String, String> createBasicPlayLogData()
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put( "GAME", SFLApp.Resource.STRING_APP_NAME.getString() );
		params.put( "OS", "Android_v" + DATA_VERSION );
		params.put( "PlayerID", SFLApp.getAdvertisingId() );
		
		return params;
	}
	
	private Map<String, String> createGamePlayLogData( SFLEvent event, boolean won )
	{
		Map<String, String> params = createBasicPlayLogData();
		params.put( "TYPE", "GAME" );
		params.put( "Completed", won == true ? "Yes" : "No" );
		
		// Every token of the current game counts as dealt, and each collected one also counts as
		// collected.
		int dealt = 0;
		int collected = 0;
		
		for( SFLProgressionToken token : SFLProgressionManager.instance().getCurrGameTokens() )
		{
			dealt++;
			if( token.isCollected() )
				collected++;
		}

		addInt( params, "TokensDealt", dealt );
		addInt( params, "TokensCollected", collected );
		
		addGameId( params, event );
		
		return params;
	}

	private Map<String, String> createGoalLogData( SFLEvent event, SFLGoal goal, SlotData data )
	{
		SFLGoal.GoalDetailInfo detail = goal.getDetailInfo();
		Map<String, String> params = createBasicPlayLogData();
		params.put( "TYPE", "GOAL" );
		params.put( "GoalID", Integer.toString( goal.getId() ) );
		params.put( "Completed", "Yes" );
		
		addGoalDifficulty( params, goal );
		
		addInt( params, "RequiredRank", detail.requiredRank );
		addInt( params, "RequiredCards", detail.requiredCards );
		addInt( params, "RequiredMoves", detail.requiredMoves );
		addInt( params, "RequiredTime", detail.requiredTime );
		addInt( params, "RequiredGamesWonCount", detail.requiredGamesWon );
		// Attempts are sent only for goals tied to a specific game, since only those are counted
		// on deal.
		if( detail.requiredGameId != null )
			addInt( params, "GoalAttempts", data.currGoalAttempts );
			
		addInt( params, "RequiredValue", detail.requiredValue );
		addInt( params, "GameStarts", data.numGamesStarted );
		addInt( params, "GameLoses", data.numGamesLost );
		addInt( params, "GameWins", data.numGamesWon );
		addInt( params, "RandomStarts", data.numGamesStartedRandom );
		params.put( "Description", goal.getClass().getSimpleName() );
		
		addGameId( params, event );
		addWinData( params, event );

		// One letter per slot that has completed any goal, with indexes 0, 1 and 2 mapped to E, M
		// and H; slots 0 and 2 give EH, and the key is omitted when no slot qualifies.
		String bonus = "";
		char[] flags = { 'E', 'M', 'H' };
		for( SFLGoalSlot slot : SFLGoalManager.instance().getGoalSlots() )
		{
			if( slot.isCompletedAnyGoal() )
				bonus += flags[slot.getIndex()];
		}
		
		if( bonus.length() > 0 )
			params.put( "GoalsBonus", bonus );
		
		return params;
	}

	private void addGoalDifficulty( Map<String, String> params, SFLGoal goal )
	{
		String value = "";
		
		// Difficulties other than these three are sent as an empty string.
		switch( goal.getDifficulty() )
		{
		case EASY:
			value = "Easy";
			break;
		case MEDIUM:
			value = "Medium";
			break;
		case HARD:
			value = "Hard";
			break;
		default:
			break;
		}
		
		params.put( "GoalDifficulty", value );
	}
	
	private void addGameId( Map<String, String> params, SFLEvent event )
	{
		// Prefers the event's own GameID and falls back to the ID recorded at the last deal.
		int gameId = currGameId;
		if( event.getProperty( "GameID" ) != null )
			gameId = event.getIntProperty( "GameID" );
		
		addInt( params, "GameID", gameId );
	}
	
	private void addWinData( Map<String, String> params, SFLEvent event )
	{
		// Reads the timing and usage properties the triggering event carries.
		addInt( params, "PlayTime", event.getIntProperty( "Time" ) );
		addInt( params, "Moves", event.getIntProperty( "Moves" ) );
		addInt( params, "Undos", event.getIntProperty( "UndosUsed" ) );
		addInt( params, "Hints", event.getIntProperty( "HintsUsed" ) );
	}
	
	public void onGoalStarted( SFLGoal goal )
	{
		if( !testEnabled )
			return;
		
		// Resetting here means the counts sent on completion cover only games played since this
		// goal started.
		SFLGoalSlot slot = SFLGoalManager.instance().getGoalSlotWithGoal( goal );
		SlotData data = slotDataList[ slot.getIndex() ];
		data.reset( goal.getId() );
	}
	
	public void onGoalCompleted( SFLGoal goal, SFLEvent eventThatTriggeredCompletion )
	{
		// Without a triggering event there is nothing to log.
		if( !testEnabled || eventThatTriggeredCompletion == null )
			return;
		
		// A goal whose ID no slot is tracking is ignored.
		SlotData data = getSlotDataForGoal( goal );
		if( data != null )
		{
			// Count the win only if it wasn't already counted for the same game-won event ID.
			boolean completionOccurredBeforeGameWon = (lastGameWonEventID != eventThatTriggeredCompletion.getID());
			// If win event 42 was handled earlier, lastGameWonEventID is 42, so a completion
			// triggered by event 42 adds nothing, while one triggered by any other event ID adds
			// one win here.
			if( completionOccurredBeforeGameWon )
				data.numGamesWon++;

			Map<String, String> params = createGoalLogData( eventThatTriggeredCompletion, goal, data );
		
			if( SEND_GOAL_EVENTS )
				Shared.httpPostRequest( playLogUrl, params );

			Log.i( TAG, "goal completed: " + params.toString() );
			
			// Clearing the ID stops later completions from matching this data until AppResumed or
			// onGoalStarted assigns a new goal.
			data.currGoalId = -1;
		}
	}
	
	private SlotData getSlotDataForGoal( SFLGoal goal )
	{
		for( SlotData data : slotDataList )
		{
			if( data.currGoalId == goal.getId() )
				return data;
		}
		
		return null;
	}
	
	/**
	 * Keys join SFLGoalTest_, the slot index and the field name, as in SFLGoalTest_0numGamesWon;
	 * commit runs once after all puts.
	 */
	private void saveData()
	{
		if( !testEnabled )
			return;
		
		for( int i = 0; i < slotDataList.length; i++ )
		{
			SFLStorageManager.instance()
					.putInt( SAVE_PREFIX + i + "numGamesStarted", slotDataList[i].numGamesStarted )
					.putInt( SAVE_PREFIX + i + "numGamesStartedRandom", slotDataList[i].numGamesStartedRandom )
					.putInt( SAVE_PREFIX + i + "numGamesLost", slotDataList[i].numGamesLost )
					.putInt( SAVE_PREFIX + i + "numGamesWon", slotDataList[i].numGamesWon )
					.putInt( SAVE_PREFIX + i + "currGoalId", slotDataList[i].currGoalId )
					.putInt( SAVE_PREFIX + i + "currGoalAttempts", slotDataList[i].currGoalAttempts );
		}
		
		SFLStorageManager.instance()
			.putInt( SAVE_PREFIX + "currGameId", currGameId )
			.commit();
	}
	
	/**
	 * Each read defaults to the field's current value, so missing keys keep the freshly reset
	 * values.
	 */
	private void loadData()
	{
		if( !testEnabled )
			return;

		SFLStorageManager instance = SFLStorageManager.instance(); 
		
		for( int i = 0; i < slotDataList.length; i++ )
		{
			slotDataList[i].numGamesStarted = instance.getInt( SAVE_PREFIX + i + "numGamesStarted", slotDataList[i].numGamesStarted );
			slotDataList[i].numGamesStartedRandom = instance.getInt( SAVE_PREFIX + i + "numGamesStartedRandom", slotDataList[i].numGamesStartedRandom );
			slotDataList[i].numGamesLost = instance.getInt( SAVE_PREFIX + i + "numGamesLost", slotDataList[i].numGamesLost );
			slotDataList[i].numGamesWon = instance.getInt( SAVE_PREFIX + i + "numGamesWon", slotDataList[i].numGamesWon );
			slotDataList[i].currGoalId = instance.getInt( SAVE_PREFIX + i + "currGoalId", slotDataList[i].currGoalId );
			slotDataList[i].currGoalAttempts = instance.getInt( SAVE_PREFIX + i + "currGoalAttempts", slotDataList[i].currGoalAttempts );
		}
		
		currGameId = instance.getInt( SAVE_PREFIX + "currGameId", currGameId );
	}
	
	/**
	 * Counters for one slot since its tracked goal started; a currGoalId of -1 means no goal is
	 * tracked.
	 */
	private class SlotData
	{
		private int numGamesStarted;
		private int numGamesStartedRandom;  // number of Random Games Started
		private int numGamesLost;
		private int numGamesWon;
		private int currGoalId;
		private int currGoalAttempts;

		public SlotData()
		{
			reset( -1 );
		}
		
		public void reset( int goalId )
		{
			currGoalId = goalId;
			numGamesStarted = 0;
			numGamesStartedRandom = 0;
			numGamesLost = 0;
			numGamesWon = 0;
			currGoalAttempts = 0;
		}
	}
}
