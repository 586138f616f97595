/*
 * Keeps the player's daily challenge history: one DayArchive per played date, at most 214 of them,
 * plus one MonthArchive per month holding win counts, along with the latest date seen and the
 * current and longest win streaks. One lazily created instance loads this state at construction
 * from one of two alternating private files. If that fails it tries the other file and then a
 * migration stream. Recording a result, advancing the latest seen date and restoring a hashed date
 * range each update day archives, month counts and streaks together, then end in save(). Month
 * archives stay in ascending order, so the first one marks the earliest playable day, and
 * DailyDate uses Calendar's zero-based months throughout.
 */
package com.cyreno.sfl.dailychallenge;

import android.content.Context;
import android.util.Log;

import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.Shared;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class DailyChallengeArchive
{
	/**
	 * The two files alternate by save index parity, so a write that fails partway leaves the
	 * previously completed file intact.
	 */
	private final static String DAILY_CHALLENGE_ARCHIVE_FILE_A = "daily2.dat";
	private final static String DAILY_CHALLENGE_ARCHIVE_FILE_B = "dailyB2.dat";
	private final static String DAILY_CHALLENGE_FILE_INDEX_KEY = "dailyChallengeFileIndex";

	private final static int DAILY_CHALLENGE_ARCHIVE_FILE_VERSION = 2;
	/**
	 * Day archives are trimmed to this count, and restoreLostArchives treats any day 214 or more
	 * days before the latest seen date as too old for a day archive.
	 */
	private final static int MAX_ARCHIVES = 214;

	private ArrayList<DayArchive> dayArchives = new ArrayList<DayArchive>();
	private ArrayList<MonthArchive> monthArchives = new ArrayList<MonthArchive>();
	/**
	 * Stays null until a load or updateLatestSeenDate sets it, and save() refuses to write while
	 * it is null.
	 */
	private DailyDate latestDateSeen = null;
	private int currStreak = 0;
	private int longestStreak = 0;
	private static DailyChallengeArchive self;
	private boolean dataLoaded = false;
	/**
	 * Its parity selects the file. It is persisted under DAILY_CHALLENGE_FILE_INDEX_KEY only after
	 * a save completes.
	 */
	private int currSaveFileIndex = 0;

	/**
	 * Synchronized so concurrent first calls construct, and therefore load, only one instance.
	 */
	public synchronized static DailyChallengeArchive instance()
	{
		if (self == null)
		{
			self = new DailyChallengeArchive();
		}

		return self;
	}

	private DailyChallengeArchive()
	{
		// Loading must come first, because the debug branches below either clear or extend the
		// loaded lists.
		load();

		if (SFLApp.debugDailyFakeOldArchives() || SFLApp.debugDailyFakeLastMonth())
		{
			monthArchives.clear();
			dayArchives.clear();
		}

		// Generates 700 consecutive days from a fixed start date with random wins. Each day's
		// month archive is created before onArchiveWonFirstTime runs, because that method only
		// counts wins for a month archive that already exists.
		if (SFLApp.debugDailyFakeOldArchives())
		{
			DailyDate newDate = new DailyDate(2013, 1, 15);

			for (int i = 0 ; i < 700 ; i++)
			{
				latestDateSeen = newDate;

				createMonthArchivesIfNeeded();

				DayArchive da = new DayArchive(newDate);
				// The DayArchive is added before won is set, and trimArchives keeps only the
				// newest 214 of the generated days, while month counts keep every win.
				addDayArchive(da);
				da.won = Math.random() < .75;
				if (da.won)
				{
					da.wonOnFirstDayAvailable = Math.random() < .5;
					onArchiveWonFirstTime(da);
				}

				newDate = newDate.getIncrementedDay();
			}

			save();
		}

		if (SFLApp.debugDailyFakeLastMonth())
		{
			DailyDate newDate = new DailyDate(new Date());
			newDate = newDate.getDecrementedMonth();
			// Starts at day 1 of the month before the current device month and marks the
			// configured number of following days as won on their first day, which also raises the
			// streak.
			newDate.day = 1;

			for (int i = 0 ; i < SFLApp.debugDailyFakeLastMonthAmount() ; i++)
			{
				latestDateSeen = newDate;

				createMonthArchivesIfNeeded();

				DayArchive da = new DayArchive();
				da.date = new DailyDate(newDate);
				addDayArchive(da);
				da.won = true;
				onArchiveWonFirstTime(da);

				newDate = newDate.getIncrementedDay();
			}
		}
	}

	private String getSaveFileName(int saveFileIndex)
	{
		// Even index gives file A and odd gives file B, so index 4 reads or writes A and index 5
		// reads or writes B.
		return (saveFileIndex % 2 == 0) ? DAILY_CHALLENGE_ARCHIVE_FILE_A : DAILY_CHALLENGE_ARCHIVE_FILE_B;
	}

	public void save()
	{
		if (!dataLoaded)
		{
			Log.i("DailyChallengeArchive", "save(): Error, data not loaded, shouldn't happen");
			return;
		}
		if (dayArchives == null || monthArchives == null || latestDateSeen == null)
		{
			// Don't save if we're missing any data
			return;
		}

		// Incremented before writing, so each save targets the file other than the one the stored
		// index points to.
		currSaveFileIndex++;
		boolean savedSuccessfully = true;
		ObjectOutputStream out = null;
		try
		{
			out = new ObjectOutputStream(SFLApp.getContext().openFileOutput(getSaveFileName(currSaveFileIndex), Context.MODE_PRIVATE));

			// The five items are written in the same order loadSaveFile reads them, so any change
			// here must be mirrored there.
			out.writeObject(dayArchives);
			out.writeObject(monthArchives);
			out.writeObject(latestDateSeen);
			out.writeInt(currStreak);
			out.writeInt(longestStreak);
		}
		catch (Throwable t)
		{
			savedSuccessfully = false;
			Log.i("DailyChallengeArchive", "save()", t);
		}
		finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (Throwable t)
				{
					savedSuccessfully = false;
					Log.i("DailyChallengeArchive", "save()", t);
				}
			}
			else
			{
				// A null stream means openFileOutput or the ObjectOutputStream header threw, so
				// the save counts as failed.
				savedSuccessfully = false;
			}
		}
		if (savedSuccessfully)
		{
			// If successful, set the written file number so the next save doesn't overwrite possibly
			// corrupted data.
			try
			{
				// commit() writes the preference synchronously, so once save() returns the next
				// load starts from this file.
				SFLApp.getSharedPreferences().edit().putInt(DAILY_CHALLENGE_FILE_INDEX_KEY, currSaveFileIndex).commit();
			}
			catch (Throwable t)
			{
			}
		}
	}

	private void load()
	{
		// The flag is set before reading, so save() is allowed even when every source failed to
		// load and the fields keep their defaults.
		if (!dataLoaded)
		{
			dataLoaded = true;
			try
			{
				currSaveFileIndex = SFLApp.getSharedPreferences().getInt(DAILY_CHALLENGE_FILE_INDEX_KEY, 0);
			}
			catch (Throwable t)
			{
			}
			// Tries the file the stored index names, then the other parity, which is the file
			// written one save earlier, and last the migration stream.
			if (loadSaveFile(getSaveFileName(currSaveFileIndex), false) == false)
			{
				// If we failed to load the most recent file, try the other one
				if (loadSaveFile(getSaveFileName(currSaveFileIndex + 1), false) == false)
				{
					// Fall back to migrating older daily data
					loadSaveFile(null, true);
				}
			}
		}
	}
	
	/**
	 * Returns false when the stream is missing or any read fails, so load() can move on to the
	 * next source. The fields are assigned as each item is read.
	 */
	@SuppressWarnings("unchecked")
	private boolean loadSaveFile(String saveFileName, boolean attemptDailyMigration)
	{
		ObjectInputStream in = null;
		try
		{
			try
			{
				if (attemptDailyMigration == false)
				{
					in = new ObjectInputStream(SFLApp.getContext().openFileInput(saveFileName));
				}
				else
				{
					in = SFLApp.getDailyMigrationInputStream();
				}
			}
			catch (FileNotFoundException e)
			{
				// nothing, stream will be null
			}
			if (in == null)
			{
				return false;
			}

			dayArchives = (ArrayList<DayArchive>)in.readObject();
			monthArchives = (ArrayList<MonthArchive>)in.readObject();
			latestDateSeen = (DailyDate) in.readObject();
			currStreak = in.readInt();
			longestStreak = in.readInt();
		}
		catch (Throwable t)
		{
			Log.i("DailyChallengeArchive", "load()", t);
			return false;
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Throwable t)
				{
					Log.i("DailyChallengeArchive", "load()", t);
				}
			}
		}
		return true;
	}

	/**
	 * Restores only when the MD5 of the date string concatenated with the salt equals the given
	 * hash. Otherwise, or if the string is not a decimal long, nothing changes.
	 */
	public static void restoreDailyChallengeDataIfNeeded(String restoreDatesStr, String restoreDatesHash, String restoreDatesHashSalt, DailyDate minStartDate)
	{
		// Restore any missing daily challenge data, if restoreDates is valid
		if (restoreDatesStr != null && restoreDatesHash != null)
		{
			String restoreDatesHashCalculated = Shared.MD5(restoreDatesStr + restoreDatesHashSalt);
			if (restoreDatesHashCalculated.equals(restoreDatesHash))
			{
				long restoreDates;
				try
				{
					restoreDates = Long.parseLong(restoreDatesStr);
				}
				catch (Throwable t)
				{
					return;
				}

				// The long packs two dates. Bits 48 to 63 hold the start year, 40 to 47 the
				// one-based start month and 32 to 39 the start day. The low 32 bits hold the end
				// date in the same layout.
				DailyDate startDate = new DailyDate(
						rightShiftAndMaskBits(restoreDates, 48, 16),
						rightShiftAndMaskBits(restoreDates, 40, 8) - 1,
						rightShiftAndMaskBits(restoreDates, 32, 8));

				DailyDate endDate = new DailyDate(
						rightShiftAndMaskBits(restoreDates, 16, 16),
						rightShiftAndMaskBits(restoreDates, 8, 8) - 1, // JAVA months are 0-11
						rightShiftAndMaskBits(restoreDates, 0, 8));

				// Don't restore anything before the minimum start date
				if (minStartDate != null && startDate.compareTo(minStartDate) < 0)
				{
					startDate = minStartDate;
				}

				DailyChallengeArchive.instance().restoreLostArchives(startDate, endDate);
			}
		}
	}

	// Extract the specified bits of the long starting at position rightShiftBy
	private static int rightShiftAndMaskBits(long value, int rightShiftBy, int numBitsToMask)
	{
		// Shifting -1L left leaves zeros in the low bits, and inverting keeps just those. For 8
		// bits this gives 0xFF, and for 16 bits 0xFFFF. The mask also strips any sign bits that
		// the arithmetic shift copies in.
		long bitMask = ~(-1L << numBitsToMask);
		return (int)((value >> rightShiftBy) & bitMask);
	}

	public void restoreLostArchives(DailyDate start, DailyDate end)
	{
		// An empty or reversed range is ignored with no save.
		if (start.compareTo(end) <= 0)
		{
			// Run first so overSpan below is measured from a latest date at least as late as end.
			// It may also create month archives and save on its own.
			updateLatestSeenDate(end);
			// Every day in the range counts as won on its first available day
			DailyDate iterDate = start;
			while (iterDate.compareTo(end) <= 0)
			{
				// With latest seen on day N, a date 214 days earlier gives overSpan 214, which
				// exceeds 213, so only the month counts rise.
				int overSpan = latestDateSeen.getDaysSince(iterDate);
				if (overSpan > MAX_ARCHIVES - 1)
				{
					// Too old to keep a day archive, only the month's win counts are updated
					incrementWinCountsForMonthArchive(iterDate);
				}
				else
				{
					DayArchive da = getDayArchive(iterDate);
					if (da == null)
					{
						da = new DayArchive(iterDate);
						dayArchives.add(da);
					}
					// Month counts rise only for days not already won, so restoring a range twice
					// does not double-count the newer days.
					if (!da.won)
					{
						incrementWinCountsForMonthArchive(iterDate);
					}
					da.won = true;
					da.wonOnFirstDayAvailable = true;
				}
				iterDate = iterDate.getIncrementedDay();
			}
			// iterDate is now the day after end. This adds any missing month archives from its
			// month up to, but not including, the latest seen month.
			while (iterDate.compareToIgnoreDay(getLatestDateSeen()) < 0)
			{
				if (getMonthArchive(iterDate) == null)
				{
					monthArchives.add(new MonthArchive(iterDate.year, iterDate.month));
				}
				iterDate = iterDate.getIncrementedMonth();
			}
			// incrementWinCountsForMonthArchive and the loop above may append older months out of
			// order, and getFirstAvailableDay relies on index 0 being the earliest month.
			Collections.sort(monthArchives);
			trimArchives();
			save();
		}
	}

	private void incrementWinCountsForMonthArchive(DailyDate dateForWin)
	{
		MonthArchive ma = getMonthArchive(dateForWin);
		if (ma == null)
		{
			ma = new MonthArchive(dateForWin.year, dateForWin.month);
			monthArchives.add(ma);
		}
		int numDays = Shared.getNumDaysInMonth(dateForWin.year, dateForWin.month);
		// Both counts are capped at the month length, so a 30-day month already at 30 stays at 30.
		ma.daysCompleted = Math.min(numDays, ma.daysCompleted + 1);
		ma.daysCompletedSameDay = Math.min(numDays, ma.daysCompletedSameDay + 1);
	}

	/**
	 * Removes the oldest day each pass until 214 remain. When the list is non-empty the index is
	 * never -1, so every pass removes one entry.
	 */
	private void trimArchives()
	{
		// Keep at most MAX_ARCHIVES day archives, older days are covered by the month archives
		while (dayArchives.size() > MAX_ARCHIVES)
		{
			// Get oldest day archive and kill it
			int oldestDayArchiveIndex = getOldestDayArchiveIndex();
			if (oldestDayArchiveIndex >= 0)
			{
				dayArchives.remove(oldestDayArchiveIndex);
			}
		}
	}

	public DayArchive getOldestDayArchive()
	{
		int index = getOldestDayArchiveIndex();
		return (index >= 0 ? dayArchives.get(index) : null);
	}

	public DayArchive getNewestDayArchive()
	{
		int index = getNewestDayArchiveIndex();
		return (index >= 0 ? dayArchives.get(index) : null);
	}

	private int getOldestDayArchiveIndex()
	{
		return getOldestOrNewestDayArchiveIndex(true);
	}

	private int getNewestDayArchiveIndex()
	{
		return getOldestOrNewestDayArchiveIndex(false);
	}

	/**
	 * A single linear scan that returns -1 for an empty list. When dates tie, the first index
	 * found is kept.
	 */
	private int getOldestOrNewestDayArchiveIndex(boolean findOldest)
	{
		int oldestIndex = -1;
		DailyDate oldestDate = null;
		for (int i = 0 ; i < dayArchives.size() ; i++)
		{
			int rc = dayArchives.get(i).date.compareTo(oldestDate);
			// The null check picks the first entry. After that, only a strictly older date, or a
			// strictly newer one when findOldest is false, replaces the one kept.
			if (oldestDate == null ||
					(findOldest == true && rc < 0) ||
					(findOldest == false && rc > 0))
			{
				// First entry, or an older (newer) daily than the one kept so far
				
				oldestIndex = i;
				oldestDate = dayArchives.get(i).date;
			}
		}

		return oldestIndex;
	}

	/**
	 * Returns day 1 of the earliest month archive, or null while there are no month archives.
	 */
	public DailyDate getFirstAvailableDay()
	{
		DailyDate future = null;

		if (monthArchives.size() > 0)
		{
			MonthArchive monthArchive = monthArchives.get(0);
			future= new DailyDate(
					monthArchive.year,
					monthArchive.month,
					1);
		}

		return future;
	}

	public DayArchive[] getDayArchivesForMonth(DailyDate date)
	{
		// Indexed by day minus one, so day 1 lands at index 0. Days with no archive stay null.
		DayArchive[] monthsDailyArchives = new DayArchive[32];

		Iterator<DayArchive> iter = dayArchives.iterator();
		while (iter.hasNext())
		{
			DayArchive dayArchive = iter.next();
			if (dayArchive.date.month == date.month &&
				dayArchive.date.year == date.year)
			{
				monthsDailyArchives[dayArchive.date.day - 1] = dayArchive;
			}
		}
		return monthsDailyArchives;
	}

	/**
	 * A linear scan comparing year, month and day. It returns the first match or null.
	 */
	public DayArchive getDayArchive(DailyDate date)
	{
		DayArchive dayArchive;

		Iterator<DayArchive> iter = dayArchives.iterator();
		while (iter.hasNext())
		{
			dayArchive = iter.next();
			if (dayArchive.date.isSameDay(date))
			{
				return dayArchive;
			}
		}
		return null;
	}

	public void addDayArchive(DayArchive day)
	{
		// Rejects archives without a date and duplicate dates, logging instead of throwing.
		if (day.date == null)
		{
			Log.i("DailyChallengeArchive", "addDayArchive() Error : day to add does not have a date");
		}
		else if (getDayArchive(day.date) != null)
		{
			Log.i("DailyChallengeArchive", "addDayArchive() Error : day to add already exists, shouldn't happen");
		}
		else
		{
			dayArchives.add(day);
			// Trimming runs after the add, so if the new day is older than all 214 kept days, it
			// is the one removed.
			trimArchives();
		}
	}

	private void onArchiveWonFirstTime(DayArchive day)
	{
		// The month archive must already exist, normally through createMonthArchivesIfNeeded. If
		// it does not, the win is logged and not counted.
		MonthArchive monthArchive = getMonthArchive(day.date.year, day.date.month);
		if (monthArchive == null)
		{
			Log.i("DailyChallengeArchive", "onArchiveWon() getMonthArchive returned null, shouldn't happen");
		}
		else
		{
			monthArchive.daysCompleted++;
			// Only wins on the first day available raise daysCompletedSameDay and the streak.
			if (day.wonOnFirstDayAvailable)
			{
				monthArchive.daysCompletedSameDay++;
				incrementStreak();
			}
		}
	}

	private void incrementStreak()
	{
		currStreak++;
		if (longestStreak < currStreak)
		{
			longestStreak = currStreak;
		}
	}

    public void recordDayLost(DailyDate date, int gameType)
    {
        recordDayWonOrLost(date, false, 0, 0, 0, gameType);
    }

    public boolean recordDayWon(DailyDate date, int score, int time, int moves, int gameType)
    {
        return recordDayWonOrLost(date, true, score, time, moves, gameType);
    }

    /**
     * Returns true only the first time a date is won. Later wins keep the first score, time and
     * moves, but every call adds a play of gameType and saves. gameType must be below
     * SFLApp.getNumDailyGameTypes().
     */
    private boolean recordDayWonOrLost(DailyDate date, boolean won, int score, int time, int moves, int gameType)
    {
        boolean firstWin = false;
        boolean archiveExisted = false;
        DayArchive archive = getDayArchive(date);
        if (archive != null)
        {
            archiveExisted = true;
        }

        if (!archiveExisted)
        {
            archive = new DayArchive(date);
        }
        if (won && (!archiveExisted || !archive.won))
        {
            archive.score = score;
            archive.time = time;
            archive.moves = moves;
            archive.won = true;
            // Counts as a first-day win if the date matches either the latest seen date or the
            // server's current day.
            archive.wonOnFirstDayAvailable = date.isSameDay(getLatestDateSeen()) || date.isSameDay(new DailyDate(DailyCalendar.getServerTime()));
            firstWin = true;
        }
        archive.playedGameType[gameType]++;
        if (!archiveExisted)
        {
            // The archive must be in the list before onArchiveWonFirstTime runs, and addDayArchive
            // may trim it away at once if it is the oldest.
            addDayArchive(archive);
        }
        if (firstWin)
        {
            onArchiveWonFirstTime(archive);
        }
        save();

        return firstWin;
    }

	public MonthArchive getMonthArchive(DailyDate dateInMonth)
	{
		return getMonthArchive(dateInMonth.year, dateInMonth.month);
	}

	public MonthArchive getMonthArchive(int year, int month)
	{
		Iterator<MonthArchive> iter = monthArchives.iterator();
		MonthArchive monthArchive;
		while (iter.hasNext())
		{
			monthArchive = iter.next();
			if (monthArchive.isSameMonth(year, month))
			{
				return monthArchive;
			}
		}		
		return null;
	}

	public List<MonthArchive> getAllMonthArchives()
	{
		// Returns the live list, so callers' changes affect the archive and later saves.
		return monthArchives;
	}

	public DailyDate getLatestDateSeen()
	{
		// Returns a copy so callers cannot move the stored date. It assumes latestDateSeen is not
		// null.
		return new DailyDate(latestDateSeen);
	}

	public void updateLatestSeenDate(DailyDate newDate)
	{
		// Only moves forward. An equal or earlier date changes nothing and does not save.
		if (latestDateSeen == null || newDate.compareTo(latestDateSeen) > 0)
		{
			latestDateSeen = new DailyDate(newDate);

			DailyDate lastDay = latestDateSeen.getDecrementedDay();
			DayArchive lastDayArchive = getDayArchive(lastDay);
			// The streak survives only if the day before the new latest date was won. Moving to
			// day 10 with day 9 unwon resets it to 0, and jumping several days ahead also resets
			// it unless the previous day was won.
			if (lastDayArchive == null || !lastDayArchive.won)
			{
				currStreak = 0;
			}
			createMonthArchivesIfNeeded();
			save();
		}
	}

	/**
	 * Appends one archive for each month from the month after the last archive, or from
	 * latestDateSeen's month when there are none, through latestDateSeen's month. With archives up
	 * to month 2 and latest seen in month 4, it adds months 3 and 4.
	 */
	private void createMonthArchivesIfNeeded()
	{
		// The first available day will usually be set.  However, when there are no month archives yet,
		// the latest seen date is used as the first available day.
		DailyDate firstAvailableDay = getFirstAvailableDay();
        if (firstAvailableDay == null)
		{
			firstAvailableDay = latestDateSeen;
		}

		// Used only when the list is empty. In that case it equals latestDateSeen, so exactly one
		// month is created.
		DailyDate newMonthNeeded = new DailyDate(firstAvailableDay);

		if (monthArchives.size() > 0)
		{
			// Start with the month after the latest month archive
			MonthArchive lastMonthArchive = monthArchives.get(monthArchives.size() - 1);
			if (lastMonthArchive != null)
			{
				newMonthNeeded = new DailyDate(lastMonthArchive.year, lastMonthArchive.month, 1);
				newMonthNeeded = newMonthNeeded.getIncrementedMonth();
			}
		}

		while (newMonthNeeded.compareToIgnoreDay(latestDateSeen) <= 0)
		{
			MonthArchive newMonthArchive = new MonthArchive(newMonthNeeded.year, newMonthNeeded.month);
			monthArchives.add(newMonthArchive);
			newMonthNeeded = newMonthNeeded.getIncrementedMonth();
			Log.i("DailyChallengeArchive", "new month archive created : " + newMonthArchive.toString());
		}
	}

	/**
	 * Sums daysCompleted over month archives, so wins older than the retained day archives still
	 * count.
	 */
	public int getNumDaysWonTotal()
	{
		int totalDaysCompleted = 0;

		Iterator<MonthArchive> iter = monthArchives.iterator();
		MonthArchive monthArchive;
		while (iter.hasNext())
		{
			monthArchive = iter.next();
			totalDaysCompleted += monthArchive.daysCompleted;
		}
		return totalDaysCompleted; 
	}

	public int getNumDaysWonInMonth(DailyDate dateToFindMonth)
	{
		MonthArchive monthArchive = getMonthArchive(dateToFindMonth.year, dateToFindMonth.month);
		if (monthArchive != null)
		{
			return monthArchive.daysCompleted;
		}
		return 0;
	}

	public boolean isMonthAvailable(int year, int month)
	{
		return isMonthAvailable(new DailyDate(year, month, 1));
	}

	/**
	 * The latest seen month is always available. The month before it is available only if the
	 * earliest month archive starts at or before it. Any older month is unavailable.
	 */
	public boolean isMonthAvailable(DailyDate monthToLookupInfoFor)
	{
		boolean available = false;

		DailyDate latestSeenDate = getLatestDateSeen();
		if (monthToLookupInfoFor.isSameMonth(latestSeenDate))
		{
			// Rules for current month : Always available to play
			available = true;
		}
		else
		{
			// Rules for prior months : Only available if last month
			DailyDate lastMonthDate = latestSeenDate.getDecrementedMonth();
			DailyDate earliestDailyDate = getFirstAvailableDay();
			if (monthToLookupInfoFor.isSameMonth(lastMonthDate) &&
				earliestDailyDate != null &&
				earliestDailyDate.compareToIgnoreDay(lastMonthDate) <= 0)
			{
				available = true;
			}
		}

		return available;
	}

	public int getNumTrophiesTotal()
	{
		int trophies = 0;

		Iterator<MonthArchive> iter = monthArchives.iterator();
		MonthArchive monthArchive;
		while (iter.hasNext())
		{
			monthArchive = iter.next();
			// A month earns a trophy once at least 10 of its days are completed.
			if (monthArchive.daysCompleted >= 10)
			{
				trophies++;
			}
		}

		return trophies;
	}

    public boolean hasDateBeenPlayed(DailyDate dateToCheck, int gameType)
    {
        boolean played = false;

        DayArchive da = getDayArchive(dateToCheck);
        // The result is false when the date has no archive, and gameType must be a valid index
        // into playedGameType.
        played = da != null && (da.playedGameType[gameType] > 0);

        return played;
    }

	@Override
	public String toString()
	{
		String result = "";

		try
		{
			StringBuilder builder = new StringBuilder();
			builder.append("Daily Challenge Archive :");
			builder.append("\nLast date known : " + latestDateSeen);
			builder.append("\nCurrent streak : " + currStreak);
			builder.append("\nLongest streak : " + longestStreak + "\n");

			// Sorts the day archives in place
			Collections.sort(dayArchives);
			if (dayArchives.size() < 20)
			{
				for (DayArchive dayArchive : dayArchives)
				{
					builder.append(dayArchive.toString());
				}
			}
			else
			{
				builder.append("\nNumber of day archives : " + dayArchives.size() + "\n");
			}

			for (MonthArchive monthArchive : monthArchives)
			{
				builder.append(monthArchive.toString());
			}

			result = builder.toString();
		}
		catch (Throwable t)
		{
		}

		return result;
	}

    public static class DayArchive implements Serializable, Comparable<DayArchive>
    {
        private static final long serialVersionUID = 1L;

        public DailyDate date = null;
        public boolean wonOnFirstDayAvailable = false;
        public boolean won = false;
        public int moves = 0;
        public int time = 0;
        public int score = 0;

        // Serialized manually, one int per daily game type
        public int[] playedGameType = new int[SFLApp.getNumDailyGameTypes()];

        public DayArchive()
        {
            for (int i = 0 ; i < playedGameType.length ; i++)
            {
                playedGameType[i] = 0;
            }
        }

        public DayArchive(DailyDate dailyDate)
        {
            this();
            date = new DailyDate(dailyDate);
        }

        /**
         * Writes date, won, wonOnFirstDayAvailable, score, time, moves, then one int per game
         * type. readObject reads them back in exactly this order.
         */
        private void writeObject(ObjectOutputStream out)
            throws IOException
        {
            // Write the fields one by one
            out.writeObject(date);
            out.writeBoolean(won);
            out.writeBoolean(wonOnFirstDayAvailable);
            out.writeInt(score);
            out.writeInt(time);
            out.writeInt(moves);
            for (int i = 0 ; i < playedGameType.length ; i++)
            {
                out.writeInt(playedGameType[i]);
            }
        }

        private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException
        {
            date = (DailyDate) in.readObject();
            won = in.readBoolean();
            wonOnFirstDayAvailable = in.readBoolean();
            score = in.readInt();
            time = in.readInt();
            moves = in.readInt();
            // The array is sized from the current game type count, not from the stream, so the
            // file must have been written with the same count or later fields misread.
            playedGameType = new int[SFLApp.getNumDailyGameTypes()];
            for (int i = 0 ; i < playedGameType.length ; i++)
            {
                playedGameType[i] = in.readInt();
            }
        }

        public int compareTo(DayArchive dayArchive)
        {
            // Orders by date only, and this is what the sort in toString uses.
            return date.compareTo(dayArchive.date);
        }

        public String toString()
        {
            String arch = String.format("Day %d-%d-%d : won=%b, wonOnFirstDay=%b, score=%d, time=%d, moves=%d",
                    date.month + 1, date.day, date.year, won, wonOnFirstDayAvailable, score, time, moves);

            for (int i = 0 ; i < playedGameType.length ; i++)
            {
                arch += String.format(",type[%d]=%d", i, playedGameType[i]);
            }

            arch += "\n";

            return arch;
        }
    }

    public static class MonthArchive implements Serializable, Comparable<MonthArchive>
    {
        public static final long serialVersionUID = 1L;

        public int year;
        public int month;
        public int daysCompleted;
        public int daysCompletedSameDay;

        public MonthArchive(int year, int month)
        {
            this.year = year;
            this.month = month;
            this.daysCompleted = 0;
            this.daysCompletedSameDay = 0;
        }

        /**
         * Writes month before year, and readObject must read them in that same order.
         */
        private void writeObject(ObjectOutputStream out)
            throws IOException
        {
            // Forcing write of 4 ints, so just do one by one
            out.writeInt(month);
            out.writeInt(year);
            out.writeInt(daysCompleted);
            out.writeInt(daysCompletedSameDay);
        }

        private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException
        {
            month = in.readInt();
            year = in.readInt();
            daysCompleted = in.readInt();
            daysCompletedSameDay = in.readInt();
        }

        public int compareTo(MonthArchive monthArchive)
        {
            // A weight of 13 per year exceeds any month value from 0 to 11. For example, year 1
            // month 11 gives 24 and year 2 month 0 gives 26, so the later month sorts after.
            int month1  = year * 13 + month;
            int month2 = monthArchive.year * 13 + monthArchive.month;

            return (month1 - month2);
        }

        public boolean isSameMonth(int year, int month)
        {
            return (this.year == year && this.month == month);
        }

        public String toString()
        {
            String archive = String.format("Month %d-%d : daysCompleted=%d, daysCompletedSameDay=%d\n", month, year, daysCompleted, daysCompletedSameDay);
            return archive;
        }
    }

    public static class DailyDate implements Serializable, Comparable<DailyDate>
    {
        public static final long serialVersionUID = 1L;
        public int day;
        public int month;
        /**
         * Month is zero-based, as in Calendar, so 0 is January and 11 is December.
         */
        public int year;

        /**
         * Uses the device clock, through Shared.getCalendarFromDate.
         */
        public DailyDate()
        {
            set(new Date());
        }

        public DailyDate(int year, int month, int day)
        {
            set(year, month, day);
        }

        public DailyDate(Date date)
        {
            set(date);
        }

        public DailyDate(DailyDate dailyDate)
        {
            set(dailyDate);
        }

        public static DailyDate today()
        {
            return new DailyDate();
        }

        public void set(int year, int month, int day)
        {
            this.day = day;
            this.month = month;
            this.year = year;
        }

        public void set(Date date)
        {
            Calendar c = Shared.getCalendarFromDate(date);
            this.day = c.get(Calendar.DAY_OF_MONTH);
            this.month = c.get(Calendar.MONTH);
            this.year = c.get(Calendar.YEAR);
        }

        public void set(DailyDate dailyDate)
        {
            // A null source leaves the fields unchanged, so new DailyDate(null) keeps them at 0.
            if (dailyDate != null)
            {
                set(dailyDate.year, dailyDate.month, dailyDate.day);
            }
        }

        private void writeObject(ObjectOutputStream out)
            throws IOException
        {
            // Forcing write of 3 ints, so just do one by one
            out.writeInt(day);
            out.writeInt(month);
            out.writeInt(year);
        }

        private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException
        {
            day = in.readInt();
            month = in.readInt();
            year = in.readInt();
        }

        public int compareTo(DailyDate dailyDate)
        {
            int date1 = -1;
            int date2 = -1;

            // A null argument makes this date sort after it, which lets the oldest and newest
            // scans start from null.
            if (dailyDate == null)
            {
                return 1;
            }
            else
            {
                // A month weighs 35, more than any day difference of up to 30. A year weighs 500,
                // more than the largest month and day part, which is 11 × 35 + 31 = 416. So the
                // sign of the difference orders dates correctly.
                date1 = year * 500 + month * 35 + day; // Nice big month and day multipliers to make sure we can range a lot without collision
                date2 = dailyDate.year * 500 + dailyDate.month * 35 + dailyDate.day; // Nice big month and day multipliers to make sure we can range a lot without collision
                return (date1 - date2);
            }
        }

        public int compareToIgnoreDay(DailyDate dailyDate)
        {
            int date1 = -1;
            int date2 = -1;

            if (dailyDate == null)
            {
                return 1;
            }
            else
            {
                // Drops the day, so any two dates in the same month compare as 0.
                date1 = year * 500 + month * 35; // Nice big month multiplier to make sure we can range a lot without collision
                date2 = dailyDate.year * 500 + dailyDate.month * 35; // Nice big month multiplier to make sure we can range a lot without collision
                return (date1 - date2);
            }
        }

        public boolean isSameDay(DailyDate dailyDate)
        {
            return (compareTo(dailyDate) == 0);
        }

        public boolean isSameMonth(DailyDate dailyDate)
        {
            return (dailyDate != null && this.year == dailyDate.year && this.month == dailyDate.month);
        }

        public DailyDate getDecrementedDay()
        {
            DailyDate newDate = new DailyDate(this);
            newDate.day--;
            // Crossing below day 1 moves to the last day of the previous month, so day 1 of month
            // 2 becomes day 31 of month 1 when month 1 has 31 days.
            if (newDate.day < 1)
            {
                newDate = newDate.getDecrementedMonth();
                newDate.day = Shared.getNumDaysInMonth(newDate.year, newDate.month);
            }
            return newDate;
        }

        public DailyDate getIncrementedDay()
        {
            DailyDate newDate = new DailyDate(this);
            newDate.day++;
            // Going past the month length moves to day 1 of the next month, with the year rolled
            // over by getIncrementedMonth.
            if (newDate.day > Shared.getNumDaysInMonth(newDate.year, newDate.month))
            {
                newDate = newDate.getIncrementedMonth();
                newDate.day = 1;
            }
            return newDate;
        }

        public DailyDate getDecrementedMonth()
        {
            DailyDate newDate = new DailyDate(this);
            newDate.month--;
            // Month 0 wraps to month 11 of the previous year. The day is kept even if the new
            // month is shorter.
            if (newDate.month < 0)
            {
                newDate.month = 11;
                newDate.year--;
            }
            return newDate;
        }

        public DailyDate getIncrementedMonth()
        {
            DailyDate newDate = new DailyDate(this);
            newDate.month++;
            if (newDate.month > 11)
            {
                newDate.month = 0;
                newDate.year++;
            }
            return newDate;
        }

        public int getDaysSince(DailyDate earlierDate)
        {
            long earlyTime = earlierDate.toDate().getTime();
            long laterTime = this.toDate().getTime();

            // Each time is floored to whole 86,400,000 ms days since the epoch before subtracting,
            // so the result counts day boundaries crossed rather than elapsed time.
            return (int)((laterTime / (1000 * 60 * 60 * 24)) - (earlyTime / (1000 * 60 * 60 * 24)));
        }

        public Calendar toCalendar()
        {
            return Shared.getCalendarFromDate(year, month, day);
        }

        public Date toDate()
        {
            Calendar cal = toCalendar();
            return cal.getTime();
        }

        public String toParsableString()
        {
            // Keeps the zero-based month, and parseFromString reads the same space-separated year,
            // month, day order back.
            return String.format("%d %d %d", year, month, day);
        }

        public static DailyDate parseFromString(String parsableString)
        {
            DailyDate date = null;

            try
            {
                if (parsableString != null)
                {
                    String[] parsed = parsableString.split(" ");
                    int year = Integer.parseInt(parsed[0]);
                    int month = Integer.parseInt(parsed[1]);
                    int day = Integer.parseInt(parsed[2]);
                    // Returns null for null input. Fewer than three parts or a non-number is
                    // caught and logged, and also gives null.
                    date = new DailyDate(year, month, day);
                }
            }
            catch (Throwable t)
            {
                Log.i("DailyChallengeArchive", "parseFromString()", t);
            }

            return date;
        }

        public String toServerParsableString()
        {
            // Converts to a one-based month with zero padding, giving year-MM-DD, for example
            // month 0 day 5 becomes -01-05.
            return String.format("%04d-%02d-%02d", year, (month + 1), day);
        }

        public String toUserFriendlyString()
        {
            String asString;

            try
            {
                Date date = this.toDate();

                DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

                asString = dateFormat.format(date);
            }
            catch (Throwable t)
            {
                // Falls back to the month/day/two-digit-year form if formatting throws.
                asString = this.toString();
            }

            return asString;
        }

        public String toString()
        {
            // Prints a one-based month and subtracts 2000 from the year.
            return String.format("%d/%d/%d", month + 1, day, year - 2000);
        }
    }
}
