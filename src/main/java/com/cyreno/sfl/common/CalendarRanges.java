/*
 * Holds a start and an end date and tests whether a given date, or the date captured when the
 * class loads, lies between them, both ends included. A start that compares after its end is read
 * as a range that wraps past the year boundary.
 */
package com.cyreno.sfl.common;

import com.cyreno.sfl.dailychallenge.DailyChallengeArchive;

public class CalendarRanges
{
	/**
	 * Set once at class initialization, so TODAY and the preset ranges built from its year keep
	 * that value for the rest of the process.
	 */
	public static final DailyChallengeArchive.DailyDate TODAY = DailyChallengeArchive.DailyDate.today();

	public static final CalendarRanges HALLOWEEN = new CalendarRanges(new DailyChallengeArchive.DailyDate(TODAY.year,9,1), new DailyChallengeArchive.DailyDate(TODAY.year,9,31));

	public static final CalendarRanges WINTER = new CalendarRanges(new DailyChallengeArchive.DailyDate(TODAY.year,11,1), new DailyChallengeArchive.DailyDate(TODAY.year,0,10));

	public static final CalendarRanges VALENTINES = new CalendarRanges(new DailyChallengeArchive.DailyDate(TODAY.year,1,1), new DailyChallengeArchive.DailyDate(TODAY.year,1,14));

	DailyChallengeArchive.DailyDate startDate;
	DailyChallengeArchive.DailyDate endDate;

	public CalendarRanges(DailyChallengeArchive.DailyDate start, DailyChallengeArchive.DailyDate end) {
		startDate = start;
		endDate = end;
	}

	public boolean isDateInRange(DailyChallengeArchive.DailyDate date) {
		boolean inRange = true;

		// Ordinary range: a date inside is one that is neither before the start nor after the end.
		if (startDate.compareTo(endDate) <= 0) {
			if (date.compareTo(startDate) < 0 || date.compareTo(endDate) > 0) {
				inRange = false;
			}
		} else {
			// Spans across new year - if date is after endDate and before startDate return false
			inRange = date.compareTo(endDate) <= 0 || date.compareTo(startDate) >= 0;
		}

		return inRange;
	}

	public boolean isTodayInRange() {
		return isDateInRange(TODAY);
	}

	public DailyChallengeArchive.DailyDate getStartDate() {
		return startDate;
	}

	public DailyChallengeArchive.DailyDate getEndDate() {
		return endDate;
	}

	/**
	 * Gives the year in which the current occurrence of the range began. For a wrapping range, a
	 * TODAY that compares before the start lies in the tail end of last year's range, so year
	 * minus one is returned.
	 */
	public int getSharedPreferencesYearValue() {
		if (startDate.compareTo(endDate) <= 0) {
			return TODAY.year;
		} else {
			return TODAY.compareTo(startDate) >= 0 ? TODAY.year : TODAY.year - 1;
		}
	}
}
