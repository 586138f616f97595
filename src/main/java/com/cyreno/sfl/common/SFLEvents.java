/*
 * Holds the string constants that game events use: topic names, which SFLEventManager uses as
 * exact keys into its handler map when handlers register and events are sent, plus property names
 * and the fixed values for game type and card suit. There are only static constants here, so
 * nothing is built or shared at run time.
 */
package com.cyreno.sfl.common;

/**
 * Contains event names for game events that can be sent to or received from the {@link SFLEventManager}.
 * 
 *
 */

public class SFLEvents
{
	// Game play events
	public static final String TOPIC_MOVE_MADE = "SFL.MoveMade";
	/**
	 * Topics are matched as whole strings, so this value, with its extra Events segment, reaches
	 * only handlers registered with this same constant, never with a hand-built "SFL.UndoUsed".
	 */
	public static final String TOPIC_UNDO_USED = "SFL.Events.UndoUsed";
	public static final String TOPIC_STOCK_RECYCLED = "SFL.StockRecycled";
	public static final String TOPIC_TOKEN_COLLECTED = "SFL.TokenCollected";
	public static final String TOPIC_CARD_FROM_FREECELL = "SFL.CardFromFreeCell";
	public static final String TOPIC_CARD_TO_FREECELL = "SFL.CardToFreeCell";
	public static final String TOPIC_CARD_FROM_WASTE = "SFL.CardFromWaste";
	public static final String TOPIC_CARD_TO_WASTE = "SFL.CardToWaste";
	public static final String TOPIC_CARD_FROM_FOUNDATION = "SFL.CardFromFoundation";
	public static final String TOPIC_CARD_TO_FOUNDATION = "SFL.CardToFoundation";
	public static final String TOPIC_GAME_DEALT = "SFL.GameDealt";	
     	public static final String TOPIC_GAME_DEAL_FINISHED = "SFL.GameDealFinished";
	public static final String TOPIC_HINT_USED = "SFL.HintUsed";
	public static final String TOPIC_AUTOCOMPLETE_STARTED = "SFL.AutocompleteStarted";
	public static final String TOPIC_GAME_LOST = "SFL.GameLost";
	/**
	 * If no handler is registered for a topic and none is registered for all topics, sendEvent
	 * returns NOT_HANDLED without calling anything.
	 */
	public static final String TOPIC_GAME_WON = "SFL.GameWon";
	public static final String TOPIC_BACKGROUND_CHANGED = "SFL.BackgroundChanged";
	public static final String TOPIC_CARD_FACE_CHANGED = "SFL.CardFaceChanged";
	public static final String TOPIC_CARD_BACK_CHANGED = "SFL.CardBackChanged";
	public static final String TOPIC_CARD_SPOTS_CHANGED = "SFL.CardSpotsChanged";
	
	//pause and resume events
    public static final String TOPIC_APP_RESUMED = "SFL.AppResumed";
    /**
     * No topic value here equals the manager's catch-all key, so a handler registered for one of
     * these topics receives just that topic.
     */
    public static final String TOPIC_APP_PAUSED = "SFL.AppPaused";
    
    public static final String TOPIC_TUTORIAL_COMPLETED = "SFL.TutorialCompleted";
    
    public static final String TOPIC_SMHTW_STARTED = "SFL.SMHTWStarted";
    
    //Common Properties
    public static final String PROP_MOVES = "Moves";
    public static final String PROP_UNDOS_USED = "UndosUsed";
    public static final String PROP_TIME = "Time";
    public static final String PROP_FREECELLS_USED = "FreeCellsUsed";
	public static final String PROP_HINTS_USED = "HintsUsed";
	public static final String PROP_SCORE = "Score";
	/**
	 * The GAME_TYPE_ constants below are the string values that go with this property name.
	 */
	public static final String PROP_GAME_TYPE = "GameType";
	public static final String PROP_GAME_ID = "GameID";
	public static final String PROP_IS_CUSTOM = "IsCustom";
	public static final String PROP_IS_REPLAY = "IsReplay";
	public static final String PROP_STACK_INDEX = "StackIndex";
	public static final String PROP_NUM_CARDS_MOVED = "NumCardsMoved";
	/**
	 * The CARD_SUIT_ constants below are the string values that go with this property name.
	 */
	public static final String PROP_CARD_SUIT = "CardSuit";
	public static final String PROP_CARD_RANK = "CardRank";
	
	
	//Game Types
	public static final String GAME_TYPE_NUMBERED = "Numbered";
	public static final String GAME_TYPE_RANDOM = "Random";
	public static final String GAME_TYPE_DAILY = "Daily";	
	public static final String GAME_TYPE_MULTIPLAYER = "Multiplayer";
	public static final String GAME_TYPE_WINNING = "Winning";
	
	//Card Suits
	public static final String CARD_SUIT_HEARTS = "Hearts";	
	public static final String CARD_SUIT_DIAMONDS = "Diamonds";
	public static final String CARD_SUIT_CLUBS = "Clubs";
	public static final String CARD_SUIT_SPADES = "Spades";
	
}
