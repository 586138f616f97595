/*
 * Ties the game to the shared progression library: experience levels, three daily goal slots, XP
 * tokens hidden under tableau cards, and the screens, toasts, badges and prompts that go with
 * them. Two listener objects answer callbacks from the progression and goal managers, supplying
 * fixed tuning numbers and recording pending notifications in static flags. Game code is expected
 * to call init once, onGameDealt on each deal, then onGameWonBeforeGoalsUpdated and
 * onGameWonAfterGoalsUpdated in that order on a win, after which the end-game flow reads
 * shouldShowXPTallyUpScreen, shouldShowGoalsScreen and isLevelUpNotifyPending to decide which
 * screens to show. All state is static, and badge flags, pending messages and prompt limits are
 * stored in the app settings so they survive a restart. Replacing a goal through a rewarded ad is
 * tracked by a waiting flag, the target slot, a start time and a full-screen touch interceptor
 * that together decide whether the player gets a new goal.
 */
package com.cyreno.freecell;

import android.graphics.Point;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;

import com.cyreno.sfl.animation.RandomUtil;
import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.SFLPopupMessageBox;
import com.cyreno.sfl.common.SFLPopupToast;
import com.cyreno.sfl.common.SFLPopupView;
import com.cyreno.sfl.common.SFLPopupViewManager;
import com.cyreno.sfl.common.Shared;
import com.cyreno.sfl.dailychallenge.DailyChallengeArchive;
import com.cyreno.sfl.progression.SFLEndGameXPCollectAnimation;
import com.cyreno.sfl.progression.SFLGoal;
import com.cyreno.sfl.progression.SFLGoalManager;
import com.cyreno.sfl.progression.SFLGoalSlot;
import com.cyreno.sfl.progression.SFLGoalsScreen;
import com.cyreno.sfl.progression.SFLLevelUpScreen;
import com.cyreno.sfl.progression.SFLPopupToastGoal;
import com.cyreno.sfl.progression.SFLProgressionManager;
import com.cyreno.sfl.progression.SFLProgressionOptInScreen;
import com.cyreno.sfl.progression.SFLProgressionToken;
import com.cyreno.sfl.progression.SFLTitlePreferenceScreen;
import com.cyreno.sfl.progression.SFLXPEarnedPopup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class contains the top-level control logic for the Progression system integrated into the game, which
 * includes:
 *  - Progression XP level system.
 *  - Daily Goals system.
 *  - XP Tokens and XP Popup visuals.
 *  - Level Up screen.
 *  - Goals screen.
 *  - Progression-related toasts.
 */
public class Progression {

    private static final String TAG = "Progression";

    // Preference key constants.
    private static final String NEW_GOALS_AVAIL_PENDING_KEY = "NewGoalsAvailKey";
    private static final String SKIP_GOAL_PROMPT_CONFIRMED_KEY = "SkipGoalPromptConfirmed";
    private static final String NUM_GOAL_SCREEN_MANUAL_OPENS_KEY = "numGoalsScreenManualOpens";
    private static final String NUM_OPT_IN_PROMPTS_FOR_BONUS_KEY = "numOptInPromptsForBonus";
    private static final String OPT_IN_GOAL_COMPLETE_PROMPTED_KEY = "optInGoalCompletePrompted";
    private static final String OPT_IN_LAST_PROMPT_DATE_KEY = "optInLastPrompDate";
    private static final String TOOLBAR_PLAY_BADGED_NEW_TITLES_KEY = "toolbarPlayBadgedForNewTitles";
    private static final String PLAY_MENU_STATS_BADGED_NEW_TITLES_KEY = "playMenuStatsBadgedForNewTitles";
    /**
     * Launch parameter names read by restoreProgressionProgressIfNeeded: the first carries a level
     * as a decimal string, the second the MD5 of that string with the salt below appended.
     */
    private static final String PROGRESSION_RESTORE_KEY = "prgrst";
    private static final String PROGRESSION_RESTORE_HASH_KEY = "prgrsth";
    /**
     * Appended to the restore value before hashing, so the hash check in
     * restoreProgressionProgressIfNeeded only passes for a value hashed with this same salt.
     */
    private static final String PROGRESSION_RESTORE_SALT = "PROGRESSION_RESTORE_SALT_PLACEHOLDER";
    /**
     * Set once the enjoying-animations prompt has been shown or ruled out for good; the paired
     * time key stores when that happened.
     */
    private static final String ENJOYING_ANIMATIONS_PROMPT_SHOWN_KEY = "EnjoyingAnimationsPromptShown";
    private static final String ENJOYING_ANIMATIONS_PROMPT_TIME_KEY = "EnjoyingAnimationsPromptTime";

    // If true, then Progression initialized.
    private static boolean initialized = false;

    // Switch for goals play-testing.
    private static final boolean DO_GOALS_PLAY_TESTING = false;

    // Progression listener implementation.
    private static SFLProgressionManager.SFLProgressionListener progressionListener =
            new SFLProgressionManager.SFLProgressionListener() {

                // Ignored; nothing in this class reacts to a single XP addition.
                @Override
                public void onProgressionXpAdded(long newAmount) {}

                @Override
                public void onProgressionLevelUp(int newLevel, boolean hasNewTitle) {
                    // When the progression UI is off, a level-up records nothing, so no Level Up
                    // screen is ever queued for an opted-out player.
                    if (SFLProgressionManager.instance().isUiEnabled()) {
                        if (FreeCell.mwview.isGameDealt()) {
                            // Don't pop up the Level Up screen while the game is being played. Instead, just do a
                            // toast, and wait for the game play to end before doing the Level Up screen.
                            showProgressionToast(SFLApp.getString(R.string.progressionToastLevelUp));
                        }
                        else {
                            // These flags are read later by the end-game flow: the goals screen
                            // listener checks isLevelUpNotifyPending, and showLevelUpScreen clears
                            // it and passes newTitleNotifyPending to the new screen.
                            levelUpNotifyPending = true;
                            newTitleNotifyPending = hasNewTitle;
                            // beforeGoalsUpdated is true only while onGameWonBeforeGoalsUpdated
                            // runs, so this records whether the level-up fired during that call
                            // rather than during the later goal updates.
                            levelUpNotifyBeforeGoals = beforeGoalsUpdated;
                        }
                    }
                }

                @Override
                public void onNewTitlesCountChanged() {
                    // Both badge flags follow the count: any count above zero badges the toolbar
                    // Play button and the Play menu Stats button, and a count of zero clears both.
                    boolean hasNewTitles = SFLProgressionManager.instance().getNewTitlesCount() > 0;
                    setToolbarPlayBadgedForNewTitles(hasNewTitles);
                    setPlayMenuStatsBadgedForNewTitles(hasNewTitles);
                    // The setters only store and persist the flags, so the visible badges are
                    // updated by this separate call.
                    refreshBadges();
                }

                @Override
                public void onNewCustomTitleSelected() {
                    // The Play menu may not exist yet, so the null check keeps this callback from
                    // touching it before it is created.
                    if (FreeCell.getPlayMenu() != null) {
                        FreeCell.getPlayMenu().updateStatsInfo();
                    }
                }

                @Override
                public void onUiEnabledChanged(boolean uiEnabled) {
                    refreshBadges();
                }

                @Override
                public void onTitlePreferenceChanged() {
                    if (FreeCell.getPlayMenu() != null) {
                        FreeCell.getPlayMenu().updateProgressionTitle();
                    }
                    // The popup is created lazily by createXpEarnedPopupIfNeeded, so it is null
                    // until some XP display has needed it.
                    if (xpEarnedPopup != null) {
                        xpEarnedPopup.updateTitleText(SFLProgressionManager.instance().getCurrLevel());
                    }
                }

                @Override
                public void onTokensEnabledChanged(boolean tokensEnabled) {
                    // Enabling tokens again recreates nothing here; new tokens come only from
                    // createTokensForNewGame on the next deal.
                    if (!tokensEnabled) {
                        // Immediately remove all tokens when tokens get disabled.
                        clearAllTokens();
                    }
                }

                @Override
                public int[] getTokenXpRange(SFLProgressionToken.Rarity tokenRarity) {
                    // Each rarity gets a two-element range with equal ends, so every token of one
                    // rarity is worth a fixed amount: 15, 30 or 45 XP. A rarity not listed leaves
                    // the result null.
                    int[] xpRange = null;

                    switch (tokenRarity) {
                        case COMMON :
                            // Common tokens are all worth the same amount:
                            xpRange = new int[] { 15, 15 };
                            break;
                        case UNCOMMON :
                            xpRange = new int[] { 30, 30 };
                            break;
                        case RARE :
                            xpRange = new int[] { 45, 45 };
                            break;
                    }

                    return xpRange;
                }

                @Override
                public float getXpNeededScaleFactor() {
                    // Returned to the progression manager as its XP-needed scale factor; the level
                    // curve itself is computed there.
                    return 0.5f;
                }

                // Also used by showGoalsScreen, which adds this amount to the record taken at the
                // start of the win to rebuild the record as it stood before goal rewards.
                @Override
                public int getGameWonXp() {
                    return 100;
                }

                @Override
                public int getBonusXp() {
                    // Bonus amount reported to the manager; whether it was awarded on a given win
                    // is tracked by gameWonBonusAwarded.
                    return 300;
                }

                @Override
                public int getNewTitlesUnlockFrequency() {
                    // Title tuning handed to the manager: one title unlocked at start, the first
                    // new one at level 2, new titles on a three-level frequency, and the highest
                    // title from level 100.
                    return 3;
                }

                @Override
                public int getNumTitlesUnlockedInitially() {
                    return 1;
                }

                @Override
                public int getFirstNewTitleUnlockLevel() {
                    return 2;
                }

                @Override
                public int getFirstLevelWithHighestTitle() {
                    return 100;
                }
            };

