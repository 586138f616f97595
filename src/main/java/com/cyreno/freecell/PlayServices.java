package com.cyreno.freecell;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * Wraps one GoogleApiClient for the Games API and queues achievement unlocks, increments and the
 * high score while disconnected, persisting them in shared preferences so they are sent on the
 * next successful connection.
 */
public class PlayServices implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	// Interface that the client Activity must implement to provide necessary feedback
	// and the ability to control the signIn/Out process
	public interface PlayServicesListener {
		void onAchievementsLoaded(Map<String, Achievement> map);
		void onSignInSucceeded(boolean userInitiated);
		void onSignInFailed(boolean userInitiated, boolean wasCancelled);
		void onSignOut();
		void onPlayerScoreLoaded(int gid, int score);
		void onGooglePlayActivityReturn();
	}

	// Preferences variables
	private static final String	PREF_NAME = "MWFreeCell";
	/**
	 * All PREF_ keys live in the same preferences file named by PREF_NAME, so renaming one of
	 * these strings loses whatever was stored under the old key.
	 */
	private static final String PREF_AUTO_SIGNIN = "PlayServices_autoSignIn";
	private static final String PREF_PENDING_UNLOCKS = "PlayServices_pendingUnlockAchievments";
	private static final String PREF_PENDING_INCREMENTS = "PlayServices_pendingAchievmentIncrements";
	private static final String PREF_PENDING_HIGH_SCORE = "PlayServices_pendingHighScore";

	// Marker value meaning there is no pending high score
	private static final int PENDING_SCORE_NULL = Integer.MIN_VALUE;

	// Result codes for onActivityResult()
	private static final int RC_RESOLVE = 9001;
	private static final int RC_BOARDS_RETURN = 9002;

	// Member variables
	private GoogleApiClient googleClient;
	private Activity parentActivity;
	private PlayServicesListener listener;
	private boolean autoSignIn;
	private boolean userInitiatedSignIn;
	private boolean expectingActivityResult;
	private ConnectionResult connectionResult;
	private boolean signingIn;
	private String pendingUnlocks;
	private Map<String, Integer> pendingIncrements;
	private boolean waitingForAchievements;
	private Map<String, Boolean> waitingForScore;
	// High score is a special case. Since unlocks and increments are independent of
	// each other so we can store their pending values using single preference variables.
	// But high score is a specific value so we only want to store the highest pending
	// value so only need one number
	public int pendingHighScore;

	// Constructor
	public PlayServices() {
		googleClient = null;
		parentActivity = null;
		listener = null;
		autoSignIn = false;
		userInitiatedSignIn = false;
		expectingActivityResult = false;
		connectionResult = null;
		signingIn = false;
		pendingUnlocks = "";
		pendingIncrements = null;
		// Integer.MIN_VALUE works as the "nothing pending" marker because any real score compares
		// greater than it in addPendingScore.
		pendingHighScore = PENDING_SCORE_NULL;
		waitingForAchievements = false;
		waitingForScore = new HashMap<String, Boolean>();
	}

	// Initialization method used by the client Activity for this object to create its
	// internal Google Play Services Client. This cannot be moved into the constructor
	// because the parent Activity needs to be available before the Google Play client
	// can be instantiated
	public void onCreate(Activity activity, PlayServicesListener l) {
		parentActivity = activity;
		listener = l;
		// Clearing here drops any pending high score left in memory; loadPreferences in onStart
		// then restores the persisted value.
		clearPendingScores();
		try {
			GoogleApiClient.Builder builder = new GoogleApiClient.Builder(parentActivity)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addApi(Games.API).addScope(Games.SCOPE_GAMES)
					.setGravityForPopups(Gravity.TOP);
			googleClient = builder .build();
		} catch (Throwable e) {
			// If something went wrong (for example Google Play Services was damaged),
			// just disable functionality entirely
			disable();
		}
	}

	// Called from an Activity's onStart() method
	public void onStart() {
		// While a resolution or Play Games screen is open, this Activity stops and restarts;
		// skipping reload and auto sign-in here keeps that round trip from restarting the sign-in
		// flow.
		if (!expectingActivityResult) {
			// Load our preferences from this and any previous sessions before attempting
			// to automatically sign in
			loadPreferences();
			signingIn = false;
			if (autoSignIn)
				// If user has established that they want to be signed in automatically
				// sign them in. This will call the automatic form of this function which
				// does not prompt the user and will not be prompted no matter what
				// errors are encountered
				signIn(false);
		}
	}

	// Called from an Activity's onStop() method
	public void onStop() {
		// Disconnecting while a resolution screen is in front would break the sign-in that screen
		// is completing, so the client stays connected until the result comes back.
		if (!expectingActivityResult) {
			try {
				signingIn = false;
				expectingActivityResult = false;
				if (isConnected())
					googleClient.disconnect();
			} catch (Throwable e) {
				// If something went wrong trying disconnect (because for example Google Play
				// Services became damaged), just disable functionality entirely
				disable();
			}
		}
	}

	// Disable what we can of Google Play Services functionality if things go wrong.
	// This is a fallback in case things mostly work but have actually become corrupted
	// somehow
	private void disable() {
		googleClient = null;
		signingIn = false;
		expectingActivityResult = false;
	}

	public void signIn() {
		// Main way for the user to sign in using Google Play Services
		signIn(true);
	}

	private void signIn(boolean userInitiated) {
		// Ignores repeat calls while a sign-in is in progress; signingIn is cleared by connect
		// success, failure, suspension, disable or onStop.
		if (!signingIn) {
			userInitiatedSignIn = userInitiated;
			try {
				if (isAvailable()) {
					if (!isConnectingOrConnected()) {
						signingIn = true;
						// A failure result kept from an earlier automatic attempt is resolved
						// here, so a user-initiated sign-in can show the resolution the automatic
						// attempt held back.
						if (connectionResult != null)
							// If we have a latent connection result to process, do
							// that instead of trying to connect again
							resolveConnectionResult();
						else
							googleClient.connect();
					}
				}	else if (!isAvailableWithUpdate()) {
					// Services can't be made available, so turn them off
					disable();
				}
			} catch (Throwable e) {
				// If something went wrong trying sign in (because for example Google Play
				// Services became damaged) just disable functionality entirely
				disable();
			}
		}
	}

	public boolean isAvailable() {
		boolean result = false ;
		try {
			if (!isDeviceIncompatible())
				if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(parentActivity) ==
				    ConnectionResult.SUCCESS)
				  result = true;
		} catch (Throwable e) {
			// anything that goes wrong (such as if GooglePlayServices is damaged) will
			// mean Google Play Services is not available
		}
		return result;
	}

	/**
	 * Returns true for states the user can fix by installing, enabling or updating services, so
	 * signIn only disables the feature when none of these apply.
	 */
	public boolean isAvailableWithUpdate() {
		// Same as isAvailable but also counts services that are missing, disabled
		// or in need of an update
		boolean result = false ;
		try {
			if (!isDeviceIncompatible())
				switch (GooglePlayServicesUtil.isGooglePlayServicesAvailable(parentActivity)) {
					case ConnectionResult.SUCCESS:
					case ConnectionResult.SERVICE_DISABLED:
					case ConnectionResult.SERVICE_MISSING:
					case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
						result = true;
				}
		} catch (Throwable e) {
			// anything that goes wrong (such as if GooglePlayServices is damaged) will
			// mean Google Play Services is not available
		}
		return result;
	}

	private boolean isDeviceIncompatible() {
		// If the device or the app are incompatible in some way with Google Play
		// Services, this function will be the place to check that here
		return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) ||
				(((FreeCell.appInstance != null) && FreeCell.appInstance.isTV())));
	}

	private void signInFailed(boolean wasCancelled) {
		// whenever a sign in error is encountered (such as user declining to sign in)
		// we call this to clean up and to alert the user of the failure
		try {
			if (isConnected())
				googleClient.disconnect();
		} catch (Throwable e) {
			// If something went wrong trying disconnect (because for example Google Play
			// Services became damaged) there isn't really anything for us to do about it
			// but clean up
		}
		// Any failed sign-in, automatic or not, turns auto sign-in off and persists that, so later
		// starts do not keep retrying silently.
		if (autoSignIn) {
			// Turn off auto sign-in. The only way this will get reenabled is if the user
			// signs in again later
			autoSignIn = false;
			savePreferences();
		}
		if (listener != null)
			listener.onSignInFailed(userInitiatedSignIn, wasCancelled);
		// Flags are reset after the listener call so the listener still sees whether the attempt
		// was user-initiated.
		userInitiatedSignIn = false;
		expectingActivityResult = false;
		signingIn = false;
	}

	public void signOut() {
		try {
			if (isConnected()) {
				googleClient.disconnect();
				signingIn = false;
			}
			if (autoSignIn) {
				autoSignIn = false;
				savePreferences();
			}
			if (listener != null)
				listener.onSignOut();
		} catch (Throwable e) {
			// If something went wrong trying disconnect (because for example Google Play
			// Services became damaged) there isn't really anything for us to do about it
			// but clean up
			disable();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Queued unlocks and scores are sent first, while connected, so they go straight to the
		// server instead of being queued again.
		processPendingUnlocks();
		processPendingScores();
		// Any successful connection turns auto sign-in back on for later sessions.
		autoSignIn = true;
		savePreferences();
		if (listener != null)
			listener.onSignInSucceeded(userInitiatedSignIn);
		userInitiatedSignIn = false;
		signingIn = false;
		expectingActivityResult = false;
		waitingForScore.clear();
		waitingForAchievements = false;
	}

	public void onDisconnected() {
		signingIn = false;
		if (listener != null)
			listener.onSignOut();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// The result is kept so a later user-initiated signIn can resolve it without connecting
		// again.
		connectionResult = result;
		if (!userInitiatedSignIn)
			// if this was a result of us trying to automatically sign in, don't
			// complain to the user yet, just clean up
			signInFailed(false);
		else
			resolveConnectionResult();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		if (isConnected())
			googleClient.disconnect();
		signingIn = false;
	}

	private void resolveConnectionResult() {
		// Sign-in failed, so try to resolve the failed connection result if we are
		// not already in the process of doing that
		if (!expectingActivityResult && (connectionResult != null))
			if (connectionResult.hasResolution())
				try {
					// User needs to do something to complete connection
					expectingActivityResult = true;
					// expectingActivityResult is set before launching so the onStop and onStart
					// calls caused by the new screen leave the client alone.
					connectionResult.startResolutionForResult(parentActivity, RC_RESOLVE);
					// Cleared only after a successful launch; if launching throws, disable() runs
					// and the result stays stored.
					connectionResult = null;
				} catch (Throwable e) {
					// Something bad happened trying to resolve result. Probably the Google
					// Play Services framework has been damaged somehow. Just disable
					// connection
					disable();
				}
			else {
				// Where we can't resolve, alert user connection has failed
				connectionResult = null;
				signInFailed(false);
			}
	}

	public void onActivityResult(int requestCode, int responseCode, Intent data) {
		// Callback from whatever activity was launched either to handle an error or
		// simply to view the data in Leaderboards/Achievements/Settings dialogs
		try {
			expectingActivityResult = false;
			if (requestCode == RC_RESOLVE) {
				// Resolution results that arrive after sign-in has been cancelled or reset are
				// ignored.
				if (signingIn)
					switch (responseCode) {
						case Activity.RESULT_OK:
						// Failed a connection attempt but resolved error on the way.
						// We must reconnect to complete sign-in process
						if (!isConnectingOrConnected())
							googleClient.connect();
						break;
							case GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED:
						// Reconnect without attempting to resolve
						if (!isConnectingOrConnected())
							googleClient.connect();
						break;
							default:
						// Something went wrong resolving the error. See what it was
						boolean wasCancelled = false;
						switch (responseCode) {
							case Activity.RESULT_CANCELED:
							// User didn't make it, consider the sign in to be manually cancelled
							wasCancelled = true;
							break;
						}
						signInFailed(wasCancelled);
						break;
					}
			}	else if (requestCode == RC_BOARDS_RETURN) {
				if (listener != null) {
					// The Play Games screens report RESULT_RECONNECT_REQUIRED when the user signed
					// out from inside them, so the local state is signed out to match.
					if (responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED)
						signOut();
					else
						// Alert the client app of the activity return
						listener.onGooglePlayActivityReturn();
				}
			}
		} catch (Throwable e) {
		}
	}

	public boolean isConnected() {
		try {
			return ((googleClient != null) && googleClient.isConnected());
		} catch (Throwable e) {
			return false;
		}
	}

	private boolean isConnectingOrConnected() {
		try {
			if (googleClient != null)
				return googleClient.isConnecting() || googleClient.isConnected();
			else
				return false;
		} catch (Throwable e) {
			return false;
		}
	}

	private void processPendingUnlocks() {
		if ((pendingUnlocks != null) && !pendingUnlocks.equals("")) {
			try {
				// pendingUnlocks holds IDs separated by spaces, so an ID must never contain
				// whitespace.
				Scanner input = new Scanner(pendingUnlocks);
				while (input.hasNext())
					unlockAchievement(input.next());
				input.close();
			} catch (Throwable e) {
			}
			// The queue is emptied even if an unlock threw part way, so unsent IDs are dropped;
			// the cleared value is persisted only by the next savePreferences call.
			pendingUnlocks = "";
		}
	}

	public void addPendingIncrement(String aid, int numSteps) {
		if (pendingIncrements == null)
			pendingIncrements = new HashMap<String, Integer>();
		Integer currIncSteps = pendingIncrements.get(aid);
		if (currIncSteps == null)
			currIncSteps = 0;
		// Steps add up per achievement, so two offline calls of 3 and 2 queue 5.
		pendingIncrements.put(aid, currIncSteps + numSteps);
		savePreferences();
	}

	public void addPendingIncrement(int aid, int numSteps) {
		if (FreeCell.appInstance != null)
			addPendingIncrement(FreeCell.appInstance.getString(aid), numSteps);
	}

	public int getPendingIncrement(String aid) {
		int steps = 0;
		if (pendingIncrements != null) {
			Integer currInc = pendingIncrements.get(aid);
			if (currInc != null)
				steps = currInc;
		}
		return steps;
	}

	public void clearPendingIncrement(String aid) {
		if (pendingIncrements != null) {
			pendingIncrements.remove(aid);
			savePreferences();
		}
	}

	private void addPendingScore(String leaderboardID, int score) {
		// cannot define leaderboard string as a macro to constant so we have to do
		// this each time
		try {
			// Only the high-score leaderboard is queued offline; scores for other leaderboards are
			// dropped while disconnected.
			if (leaderboardID.equals(FreeCell.appInstance.getString(R.string.leaderboard_high_scores)))
				if (score > pendingHighScore) {
					pendingHighScore = score;
					savePreferences();
				}
		} catch (Throwable e) {
			// Nothing to do if the leaderboard name can't be looked up
		}
	}

	private void processPendingScores() {
		if (pendingHighScore != PENDING_SCORE_NULL)
			submitScore(R.string.leaderboard_high_scores, pendingHighScore);
		clearPendingScores();
	}

	public void clearPendingStats() {
		pendingUnlocks = "";
		pendingIncrements = new HashMap<String, Integer>();
		clearPendingScores();
		savePreferences();
	}

	public void clearPendingScores() {
		pendingHighScore = PENDING_SCORE_NULL;
	}

	public void unlockAchievement(String achievementID) {
		try {
			if (isConnected())
				//Call to SDK to unlock achievement
				Games.Achievements.unlock(googleClient, achievementID);
			else
				if (pendingUnlocks.indexOf(achievementID) == -1) {
					// SDK doesn't care if achievement is reported multiple times but we
					// save time 'synchronizing' pending unlocks to the server by having
					// this check
					pendingUnlocks = pendingUnlocks + achievementID + " ";
					savePreferences();
				}
		} catch (Throwable e) {
			// Only fails under disastrous conditions, nothing to do about it
		}
	}

	public void unlockAchievement(int aid) {
		if (FreeCell.appInstance != null)
			unlockAchievement(FreeCell.appInstance.getString(aid));
	}

	public void incrementAchievement(String achievementID, int numSteps) {
		try {
			if (isConnected())
				Games.Achievements.increment(googleClient, achievementID, numSteps);
			else
				addPendingIncrement(achievementID, numSteps);
		} catch (Throwable e) {
		}
	}

	public void incrementAchievement(int aid, int numSteps) {
		if (FreeCell.appInstance != null)
			incrementAchievement(FreeCell.appInstance.getString(aid), numSteps);
	}

	public void submitScore(String leaderboardID, int score) {
		try {
			if (isConnected())
				Games.Leaderboards.submitScore(googleClient, leaderboardID, score);
			else
				addPendingScore(leaderboardID, score);
		} catch (Throwable e) {
		}
	}

	public void submitScore(int lid, int score) {
		if (FreeCell.appInstance != null)
			submitScore(FreeCell.appInstance.getString(lid), score);
	}

	public void showAchievements() {
		try {
			if (isConnected())
				parentActivity.startActivityForResult(
						Games.Achievements.getAchievementsIntent(googleClient),
						RC_BOARDS_RETURN);
		} catch (Throwable e) {
		}
	}

	public void showLeaderboards() {
		try {
			if (isConnected())
				parentActivity.startActivityForResult(
						Games.Leaderboards.getAllLeaderboardsIntent(googleClient),
						RC_BOARDS_RETURN);
		} catch (Throwable e) {
		}
	}

	public void showSettings() {
		try {
			if (isConnected())
				parentActivity.startActivityForResult(
						Games.getSettingsIntent(googleClient), RC_BOARDS_RETURN);
		} catch (Throwable e) {
		}
	}

	public void loadLeaderboardScore(final int leaderboardID) {
		if ((FreeCell.appInstance != null) && isConnected()) {
			final String leaderboard = FreeCell.appInstance.getString(leaderboardID);
			// If there's already a pending request for this leaderboard's score,
			// don't start another one
			Boolean waiting = waitingForScore.get(leaderboard);
			// A true entry means a load for this leaderboard is already in flight; it is set false
			// when the callback runs and cleared on connect.
			if ((waiting == null) || !waiting)
				if (isConnected())
					try {
						PendingResult<Leaderboards.LoadScoresResult> pendingResult =
								Games.Leaderboards.loadPlayerCenteredScores(googleClient,
										leaderboard, LeaderboardVariant.TIME_SPAN_ALL_TIME,
										LeaderboardVariant.COLLECTION_PUBLIC, 1);
						waitingForScore.put(leaderboard, true);
						pendingResult.setResultCallback(new ResultCallback<Leaderboards.LoadScoresResult>() {
							@Override
							public void onResult(Leaderboards.LoadScoresResult result) {
								waitingForScore.put(leaderboard, false);
								// The listener gets 0 when there is no score, when the entry
								// belongs to another player or when reading fails.
								int score = 0;
								try {
									LeaderboardScoreBuffer scores = result.getScores();
									// Only accept a single score that belongs to the
									// signed-in player
									if ((scores.getCount() == 1) && !(scores.isClosed())) {
										LeaderboardScore leaderboardScore = scores.get(0);
										if ((leaderboardScore != null && 
												leaderboardScore.getScoreHolder().getPlayerId().equals(
														getPlayer().getPlayerId())))
											score = (int) leaderboardScore.getRawScore();
									}
									scores.close();
								} catch (Throwable e) {
									// Something went wrong reading the leaderboard
									// scores but really there's nothing we can do to
									// salvage it
								}
								if (listener != null)
									listener.onPlayerScoreLoaded(leaderboardID, score);
							}
						});
					} catch (Throwable e) {
						// Something went wrong during the looking up process. Report
						// a zero score so the listener still gets a result
						if (listener != null)
							listener.onPlayerScoreLoaded(leaderboardID, 0);
					}
		}
	}

	public void loadAchievements(boolean refreshData) {
		// Only one achievements load runs at a time; calls made while one is pending are dropped
		// without a callback.
		if (!waitingForAchievements && isConnected())
			try {
				PendingResult<Achievements.LoadAchievementsResult> pendingResult =
						Games.Achievements.load(googleClient, refreshData);
				waitingForAchievements = true;
				pendingResult.setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
					@Override
					public void onResult(Achievements.LoadAchievementsResult result) {
						waitingForAchievements = false;
						if (listener != null)
							try {
								AchievementBuffer buffer = result.getAchievements();
								Map<String, Achievement> map =
										new HashMap<String, Achievement>();
								for (Achievement a : buffer)
									map.put(a.getAchievementId(), a);
								listener.onAchievementsLoaded(map);
								// The buffer is closed only after the listener returns, so
								// Achievement objects in the map should be read inside the
								// callback, not kept.
								buffer.close();
							} catch (Throwable e) {
								listener.onAchievementsLoaded(new HashMap<String, Achievement>());
							}
					}
				});
			} catch (Throwable e) {
				// Something went wrong during the looking up process. Report an
				// empty map so the listener still gets a result
				if (listener != null)
					listener.onAchievementsLoaded(new HashMap<String, Achievement>());
			}
	}

	public Player getPlayer() {
		Player player = null;
		try {
			// This needs to be try catch because if Google Play Services is damaged,
			// the calls below may fail unexpectedly
			if (isConnected())
				player = Games.Players.getCurrentPlayer(googleClient);
		} catch (Throwable e) {
			// Utterly disastrous error, return nothing
		}
		return player;
	}

	private void loadPreferences() {
		// Load preferences for auto signing in
		autoSignIn = false;
		pendingUnlocks = "";
		pendingIncrements = new HashMap<String, Integer>();
		try {
			SharedPreferences pref =
					parentActivity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			autoSignIn = pref.getBoolean(PREF_AUTO_SIGNIN, false);
			pendingUnlocks = pref.getString(PREF_PENDING_UNLOCKS, "");
			String incString = pref.getString(PREF_PENDING_INCREMENTS, "");
			// The pending high score is read outside the loop, so a malformed increment string
			// below cannot undo it.
			pendingHighScore = pref.getInt(PREF_PENDING_HIGH_SCORE, PENDING_SCORE_NULL);
			if (!(incString.equals(""))) {
				Scanner input = new Scanner(incString);
				while (input.hasNext()) {
					String  aid = input.next().trim();
					// The format is "id steps id steps ..."; a malformed pair throws and leaves
					// earlier entries loaded and later ones lost.
					int steps = input.nextInt();
					pendingIncrements.put(aid, steps);
				}
				input.close();
			}
		} catch (Throwable e) {
		}
	}

	public void savePreferences() {
		try {
			SharedPreferences pref =
					parentActivity.getSharedPreferences(PREF_NAME,	Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
			edit.putBoolean(PREF_AUTO_SIGNIN, autoSignIn);
			edit.putString(PREF_PENDING_UNLOCKS, pendingUnlocks);
			edit.putInt(PREF_PENDING_HIGH_SCORE, pendingHighScore);
			if ((pendingIncrements == null) || (pendingIncrements.size() == 0))
				edit.putString(PREF_PENDING_INCREMENTS, "");
			else {
				StringBuilder sb = new StringBuilder();
				// Written as "id steps " pairs matching the parser in loadPreferences; an ID
				// containing a space would break that parsing.
				for (String aid : pendingIncrements.keySet()) {
					sb.append(aid);
					sb.append(" ");
					sb.append(pendingIncrements.get(aid));
					sb.append(" ");
				}
				edit.putString(PREF_PENDING_INCREMENTS, sb.toString());
			}
			// apply() writes asynchronously, so a value read back straight away in another process
			// may still be the old one.
			edit.apply();
		} catch (Throwable e) {
		}
	}
}
