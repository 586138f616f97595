/*
 * Keeps the statistics in memory in an int array indexed by Stat ordinal, loaded from the settings
 * when the single instance is created and written back in full after every change. gameWon and
 * gameLost update the counts, streaks and bests, and reset sets everything to zero. getStatRows
 * turns the values into display rows, using dashes where no record exists. Every value reads 0
 * when there are no settings.
 */
package com.cyreno.freecell;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyreno.sfl.common.SFLStatsScreen;

import java.util.ArrayList;
import java.util.List;

/**
 * The player's game statistics: games won and lost, win streaks and the personal bests (highest
 * score, lowest time, fewest moves) of won games. Each value is kept in FreeCell.settings under
 * "Stat_" + the Stat name. A low of 0 means that no game has set it yet.
 */
public class Statistics
{
    /**
     * Saved keys use the constant names and the array uses ordinals, so reordering constants keeps
     * saved data but renaming one loses its stored value.
     */
    public static enum Stat {
        WINS,
        LOSSES,
        WIN_STREAK_CURRENT,
        WIN_STREAK_LONGEST,
        WIN_SCORE_HIGH,
        WIN_TIME_LOW,
        WIN_MOVES_LOW,
        WIN_TIME_TOTAL
    }

    private static final String KEY_PREFIX = "Stat_";

    private static Statistics self;

    /**
     * One slot per Stat, indexed by ordinal.
     */
    private final int[] values = new int[Stat.values().length];

    /**
     * synchronized so two callers asking at the same time for the first time still get a single
     * instance.
     */
    public static synchronized Statistics instance()
    {
        if (self == null) {
            self = new Statistics();
        }
        return self;
    }

    private Statistics()
    {
        load();
    }

    private void load()
    {
        for (Stat stat : Stat.values()) {
            // load runs only from the constructor, so an instance created before the settings
            // exist keeps all values at 0.
            values[stat.ordinal()] = (FreeCell.settings != null) ? FreeCell.settings.getInt(KEY_PREFIX + stat.name(), 0) : 0;
        }
    }

    private void save()
    {
        // Without settings nothing is written, but the values in memory still change.
        if (FreeCell.settings == null)
            return;

        SharedPreferences.Editor editor = FreeCell.settings.edit();
        for (Stat stat : Stat.values()) {
            editor.putInt(KEY_PREFIX + stat.name(), values[stat.ordinal()]);
        }
        // apply writes in the background without blocking the caller.
        editor.apply();
    }

    public static int getIntStat(Stat stat)
    {
        return instance().values[stat.ordinal()];
    }

    private void set(Stat stat, int value)
    {
        values[stat.ordinal()] = value;
    }

    private int get(Stat stat)
    {
        return values[stat.ordinal()];
    }

    /**
     * A won game: counts the win, extends the streak and keeps the score (Score.score, already
     * including the end-of-game bonus), time and moves if they are personal bests.
     */
    public void gameWon(int moves, int timeSec)
    {
        set(Stat.WINS, get(Stat.WINS) + 1);

        set(Stat.WIN_STREAK_CURRENT, get(Stat.WIN_STREAK_CURRENT) + 1);
        // The longest streak follows the current one: a fifth win in a row over a longest streak
        // of 4 makes the longest 5.
        if (get(Stat.WIN_STREAK_CURRENT) > get(Stat.WIN_STREAK_LONGEST))
            set(Stat.WIN_STREAK_LONGEST, get(Stat.WIN_STREAK_CURRENT));

        // Only a new best is sent to the high score leaderboard; starting from 0, the first win
        // with a positive score always counts as one.
        if (Score.score > get(Stat.WIN_SCORE_HIGH)) {
            set(Stat.WIN_SCORE_HIGH, Score.score);
            // queued while signed out, sent at the next sign-in
            if (FreeCell.playServices != null)
                FreeCell.playServices.submitScore(R.string.leaderboard_high_scores, Score.score);
        }

        // A time of 0 would read as "no record", so the shortest time kept is 1 second.
        int time = Math.max(timeSec, 1);
        // A stored time of 0 or less means no record yet, so the first win always sets it.
        if (get(Stat.WIN_TIME_LOW) <= 0 || time < get(Stat.WIN_TIME_LOW))
            set(Stat.WIN_TIME_LOW, time);

        // A win with 0 moves is not kept, since 0 would read as no record.
        if (moves > 0 && (get(Stat.WIN_MOVES_LOW) <= 0 || moves < get(Stat.WIN_MOVES_LOW)))
            set(Stat.WIN_MOVES_LOW, moves);

        set(Stat.WIN_TIME_TOTAL, get(Stat.WIN_TIME_TOTAL) + time);

        save();
    }

