/*
 * A singleton that fills a fixed set of goal slots, tracks completions, awards XP and resets every
 * slot at a daily boundary. The caller adds the slots and the listener first, then calls init.
 * Init loads goal definitions from a raw JSON resource and loads the persisted counts and slot
 * state. It then expires goals if a boundary passed while the app was not running, arms a Handler
 * for the next boundary, and subscribes to game-won and app-resumed events. New goals come from
 * onboarding IDs first, then from a weighted random draw. State is written back only through
 * saveData.
 */
package com.cyreno.sfl.progression;

import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.SFLEvent;
import com.cyreno.sfl.common.SFLEventManager;
import com.cyreno.sfl.common.SFLStorageManager;
import com.cyreno.sfl.common.Shared;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SFLGoalManager {

	private static final String TAG = "SFLGoalManager";
	
	/**
	 * Storage keys for the persisted fields. Each slot stores its own state through its loadData
	 * and saveData.
	 */
	private static final String COMPLETED_GOALS_KEY = "SFLGoalManager_completed_goals";
	private static final String IS_BONUS_AWARDED_KEY = "SFLGoalManager_bonus_awarded";
	private static final String LAST_TIME_KNOWN_KEY = "SFLGoalManager_lastTimeKnown";
	private static final String NEW_GOALS_AVAIL_KEY = "SFLGoalManager_new_goals_avail";
	
	private static final long DEFAULT_TIMER_INTERVAL = Shared.MILLIS_IN_A_DAY;
	
	/**
	 * Lazily created by instance() under the class lock.
	 */
	private static SFLGoalManager self = null;
	/**
	 * Set only at the end of a successful init. After that, addGoalSlot and setListener refuse
	 * changes and init returns early.
	 */
	private boolean initialized = false;
	private Handler timerExpireHandler = null;
	private List<SFLGoalSlot> goalSlotList = new ArrayList<SFLGoalSlot>();
	private List<SFLGoal> masterGoalList = new ArrayList<SFLGoal>();
	/**
	 * Goal id mapped to the number of times that goal was completed, across all reset periods.
	 */
	private Map<Integer, Integer> completedGoalsMap = new HashMap<Integer, Integer>();
	private boolean isBonusAwarded = false;
	/**
	 * Zero means nothing was stored yet, which makes init expire goals at once.
	 */
	private long lastKnownTime;
	/**
	 * Set by every expiry and cleared only through clearNewGoalsAvailable.
	 */
	private boolean isNewGoalsAvailable;
	/**
	 * Needs to be set before init, since init can reach expireGoals, which calls the listener.
	 */
	private GoalManagerListener listener = null;

	public static synchronized SFLGoalManager instance() {
		if (self == null)
			self = new SFLGoalManager();
		
		return self;
	}
	
	private SFLGoalManager() {
		
	}
	
	// A GoalManagerListener needs to be implemented for the goal manager to communicate with the app
	public static interface GoalManagerListener {
		public void onTimerExpired(boolean expiredHappenedInThePast);
		public void onBonusAwarded();
		public void onGoalCompleted(SFLGoal goal);
		public void onGoalCompletedPendingGameWin(SFLGoal goal);
		/**
		 * Indexed by how many goals the slot has seen, so entry k is the slot's k-th goal.
		 */
		public int[] getOnboardingGoalIDs(int slotIndex);  // variable length array
		public boolean shouldGoalBeAllowed(SFLGoal goal);
		public int getSkipToEasierGoalsMinSkips();
		public int getSkipToEasierGoalsMaxLevel();
	}

	// A goal slot needs to be created and added for each goal desired
	public void addGoalSlot(SFLGoalSlot goalSlot) {
		
		if (initialized)
			Log.e(TAG, "Error: All goal slots need to be added before initializing the goal manager");
		else
			goalSlotList.add(goalSlot);
	}
	
	public void setListener(GoalManagerListener listener) {
		
		if (initialized)
			Log.e(TAG, "Error: Goal manager listener needs to be set before initializing the goal manager");
		else
			this.listener = listener;
	}
	
	public void init() {
		
		if (initialized)
			return;
		
		// Returns without setting initialized, so init can run again once slots are added.
		if (goalSlotList.isEmpty()) {
			Log.e(TAG, "Error: All goal slots need to be added before initializing the goal manager");
			return;
		}
		
		long t0 = System.currentTimeMillis();
		
		// Must run before the expiry check, which depends on the loaded lastKnownTime.
		loadData();
		
		// check for an expired time in the past in case the app hasn't been running
		expireGoalsInPastIfNeeded(lastKnownTime);
		
		// if missing a goal (e.g. a new slot was added to the game), automatically expire goals
		for (SFLGoalSlot slot : goalSlotList) {
			if (slot.getCurrentGoal() == null) {
				expireGoals(true);
				break;
			}
		}

		// schedule next timer expire
		scheduleTimerExpire();
		
		// The handler never consumes events and always returns DONT_CARE.
		SFLEventManager.instance().registerEventTopics(new SFLEventManager.EventHandler() {
			@Override
			public SFLEventManager.EventStatus handleEvent(SFLEvent event) {
				
				if (event.isTopic("SFL.GameWon")) {
					onGameWon(event);
				} else if (event.isTopic("SFL.AppResumed")) {
					// Catches up on a boundary missed while paused, then re-arms the timer from
					// the current time.
					expireGoalsInPastIfNeeded(lastKnownTime);
					scheduleTimerExpire();
				}
				return SFLEventManager.EventStatus.DONT_CARE;
			}
		}, "SFL.GameWon", "SFL.AppResumed");

		long elapsed = System.currentTimeMillis() - t0;
		Log.i(TAG, "Goal Manager initialization took " + elapsed + " millis");
		
		debugLogSlotInfo();
		initialized = true;
	}
	
	private void loadData() {
		
		loadMasterGoalList();
		loadCompletedGoals();
		loadGoalSlots();
		
		isBonusAwarded = SFLStorageManager.instance().getBoolean(IS_BONUS_AWARDED_KEY, false);
		lastKnownTime = SFLStorageManager.instance().getLong(LAST_TIME_KNOWN_KEY, 0);
		isNewGoalsAvailable = SFLStorageManager.instance().getBoolean(NEW_GOALS_AVAIL_KEY, false);
	}
	
	public void saveData() {
		
		saveCompletedGoals();
		saveGoalSlots();
		
		SFLStorageManager.instance().
			putBoolean(IS_BONUS_AWARDED_KEY, isBonusAwarded).
			putBoolean(NEW_GOALS_AVAIL_KEY, isNewGoalsAvailable).
			putLong(LAST_TIME_KNOWN_KEY, getCurrentTime()).
			commit();
	}
	
	// create list of all possible goal object
	private void loadMasterGoalList() {

		// Collects both per-entry and whole-file errors. A bad entry is skipped while the
		// remaining entries still load.
		boolean hadException = false;

		try {
			String goalsJSONString;
			InputStream is = SFLApp.getContext().getResources().openRawResource(SFLApp.Resource.RAW_PROGRESSION_GOALS.getID());
			goalsJSONString = Shared.inputStreamToString(is, Integer.MAX_VALUE);
			is.close();
			
			JSONArray goalArray;
			goalArray = new JSONArray(goalsJSONString);

			for (int i = 0; i < goalArray.length(); i++) {
				try {
					JSONObject goalObject = (JSONObject) goalArray.get(i);
					Map<String, Object> map = Shared.getMapFromJSONObject(goalObject);
					String goalType = (String) map.get("type");
					
					SFLGoal newGoal = SFLGoals.getNewGoalFromTypeString(goalType);
									
					// Entries with an unknown type (null goal) or with parameters that fail
					// validation are dropped.
					if ((newGoal != null) && newGoal.validateAndLoadParameters(map)) {
						newGoal.resetData();
						masterGoalList.add(newGoal);
					} else {
						Log.e(TAG, "Error creating new goal, type = " + goalType);
						hadException = true;
					}
				} catch (Throwable t) {
					Log.e(TAG, "Exception", t);
					hadException = true;
				}
			}
			
		} catch (Throwable t) {
			Log.e(TAG, "Exception", t);
			hadException = true;
		}
		
		if (hadException && SFLApp.isDebugOn()) {
			Toast.makeText(SFLApp.getContext(), "Exception/error while parsing goal list, see logcat for details", Toast.LENGTH_LONG).show();
		}
	}
	
	private void saveCompletedGoals() {
		
		// store completed goals as one flat list of id,count,id,count
		List<Integer> list = new ArrayList<Integer>();
		// Example: {5→2, 9→1} is saved as [5, 2, 9, 1], with pair order following HashMap
		// iteration.
		for (Map.Entry<Integer, Integer> entry : completedGoalsMap.entrySet()) {
			list.add(entry.getKey());
			list.add(entry.getValue());
		}
		Log.i(TAG, "Saving completed goals string = = " + list.toString());
		SFLStorageManager.instance().putIntList(COMPLETED_GOALS_KEY, list);
	}
	
	private void loadCompletedGoals() {

		List<Integer> list = SFLStorageManager.instance().getIntList(COMPLETED_GOALS_KEY);
		Log.i(TAG, "Loading completed goals string = " + list.toString());
		// Expects the even-length id,count layout written by saveCompletedGoals.
		for (int i = 0; i < list.size(); i+=2) 
			completedGoalsMap.put(list.get(i), list.get(i+1));
	}

	private void saveGoalSlots() {
		
		for (SFLGoalSlot slot : goalSlotList)
			slot.saveData();
	}
	
	private void loadGoalSlots() {

		for (SFLGoalSlot slot : goalSlotList)
			slot.loadData();
	}

	// check for an expired timer in the past in case the app hasn't been running
	private void expireGoalsInPastIfNeeded(long lastKnownTime) {
		
		// Example: last known Monday 22:00 gives next expiry Tuesday 03:00. If it is now Tuesday
		// 08:00, the goals expire.
		if (lastKnownTime <= 0 || getNextTimerExpireTime(lastKnownTime) < getCurrentTime())
			expireGoals(true);
	}
	
	// schedule when the timer expire happens in the future
	private void scheduleTimerExpire() {
		
		// cancel if we are already have a handler waiting
		if (timerExpireHandler != null)
			timerExpireHandler.removeCallbacksAndMessages(null);
		
		// The delay is at most about one day, roughly 86,400,000 ms, which fits in an int.
		timerExpireHandler = Shared.postDelayed(new Runnable() {
				
			// listener is notified with a call to onTimerExpired() of the timer
			// expiration
			@Override
			public void run() {
				
				// False tells the listener the expiry happened live, not while the app was away.
				expireGoals(false);
				
				// schedule the next timer expire after 5 seconds
				Shared.postDelayed(new Runnable() {
					public void run() {
						scheduleTimerExpire();
					}
				}, 5 * 1000);
			}
			
		}, (int)getNextTimerExpireInTime());
	}
	
	// expire goal slots
	public void expireGoals(boolean expireHappenedInThePast) {
		
		// log how many slots had a completed goal before the reset
		if (lastKnownTime > 0 && !goalSlotList.isEmpty()) {
			int numCompletedGoals = 0;
			for (SFLGoalSlot state : goalSlotList)
				numCompletedGoals += state.isCompletedAnyGoal() ? 1 : 0;
			
			if (numCompletedGoals == 0)
				SFLApp.logEvent("GoalsResetWith0Completed");
			else if (numCompletedGoals == 1)
				SFLApp.logEvent("GoalsResetWith1Completed");
			else if (numCompletedGoals == 2)
				SFLApp.logEvent("GoalsResetWith2Completed");
			else
				SFLApp.logEvent("GoalsResetWith3Completed");
		}
		
		lastKnownTime = getCurrentTime();

		// Slots are filled in list order. isGoalCurrentlyInUse already sees the goals given to
		// earlier slots, so two slots cannot draw the same goal.
		getNewGoals();
		
		// setup each slot for the new goals
		for (SFLGoalSlot state : goalSlotList) {
			// Starts a new period, so the completion count and bonus check count only goals
			// finished after this reset.
			state.setCompletedAnyGoal(false);
			logGoalEvent("GoalAssigned", state.getCurrentGoal());
		}
		
		isBonusAwarded = false;
		isNewGoalsAvailable = true;

		// Called after all slot state is reset, so the listener sees the new goals.
		listener.onTimerExpired(expireHappenedInThePast);
		
		debugLogSlotInfo();
	}

	public long getNextTimerExpireInTime() {
		
		// Example: at 14:00 the next expiry is 03:00, giving 13 hours.
		return getNextTimerExpireTime(getCurrentTime()) - getCurrentTime();
	}
	
	public String getNextTimerExpireInTimeString() {
		
		return convertMillisToHMS(getNextTimerExpireInTime());
	}

	/**
	 * Example: 01:30 Tuesday shifts to 22:30 Monday, whose next midnight is 00:00 Tuesday, so
	 * expiry is 03:00 Tuesday. 04:00 Tuesday shifts to 01:00, giving 03:00 Wednesday.
	 */
	public long getNextTimerExpireTime(long startingAtTime) {

		// goals expire at 3am: shift back by the allowance, find the next
		// midnight, then shift forward again
		
		long allowanceHours = 3;
		
		long millisInAllowance = allowanceHours * Shared.MILLIS_IN_A_HOUR;
		long millis = startingAtTime - millisInAllowance;
		long hrMsecs = Shared.getMillisAtTimeNextDay(0, 0, millis);
		hrMsecs += millisInAllowance;

		return hrMsecs;
	}
	
	public boolean isNewGoalsAvailable() {
		return(isNewGoalsAvailable);
	}
	public void clearNewGoalsAvailable() {
		isNewGoalsAvailable = false;
	}
	
	public boolean shouldShowNewGoalsBadge() {
		
		return SFLProgressionManager.instance().isUiEnabled() && isNewGoalsAvailable();
	}
	
	public void getNewGoals() {

		// Passing false makes startNewGoal reset each slot's skip count to 0.
		for (SFLGoalSlot slot : goalSlotList)
			getNewGoal(slot, false);  // not skipped, just replace the current goal
	}
	
	private void onGameWon(SFLEvent event) {
		
		for (SFLGoalSlot slot : goalSlotList) {
			// Any game win finalizes every completion that was waiting for one.
			if (slot.getCurrentGoalState() == SFLGoalSlot.State.GOAL_COMPLETE_PENDING_GAME_WIN)
				goalCompleted(slot.getCurrentGoal(), false, event);
		}
	}
	
	public void goalCompleted(SFLGoal goal, boolean pendingGameWin, SFLEvent eventThatTriggeredCompletion) {

		SFLGoalSlot goalSlot = getGoalSlotWithGoal(goal);
		
		// If no slot holds the goal and debug is off, nothing changes. With debug on, the slot
		// table is logged.
		if (goalSlot == null) {
			if (!SFLApp.isDebugOn())
				return;
			Log.e(TAG, "Error: getGoalSlotWithGoal() is returning null, goal = " + goal);
			debugLogSlotInfo();
		}
		
		// Deactivated in both branches, so the pending goal stays marked inactive until its
		// completion is finalized.
		goal.setActive(false);
		
		// Pending marks the slot only. XP, the all-time count and completedAnyGoal wait for
		// onGameWon to call again with false.
		if (pendingGameWin) {
			goalSlot.setCurrentGoalState(SFLGoalSlot.State.GOAL_COMPLETE_PENDING_GAME_WIN);
			listener.onGoalCompletedPendingGameWin(goal);
			
		} else {
			goalSlot.setCurrentGoalState(SFLGoalSlot.State.GOAL_COMPLETE);
			goalSlot.setCompletedAnyGoal(true);
			goalSlot.setSkipToEasierGoalCount(0);  // reset skip count
			awardGoal(goalSlot);

			Integer numTimesCompleted = completedGoalsMap.get(goal.getId());
			// The first completion stores 1, and later ones add 1.
			completedGoalsMap.put(goal.getId(), (numTimesCompleted != null) ? numTimesCompleted + 1 : 1);
			
			listener.onGoalCompleted(goal);

			SFLGoalTestHelper.instance().onGoalCompleted(goal, eventThatTriggeredCompletion);

			// if all goals completed, award bonus
			if (hasBonusBeenEarned() && !hasBonusBeenAwarded())
				awardBonus();
			
			logGoalEvent("GoalCompleted", goalSlot.getCurrentGoal());
		}

		debugLogSlotInfo();
	}
	
	public void awardGoal(SFLGoalSlot slot) {
		
		SFLProgressionManager.instance().addXp(slot.getCurrentGoal().getXpReward());
	}
	
	public void awardBonus() {

		if (!isBonusAwarded) {
			SFLProgressionManager.instance().addXp(SFLProgressionManager.instance().getBonusXp());
			isBonusAwarded = true;
			listener.onBonusAwarded();
			SFLApp.logEvent("BonusCompleted");
		}
	}

	public int getNumGoalSlots() {
		
		return goalSlotList.size();
	}

	/**
	 * Returns the live list, so changes affect the manager. copyGoalSlots returns slot copies
	 * instead.
	 */
	public List<SFLGoalSlot> getGoalSlots() {
		
		return goalSlotList;
	}
	
	public List<SFLGoalSlot> copyGoalSlots() {
		
		List<SFLGoalSlot> slotsCopy = new ArrayList<SFLGoalSlot>();
		for (SFLGoalSlot slot : goalSlotList)
			slotsCopy.add(new SFLGoalSlot(slot));
		
		return slotsCopy;
	}
	
	public SFLGoalSlot getGoalSlotWithGoal(SFLGoal currentGoal) {
		
		for (SFLGoalSlot state : goalSlotList)
			if (state.getCurrentGoal() != null && state.getCurrentGoal().getId() == currentGoal.getId())
				return state;
			
		return null;
	}
	
	public SFLGoalSlot getGoalSlotWithIndex(int index) {
		
		for (SFLGoalSlot state : goalSlotList)
			if (state.getIndex() == index)
				return state;
			
		return null;
	}
	
	public boolean isGoalCurrentlyInUse(SFLGoal goal) {
		
		for (SFLGoalSlot state : goalSlotList) {
			if (state.getCurrentGoal() != null && state.getCurrentGoal().getId() == goal.getId())
				return true;
			// A slot's last seen goal also counts as in use, so it cannot be drawn again at once.
			if (state.getLastGoalSeen() != null && state.getLastGoalSeen().getId() == goal.getId())
				return true;
		}
		return false;
	}
	
	public void setCurrentGoalOverride(SFLGoal goal) {
		
		// An active goal is ignored. Otherwise the goal goes to the first slot whose allowed
		// difficulties include its difficulty, counts as not skipped and increments that slot's
		// seen count.
		if (!goal.isActive()) {
			for (SFLGoalSlot slot : goalSlotList)
				for (SFLGoal.Difficulty d : slot.getAllowedDifficulties())
					if (goal.getDifficulty() == d) {
						startNewGoal(slot, goal, false);
						return;
					}
		}
	}
	
	public SFLGoal getGoalWithID(int id) {
		
		for (SFLGoal goal : masterGoalList)
			if (goal.getId() == id)
				return goal;
		
		return null;
	}
	
	public List<SFLGoal> getAllGoals() {
		
		return masterGoalList;
	}

	private List<SFLGoal> getListOfAllCompatibleGoals(List<SFLGoal.Difficulty> allowedDifficulties) {

		List<SFLGoal> goalList = new ArrayList<SFLGoal>();
		
		for (SFLGoal goal : masterGoalList)
			if (isGoalAllowed(goal, allowedDifficulties))
				goalList.add(goal);

		return goalList;
	}
	
	private boolean isGoalAllowed(SFLGoal goal, List<SFLGoal.Difficulty> allowedDifficulties) {
		
		// Checks the difficulty first, then the listener's veto, then the goal's own rule, then
		// whether the goal is in use.
		return  allowedDifficulties.contains(goal.getDifficulty()) &&
				listener.shouldGoalBeAllowed(goal) &&
				goal.shouldBeAllowed() && 
				!isGoalCurrentlyInUse(goal);
	}
	
	private SFLGoal findNewCompatibleGoal(List<SFLGoal.Difficulty> allowedDifficulties) {
		
		List<SFLGoal> goalList = getListOfAllCompatibleGoals(allowedDifficulties);
		
		SFLGoal newGoal = null;
		// Weighted draw. Example: weights 1 and 3 give a total of 4. Any r below 1 picks the first
		// goal; r from 1 up to 4 picks the second.
		double weightTotal = 0;
		for (SFLGoal goal : goalList)
			weightTotal += goal.getWeight();

		double r = Math.random() * weightTotal;
		
		double currTotal = 0;
		for (SFLGoal goal : goalList) {
			currTotal += goal.getWeight();
			if (r < currTotal) {
				newGoal = goal;
				break;
			}
		}
		
		// fall back to a random pick if the weights didn't select a goal
		if (newGoal == null && goalList.size() > 0) 
			newGoal = goalList.get((int)(Math.random() * goalList.size()));
		
		return newGoal;
	}

	public void getNewGoal(SFLGoalSlot slot, boolean lastGoalSkipped) {

		SFLGoal newGoal = null;

		// use the onboarding goals first
		int goalIDs[] = listener.getOnboardingGoalIDs(slot.getIndex());
		// Example: IDs {12, 40} make goals 12 and 40 the first two the slot sees, if allowed.
		// Later goals come from the random draw.
		if (slot.getNumGoalsSeen() < goalIDs.length) {
			newGoal = getGoalWithID(goalIDs[slot.getNumGoalsSeen()]);
			
			// Onboarding goals pass the same checks, using the slot's normal difficulties rather
			// than easier ones.
			if (!isGoalAllowed(newGoal, slot.getAllowedDifficulties()))
				newGoal = null;
		}
		
		if (newGoal == null)
			newGoal = findNewCompatibleGoal(getAllowedDifficultiesForSlot(slot, lastGoalSkipped));
		
		// if we have a new goal, then setup state for it
		startNewGoal(slot, newGoal, lastGoalSkipped);
	}
	
	public void startNewGoal(SFLGoalSlot slot, SFLGoal newGoal, boolean lastGoalSkipped) {
		
		if (newGoal != null) {

			// mark both old and new goals accordingly
			if (slot.getCurrentGoal() != null)
				slot.getCurrentGoal().setActive(false);
			
			newGoal.setActive(true);
			
			// setup new state for new goal
			slot.setCurrentGoal(newGoal);
			slot.setCurrentGoalState(SFLGoalSlot.State.GOAL_INCOMPLETE);
			// Counts consecutive skips, and any goal not reached by skipping resets it.
			slot.setSkipToEasierGoalCount(lastGoalSkipped ? slot.getSkipToEasierGoalCount() + 1 : 0);
			// The seen count selects the next onboarding entry.
			slot.setNumGoalsSeen(slot.getNumGoalsSeen() + 1);
			// don't clear completed anygoal, we just want to know if they
			// completed any goal during the current timer
			
			SFLGoalTestHelper.instance().onGoalStarted(newGoal);
		}
	}
	
	private List<SFLGoal.Difficulty> getAllowedDifficultiesForSlot(SFLGoalSlot slot, boolean lastGoalSkipped) {
		
		List<SFLGoal.Difficulty> list;
		// Easier goals apply only after a skip, once the skip count reaches the minimum and the
		// player's level is at or below the maximum.
		if (lastGoalSkipped && listener != null && 
				slot.getSkipToEasierGoalCount() >= listener.getSkipToEasierGoalsMinSkips() &&
				SFLProgressionManager.instance().getCurrLevel() <= listener.getSkipToEasierGoalsMaxLevel()) {
			list = new ArrayList<SFLGoal.Difficulty>();
			for (SFLGoal.Difficulty d : slot.getAllowedDifficulties()) {
				d = d.getNextEasierDifficulty();
				// Example: with a minimum of 2, skip counts 2 to 4 step one difficulty easier.
				// From 5 (2*2+1) on, it steps two easier.
				if (slot.getSkipToEasierGoalCount() >= listener.getSkipToEasierGoalsMinSkips() * 2 + 1) {
					d = d.getNextEasierDifficulty();
				}
				list.add(d);
			}
		} else {
			// Returns the slot's own list, not a copy.
			list = slot.getAllowedDifficulties();
		}

		return list;
	}

	public int getNumGoalsComplete() {
	
		int completed = 0;
		for (SFLGoalSlot state : goalSlotList)
			if (state.isCompletedAnyGoal())
				completed++;
		
		return completed;
	}
	
	public boolean hasBonusBeenEarned() {
		
		return getNumGoalsComplete() == getNumGoalSlots();
	}
	
	public boolean hasBonusBeenAwarded() {
		
		return isBonusAwarded;
	}

	public int getNumGoalsCompletedAllTime() {
		
		int numCompleted = 0;
		// Sums every goal's count, so repeated completions of one goal each count.
		for (Map.Entry<Integer, Integer> entry : completedGoalsMap.entrySet()) {
			numCompleted += entry.getValue();
		}
		
		return numCompleted;
	}

	private static long getCurrentTime() {
		
		return System.currentTimeMillis();
	}
	
	private static String convertMillisToHMS(long millis) {

		// Hours do not wrap at 24. Example: 13 h 5 m 9 s formats as "13:05:09".
		return String.format("%02d:%02d:%02d", millis / Shared.MILLIS_IN_A_HOUR,
				millis / Shared.MILLIS_IN_A_MINUTE % 60,
				millis / Shared.MILLIS_IN_A_SECOND % 60);
	}
	
	private void debugLogSlotInfo() {
		
		if (SFLApp.isDebugOn()) {
			Log.i(TAG, "Goal slots info");
			for (SFLGoalSlot currState : goalSlotList)
				Log.i(TAG, currState.toString());
		}
	}
	
	public void logGoalEvent(String eventName, SFLGoal goal) {

		Map<String, String> paramMap = new HashMap<String, String>();
		// A null goal is logged with "null" for both parameters.
		paramMap.put("Goal ID", goal == null ? "null" : String.valueOf(goal.getId()));
		paramMap.put("Difficulty", goal == null ? "null" : goal.getDifficulty().toString());
		SFLApp.logEvent(eventName, paramMap);
	}
}
