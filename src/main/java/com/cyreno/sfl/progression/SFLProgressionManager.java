/*
 * Tracks a player's experience points, level and earned titles as a lazily created singleton,
 * stores that state through SFLStorageManager, and schedules reminder alarms. The constructor
 * reads an XP-per-level table and two title lists from raw resources, restores saved values, then
 * reschedules reminders. The listener is attached only afterwards, so until setListener runs XP
 * scaling defaults to 1 and title indices to 0. Game code feeds XP through addXp, which rolls
 * currProgressRecord forward via updateProgressionRecord and reports gains and level-ups back to
 * the listener. Title indices are derived from the level using cycle and unlock-frequency figures
 * the listener supplies, and changes stay in memory until saveData commits them.
 */
package com.cyreno.sfl.progression;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.cyreno.sfl.animation.RandomUtil;
import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.SFLNotificationBroadcastReceiver;
import com.cyreno.sfl.common.SFLPopupMessageBox;
import com.cyreno.sfl.common.SFLStatsScreen;
import com.cyreno.sfl.common.SFLStorageManager;
import com.cyreno.sfl.common.Shared;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SFLProgressionManager {

    private static final String TAG = "SFL.Progression";

    /**
     * Hour of day, in 24-hour form, passed to Shared.getMillisAtTimeTomorrow for the first
     * reminder.
     */
    private static final int NEW_GOALS_HOUR_NOTIFTY = 20; // 8 PM

    /**
     * Handed to Shared.getRandomIndexFromRatios; the picked index plus one becomes the token count
     * for a game.
     */
    private static final float TOKENS_AMOUNT_RATIOS[] = { .333f, .667f, 1.f }; // how many tokens per game
    /**
     * The picked index is used as an ordinal into SFLProgressionToken.Rarity.values() when
     * building each token.
     */
    private static final float TOKENS_RARITY_RATIOS[] = { .333f, .667f, 1.f };  // which rarity do tokens have?

    /**
     * Supplies the tuning numbers the level and title math depends on, and receives change
     * callbacks; most methods here fall back to neutral values while no listener is set.
     */
    public static interface SFLProgressionListener {
        public int getFirstNewTitleUnlockLevel();
        public int getNumTitlesUnlockedInitially();
        public int getNewTitlesUnlockFrequency();
        public int getFirstLevelWithHighestTitle();
        public void onTitlePreferenceChanged();
        public void onUiEnabledChanged(boolean uiEnabled);
        public void onTokensEnabledChanged(boolean tokensEnabled);
        public void onProgressionXpAdded(long totalXpAdded);
        public void onProgressionLevelUp(int level, boolean showAnimation);
        public void onNewCustomTitleSelected();
        public void onNewTitlesCountChanged();
        public float getXpNeededScaleFactor();
        public int getGameWonXp();
        public int getBonusXp();

        /**
         * Returns a two-element {min, max} array that createTokensForNewGame passes to
         * RandomUtil.randIntInRange.
         */
        public int[] getTokenXpRange(SFLProgressionToken.Rarity rarity);
    };

    // data that is saved / restored
    public static final String UI_ENABLED_KEY         = "ProgressionUIOn";
    /**
     * Format string filled with a token's list position, e.g. index 0 gives "ProgressionToken0_",
     * which each token uses as its key prefix in saveData.
     */
    private static final String TOKEN_SAVE_PREFIX     = "ProgressionToken%d_";
    private static final String CUSTOM_USER_TITLE_SAVE_KEY = "CustomUserTitle";

    /**
     * When stored, this value overrides the default that loadData works out from whether
     * UI_ENABLED_KEY exists.
     */
    private static final String ASK_USER_TO_OPT_IN_TO_UI_KEY = "ProgressionAskUserOptInUI";
    private static final String TOTAL_XP_COLLECTED_KEY = "ProgressionTotalXp";              // all-time accumulator
    private static final String CURR_LEVEL_KEY = "ProgressionCurrLevel";

    private static final String CURR_XP_TOWARDS_NEXT_LEVEL_KEY = "CurrXpTowardsNextLevel"; // XP to get to level = currLevel + 1
    private static final String USING_MALE_TITLE_LIST_KEY = "UsingMaleTitleList";
    private static final String TITLE_PREFERENCE_ASKED_KEY = "TitlePreferenceAsked";
    // for the red bubble, this is how many new titles since the user has looked at the title screen:
    private static final String NEW_TITLES_COUNT_KEY = "ProgressionNewTitles";
    private static final String TOKEN_LIST_SIZE_KEY   = "ProgressionTokenSize";
    private static final String NOTIFICATIONS_ENABLED_KEY = "ProgressionNotificationsOn";
    private static final String NOTIFICATIONS_ASKED_KEY = "ProgressionNotificationsAsked"; // user was prompted
    private static final String UI_ENABLED_TIME_KEY = "ProgressionUIEnabledTime"; // when the UI was enabled

    // for adding user notifications
    public static final int NOTIFICATION_ID_PROGRESSION = 2;
    /**
     * Each alarm uses its own request code so its PendingIntent stays distinct and can be replaced
     * or cancelled on its own.
     */
    private static final int NEW_GOALS_REQUEST_CODE = 1;        // request codes to identify reminders/notifications
    private static final int GOALS_LEFT_REQUEST_CODE = 2;
    private static final int RETENTION_2_DAYS_REQUEST_CODE = 3; // notifications for 2, 3, 7 and 30 days out
    private static final int RETENTION_3_DAYS_REQUEST_CODE = 4;
    private static final int RETENTION_7_DAYS_REQUEST_CODE = 5;
    private static final int RETENTION_30_DAYS_REQUEST_CODE = 6;

    /**
     * Single shared instance, created on the first call to instance().
     */
    private static SFLProgressionManager self;
    private SFLProgressionListener listener;

    /**
     * Mutable record owned by this manager; getCurrProgressRecord hands out copies only.
     */
    private SFLProgressionRecord currProgressRecord;

    /**
     * Indexed by level; slot 0 is unused and stays 0, so level N reads entry N directly.
     */
    private int xpNeededForLevel[];

    private List<String> maleTitlesList;
    private List<String> femaleTitlesList;

    // title the user has customized to display in place of the current title:
    private int customUserTitleIndex;

    /**
     * Only changed through setTokensEnabled; it is neither saved nor loaded here, so it starts
     * false on each launch.
     */
    private boolean tokensEnabled;
    private List<SFLProgressionToken> currGameTokens;

    private long totalXpCollected;
    private int newTitlesCount;
    private boolean uiEnabled;

    /**
     * Wall-clock millis when the UI was switched on, or -1 while it is off or was never recorded.
     */
    private long uiEnabledTime;
    private boolean askUserToOptInToUi; // should ask user for UI consent

    private boolean notificationsAsked;
    private boolean notificationsEnabled;

    private boolean usingMaleTitleList;
    private boolean titlePreferenceAsked;

    /**
     * Synchronized so two threads calling at once cannot both build an instance; the first call
     * pays for resource loading and storage reads.
     */
    public static synchronized SFLProgressionManager instance() {
        if (self == null) {
            self = new SFLProgressionManager();
        }
        return self;
    }

    private SFLProgressionManager() {

        long startTime = System.currentTimeMillis();

        currProgressRecord = new SFLProgressionRecord();
        currGameTokens = new ArrayList<SFLProgressionToken>();
        loadXpTable();
        loadTitles();
        loadData();
        // Runs after loadData so it sees the restored notificationsEnabled flag before deciding
        // whether to schedule alarms.
        refreshNotifications();

        Log.i(TAG, "Progression Manager initialization took " + (System.currentTimeMillis() - startTime) + " millis");
    }

    public void setListener(SFLProgressionListener listener) {
        this.listener = listener;
    }

    /**
     * Builds xpNeededForLevel from one integer per line of the raw resource, e.g. lines "100" and
     * "250" give {0, 100, 250}. If a line fails to parse, that entry and every later one stay 0,
     * the error is logged, and a toast appears only in debug builds.
     */
    private void loadXpTable() {
        // load xp needed in each level
        List<String> fileLines = getFileLinesList(SFLApp.Resource.RAW_PROGRESSION_XP_LEVELS.getID());
        xpNeededForLevel = new int[fileLines.size() + 1]; //correct for 1-based levels

        try {
            for (int i = 0; i < fileLines.size(); i++) {
                String curString = fileLines.get(i).trim();
                xpNeededForLevel[i + 1] = Integer.parseInt(curString); // 1-based
            }
        } catch (Exception e) {
            if (SFLApp.isDebugOn()) {
                Toast.makeText(SFLApp.getContext(), "Critical Error - the XP table appears to be corrupt.", Toast.LENGTH_LONG).show();
            }
            Log.e(TAG, "Critical Error - the XP table appears to be corrupt", e);
        }
    }

    /**
     * Restores state from SFLStorageManager, using defaults for absent keys: level 1, no XP, male
     * title list, no custom title (-1), UI off. askUserToOptInToUi ends up true only when
     * UI_ENABLED_KEY was never stored and no explicit ask flag was saved.
     */
    private void loadData() {
        if (!SFLStorageManager.instance().contains(UI_ENABLED_KEY)) {
            askUserToOptInToUi = true;
        }

        totalXpCollected = SFLStorageManager.instance().getLong(TOTAL_XP_COLLECTED_KEY, 0);

        currProgressRecord.currLevel = SFLStorageManager.instance().getInt(CURR_LEVEL_KEY, 1);
        currProgressRecord.xpTowardsNextLevel = SFLStorageManager.instance().getInt(CURR_XP_TOWARDS_NEXT_LEVEL_KEY, 0);
        usingMaleTitleList = SFLStorageManager.instance().getBoolean(USING_MALE_TITLE_LIST_KEY, true);
        titlePreferenceAsked = SFLStorageManager.instance().getBoolean(TITLE_PREFERENCE_ASKED_KEY, false);
        customUserTitleIndex = SFLStorageManager.instance().getInt(CUSTOM_USER_TITLE_SAVE_KEY, -1);

        newTitlesCount = SFLStorageManager.instance().getInt(NEW_TITLES_COUNT_KEY, 0);
        notificationsAsked = SFLStorageManager.instance().getBoolean(NOTIFICATIONS_ASKED_KEY, false);
        notificationsEnabled = SFLStorageManager.instance().getBoolean(NOTIFICATIONS_ENABLED_KEY, false);

        uiEnabled = SFLStorageManager.instance().getBoolean(UI_ENABLED_KEY, false);
        uiEnabledTime = SFLStorageManager.instance().getLong(UI_ENABLED_TIME_KEY, -1);
        askUserToOptInToUi = SFLStorageManager.instance().getBoolean(ASK_USER_TO_OPT_IN_TO_UI_KEY, askUserToOptInToUi);

        // The recorded time is held in memory only until the next saveData stores it.
        if (uiEnabled && uiEnabledTime < 0) {
            // UI is on but no enabled time was recorded yet, so record it now
            uiEnabledTime = System.currentTimeMillis();
            Log.i(TAG, "ui enabled time = " + uiEnabledTime);
        }
    }

    /**
     * Stages every field with chained puts, then writes each token under its own prefix, and only
     * then calls commit so fields and tokens are written together. The token count is stored so a
     * reader knows how many prefixed entries to expect.
     */
    public void saveData() {
        // save to shared prefs

        SFLStorageManager.instance().
                putLong(TOTAL_XP_COLLECTED_KEY, totalXpCollected).
                putInt(CURR_LEVEL_KEY, currProgressRecord.currLevel).
                putInt(CURR_XP_TOWARDS_NEXT_LEVEL_KEY, currProgressRecord.xpTowardsNextLevel).
                putBoolean(USING_MALE_TITLE_LIST_KEY, usingMaleTitleList).
                putBoolean(TITLE_PREFERENCE_ASKED_KEY, titlePreferenceAsked).
                putInt(CUSTOM_USER_TITLE_SAVE_KEY, customUserTitleIndex).
                putInt(NEW_TITLES_COUNT_KEY, newTitlesCount).
                putInt(TOKEN_LIST_SIZE_KEY, currGameTokens.size()).
                putBoolean(NOTIFICATIONS_ASKED_KEY, notificationsAsked).
                putBoolean(NOTIFICATIONS_ENABLED_KEY, notificationsEnabled).
                putBoolean(UI_ENABLED_KEY, uiEnabled).
                putLong(UI_ENABLED_TIME_KEY, uiEnabledTime).
                putBoolean(ASK_USER_TO_OPT_IN_TO_UI_KEY, askUserToOptInToUi);

        for (int i = 0; i < currGameTokens.size(); i++) {
            currGameTokens.get(i).saveData(String.format(TOKEN_SAVE_PREFIX, i));
        }

        SFLStorageManager.instance().commit();
    }
    /**
     * Returns XP, level and custom title to their fresh-install values in memory only; saveData
     * must follow for the reset to persist. Title preference, UI and notification flags are left
     * as they are, and the listener is told only when the badge count actually changes.
     */
    public void resetData() {
        totalXpCollected = 0;
        currProgressRecord.currLevel = 1;
        currProgressRecord.xpTowardsNextLevel = 0;
        customUserTitleIndex = -1;

        if (newTitlesCount != 0) {
            newTitlesCount = 0;
            listener.onNewTitlesCountChanged();
        }
    }
    /**
     * Re-runs the level-up loop with 0 XP, so saved progress that already meets the current
     * requirement, e.g. after the listener's scale factor changes, is rolled into the right level.
     */
    public void validateCurrProgressRecord() {
        currProgressRecord = updateProgressionRecord(currProgressRecord, 0);
    }

    // outside data retrieval

    public long getTotalXpCollected() {
        return totalXpCollected;
    }

    /**
     * Levels at or below 0 need 0 XP. Higher levels read the table, clamped to its last entry,
     * multiply by the listener's scale factor and round; e.g. with table {0, 100, 250} and scale
     * 1.5, level 2 gives 375, and level 9 also reads entry 2 and gives 375.
     */
    public int getXpNeededForLevel(int level) {
        int xpNeeded = 0;

        if (level > 0) {
            float xpScaleFactor = 1;

            if (listener != null) {
                xpScaleFactor = listener.getXpNeededScaleFactor();
            }

            xpNeeded = Math.round(xpNeededForLevel[Math.min(level, xpNeededForLevel.length - 1)] * xpScaleFactor);
        }

        return xpNeeded;
    }

    /**
     * Returns a copy so callers cannot alter the manager's own record.
     */
    public SFLProgressionRecord getCurrProgressRecord() {
        return new SFLProgressionRecord(currProgressRecord);
    }

    public int getCurrLevel() {
        return currProgressRecord.currLevel;
    }

    public float getPercentToNextLevel() {
        return getPercentToNextLevel(currProgressRecord);
    }

    /**
     * Fraction of the next level's XP already earned, capped at 1; e.g. 50 of 250 gives 0.2.
     */
    public float getPercentToNextLevel(SFLProgressionRecord progressRecord) {
        return Math.min(((float)progressRecord.xpTowardsNextLevel) / getXpNeededForLevel(progressRecord.getNextLevel()), 1.0f);
    }

    /**
     * Works on a copy: adds the XP, then while enough remains, spends the next level's requirement
     * and bumps the level. With 250 needed for level 2 and 400 for level 3, level 1 holding 200 XP
     * plus 100 becomes 300, pays 250 to reach level 2 with 50 left, and stops since 50 < 400.
     */
    public SFLProgressionRecord updateProgressionRecord(SFLProgressionRecord progressRecord, int xpToAdd) {
        SFLProgressionRecord newProgressRecord = new SFLProgressionRecord(progressRecord);
        newProgressRecord.xpTowardsNextLevel += xpToAdd;
        while (newProgressRecord.xpTowardsNextLevel >= getXpNeededForLevel(newProgressRecord.getNextLevel())) {
            newProgressRecord.xpTowardsNextLevel -= getXpNeededForLevel(newProgressRecord.getNextLevel());
            newProgressRecord.currLevel++;
        }
        return newProgressRecord;
    }
    /**
     * Adds the listener's game-won XP; does nothing before a listener is set.
     */
    public void onGameWonBeforeGoalsUpdated() {
        if (listener != null) {
            int xpToAdd = listener.getGameWonXp();

            addXp(xpToAdd);
        }
    }

    public void onGameWonAfterGoalsUpdated() {
    }

    /**
     * Ignores zero or negative amounts and does nothing without a listener. After updating the
     * record and the lifetime total it reports the gain; if the level rose, it compares title
     * indices at the old and new level, and a rise adds the difference to the new-titles badge and
     * requests the animation. Several levels gained at once give one level-up callback with the
     * final level.
     */
    public void addXp(int xpToAdd) {

        if (listener == null) {
            Log.e(TAG, "addXp() called without listener having been set");
        } else if (xpToAdd > 0) {

            SFLProgressionRecord oldProgressRecord = currProgressRecord;
            currProgressRecord = updateProgressionRecord(currProgressRecord, xpToAdd);

            totalXpCollected += xpToAdd;
            listener.onProgressionXpAdded(xpToAdd);

            if (currProgressRecord.currLevel > oldProgressRecord.currLevel) {
                int oldTitleIndex = getTitleIndexForLevel(oldProgressRecord.currLevel);
                int newTitleIndex = getTitleIndexForLevel(currProgressRecord.currLevel);
                boolean showAnimation = (newTitleIndex > oldTitleIndex);
                if (showAnimation) {
                    setNewTitlesCount(getNewTitlesCount() + (newTitleIndex - oldTitleIndex));
                }
                listener.onProgressionLevelUp(currProgressRecord.currLevel, showAnimation);
            }
        }
    }

    /**
     * Only moves upward and only to levels above 1. Adds each passed level's requirement to the
     * lifetime total, e.g. going from 2 to 4 adds the needs of levels 3 and 4, then clears
     * progress toward the next level. No listener callback or badge update happens.
     */
    public void restoreToLevel(int newLevel) {
        if (newLevel > 1 && newLevel > currProgressRecord.currLevel) {
            for (int i = currProgressRecord.currLevel + 1; i <= newLevel; i++) {
                totalXpCollected += getXpNeededForLevel(i);
            }
            currProgressRecord.currLevel = newLevel;
            currProgressRecord.xpTowardsNextLevel = 0;
        }
    }

    /**
     * Falls back to {0, 0} while no listener is set.
     */
    public int[] getTokenXpRange(SFLProgressionToken.Rarity rarity) {
        return (listener != null) ? listener.getTokenXpRange(rarity) : new int[] {0, 0};
    }

    public int getGameWonXp() {
        return (listener != null) ? listener.getGameWonXp() : 0;
    }

    public int getBonusXp() {
        return (listener != null) ? listener.getBonusXp() : 0;
    }

    // titles

    public List<String> getCurrTitleList() {
        // Chooses by the saved preference; getAlternateTitleList returns the other list.
        return (usingMaleTitleList) ? maleTitlesList : femaleTitlesList;
    }
    public List<String> getAlternateTitleList() {
        return (usingMaleTitleList) ? femaleTitlesList : maleTitlesList;
    }
    public boolean isUsingMaleTitleList() {
        return usingMaleTitleList;
    }

    /**
     * Notifies the listener even when the value is unchanged.
     */
    public void setUsingMaleTitleList(boolean useMaleListOfTitles) {
        usingMaleTitleList = useMaleListOfTitles;
        if (listener != null) {
            listener.onTitlePreferenceChanged();
        }
    }

    public void toggleUsingMaleTitleList() {
        setUsingMaleTitleList(!isUsingMaleTitleList());
    }

    /**
     * A non-negative index means the user picked a slot that overrides the level-based title.
     */
    public boolean userHasChosenTitle() {
        return (customUserTitleIndex >= 0);
    }

    /**
     * With a custom choice, keeps the chosen slot but uses the latest repetition of the list that
     * has already reached it. With 4 titles and a level index of 6: slot 2, repetition 1; choosing
     * slot 1 gives 1 + 4 = 5, while slot 3 is not yet reached in this repetition, so repetition
     * drops to 0 and the index is 3.
     */
    public int getCurrTitleIndex() {

        int titleIndex;
        int currLevel = getCurrLevel();

        if (customUserTitleIndex >= 0) {

            int baseTitleIndex = getTitleIndexForLevel(currLevel);
            int slotNumber = baseTitleIndex % getCurrTitleList().size();
            int repetition = baseTitleIndex / getCurrTitleList().size();

            if (customUserTitleIndex > slotNumber) {
                repetition = Math.max(repetition - 1, 0);
            }

            titleIndex = getTitleIndex(customUserTitleIndex, repetition);
        } else {
            titleIndex = getTitleIndexForLevel(currLevel);
        }
        return titleIndex;
    }

    // takes into account unlocked levels, repeat count and slot number
    public int getTitleIndexForLevel(int level) {
        // Levels are split into full cycles of getFirstLevelWithHighestTitle levels; each full
        // cycle adds a whole list's worth of indices, and the remainder unlocks one title every
        // getNewTitlesUnlockFrequency levels from getFirstNewTitleUnlockLevel on, on top of the
        // initial ones. With cycle 20, frequency 5, first unlock 5, one initial title and 4
        // titles: level 3 gives 0, level 12 gives (5+12-5)/5 = 2, level 20 gives 0 + 4 + 0 - 1 =
        // 3.
        int numLevels = 0;
        if (listener != null) {
            final int totalLevelsInEachTitleCycle = listener.getFirstLevelWithHighestTitle();
            int numFullCycles = level / totalLevelsInEachTitleCycle;
            int remainingLevels = level % totalLevelsInEachTitleCycle;
            // this is how many NEW achievements the user has:
            numLevels = (listener.getNewTitlesUnlockFrequency() + remainingLevels - listener.getFirstNewTitleUnlockLevel()) / listener.getNewTitlesUnlockFrequency();

            numLevels += numFullCycles * getCurrTitleList().size(); // apply repetition count
            numLevels += listener.getNumTitlesUnlockedInitially() - 1;
            // A level ending a cycle exactly would otherwise count the next cycle's first title;
            // subtracting one keeps it on the last index of the finished cycle, the same as level
            // 19 in the example above.
            if (remainingLevels == 0) {
                numLevels -= 1;
            }
            numLevels = Math.max(numLevels, 0); // for negative levels
        }
        return numLevels;
    }

    // takes into account slot number and number of times list has been repeated
    public int getTitleIndex(int slotNumber, int repetitionCount) {
        // for repetition, how many times list has been rolled through:
        return (Math.max(slotNumber, 0) + (Math.max(repetitionCount, 0) * getCurrTitleList().size()));
    }

    public String getTitleForLevel(int level) {
        return getTitle(getTitleIndexForLevel(level));
    }

    /**
     * Uses whichever list the current preference selects.
     */
    public String getTitle(int index) {
        return getTitle(index, getCurrTitleList());
    }
    /**
     * Wraps the index into the list and appends a suffix for repeats: with 4 titles, index 5 gives
     * the entry at 1 followed by Shared.intToRomanNumerals(2), while index 1 gives the bare entry.
     * An empty list makes the modulo throw ArithmeticException.
     */
    public String getTitle(int index, List<String> titleList) {
        int titleNumber = titleList.size();
        final String title = titleList.get(index % titleNumber);
        int cycle = index / titleNumber;
        if (cycle > 0) {
            return title + " " + Shared.intToRomanNumerals(cycle + 1);
        }
        return title;
    }
    public String getCurrTitle() {
        return getTitle(getCurrTitleIndex());
    }

    // titles the user can choose from
    public List<Integer> getUserAvailableTitleIndices() {
        List<Integer> availableTitles = new ArrayList<Integer>();

        // Walks down from the current level's index, stopping at 0 or after one list's worth, then
        // reverses to ascending order; e.g. index 6 with 4 titles gives [3, 4, 5, 6], and index 2
        // gives [0, 1, 2].
        for (int i = getTitleIndexForLevel(getCurrLevel()); i >= 0 && availableTitles.size() < getCurrTitleList().size(); i--) {
            availableTitles.add(i);
        }
        Collections.reverse(availableTitles);

        return availableTitles;
    }

    /**
     * Stores only the slot within the list, e.g. index 5 with 4 titles stores 1. Picking the index
     * the current level already yields clears the choice to -1, so the title keeps following the
     * level.
     */
    public void setUserTitleIndex(int newIndex) {
        customUserTitleIndex = newIndex % getCurrTitleList().size();
        if (newIndex == getTitleIndexForLevel(getCurrLevel())) {
            customUserTitleIndex = -1;
        }
        if (listener != null) {
            listener.onNewCustomTitleSelected();
        }
    }

    // for stats bar

    public String getStatsBarLevelText() {
        return getStatsBarLevelText(getCurrLevel());
    }
    public String getStatsBarLevelText(int level) {
        // Fills the level number into the localized stats-bar string resource.
        return SFLApp.Resource.STRING_PROGRESSION_STATS_BAR_LEVEL.getString(level);
    }

    public String getStatsBarXpText() {
        return getStatsBarXpText(currProgressRecord);
    }
    public String getStatsBarXpText(SFLProgressionRecord progressRecord) {
        // Shows progress as "current/needed", e.g. "50/250".
        int xpNeededForNextLevel = getXpNeededForLevel(progressRecord.getNextLevel());

        return String.format("%d/%d", progressRecord.xpTowardsNextLevel, xpNeededForNextLevel);
    }

    // internal

    private void loadTitles() {
        // Copied into ArrayLists because getFileLinesList may return a fixed-size list.
        maleTitlesList = new ArrayList<String>();
        maleTitlesList.addAll(getFileLinesList(SFLApp.Resource.RAW_PROGRESSION_TITLES_MALE.getID()));

        femaleTitlesList = new ArrayList<String>();
        femaleTitlesList.addAll(getFileLinesList(SFLApp.Resource.RAW_PROGRESSION_TITLES_FEMALE.getID()));
    }

    /**
     * Reads the whole raw resource, trims it, normalizes line endings and splits on newline, so
     * blank lines at either end are dropped but inner blank lines stay as entries. Any failure is
     * logged and yields an empty list. A list built by Arrays.asList cannot grow or shrink.
     */
    private List<String> getFileLinesList(int resourceId) {
        List<String> linesList = null;
        try {

            InputStream is = SFLApp.getContext().getResources().openRawResource(resourceId);
            String titlesStr = Shared.inputStreamToString(is, Integer.MAX_VALUE).trim();
            is.close();

            titlesStr = Shared.normalizeLineEndingsToSlashN(titlesStr);
            String[] array = titlesStr.split("\n");
            linesList = Arrays.asList(array);

        } catch (Throwable t) {
            Log.e(TAG, "Exception loading titles file", t);
            linesList = new ArrayList<String>();
        }
        return linesList;
    }

    // red bubble
    private void setNewTitlesCount(int newTitlesCount) {
        // Fires onNewTitlesCountChanged only on an actual change, so repeated clears stay silent.
        if (newTitlesCount != this.newTitlesCount) {
            this.newTitlesCount = newTitlesCount;
            if ( listener != null) {
                listener.onNewTitlesCountChanged();
            }
        }
    }
    public void clearNewTitlesCount() {
        setNewTitlesCount(0);
    }
    public int getNewTitlesCount() {
        return newTitlesCount;
    }
    public boolean shouldShowNewTitlesBadge() {
        // The badge stays hidden whenever the progression UI is off, whatever the count.
        return uiEnabled && getNewTitlesCount() > 0;
    }

    // tokens

    public List<SFLProgressionToken> createTokensForNewGame() {
        // Clears and refills the shared list, so a list returned earlier also reflects the new
        // game.
        currGameTokens.clear();


        // Count is 1 plus a ratio-chosen index, then forced to 0 when tokens are off; the random
        // draw happens either way.
        int numTokens = Shared.getRandomIndexFromRatios(TOKENS_AMOUNT_RATIOS) + 1;
        if (!tokensEnabled) {
            numTokens = 0;
        }
        for (int i = 0; i < numTokens; i++) {

            int rarityId = Shared.getRandomIndexFromRatios(TOKENS_RARITY_RATIOS);

            // the platform-specific listener provides the xp range
            int[] xpRange = getTokenXpRange(SFLProgressionToken.Rarity.values()[rarityId]);

            // Each token gets a random XP inside its rarity's range and builds its views from the
            // application context.
            int tokenXp = RandomUtil.randIntInRange(xpRange[0], xpRange[1]);
            SFLProgressionToken token = new SFLProgressionToken(SFLApp.getContext());
            token.setXp(tokenXp);
            token.setRarity(rarityId);

            token.initViews();
            currGameTokens.add(token);

        }
        return currGameTokens;
    }

    public List<SFLProgressionToken> getCurrGameTokens() {
        // Returns the live list, not a copy.
        return currGameTokens;
    }

    // stats screen

    public List<SFLStatsScreen.StatRow> getStatRows() {
        List<SFLStatsScreen.StatRow> statRows = new ArrayList<SFLStatsScreen.StatRow>();
        statRows.add(new SFLStatsScreen.StatRow(SFLApp.Resource.STRING_PROGRESSION_LEVEL.getString(), String.valueOf(getCurrLevel())));
        statRows.add(new SFLStatsScreen.StatRow(SFLApp.Resource.STRING_PROGRESSION_TOTAL_EXPERIENCE.getString(), String.valueOf(totalXpCollected)));

        // Remaining XP for the next level, e.g. 250 needed with 50 earned shows 200.
        long xpForNextLevel = getXpNeededForLevel(currProgressRecord.getNextLevel()) - currProgressRecord.xpTowardsNextLevel;
        statRows.add(new SFLStatsScreen.StatRow(SFLApp.Resource.STRING_PROGRESSION_NEXT_LEVEL_EXPERIENCE.getString(), String.valueOf(xpForNextLevel)));
        return statRows;
    }

    public List<SFLStatsScreen.TitleRow> getTitleRows() {
        List<SFLStatsScreen.TitleRow> titleRows = new ArrayList<SFLStatsScreen.TitleRow>();

        List<Integer> titleLevelsList = getUserAvailableTitleIndices();

        for (int i = 0; i < titleLevelsList.size(); i++) {
            // The last newTitlesCount rows are flagged new; e.g. 4 rows and a count of 2 mark rows
            // 2 and 3.
            boolean showNewBubble = (titleLevelsList.size() - i <= newTitlesCount);
            titleRows.add(new SFLStatsScreen.TitleRow(titleLevelsList.get(i), showNewBubble));
        }
        return titleRows;
    }

    // reminders and daily goals
    public boolean isUiEnabled() {
        return uiEnabled;
    }

    /**
     * Acts only on a real change: stamps or clears the enable time, stops future opt-in prompts
     * and notifies the listener. Nothing is stored until saveData.
     */
    public void setUiEnabled(boolean enabled) {
        if (uiEnabled != enabled) {
            uiEnabled = enabled;
            uiEnabledTime = (enabled) ? System.currentTimeMillis() : -1;
            Log.i(TAG, "ui enabled time = " + uiEnabledTime);

            // user made a selection, so no need to ask again:
            askUserToOptInToUi = false;

            if (listener != null) {
                listener.onUiEnabledChanged(enabled);
            }
        }
    }

    public long getUiEnabledTime() {
        return uiEnabledTime;
    }

    public boolean shouldAskUserToOptInToUi() {
        return askUserToOptInToUi;
    }

    public boolean isTokensEnabled() {
        return false;
    }

    public void setTokensEnabled(boolean tokensEnabled) {
        // Notifies the listener only on a real change.
        if (this.tokensEnabled != tokensEnabled) {
            this.tokensEnabled = tokensEnabled;
            if (listener != null) {
                listener.onTokensEnabledChanged(tokensEnabled);
            }
        }
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    /**
     * Enabling marks the prompt as answered and schedules the reminder set at once. Disabling
     * cancels the new-goals alarm and the four retention alarms by rebuilding matching
     * PendingIntents.
     */
    public void setNotificationsEnabled(boolean enabled) {
        if (notificationsEnabled != enabled) {
            notificationsEnabled = enabled;
            if (enabled) {
                notificationsAsked = true; // set this to true so as to not prompt again
                refreshNotifications();
            } else { // clear previously scheduled alarms
                AlarmManager am = (AlarmManager)SFLApp.getContext().getSystemService(Context.ALARM_SERVICE);
                cancelNotification(am, NEW_GOALS_REQUEST_CODE);
                cancelNotification(am, RETENTION_2_DAYS_REQUEST_CODE);
                cancelNotification(am, RETENTION_3_DAYS_REQUEST_CODE);
                cancelNotification(am, RETENTION_7_DAYS_REQUEST_CODE);
                cancelNotification(am, RETENTION_30_DAYS_REQUEST_CODE);
            }
        }
    }

    // user opt-in for notifications is deferred to the first time user has earned a daily bonus
    public void promptForNotificationsIfNeeded() {
        // Asks at most once, and only after the goal manager reports an earned bonus.
        if (!notificationsAsked && !notificationsEnabled && SFLGoalManager.instance().hasBonusBeenEarned()) {
            promptForNotifications();
        }
    }

    private void promptForNotifications() {
        // Set before the dialog shows so a dismissed dialog is not offered again; answering No
        // leaves notifications off and shows a follow-up message.
        notificationsAsked = true; // don't ask the user again
        new SFLPopupMessageBox.Builder(SFLApp.getContext())
                .setMessage(SFLApp.Resource.STRING_NOTIFICATION_GOALS_PROMPT.getID())
                .setIconFancyPants("img_popup_icon_messagebox_goals_")
                .setButton2(SFLApp.Resource.STRING_YES.getID(),
                        new Runnable() {
                            @Override
                            public void run() {
                                setNotificationsEnabled(true);
                                SFLApp.logEvent("NotificationPromptYes");
                            }
                        })
                .setButton1(SFLApp.Resource.STRING_NO.getID(),
                        new Runnable() {
                            @Override
                            public void run() {
                                new SFLPopupMessageBox.Builder(SFLApp.getContext())
                                        .setMessage(SFLApp.Resource.STRING_NOTIFICATION_GOALS_PROMPT_NO.getID())
                                        .setButton1(SFLApp.Resource.STRING_OK.getID(), null)
                                        .create().show();
                                SFLApp.logEvent("NotificationPromptNo");
                            }
                        }).create().show();
        SFLApp.logEvent("NotificationPrompt");
    }

    // reschedules the goal reminder notifications
    public void refreshNotifications() {
        // Does nothing while reminders are off. Otherwise it removes the current reminder
        // notification and reschedules each alarm relative to tomorrow at NEW_GOALS_HOUR_NOTIFTY,
        // replacing earlier ones with the same request code.
        if (notificationsEnabled) {
            NotificationManager nm = (NotificationManager)SFLApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(NOTIFICATION_ID_PROGRESSION);
            AlarmManager am = (AlarmManager)SFLApp.getContext().getSystemService(Context.ALARM_SERVICE);

            // new goals are always set for the next day at some specified time
            long nextDayTriggerTime = Shared.getMillisAtTimeTomorrow(NEW_GOALS_HOUR_NOTIFTY, 0);

            scheduleNotification(am, SFLApp.Resource.STRING_NOTIFICATION_GOALS_NEW.getString(), nextDayTriggerTime, NEW_GOALS_REQUEST_CODE);
            // Offsets of 1, 2, 6 and 29 days after tomorrow's trigger land on days 2, 3, 7 and 30,
            // counting today as day 0.
            scheduleNotification(am, SFLApp.Resource.STRING_NOTIFICATION_GOALS_2_DAYS.getString(), nextDayTriggerTime + Shared.MILLIS_IN_A_DAY, RETENTION_2_DAYS_REQUEST_CODE);
            scheduleNotification(am, SFLApp.Resource.STRING_NOTIFICATION_GOALS_3_DAYS.getString(), nextDayTriggerTime + Shared.MILLIS_IN_A_DAY * 2L, RETENTION_3_DAYS_REQUEST_CODE);

            scheduleNotification(am, SFLApp.Resource.STRING_NOTIFICATION_GOALS_7_DAYS.getString(), nextDayTriggerTime + Shared.MILLIS_IN_A_DAY * 6L, RETENTION_7_DAYS_REQUEST_CODE);
            scheduleNotification(am, SFLApp.Resource.STRING_NOTIFICATION_GOALS_30_DAYS.getString(), nextDayTriggerTime + Shared.MILLIS_IN_A_DAY * 29L, RETENTION_30_DAYS_REQUEST_CODE);

            // The goals-left alarm is cancelled here; this class never schedules it.
            cancelNotification(am, GOALS_LEFT_REQUEST_CODE);
        }
    }

    /**
     * Skips trigger times already past. The extras carry what the receiver needs to build the
     * notification; FLAG_UPDATE_CURRENT with the same request code reuses the existing
     * PendingIntent and updates its extras, so rescheduling replaces rather than stacks alarms.
     * AlarmManager.RTC does not wake the device, so a reminder due during sleep fires when it next
     * wakes.
     */
    private void scheduleNotification(AlarmManager alarmManager, String notifyBody, long nextDayTriggerTime, int requestCode) {
        if (SFLApp.getContext() != null && nextDayTriggerTime > System.currentTimeMillis()) {
            Intent notificationIntent = new Intent(SFLApp.getContext(), SFLNotificationBroadcastReceiver.class);
            notificationIntent.putExtra("SmallIconKey", SFLApp.Resource.DRAWABLE_STAT_NOTIFY.getID());
            notificationIntent.putExtra("ContentTitlesKey", SFLApp.Resource.STRING_APP_NAME.getString());
            notificationIntent.putExtra("ContentTextKey", notifyBody);
            notificationIntent.putExtra("NotificationIDKey", NOTIFICATION_ID_PROGRESSION);
            notificationIntent.putExtra("AppPackageName", SFLApp.getContext().getPackageName());
            PendingIntent pendingNotificationIntent = PendingIntent.getBroadcast(SFLApp.getContext(), requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.set(AlarmManager.RTC, nextDayTriggerTime, pendingNotificationIntent);
        }
    }

    /**
     * PendingIntent matching ignores extras, so an intent with the same receiver class and request
     * code finds the scheduled one to cancel.
     */
    private void cancelNotification(AlarmManager alarmManager, int requestCode) {
        Intent notificationIntent = new Intent(SFLApp.getContext(), SFLNotificationBroadcastReceiver.class);
        PendingIntent pendingNotificationIntent = PendingIntent.getBroadcast(SFLApp.getContext(), requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingNotificationIntent);
    }

    public boolean shouldShowTitlePreferencePrompt() {
        // Becomes true once the level reaches the second title unlock, e.g. first unlock 5 and
        // frequency 5 gives level 10, and stays true until setTitlePreferencePromptShown is
        // called.
        return (!titlePreferenceAsked && listener != null && getCurrLevel() >= listener.getFirstNewTitleUnlockLevel() + listener.getNewTitlesUnlockFrequency());
    }

    public void setTitlePreferencePromptShown() {
        titlePreferenceAsked = true;
    }

    public boolean titlePreferencePromptHasBeenShown() {
        return titlePreferenceAsked;
    }

    // for progression records

    public static class SFLProgressionRecord {
        /**
         * Plain mutable pair; copy it through the copy constructor before changing one that other
         * code holds.
         */
        public int currLevel;
        public int xpTowardsNextLevel;

        /**
         * Fresh progress: level 1 with no XP, matching loadData's defaults.
         */
        public SFLProgressionRecord() {
            currLevel = 1;
            xpTowardsNextLevel = 0;
        }

        public SFLProgressionRecord(SFLProgressionRecord record) {
            this(record.currLevel, record.xpTowardsNextLevel);
        }

        public SFLProgressionRecord(int currLevel, int xpTowardsNextLevel) {
            this.currLevel = currLevel;
            this.xpTowardsNextLevel = xpTowardsNextLevel;
        }

        public int getNextLevel() {
            return currLevel + 1;
        }

        @Override
        public String toString() {
            return "SFLProgressionRecord : currLevel=" + currLevel + ", xpTowardsNextLevel=" + xpTowardsNextLevel;
        }

    };


}