    /**
     * An unfinished game left for another deal. A deal on which no move was made is not counted.
     */
    public void gameLost(int moves, int timeSec)
    {
        if (moves <= 0)
            return;

        set(Stat.LOSSES, get(Stat.LOSSES) + 1);
        set(Stat.WIN_STREAK_CURRENT, 0);

        save();
    }

    /**
     * Sets every statistic back to "no games played".
     */
    public void reset()
    {
        for (Stat stat : Stat.values()) {
            set(stat, 0);
        }
        save();
    }

    /**
     * The statistics as rows for the statistics screen.
     */
    public List<SFLStatsScreen.StatRow> getStatRows(Context context)
    {
        List<SFLStatsScreen.StatRow> rows = new ArrayList<SFLStatsScreen.StatRow>();

        int wins = get(Stat.WINS);
        // The number played is not stored but worked out; 2 wins and 1 loss give 3 played and 66%,
        // and the long product keeps wins * 100 from overflowing.
        int played = wins + get(Stat.LOSSES);

        rows.add(new SFLStatsScreen.StatRow(context.getString(R.string.statsGamesPlayed), Integer.toString(played)));
        rows.add(new SFLStatsScreen.StatRow(context.getString(R.string.statsGamesWon), Integer.toString(wins)));
        rows.add(new SFLStatsScreen.StatRow(context.getString(R.string.statsGamesLost), Integer.toString(get(Stat.LOSSES))));
        // Whole percent, rounded down, so 100% means every game played was won.
        rows.add(new SFLStatsScreen.StatRow(context.getString(R.string.statsWinPercentage),
                (played > 0 ? (int) ((wins * 100L) / played) : 0) + "%"));
        rows.add(new SFLStatsScreen.StatRow(context.getString(R.string.statsCurrentStreak), Integer.toString(get(Stat.WIN_STREAK_CURRENT))));
        rows.add(new SFLStatsScreen.StatRow(context.getString(R.string.statsLongestStreak), Integer.toString(get(Stat.WIN_STREAK_LONGEST))));
        // The best score shows only after a win, since a stored 0 cannot tell "no record" from a
        // real score.
        rows.add(new SFLStatsScreen.StatRow(context.getString(R.string.statsBestScore),
                wins > 0 ? Integer.toString(get(Stat.WIN_SCORE_HIGH)) : "--"));
        rows.add(new SFLStatsScreen.StatRow(context.getString(R.string.statsBestTime),
                get(Stat.WIN_TIME_LOW) > 0 ? formatTime(get(Stat.WIN_TIME_LOW)) : "--:--"));
        rows.add(new SFLStatsScreen.StatRow(context.getString(R.string.statsFewestMoves),
                get(Stat.WIN_MOVES_LOW) > 0 ? Integer.toString(get(Stat.WIN_MOVES_LOW)) : "--"));
        // Average time is the total time of won games divided by wins, rounded down; 300 s over 4
        // wins gives 75, shown as 1:15.
        rows.add(new SFLStatsScreen.StatRow(context.getString(R.string.statsAverageTime),
                wins > 0 ? formatTime(get(Stat.WIN_TIME_TOTAL) / wins) : "--:--"));

        return rows;
    }

    // Seconds as m:ss, as on the results screen; 125 becomes 2:05.
    private static String formatTime(int seconds)
    {
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