    // This is true while the game-won updates that run before the goal updates are in progress.
    private static boolean beforeGoalsUpdated;

    // Goal manager listener implementation.
    private static SFLGoalManager.GoalManagerListener goalManagerListener =
            new SFLGoalManager.GoalManagerListener() {

                // No goal is filtered out for this game, so the manager may pick any goal it has.
                @Override
                public boolean shouldGoalBeAllowed(SFLGoal goal) {
                    // Goal can always be allowed in FreeCell.
                    return true;
                }

                @Override
                public void onGoalCompleted(SFLGoal goal) {
                    // Nothing to do here; progress is shown via onGoalCompletedPendingGameWin().
                }

                @Override
                public void onGoalCompletedPendingGameWin(SFLGoal goal) {
                    // Slot indexes are 0-based but the toast shows a 1-based goal number, so a
                    // goal in slot index 2 produces a toast for goal 3.
                    int goalSlotIndex = SFLGoalManager.instance().getGoalSlotWithGoal(goal).getIndex();
                    showProgressionToastGoal(goalSlotIndex + 1);
                }

                @Override
                public void onBonusAwarded() {
                    // Reset to false at the start of every win in onGameWonBeforeGoalsUpdated and
                    // later passed to the goals screen, so it only reflects the most recent win.
                    gameWonBonusAwarded = true;
                }

                @Override
                public void onTimerExpired(boolean expiredInPast) {
                    // The "new goals available" toast is only queued while the progression UI is
                    // on; the badge refresh below runs either way.
                    if (SFLProgressionManager.instance().isUiEnabled()) {
                        scheduleNewGoalsAvailableMessage(false);
                    }
                    // expiredInPast is false for a timer that ran out just now, which is the only
                    // case where an open goals screen is told to react.
                    if (!expiredInPast && getGoalsScreen() != null) {
                        // Let an open Goals Screen react to a timer that expired just now.
                        getGoalsScreen().onTimerExpired();
                    }
                    refreshBadges();
                }

                @Override
                public int[] getOnboardingGoalIDs(int slotIndex) {
                    // The IDs are interleaved in steps of three, so slot 0 gets 1001, 1004, 1007
                    // and so on, slot 1 starts at 1002 and slot 2 at 1003; the three lists share
                    // 1001 to 1021 with no overlap. Any other slot index returns null.
                    int[] goalIDs = null;
                    switch (slotIndex) {
                        case 0 :
                            goalIDs = new int[] { 1001, 1004, 1007, 1010, 1013, 1016, 1019 };
                            break;
                        case 1 :
                            goalIDs = new int[] { 1002, 1005, 1008, 1011, 1014, 1017, 1020 };
                            break;
                        case 2 :
                            goalIDs = new int[] { 1003, 1006, 1009, 1012, 1015, 1018, 1021 };
                            break;
                    }
                    return goalIDs;
                }

                @Override
                public int getSkipToEasierGoalsMaxLevel() {
                    // Thresholds handed to the manager for skipping to easier goals: a maximum
                    // level of 15 and at least 2 skips.
                    return 15;
                }

                @Override
                public int getSkipToEasierGoalsMinSkips() {
                    return 2;
                }
            };

    // Trigger a notification to the player that new goals are available, if needed.
    private static void scheduleNewGoalsAvailableMessage(boolean onAppStartup) {
        // A pending flag that is already set means a toast action is already queued, so no second
        // one is added; onAppStartup bypasses that check because the action queued in a previous
        // run did not survive the restart.
        if (FreeCell.appInstance != null &&
                (onAppStartup || !FreeCell.settings.getBoolean(NEW_GOALS_AVAIL_PENDING_KEY, false))) {
            // The flag is persisted before queuing so that a message never shown in this run is
            // queued again by init on the next launch.
            FreeCell.settings.edit().putBoolean(NEW_GOALS_AVAIL_PENDING_KEY, true).apply();
            FreeCell.appInstance.addGameScreenAction(new Runnable() {
                @Override
                public void run() {
                    // The flag is checked again when the action runs because opening or closing
                    // the goals screen clears it in the meantime, and then the toast is dropped.
                    if (FreeCell.appInstance != null &&
                            FreeCell.settings.getBoolean(NEW_GOALS_AVAIL_PENDING_KEY, false)) {
                        showProgressionToast(SFLApp.getString(R.string.progressionToastGoalsAvailable));
                        // Clearing the flag makes the queued action one-shot and lets a later
                        // timer expiry queue a fresh message.
                        cancelNewGoalsAvailableMessage();
                    }
                }
            });
        }
    }

    // Cancel a pending notification that new goals are available.
    private static void cancelNewGoalsAvailableMessage() {
        // Writes only when the flag is set, so repeated cancels cost no settings write.
        if (FreeCell.settings.getBoolean(NEW_GOALS_AVAIL_PENDING_KEY, false)) {
            FreeCell.settings.edit().putBoolean(NEW_GOALS_AVAIL_PENDING_KEY, false).apply();
        }
    }

    // Set to true after the player confirms the prompt to watch an ad to skip a goal.
    private static boolean skipGoalPromptConfirmed;

    // The goals screen listener.
    private static SFLGoalsScreen.SFLGoalsScreenListener goalsScreenListener =
            new SFLGoalsScreen.SFLGoalsScreenListener() {

                @Override
                public void onGoNowButtonClicked(SFLGoalSlot goalSlot) {
                    // With no current goal, no specific action or no game view there is nothing to
                    // deal, so the click does nothing.
                    if (goalSlot.getCurrentGoal() == null || goalSlot.getCurrentGoal().getSpecificAction() == null ||
                            FreeCell.mwview == null) {
                        return;
                    }

                    final String goalID = String.valueOf(goalSlot.getCurrentGoal().getId());
                    // Eligibility starts as whether a game is in progress, and each case below
                    // narrows it to whether that game already satisfies the goal.
                    boolean isCurrGameEligible = FreeCell.mwview.isGameDealt();
                    SFLGoal.GoalAction action = goalSlot.getCurrentGoal().getSpecificAction();

                    // Game number and game type goals can attempt to deal a new game by sending an appropriate
                    // Runnable to attemptNewDealFromGoalsScreen().

                    switch (action.getType()) {
                        case DEAL_SPECIFIC_GAME_NUMBER :
                            // The goal data is read as an int with -1 as the fallback passed to
                            // the helper.
                            final int gameId = Shared.getIntFromObject(action.getData(), -1);
                            // Only a game in progress with the same game ID counts; for example,
                            // goal data 1234 with game 1234 dealt triggers the in-progress warning
                            // instead of the normal new-deal prompt.
                            isCurrGameEligible = isCurrGameEligible && FreeCell.mwview.getCurrGameID() == gameId;
                            attemptNewDealFromGoalsScreen(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            if (FreeCell.mwview != null) {
                                                // Runs only after a prompt confirms, which may be
                                                // well after the click, so the view is checked for
                                                // null again first.
                                                FreeCell.mwview.deal(gameId, false);
                                                FreeCell.logEvent("GoalScreenStart", "Goal ID", goalID);
                                            }
                                        }
                                    },
                                    isCurrGameEligible,
                                    "Numbered");
                            break;

                        case DEAL_SPECIFIC_GAME_TYPE :
                            // The goal data is cast directly to String, so this case relies on the
                            // goal storing its game type as a string.
                            final String gameType = (String)action.getData();
                            // The current game counts only when its event game type equals the
                            // requested type.
                            isCurrGameEligible = isCurrGameEligible &&
                                    FreeCell.mwview.getCurrEventGameType().equals(gameType);
                            attemptNewDealFromGoalsScreen(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            if (FreeCell.mwview != null) {
                                                FreeCell.mwview.dealGameType(gameType);
                                                FreeCell.logEvent("GoalScreenStart", "Goal ID", goalID);
                                            }
                                        }
                                    },
                                    isCurrGameEligible,
                                    gameType);
                            break;

                        // Any game qualifies, so eligibility stays as whether a game is dealt;
                        // "Random" is used both as the type to deal and as the deal type that
                        // picks the prompt icon. Action types not listed in this switch do
                        // nothing.
                        case DEAL_ANY_GAME_TYPE :
                            attemptNewDealFromGoalsScreen(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            if (FreeCell.mwview != null) {
                                                FreeCell.mwview.dealGameType("Random");
                                                FreeCell.logEvent("GoalScreenStart", "Goal ID", goalID);
                                            }
                                        }
                                    },
                                    isCurrGameEligible,
                                    "Random");
                            break;
                    }
                }

                @Override
                public void onSkipButtonClicked(final SFLGoalSlot goalSlot) {
                    // The prompt and the ad both need the activity, so nothing happens without it.
                    if (FreeCell.appInstance == null) {
                        return;
                    }

                    // Once the player has confirmed the skip prompt, the flag is loaded from
                    // settings in init, so later skips go straight to the ad.
                    if (skipGoalPromptConfirmed) {
                        showAdToSkipGoal(goalSlot);
                    }
                    else {
                        showSkipGoalPrompt(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // Remember the confirmation, then show the rewarded ad.
                                        skipGoalPromptConfirmed = true;
                                        // Persisting here keeps the confirmation across restarts,
                                        // matching the read in init.
                                        FreeCell.settings.edit().putBoolean(SKIP_GOAL_PROMPT_CONFIRMED_KEY, true).apply();
                                        showAdToSkipGoal(goalSlot);
                                    }
                                },
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // Declining only logs an event; the goal slot is left
                                        // unchanged.
                                        FreeCell.logEvent("GoalReplaceNotNow");
                                    }
                                });
                    }
                }

                @Override
                public void onScreenShownManuallyAnimsComplete(boolean animatedInfoScreenBeingShown) {
                    // This prompt is done after the animations complete.
                    attemptShowUIOptInWhenViewingGoalsScreen();
                }

                @Override
                public void onScreenDismissed() {
                    // hideGoalsScreen also clears the end-game goal snapshots and runs the stored
                    // dismiss action.
                    hideGoalsScreen();
                }

                @Override
                public boolean showLevelUpScreen() {
                    boolean showingLevelUpScreen;
                    // Returning true tells the goals screen that the Level Up screen is taking
                    // over; the runnable hides the XP popup once that screen, or the title
                    // preference screen that may follow it, is dismissed.
                    if (isLevelUpNotifyPending()) {
                        // If a Level Up screen needs to be shown, then transition to that.
                        Progression.showLevelUpScreen(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // Hide the xpEarnedPopup once the level up screen is dismissed.
                                        xpEarnedPopup.hide();
                                    }
                                });
                        showingLevelUpScreen = true;
                    }
                    else {
                        showingLevelUpScreen = false;
                    }
                    return showingLevelUpScreen;
                }
            };

    /**
     * Initialize this class. This is used to start all the main subsystems.
     */
    public static void init() {
        // The flag is never reset, so every call after the first does nothing.
        if (!initialized) {
            initialized = true;

            SFLProgressionManager.instance().setListener(progressionListener);
            // The three slots are created in index order 0, 1, 2 with rising difficulty; these
            // indexes match the cases in getOnboardingGoalIDs and the goal numbers shown in
            // toasts.
            SFLGoalManager.instance().addGoalSlot(new SFLGoalSlot(0, SFLGoal.Difficulty.EASY));
            SFLGoalManager.instance().addGoalSlot(new SFLGoalSlot(1, SFLGoal.Difficulty.MEDIUM));
            SFLGoalManager.instance().addGoalSlot(new SFLGoalSlot(2, SFLGoal.Difficulty.HARD));
            // The listener is attached before init so callbacks raised during goal manager startup
            // reach it.
            SFLGoalManager.instance().setListener(goalManagerListener);
            SFLGoalManager.instance().init();

            // A level restore from launch parameters is applied before the stored flags below are
            // read.
            restoreProgressionProgressIfNeeded();

            // A new-goals message still pending from the previous run is queued again, bypassing
            // the duplicate check through the startup argument.
            if (FreeCell.settings.getBoolean(NEW_GOALS_AVAIL_PENDING_KEY, false)) {
                scheduleNewGoalsAvailableMessage(true);
            }
            skipGoalPromptConfirmed = FreeCell.settings.getBoolean(SKIP_GOAL_PROMPT_CONFIRMED_KEY, false);
            toolbarPlayBadgedForNewTitles = FreeCell.settings.getBoolean(TOOLBAR_PLAY_BADGED_NEW_TITLES_KEY, false);
            playMenuStatsBadgedForNewTitles = FreeCell.settings.getBoolean(PLAY_MENU_STATS_BADGED_NEW_TITLES_KEY, false);

            // Validate the current progress record at startup.
            SFLProgressionManager.instance().validateCurrProgressRecord();
         }
    }

    /**
     * Applies a level passed in the app's launch parameters; both parameters must be present and
     * the hash must match, or nothing changes.
     */
    private static void restoreProgressionProgressIfNeeded() {

        Map<String, String> map = FreeCell.getURLLaunchParametersMap();
        if (map != null) {
            String restoreProgress = map.get(PROGRESSION_RESTORE_KEY);
            String restoreHash = map.get(PROGRESSION_RESTORE_HASH_KEY);
            if (restoreProgress != null && restoreHash != null) {
                // The hash is the MD5 of the value with the salt appended, compared as a string
                // against the supplied hash.
                String check = Shared.MD5(restoreProgress + PROGRESSION_RESTORE_SALT);
                if (!check.equals(restoreHash)) {
                    Log.e("FreeCell", "Failed to restore progression data, hash value does not match with restore value");
                }
                else {
                    // A value that does not parse falls back to -1; only levels above 1 are
                    // applied, so "12" restores level 12 while "1" or "abc" leave progress as it
                    // is.
                    int newLevel = Shared.stringToInt(restoreProgress, -1);
                    if (newLevel > 1) {
                        SFLProgressionManager.instance().restoreToLevel(newLevel);
                    }
                }
            }
        }
    }

    /**
     * When a new game gets dealt, create a set of tokens in that game.
     */
    public static void onGameDealt() {
        // Tokens:
        createTokensForNewGame();
    }

    // True if the goals bonus was awarded during the last game win.
    private static boolean gameWonBonusAwarded;

    // Time of the next goal timer expiration, taken when the game is won.
    private static long gameWonTimeOfNextTimerExpire;

    /**
     * This is called right when the game is won.
     */
    public static void onGameWonBeforeGoalsUpdated() {
        // This flag stays true for the whole call so a level-up callback raised inside the manager
        // update below knows it happened before goal updates.
        beforeGoalsUpdated = true;
        // Per-win state is reset here, so flags left over from an earlier win never carry into
        // this one.
        xpTallyUpPending = false;
        levelUpNotifyPending = false;
        newTitleNotifyPending = false;
        gameWonBonusAwarded = false;
        // The next timer expiry is taken before goals change, and the goals screen later receives
        // this value with the snapshots.
        gameWonTimeOfNextTimerExpire =
                SFLGoalManager.instance().getNextTimerExpireTime(System.currentTimeMillis());
        // Snapshot of the slots before the goal updates; shouldShowGoalsScreen compares it, index
        // by index, with the snapshot taken after them.
        gameWonGoalSlotsBefore = SFLGoalManager.instance().copyGoalSlots();
        // Starting record for the win, used by showGoalsScreen and by the XP tally-up animation.
        gameWonStartXpRecord = SFLProgressionManager.instance().getCurrProgressRecord();
        SFLProgressionManager.instance().onGameWonBeforeGoalsUpdated();
        beforeGoalsUpdated = false;
    }

    // Copy of the goal slots before the end-of-game goal updates.
    private static List<SFLGoalSlot> gameWonGoalSlotsBefore;

    // Copy of the goal slots after the end-of-game goal updates.
    private static List<SFLGoalSlot> gameWonGoalSlotsAfter;

    // Will be a copy of the progression record at the start of the Game Won update sequence.
    private static SFLProgressionManager.SFLProgressionRecord gameWonStartXpRecord;

    /**
     * This is called right when the game is won and the Progression system has done
     * the game-won updates.
     */
    public static void onGameWonAfterGoalsUpdated() {
        // Taken after the goal updates so the goals screen and shouldShowGoalsScreen can compare
        // it with the earlier snapshot.
        gameWonGoalSlotsAfter = SFLGoalManager.instance().copyGoalSlots();
        SFLProgressionManager.instance().onGameWonAfterGoalsUpdated();
        // Marks the tally-up as due; showXPTallyUpScreen clears it when the animation starts.
        xpTallyUpPending = true;
    }

    // The goals screen.
    private static SFLGoalsScreen goalsScreen;

    /**
     * Builds the single goals screen on first use and reuses it until hideGoalsScreen drops it;
     * returns null when no app instance exists.
     */
    public static SFLGoalsScreen createGoalsScreenIfNeeded() {
        if (FreeCell.appInstance != null) {
            if (goalsScreen == null) {
                goalsScreen = new SFLGoalsScreen(FreeCell.appInstance, goalsScreenListener, xpEarnedPopup);
            }
            return goalsScreen;
        }
        return null;
    }

    public static SFLGoalsScreen getGoalsScreen() {
        return goalsScreen;
    }

    /**
     * True only when some slot went from not complete to complete during the last win. For
     * example, a slot that was IN_PROGRESS before and GOAL_COMPLETE after returns true, while a
     * slot already complete before the win does not count.
     */
    public static boolean shouldShowGoalsScreen() {
        boolean show = false;
        if (gameWonGoalSlotsBefore != null && gameWonGoalSlotsAfter != null) {
            // Both snapshots are read by the same index, so they are expected to hold the same
            // slots in the same order; hideGoalsScreen nulls them, after which this returns false.
            for (int i = 0; i < gameWonGoalSlotsBefore.size(); i++) {
                if (gameWonGoalSlotsBefore.get(i).getCurrentGoalState() != SFLGoalSlot.State.GOAL_COMPLETE &&
                    gameWonGoalSlotsAfter.get(i).getCurrentGoalState() == SFLGoalSlot.State.GOAL_COMPLETE) {
                    show = true;
                    break;
                }
            }
        }
        return show;
    }

    /**
     * Opens the goals screen unless it is already showing; after a win it receives the before and
     * after goal snapshots and the XP record rebuilt from the start of the win.
     */
    public static void showGoalsScreen(Runnable actionOnClose, boolean isWaitingPostGameWin) {
        createGoalsScreenIfNeeded();
        if (getGoalsScreen() != null && !getGoalsScreen().isShown()) {
            // The Play menu is closed first so it does not stay open beneath the goals screen.
            if (FreeCell.getPlayMenu() != null && FreeCell.getPlayMenu().isShown()) {
                FreeCell.hidePlayMenu();
            }

            // Stored for hideGoalsScreen, which runs it once and then clears it.
            goalsScreenDismissAction = actionOnClose;

            if (isWaitingPostGameWin) {
                // Adds the game-won XP to the record taken at the start of the win, giving the
                // record before any goal rewards, which the screen uses as its starting point.
                SFLProgressionManager.SFLProgressionRecord xpRecordBeforeGoals =
                        SFLProgressionManager.instance().updateProgressionRecord(
                                gameWonStartXpRecord,
                                SFLProgressionManager.instance().getGameWonXp());
                getGoalsScreen().onBeforeScreenAdded(isWaitingPostGameWin, xpRecordBeforeGoals, gameWonGoalSlotsBefore,
                        gameWonGoalSlotsAfter, gameWonBonusAwarded, gameWonTimeOfNextTimerExpire);
            }
            else {
                getGoalsScreen().onBeforeScreenAdded();
            }
            SFLPopupViewManager.instance().addPopupView(getGoalsScreen());
            // Opening the screen counts as seeing the new goals, so the pending toast and the
            // new-goals state are both cleared before the badges refresh.
            cancelNewGoalsAvailableMessage();
            SFLGoalManager.instance().clearNewGoalsAvailable();

            refreshBadges();
        }
    }

    public static void hideGoalsScreen() {
        // The screen and its snapshots are only torn down when there is no screen or the screen is
        // attached to a parent.
        if (goalsScreen == null || goalsScreen.getParent() != null) {
            SFLPopupViewManager.instance().removePopupView(goalsScreen);
            // Dropping the reference makes the next createGoalsScreenIfNeeded build a fresh
            // screen.
            goalsScreen = null;
            gameWonGoalSlotsBefore = null;
            gameWonGoalSlotsAfter = null;
            // Ends any wait for a rewarded ad, so late dismiss or reward callbacks find the flag
            // false and replace no goal.
            setWaitingForRewardedAd(false);
            // The action is cleared after running so it runs at most once per opening.
            if (goalsScreenDismissAction != null) {
                goalsScreenDismissAction.run();
                goalsScreenDismissAction = null;
            }
            cancelNewGoalsAvailableMessage();
            // The interceptor is removed here because setWaitingForRewardedAd(false) only clears
            // the flag.
            removeGoalsScreenTouchInterceptor();
        }
    }

    /**
     * Action passed to showGoalsScreen, run once by hideGoalsScreen.
     */
    private static Runnable goalsScreenDismissAction;

    /**
     * Attempt to show a prompt for the player to opt in to the Progression UI.
     *
     * @return true if the prompt was shown.
     */
    public static boolean attemptShowUIOptInWhenViewingGoalsScreen() {
        boolean shownPrompt = false;
        // The open count goes up on every call, even when the player is no longer being asked to
        // opt in.
        int goalsScreenManualOpens = FreeCell.settings.getInt(NUM_GOAL_SCREEN_MANUAL_OPENS_KEY, 0);
        goalsScreenManualOpens++;
        FreeCell.settings.edit().putInt(NUM_GOAL_SCREEN_MANUAL_OPENS_KEY, goalsScreenManualOpens).apply();
        if (SFLProgressionManager.instance().shouldAskUserToOptInToUi()) {
            // The 10th, 20th and 30th opens trigger the prompt, though the once-a-day rule in
            // showOptInToUIPrompt can still block it.
            if (goalsScreenManualOpens == 10 || goalsScreenManualOpens == 20 || goalsScreenManualOpens == 30) {
                shownPrompt = showOptInToUIPrompt("GoalsScreen10Opens");
            }
            else if (SFLGoalManager.instance().hasBonusBeenEarned()) {
                // Up to three prompts after the goals bonus is earned; the counter is increased
                // before showing, so a prompt blocked by the once-a-day rule still uses up one of
                // the three.
                int numPromptsForBonus = FreeCell.settings.getInt(NUM_OPT_IN_PROMPTS_FOR_BONUS_KEY, 0);
                if (numPromptsForBonus < 3) {
                    FreeCell.settings.edit().putInt(NUM_OPT_IN_PROMPTS_FOR_BONUS_KEY, numPromptsForBonus + 1).apply();
                    shownPrompt = showOptInToUIPrompt("GoalsScreenAfterComplete");
                }
            }
        }
        return shownPrompt;
    }

    /**
     * Attempt to show a prompt for the player to opt in to the Progression UI.
     *
     * @return  True if the prompt was shown, false if not.
     */
    public static boolean attemptShowUIOptInDuringEndGame() {
        boolean shownPrompt = false;
        // All four must hold: the player can still be asked, more than OPT_IN_PROMPT_MIN_DAYS
        // days, as measured by Shared.MILLIS_IN_A_DAY, have passed since this version first ran,
        // at least one goal is complete, and this prompt has never been triggered before.
        if (SFLProgressionManager.instance().shouldAskUserToOptInToUi() &&
            System.currentTimeMillis() - FreeCell.getCurrVersionFirstRunTime() > Shared.MILLIS_IN_A_DAY * OPT_IN_PROMPT_MIN_DAYS &&
            SFLGoalManager.instance().getNumGoalsComplete() > 0 &&
            !FreeCell.settings.getBoolean(OPT_IN_GOAL_COMPLETE_PROMPTED_KEY, false)) {
            // Marked before showing, so this trigger fires at most once even if the once-a-day
            // rule blocks the prompt.
            FreeCell.settings.edit().putBoolean(OPT_IN_GOAL_COMPLETE_PROMPTED_KEY, true).apply();
            shownPrompt = showOptInToUIPrompt("D3DealAfterGoalComplete");
        }
        return shownPrompt;
    }

    /**
     * Minimum number of days since this version first ran before the end-game opt-in prompt can
     * appear.
     */
    private static final int OPT_IN_PROMPT_MIN_DAYS = 2;

    /**
     * Shows the opt-in screen at most once per calendar day; returns true only when the screen was
     * added.
     */
    public static boolean showOptInToUIPrompt(final String eventParam) {
        boolean showedPrompt = false;
        if (SFLProgressionManager.instance().shouldAskUserToOptInToUi()) {
            DailyChallengeArchive.DailyDate today = DailyChallengeArchive.DailyDate.today();
            DailyChallengeArchive.DailyDate lastPromptShown =
                    DailyChallengeArchive.DailyDate.parseFromString(FreeCell.settings.getString(OPT_IN_LAST_PROMPT_DATE_KEY, null));
            // A null parsed date counts as never prompted, so the first call always gets past this
            // check.
            if (lastPromptShown == null || !today.isSameDay(lastPromptShown)) {
                SFLProgressionOptInScreen optInScreen =
                        new SFLProgressionOptInScreen(FreeCell.appInstance,
                                new SFLProgressionOptInScreen.SFLProgressionOptInScreenListener() {
                                    @Override
                                    public void onYesButtonClicked() {
                                        FreeCell.logEvent("NewFeaturesPrompt_Yes", "Trigger", eventParam);
                                        // The UI is enabled before the confirmation box is shown,
                                        // and listeners react through onUiEnabledChanged.
                                        SFLProgressionManager.instance().setUiEnabled(true);
                                        showOptInToUiConfirmedPrompt();
                                    }

                                    @Override
                                    public void onNoButtonClicked() {
                                        FreeCell.logEvent("NewFeaturesPrompt_No", "Trigger", eventParam);
                                        showOptInToUiSaidNoPrompt();
                                    }
                                });
                SFLPopupViewManager.instance().addPopupView(optInScreen);
                FreeCell.logEvent("NewFeaturesPrompt", "Trigger", eventParam);
                // The date is saved when the screen is shown, not when it is answered, so
                // dismissing it still blocks another prompt until the next day.
                FreeCell.settings.edit().putString(OPT_IN_LAST_PROMPT_DATE_KEY, today.toParsableString()).apply();
                showedPrompt = true;
            }
        }
        return showedPrompt;
    }

    // A prompt that appears if the player declines to enable the Progression UI features.
    private static void showOptInToUiSaidNoPrompt() {
        // The OK button has no action; the box only tells the player how things stand after
        // declining.
        SFLPopupMessageBox box = new SFLPopupMessageBox.Builder(SFLApp.getContext())
                .setTitle(R.string.goalsOptInNoTitle)
                .setMessage(R.string.goalsOptInNoBody)
                .setButton1(R.string.ok, null)
                .setIconFancyPants("img_popup_icon_messagebox_goals_settings_")
                .create();
        box.show();
    }

    // A prompt that appears if the player agrees to enable the Progression UI features.
    private static void showOptInToUiConfirmedPrompt() {
        // Shown right after the UI was enabled; the OK button has no action.
        SFLPopupMessageBox box = new SFLPopupMessageBox.Builder(SFLApp.getContext())
                .setTitle(R.string.goalsOptInYesTitle)
                .setMessage(R.string.goalsOptInYesBody)
                .setButton1(R.string.ok, null)
                .setIconFancyPants("img_popup_icon_animations_levelup_")
                .create();
        box.show();
    }

    /**
     * Not now and cancelling share one runnable, so backing out of the box is handled the same as
     * tapping Not now; Watch runs the confirm action.
     */
    private static void showSkipGoalPrompt(Runnable actionOnConfirm, Runnable actionOnDenyOrCancel) {
        SFLPopupMessageBox box = new SFLPopupMessageBox.Builder(SFLApp.getContext())
                .setTitle(R.string.skipGoalPromptTitle)
                .setMessage(R.string.skipGoalPromptMessage)
                .setButton1(R.string.notNow, actionOnDenyOrCancel)
                .setButton2(R.string.watch, actionOnConfirm)
                .setOnCanceledAction(actionOnDenyOrCancel)
                .setIconFancyPants("img_popup_icon_messagebox_newgoal_")
                .create();
        box.show();
        // Logged each time the box is shown, independent of the player's answer.
        FreeCell.logEvent("GoalReplacedPrompt");
    }

    // Hide the goals screen and deal the game requested from it, prompting first if needed.
    private static void attemptNewDealFromGoalsScreen(Runnable dealGameAction, boolean isCurrGameEligibleForSkip, final String dealType) {
        // Wrapping the deal makes the goals screen close before the game is dealt, whichever
        // prompt confirms it.
        final Runnable action = new Runnable() {
            @Override
            public void run() {
                Progression.hideGoalsScreen();
                dealGameAction.run();
            }
        };

        // When the game in progress already satisfies the goal, a specific warning is shown;
        // otherwise the view's usual new-deal prompt decides whether to ask.
        if (isCurrGameEligibleForSkip) {
            // We're trying to deal a new game of a type while the game that's currently in progress
            // is already the type being requested from the goals screen. Show a warning dialog
            // about the in-progress game having to be quit.
            promptForNewGoalDealWithEligibleInProgress(action, dealType);
        }
        else {
            // Current game not eligible for the goal, so request dealing the new game normally.
            FreeCell.mwview.promptForNewDealIfNeeded(action, dealType);
        }
    }

    // When trying to deal a new game of a type while the game that's currently in progress
    // is already the type being requested from the goals screen, then show a warning dialog
    // about the in-progress game having to be quit.
    private static void promptForNewGoalDealWithEligibleInProgress(final Runnable dealAction, String dealType) {
        // Cancel does nothing and Redeal runs the wrapped action; the icon is the new-deal one
        // only for "Random", so "Numbered" or a named game type gets the other icon.
        SFLPopupMessageBox box = new SFLPopupMessageBox.Builder(FreeCell.appInstance)
                .setTitle(R.string.dealInProgress)
                .setMessage(R.string.goalGameInProgressMessage)
                .setButton1(R.string.cancel, null)
                .setButton2(R.string.redeal, new Runnable() {
                    @Override
                    public void run() {
                        dealAction.run();
                    }
                })
                .setIconFancyPants("Random".equals(dealType) ? "img_popup_icon_messagebox_newdealgameinprogress_" :
                        "img_popup_icon_messagebox_winningdealgameinprogress_")
                .create();
        box.show();
    }

    // This is set to true while waiting for a rewarded ad to finish.
    private static boolean waitingForRewardedAd;

    // The goal slot whose goal gets replaced once the rewarded ad completes.
    private static SFLGoalSlot waitingForRewardedAdGoalSlot;

    // Uptime at which waiting for the rewarded ad started.
    private static long waitingForRewardedAdTimeStarted;

    /**
     * Setting true records the uptime used by the minimum-time checks and adds the touch
     * interceptor; setting false only clears the flag and leaves any interceptor for callers to
     * remove.
     */
    public static void setWaitingForRewardedAd(boolean waiting) {
        waitingForRewardedAd = waiting;
        if (waitingForRewardedAd) {
            waitingForRewardedAdTimeStarted = SystemClock.uptimeMillis();
            addGoalsScreenTouchInterceptor();
        }
    }

    /**
     * Invisible popup placed over the goals screen while waiting for a rewarded ad.
     */
    private static SFLPopupView goalsScreenTouchInterceptor;

    /**
     * Any existing interceptor is removed first, so at most one is ever in the popup manager.
     */
    private static void addGoalsScreenTouchInterceptor() {
        removeGoalsScreenTouchInterceptor();
        goalsScreenTouchInterceptor = new SFLPopupView(SFLApp.getContext()) {
            @Override
            protected void layoutViews(int containerWidth, int containerHeight, boolean changed) {
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                goalsScreenRewardAdTouchDetected();
                // Returning true consumes the touch, so the goals screen beneath gets nothing
                // while the wait is active.
                return true;
            }

            @Override
            protected boolean onBackPressed() {
                goalsScreenRewardAdTouchDetected();
                return true;
            }

            // No dim and no show or hide animation, so the interceptor appears and vanishes
            // instantly and stays invisible.
            @Override
            protected boolean useStandardBackgroundDim() {
                return false;
            }

            @Override
            protected boolean useStandardShowAnimation() {
                return false;
            }

            @Override
            protected boolean useStandardHideAnimation() {
                return false;
            }
        };
        SFLPopupViewManager.instance().addPopupView(goalsScreenTouchInterceptor);
    }

    /**
     * Safe to call repeatedly; the null check makes later calls do nothing.
     */
    private static void removeGoalsScreenTouchInterceptor() {
        if (goalsScreenTouchInterceptor != null) {
            SFLPopupViewManager.instance().removePopupView(goalsScreenTouchInterceptor);
            goalsScreenTouchInterceptor = null;
        }
    }

    /**
     * Runs on the first touch or back press after an ad was requested, which means the player is
     * back on the goals screen while the wait is still active.
     */
    private static void goalsScreenRewardAdTouchDetected() {
        removeGoalsScreenTouchInterceptor();
        if (waitingForRewardedAd) {
            // The user touched the Goals Screen while still waiting on the reward ad.
            // This is the "Fail Safe" case: give the new goal if enough time has passed.
            long minTime = FreeCell.getAdDismissedMinTimeReward();
            // A negative minimum time turns off this award. For example, with a minimum of 5000
            // ms, a touch 7000 ms after the ad started replaces the goal, while a touch at 3000 ms
            // only ends the wait with no new goal.
            if (minTime >= 0 && SystemClock.uptimeMillis() - waitingForRewardedAdTimeStarted > minTime) {
                givePlayerNewGoal();
                logGoalReplacedFailSafeEvent();
            }
            else {
                setWaitingForRewardedAd(false);
            }
        }
    }

    /**
     * Logs the first space-separated entry of the last ad network string, such as "netA" from
     * "netA netB", or "Unknown" when there is no string or its first entry is empty.
     */
    private static void logGoalReplacedFailSafeEvent() {
        String[] adNetParts = null;
        if (FreeCell.getAdControl() != null &&
            FreeCell.getAdControl().getLastAdNets() != null) {
            adNetParts = FreeCell.getAdControl().getLastAdNets().split(" ");
            if (adNetParts.length < 1 || adNetParts[0].length() < 1) {
                adNetParts = null;
            }
        }
        FreeCell.logEvent("GoalReplacedFailSafe", "AdNetwork", adNetParts != null ? adNetParts[0] : "Unknown");
    }

    private static void showAdToSkipGoal(SFLGoalSlot actionSlot) {
        // Returning while a wait is active keeps a second tap from requesting another ad.
        if (FreeCell.appInstance == null || FreeCell.getAdControl() == null || waitingForRewardedAd) {
            return;
        }

        // First, set up the ad dismissal and reward actions that will handle the outcome of the ad view.

        FreeCell.appInstance.setOnAdDismissedAction(new Runnable() {
            @Override
            public void run() {
                if (waitingForRewardedAd) {
                    long minTime = FreeCell.getAdDismissedMinTimeReward();
                    // After a dismissal, a negative minimum time means no award, while a
                    // non-negative one gives the goal once enough uptime has passed since the ad
                    // was requested.
                    if (minTime >= 0 && SystemClock.uptimeMillis() - waitingForRewardedAdTimeStarted > minTime) {
                        // Dismissed after the minimum time without a reward: give the new goal anyway.
                        givePlayerNewGoal();
                    }
                }
            }
        });

        FreeCell.appInstance.setOnAdRewardedAction(new Runnable() {
            @Override
            public void run() {
                if (waitingForRewardedAd) {
                    long minTime = FreeCell.getAdRewardedMinTimeReward();
                    // After a reward, a negative minimum time means the goal is given at once;
                    // this is the reverse of the dismissal rule above.
                    if (minTime < 0 || SystemClock.uptimeMillis() - waitingForRewardedAdTimeStarted > minTime) {
                        // Both callbacks go through givePlayerNewGoal, which clears the waiting
                        // flag, so only the first of them can replace the goal.
                        givePlayerNewGoal();
                    }
                }
            }
        });

        // The handlers are set before the request so they are in place when the ad is displayed.
        requestAdToSkipGoal(actionSlot);
    }

    /**
     * Synchronized on the class, like givePlayerNewGoal, so starting a wait and handing out a goal
     * do not interleave.
     */
    public synchronized static void requestAdToSkipGoal(final SFLGoalSlot goalSlot) {
        if (FreeCell.getAdControl().displayRewardedAd()) {
            // The wait starts only when an ad was actually displayed; the slot stays stored until
            // the next request overwrites it.
            setWaitingForRewardedAd(true);
            waitingForRewardedAdGoalSlot = goalSlot;
        }
        else {
            // No ad could be shown, so we can't fulfill the player's request at the moment.
            setWaitingForRewardedAd(false);
            // With no ad to show, the wait is cleared and a message box takes its place; the goal
            // slot is left unchanged.
            SFLPopupMessageBox box = new SFLPopupMessageBox.Builder(FreeCell.appInstance)
                    .setTitle(R.string.notAvailable)
                    .setMessage(R.string.internetConnectionNeeded)
                    .setButton1(R.string.ok, null)
                    .setIconFancyPants("img_popup_icon_messagebox_wifi_")
                    .create();
            box.show();
        }
    }

    /**
     * Replaces the goal in the slot stored by requestAdToSkipGoal, but only while a wait is
     * active; otherwise it only removes the interceptor.
     */
    public synchronized static void givePlayerNewGoal() {
        removeGoalsScreenTouchInterceptor();
        if (waitingForRewardedAd) {
            // Give the player a new goal to replace an old goal.
            waitingForRewardedAd = false;
            if (waitingForRewardedAdGoalSlot != null) {
                // The second argument is passed as true when replacing a skipped goal.
                SFLGoalManager.instance().getNewGoal(waitingForRewardedAdGoalSlot, true);
                SFLGoalManager.instance().logGoalEvent("GoalReplaced", waitingForRewardedAdGoalSlot.getCurrentGoal());
                if (getGoalsScreen() != null) {
                    // An open goals screen is refreshed and scrolled to the replaced slot so the
                    // new goal is visible.
                    getGoalsScreen().setAnyAnimationsOccurring(true);
                    getGoalsScreen().updateGoalsInfo(true, false);
                    getGoalsScreen().scrollToGoalSlotIfNeeded(waitingForRewardedAdGoalSlot);
                }
            }
        }
        else {
            removeGoalsScreenTouchInterceptor();
        }
    }

    // XP earned popup.
    private static SFLXPEarnedPopup xpEarnedPopup;

    public static SFLXPEarnedPopup getXpEarnedPopup() {
        return xpEarnedPopup;
    }

    /**
     * This flag is set to true after a game winning sequence, so that after the end game animation
     * has finished, the XP tally-up animation can occur.
     */
    private static boolean xpTallyUpPending;

    /**
     * True between onGameWonAfterGoalsUpdated and the start of showXPTallyUpScreen.
     */
    public static boolean shouldShowXPTallyUpScreen() {
        return xpTallyUpPending;
    }

    // XP tally up animation.
    private static SFLEndGameXPCollectAnimation xpCollectAnimation;

    public static SFLEndGameXPCollectAnimation getXpCollectAnimation() {
        return xpCollectAnimation;
    }

    /**
     * Starts the XP tally-up animation shown after winning a game, using the
     * xpEarnedPopup and the progression record stored at the start of the game win.
     *
     * @param actionWhenDone An action that will be run when the tally-up ends.
     */
    public static void showXPTallyUpScreen(Runnable actionWhenDone) {
        // Cleared first so the tally-up runs once per win, even when no app instance exists.
        xpTallyUpPending = false;
        if (FreeCell.appInstance != null) {
            // The animation object is created once and reused for later wins.
            if (xpCollectAnimation == null) {
                xpCollectAnimation = new SFLEndGameXPCollectAnimation();
            }
            // The animation needs the shared XP popup, so it is created here if nothing else has
            // made it yet.
            createXpEarnedPopupIfNeeded();
            xpCollectAnimation.start(FreeCell.appInstance,
                    (AbsoluteLayout) FreeCell.appInstance.getViewGroup(),
                    MWView.inGameXmlLayout,
                    MWView.animXmlLayout,
                    xpEarnedPopup,
                    actionWhenDone,
                    gameWonStartXpRecord);
        }
    }

    // Level Up screen.
    private static SFLLevelUpScreen levelUpScreen;

    // If true, then a level up notification is waiting to be shown.
    private static boolean levelUpNotifyPending;

    // If true, then a new title notification should be shown with the level up notification.
    private static boolean newTitleNotifyPending;

    // If true, this level up occurred during the game-won updates before the goals were updated.
    private static boolean levelUpNotifyBeforeGoals;

    /**
     * Set by the level-up callback only when no game is dealt and the UI is enabled, and cleared
     * by showLevelUpScreen.
     */
    public static boolean isLevelUpNotifyPending() {
        return levelUpNotifyPending;
    }

    /**
     * True when the pending level-up came from the game-won updates that run before goal updates.
     */
    public static boolean isLevelUpNotifyBeforeGoals() {
        return levelUpNotifyBeforeGoals;
    }

    public static SFLLevelUpScreen getLevelUpScreen() {
        return levelUpScreen;
    }

    /**
     * Clears the pending flag even when no screen is built because one is already showing or no
     * app instance exists.
     */
    public static void showLevelUpScreen(Runnable actionOnDismiss) {
        levelUpNotifyPending = false;
        if (levelUpScreen == null && FreeCell.appInstance != null) {
            levelUpScreen = new SFLLevelUpScreen(FreeCell.appInstance, xpEarnedPopup,
                    new SFLLevelUpScreen.SFLLevelUpScreenListener() {
                        @Override
                        public void onScreenDismissed() {
                            // The null check stops a second dismissal from removing the screen or
                            // running the action twice.
                            if (levelUpScreen != null) {
                                SFLPopupViewManager.instance().removePopupView(levelUpScreen);
                                levelUpScreen = null;

                                // When the title preference prompt is due it receives
                                // actionOnDismiss and runs it later; otherwise the action runs
                                // now. The XP popup is raised above the new prompt.
                                if (SFLProgressionManager.instance().shouldShowTitlePreferencePrompt()) {
                                    SFLPopupViewManager.instance().addPopupView(new SFLTitlePreferenceScreen(
                                            FreeCell.appInstance, actionOnDismiss));
                                    SFLProgressionManager.instance().setTitlePreferencePromptShown();
                                    xpEarnedPopup.bringToFront();
                                }
                                else if (actionOnDismiss != null) {
                                    actionOnDismiss.run();
                                }
                            }
                        }
                    },
                    newTitleNotifyPending);
            // The screen is added to the popup manager first and then animated in.
            SFLPopupViewManager.instance().addPopupView(levelUpScreen);
            levelUpScreen.animateIn();
        }
    }

    /**
     * When a new game is dealt, create progression tokens and assign each one
     * a distinct random card location.
     */
    public static void createTokensForNewGame() {
        // Without an app instance or a game view the manager is never asked for tokens, so the new
        // game has none.
        if (FreeCell.appInstance == null || FreeCell.mwview == null) {
            return;
        }

        List<SFLProgressionToken> tokenList = SFLProgressionManager.instance().createTokensForNewGame();
        Point randomLocation = new Point();
        List<Point> usedLocations = new ArrayList<>();
        for (SFLProgressionToken token : tokenList) {
            do {
                // Column x is drawn with upper bound 7, and the row bound is 7 for columns 0-3 and
                // 6 for columns 4-7, matching a deal whose first four columns hold one more card
                // than the rest.
                randomLocation.x = RandomUtil.randIntInRange(0, 7);
                randomLocation.y = RandomUtil.randIntInRange(0, randomLocation.x < 4 ? 7 : 6);
            }
            while (usedLocations.contains(randomLocation));
            // randomLocation is reused for every draw, so a copy is stored to keep each used cell
            // fixed.
            usedLocations.add(new Point(randomLocation));
            token.setCardLocation(randomLocation.x, randomLocation.y);
        }
    }

    /**
     * Reconciles token views with the current tableau, which changes as cards move.
     */
    public static void layoutTokenViews() {
        if (FreeCell.appInstance == null || FreeCell.mwview == null) {
            return;
        }

        List<SFLProgressionToken> tokenList = SFLProgressionManager.instance().getCurrGameTokens();
        for (SFLProgressionToken token : tokenList) {
            if (!token.isCollected()) {
                Card card = getCardForToken(token);
                // When no card remains at the token's location, its view is removed instead of
                // being drawn over an empty spot.
                if (card == null) {
                    token.removeFromViewGroup(FreeCell.appInstance.getViewGroup());
                }
                else {
                    token.addToViewGroup(FreeCell.appInstance.getViewGroup());
                    // The card keeps a reference to its token and its stack is repainted to show
                    // it.
                    card.setToken(token);
                    card.getStack().repaint();
                }
            }
        }
    }

    /**
     * The popup is ensured before the reveal because the token shows its XP through it, and the
     * token is then marked collected so layoutTokenViews skips it.
     */
    public static void onTokenRevealed(SFLProgressionToken token) {
        createXpEarnedPopupIfNeeded();
        token.reveal(xpEarnedPopup);
        token.collect();
    }

    public static void createXpEarnedPopupIfNeeded() {
        if (xpEarnedPopup == null) {
            xpEarnedPopup = new SFLXPEarnedPopup(FreeCell.appInstance);
        }
    }

    /**
     * Removes token views, then clears the token reference on every card, then empties the
     * manager's list; the list is cleared last because the first loop iterates over it.
     */
    public static void clearAllTokens() {
        for (SFLProgressionToken token : SFLProgressionManager.instance().getCurrGameTokens()) {
            removeToken(token);
        }

        if (FreeCell.mwview != null) {
            // Null-out the tokens on all cards.
            for (Card card : FreeCell.mwview.cards) {
                card.setToken(null);
            }
        }
        SFLProgressionManager.instance().getCurrGameTokens().clear();
    }

    private static void removeToken(final SFLProgressionToken token) {
        if (FreeCell.appInstance != null) {
            token.removeFromViewGroup(FreeCell.appInstance.getViewGroup());
        }
    }

    /**
     * Any exception from the lookup, such as an index past the end of a shorter column, is treated
     * as no card at that location.
     */
    private static Card getCardForToken(SFLProgressionToken token) {
        Card card = null;
        try {
            TableauStack stack = FreeCell.mwview.getTableauStacks()[token.getTableauIndex()];
            card = stack.getCards().get(token.getCardIndex());
        }
        catch (Throwable t) {
            card = null;
        }
        return card;
    }

    /**
     * The toolbar badges are only updated when the game view and toolbar exist, but the Play menu
     * badges refresh either way.
     */
    public static void refreshBadges() {
        if (FreeCell.mwview != null && MWView.getToolbar() != null) {
            // Update the badge on the Goals button if needed:
            if (SFLGoalManager.instance().shouldShowNewGoalsBadge()) {
                // Goals badge follows the goal manager's new-goals state; the Play button badge
                // uses isToolbarPlayBadgedForNewTitles, which also requires the UI to be on.
                MWView.getToolbar().addBadge(Toolbar.ToolbarButtonType.GOALS, "3");
            }
            else {
                MWView.getToolbar().removeBadge(Toolbar.ToolbarButtonType.GOALS);
            }

            // Update the badge on the Play menu button if needed:
            if (isToolbarPlayBadgedForNewTitles()) {
                MWView.getToolbar().addBadge(Toolbar.ToolbarButtonType.MENU, "1");
            }
            else {
                MWView.getToolbar().removeBadge(Toolbar.ToolbarButtonType.MENU);
            }
        }

        if (FreeCell.getPlayMenu() != null) {
            FreeCell.getPlayMenu().refreshBadges();
        }
    }

    /**
     * If true, then the Stats button on the Play menu is currently visually
     * "badged" or flagged to indicate a new custom title can be selected.
     */
    private static boolean playMenuStatsBadgedForNewTitles;

    /**
     * Read by the Play menu to decide whether its Stats button is badged.
     */
    public static boolean isPlayMenuStatsBadgedForNewTitles() {
        return playMenuStatsBadgedForNewTitles;
    }

    /**
     * If true, then the Play button on the Toolbar is currently visually "badged" or
     * flagged to indicate a new custom title can be selected.
     */
    private static boolean toolbarPlayBadgedForNewTitles;

    /**
     * The stored flag survives while the UI is off, so the badge comes back if the UI is enabled
     * again.
     */
    public static boolean isToolbarPlayBadgedForNewTitles() {
        return toolbarPlayBadgedForNewTitles && SFLProgressionManager.instance().isUiEnabled();
    }

    public static void setToolbarPlayBadgedForNewTitles(boolean toolbarPlayBadgedForNewTitles) {
        // The flag is written to settings only when it actually changes, keeping it in step with
        // the value read in init.
        if (Progression.toolbarPlayBadgedForNewTitles != toolbarPlayBadgedForNewTitles) {
            Progression.toolbarPlayBadgedForNewTitles = toolbarPlayBadgedForNewTitles;
            FreeCell.settings.edit().putBoolean(TOOLBAR_PLAY_BADGED_NEW_TITLES_KEY, toolbarPlayBadgedForNewTitles).apply();
        }
    }

    public static void setPlayMenuStatsBadgedForNewTitles(boolean playMenuStatsBadgedForNewTitles) {
        // Same change-only persistence as the toolbar flag.
        if (Progression.playMenuStatsBadgedForNewTitles != playMenuStatsBadgedForNewTitles) {
            Progression.playMenuStatsBadgedForNewTitles = playMenuStatsBadgedForNewTitles;
            FreeCell.settings.edit().putBoolean(PLAY_MENU_STATS_BADGED_NEW_TITLES_KEY, playMenuStatsBadgedForNewTitles).apply();
        }
    }

    /**
     * This should be called right when the Play menu opens.
     */
    public static void onPlayMenuShown() {
        // Opening the Play menu clears only the toolbar badge; the Stats badge stays until the
        // Stats screen is shown.
        setToolbarPlayBadgedForNewTitles(false);
        refreshBadges();
    }

    /**
     * This should be called right when the Stats menu opens.
     */
    public static void onStatsScreenShown() {
        setToolbarPlayBadgedForNewTitles(false);
        setPlayMenuStatsBadgedForNewTitles(false);
        refreshBadges();
    }

    public static void showProgressionToast(String text) {
        // Toasts are dropped while the UI is off and otherwise shown through the popup queue, one
        // after another.
        if (SFLProgressionManager.instance().isUiEnabled()) {
            new SFLPopupToast(FreeCell.appInstance, MWView.inGameXmlLayout, text).showViaQueue();
        }
    }

    public static void showProgressionToastGoal(int goalNum) {
        // Also suppressed while the game view's completing flag is set.
        if (SFLProgressionManager.instance().isUiEnabled() && !FreeCell.mwview.completing) {
            new SFLPopupToastGoal(FreeCell.appInstance, MWView.inGameXmlLayout, goalNum,
                    SFLApp.getString(R.string.progressionToastGoalProgress)).showViaQueue();
        }
    }

    /**
     * Minimum number of days the UI must have been enabled before the enjoying-animations prompt
     * can appear.
     */
    private static final int ENJOYING_ANIMATIONS_PROMPT_MIN_DAYS = 2;

    /**
     * Checks if the enjoying animations prompt should be shown, and if so, shows it.
     *
     * @return True if the prompt was shown just now, false if not shown just now.
     */
    public static boolean attemptShowEnjoyingAnimationsPrompt() {
        boolean wasShownNow = false;

        // The prompt is shown at most once; after that the stored flag makes every call return
        // false.
        if (!FreeCell.settings.getBoolean(ENJOYING_ANIMATIONS_PROMPT_SHOWN_KEY, false)) {
            if (!SFLProgressionManager.instance().isUiEnabled()) {
                // With the UI off and opting in no longer offered, the prompt can never apply, so
                // it is marked shown to stop further checks; if opting in is still possible,
                // nothing is marked yet.
                if (!SFLProgressionManager.instance().shouldAskUserToOptInToUi()) {
                    // The UI is off and the player will no longer be asked to opt in,
                    // so never show this prompt.
                    setEnjoyingAnimationsPromptShown();
                }
            }
            else if (System.currentTimeMillis() - SFLProgressionManager.instance().getUiEnabledTime() >=
                    Shared.MILLIS_IN_A_DAY * ENJOYING_ANIMATIONS_PROMPT_MIN_DAYS) {
                showEnjoyingAnimationsPrompt();
                // Marked shown as soon as it appears, whatever the player answers.
                setEnjoyingAnimationsPromptShown();
                wasShownNow = true;
            }
        }

        return wasShownNow;
    }

    public static void setEnjoyingAnimationsPromptShown() {
        // The flag and the time are written in one edit so they are stored together.
        FreeCell.settings.edit().putBoolean(ENJOYING_ANIMATIONS_PROMPT_SHOWN_KEY, true).
                putLong(ENJOYING_ANIMATIONS_PROMPT_TIME_KEY, System.currentTimeMillis()).apply();
    }

    public static long getEnjoyingAnimationsPromptShownTime() {
        // Returns -1 when the prompt has never been shown or ruled out.
        return FreeCell.settings.getLong(ENJOYING_ANIMATIONS_PROMPT_TIME_KEY, -1L);
    }

    private static void showEnjoyingAnimationsPrompt() {
        // A negative answer leads to the disable-animations prompt and a positive one to the rate
        // prompt, each logged.
        SFLPopupMessageBox box = new SFLPopupMessageBox.Builder(FreeCell.appInstance)
                .setTitle(R.string.enjoyingAnimationsTitle)
                .setMessage(R.string.enjoyingAnimationsMessage)
                .setButton1(R.string.enjoyingAnimationsNegative, new Runnable() {
                    @Override
                    public void run() {
                        showDisableAnimationsPrompt();
                        FreeCell.logEvent("EnjoyAnimationsNo");
                    }
                })
                .setButton2(R.string.enjoyingAnimationsPositive, new Runnable() {
                    @Override
                    public void run() {
                        showAnimationsRateUsPrompt();
                        FreeCell.logEvent("EnjoyAnimationsYes");
                    }
                })
                .setButton1Color(SFLPopupMessageBox.ButtonColor.RED)
                .setButton2Color(SFLPopupMessageBox.ButtonColor.GREEN)
                .setIconFancyPants("img_popup_icon_animations_survey_")
                .create();
        box.show();
        FreeCell.logEvent("EnjoyAnimationsPrompt");
    }

    private static void showDisableAnimationsPrompt() {
        SFLPopupMessageBox box = new SFLPopupMessageBox.Builder(FreeCell.appInstance)
                .setTitle(R.string.disableAnimationsTitle)
                .setMessage(R.string.disableAnimationsMessage)
                .setButton1(R.string.nothanks, new Runnable() {
                    @Override
                    public void run() {
                        FreeCell.logEvent("DisableAnimationsNo");
                    }
                })
                .setButton2(R.string.disableAnimationsPositive, new Runnable() {
                    @Override
                    public void run() {
                        if (FreeCell.appInstance != null) {
                            // The preference to scroll to is set before the settings screen opens
                            // so it lands on the progression checkbox.
                            Preferences.setAutoScrollToPreference("progressionCheckBox");
                            FreeCell.appInstance.settings();
                        }
                        FreeCell.logEvent("DisableAnimationsYes");
                    }
                })
                .setIconFancyPants("img_popup_icon_animations_disable_")
                .create();
        box.show();
        FreeCell.logEvent("DisableAnimationsPrompt");
    }

    private static void showAnimationsRateUsPrompt() {
        SFLPopupMessageBox box = new SFLPopupMessageBox.Builder(FreeCell.appInstance)
                .setTitle(R.string.animationsRateUsTitle)
                .setMessage(R.string.animationsRateUsMessage)
                .setButton1(R.string.notNow, new Runnable() {
                    @Override
                    public void run() {
                        // Not now resets the rater's counters, while the positive button stops the
                        // rater and opens the store page, with FreeCell.STORE == 1 passed to the
                        // intent helper.
                        if (FreeCell.appRater != null) {
                            FreeCell.appRater.resetCounters();
                        }
                        FreeCell.logEvent("RateUsNo");
                    }
                })
                .setButton2(R.string.animationsRateUsPositive, new Runnable() {
                    @Override
                    public void run() {
                        if (FreeCell.appRater != null) {
                            FreeCell.appRater.dontShowAgain();
                        }
                        Shared.startRateAppIntent(FreeCell.appInstance, FreeCell.STORE == 1);
                        FreeCell.logEvent("RateUsYes");
                    }
                })
                .setButton2Color(SFLPopupMessageBox.ButtonColor.GREEN)
                .setIconFancyPants("img_popup_icon_animations_ratethegame_")
                .create();
        box.show();
        FreeCell.logEvent("RateUsPrompt");
    }

    public static void debugShowTokenLocations() {
        // Raises every current token view to the front and invalidates the game view so they are
        // drawn over the cards.
        for (SFLProgressionToken token : SFLProgressionManager.instance().getCurrGameTokens()) {
            token.bringToFront();
            FreeCell.mwview.invalidate();
        }
    }
}
