package com.cyreno.freecell;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Static helpers for interpolation, dates, layout and resources.
 */
public class Shared {
	 /**
     * Linear interpolation between two int values.
     * @param start     The start value.
     * @param end       The end value.
     * @param fraction  The fraction from the start to the end.
     * @return The interpolated int value.
     */
    public static int lerp(int start, int end, float fraction)
    {
        // Rounded, so lerp(0, 10, 0.25) gives 3.
        return Math.round(start + (end - start) * fraction);
    }
    
    /**
     * Blends each ARGB channel separately; t 0.5 between opaque black and opaque white gives 128
     * in each of R, G and B.
     */
    public static int colorLerp(int colorA, int colorB, float t) 
    {
		int alpha = lerp(Color.alpha(colorA), Color.alpha(colorB), t);
		int red = lerp(Color.red(colorA), Color.red(colorB), t);
		int green = lerp(Color.green(colorA), Color.green(colorB), t);
		int blue = lerp(Color.blue(colorA), Color.blue(colorB), t);

		return Color.argb(alpha, red, green, blue);
	}
    
    /**
	 * Gets the util.Calendar day of weeks
	 * @return an array of weekday names, starting with the locale's "first day of the week" specified by the system
	 */
	public static String[] getWeekdayNames(boolean getAbbreviated) {
		String[] weekDayNames;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(getAbbreviated ? "EEE" : "EEEE");
			weekDayNames = new String[7];
			
			int firstDayOfWeek = sdf.getCalendar().getFirstDayOfWeek();
			for (int i = 0; i < weekDayNames.length; i++) {
				// Calendar day constants run from 1 to 7; going past 7 leans on lenient Calendar
				// rollover to wrap back to the start of the week.
				sdf.getCalendar().set(Calendar.DAY_OF_WEEK, firstDayOfWeek++);
				weekDayNames[i] = sdf.format(sdf.getCalendar().getTime());
			}
			
		} catch (Throwable t) {
			// just give the default values
			weekDayNames = new String[]{"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
		}
		
		return weekDayNames;
	}
	
	/**
	 * @param monthNum the index month (January = 0) to return the String value for
	 * @param getAbbreviated returns "Jun" instead of "June"
	 * @return the corresponding month name for the given month number
	 */
	public static String getMonthName(int monthNum, boolean getAbbreviated) {
		String monthName;
		
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(getAbbreviated ? "MMM" : "MMMM");
			// Year 0 is used only to format the month name.
			monthName = sdf.format(getCalendarFromDate(0, monthNum, 1).getTime());
		
		} catch (Throwable t) {
			// just give the default values
			String[] monthNames = new String[] { "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December" };
			// The fallback throws for monthNum outside 0 to 11.
			monthName = monthNames[monthNum];
			
			// abbreviate
			if (getAbbreviated) {
				monthName = monthName.substring(0, 3); // only grab first three chars
			}
		}
		
		return monthName;
	}
	
	public static Calendar getCalendarFromDate(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}
	
	/**
	 * 
	 * @param year
	 * @param month The month to use for this Calendar... 0-indexed (January = 0)
	 * @param day numner is 1-indexed (1...31)
	 * @return a Calendar instance of the given arguments
	 */
	public static Calendar getCalendarFromDate(int year, int month, int day) {
		Calendar cal = Calendar.getInstance();
		// clear() drops the current time fields, so the result is midnight of the date given.
		cal.clear();
		cal.set(year, month, day);
		return cal;
	}
	
	/**
	 * @param month 0-indexed month (January = 0)
	 * @return the number of days for the given month, specific to year param
	 */
	public static int getNumDaysInMonth(int year, int month) {
		Calendar calendar = getCalendarFromDate(year, month, 1);
		
		return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}
	
	public static int getFirstDayOfWeek() {
		return Calendar.getInstance().getFirstDayOfWeek();
	}
	
	public static int getFirstDayOfWeekOfMonth(int year, int month) {
		Calendar calendar = getCalendarFromDate(year, month, 1);
		return calendar.get(Calendar.DAY_OF_WEEK);
	}
	
	/**
	 * @param hourOfDay 0-23 hour of the day
	 * @param minute of the hour
	 * @return the time of day, which is formatted with respect to the system's locale if possible or with a plain
	 * fallback format if an exception occurs. Example: "12:23 PM"
	 */
	public static String getTimeOfDayString(int hourOfDay, int minute) {
		String timeOfDayString;
			
		try {
			DateFormat format = new SimpleDateFormat("h:mm a");
			// Only the hour and minute are formatted; the date is a fixed placeholder.
			timeOfDayString = format.format(new GregorianCalendar(2000, 1, 1, hourOfDay, minute).getTime());
			
		} catch (Throwable t) {
			timeOfDayString = String.format("%d:%02d", hourOfDay, minute);
		}
		
		return timeOfDayString;
	}
	
	/**
	 * @param hourOfDay the 0-23 hour of the day for tomorrow
	 * @param minute the 0-59 minute of the hour for tomorrow
	 * @return the time in milliseconds at the given hour and minute tomorrow
	 */
	public static long getMillisAtTimeTomorrow(int hourOfDay, int minute)
	{
		// On failure this returns one day in ms, not an absolute timestamp as the success path
		// does.
		long millis = DateUtils.DAY_IN_MILLIS; // just set to 1 day by default
		
		try {
			Calendar calendar = Calendar.getInstance();
			
	        calendar.add(Calendar.DAY_OF_MONTH, 1); // add 1 day
	       
	        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
	        calendar.set(Calendar.MINUTE, minute);
	        calendar.set(Calendar.SECOND, 0);
	        calendar.set(Calendar.MILLISECOND, 0);
	        
	        millis = calendar.getTimeInMillis();
		} catch (Throwable t) {
		}
		
		return millis;
	}
	
	public static void insetRectByPercent(Rect rect, float percent)
	{
		// Percent is the total shrink across both sides; 0.2 on a 100 px width trims 10 px from
		// each side.
		int dx = (int) (rect.width() * percent / 2.0f);
		int dy = (int) (rect.height() * percent / 2.0f);
		
		rect.left += dx;
		rect.right -= dx;
		rect.top += dy;
		rect.bottom -= dy;
	}
	
	/**
	 * Read contents of InputStream into String (up to given max growth size)
	 * @param inputStream
	 * @param maxAllocationSize - returns null once the contents reach this size
	 * @return
	 */
	public static String inputStreamToString(InputStream inputStream, int maxAllocationSize) {
		try {
			StringBuilder sr = new StringBuilder();
			
			final int size = 1024;
			InputStreamReader reader = new InputStreamReader(inputStream);
			char[] lenbuffer = new char[size];
			
			int len = 0;
			do {
				// The reader decodes with the platform charset, so a multi-byte character split
				// across reads stays whole.
				len = reader.read(lenbuffer, 0, size);
				
				if (len != -1) {
					sr.append(new String(lenbuffer, 0, len));
				}
			}
			
			while (len != -1 && sr.length() < maxAllocationSize);
			
			// Content that reaches maxAllocationSize returns null instead of being truncated.
			if ((sr.length() < maxAllocationSize)) {
				return sr.toString();
			}
			
			else {
				Log.e("inputStreamToString()", "XML Response reached the cut-off size of " + maxAllocationSize);
			}
		}
		
		catch (Throwable t) {
			Log.e("inputStreamToString()", "Exception : " + t.toString());
		}
		
		return null;
	}
	
	/**
	 * Returns an easing interpolator that eases in and out along a cosine curve,
	 * but with a hard cutoff near the end
	 * 
	 * @param pauseAtTime [0.0,1.0] Time at which to 'cancel' animation by
	 *                    returning a 0.0f for all subsequent calls after. 
	 * @return
	 */
	public static Interpolator getEaseInOutAndPauseInterpolator(final float pauseAtTime)
	{
		return new Interpolator() {

			@Override
			public float getInterpolation(float input) {
				float value = 0;
				
				if (input < pauseAtTime)
				{
					// Half a cosine from 0 to 1 over [0, pauseAtTime), e.g. with pause 0.8, input
					// 0.4 gives 0.5; from pauseAtTime on it drops to 0.
					value = (float) (Math.cos((input / pauseAtTime + 1) * Math.PI) / 2.0f) + 0.5f;
				}
				else
				{
					value = 0;
				}
				
				return value;
			}};
	}
	
	/**
	 * Chooses the 'best' resource for a given drawable resource 
	 * and size. DPI not taken into account.
	 * 
	 * @param Context 
	 * @param baseDrawableName the 'base' file name (excluding size)
	 * @param availableDrawableSizes int array of available sizes
	 * that correspond to a "baseDrawableName" + size pattern
	 * @param targetSize the target size to match up
	 *  
	 * @return 
	 */
	public static int getDrawableIDBestForSize(Context context,
			String baseDrawableName, int[] availableDrawableSizes,
			int targetSize) {
		
		int baseSize = getBestSizeForDrawable(availableDrawableSizes, targetSize);
		return getDrawableID(context, baseDrawableName + baseSize);
	}

	public static int getBestSizeForDrawable(int[] availableDrawableSizes,
			int targetSize) {

		// Sizes must be ascending. The last entry is the default for any target above the others,
		// so it is never tested in the loop.
		for (int i = 0; i < availableDrawableSizes.length - 1; i++) {
			if (targetSize <= availableDrawableSizes[i]) {
				return availableDrawableSizes[i];
			}
		}
		
		return availableDrawableSizes[availableDrawableSizes.length-1];
	}

	/**
	 * Get the drawable resource id by name (not Android R id).
	 * 
	 * WARNING! This shouldn't be called often as it breaks the lovely
	 * hierarchy constraints that Android enforces using the R class.
	 * 
	 * @param context
	 * @param drawableName
	 * @return
	 */
	public static int getDrawableID(Context context, String drawableName) {
		int vReturn;

		try {
			// Returns 0 when no resource has that name.
			vReturn = context.getResources().getIdentifier("drawable/"
					+ drawableName, null, context.getPackageName());
		} catch (Throwable t) {
			vReturn = 0; // failed
		}

		return vReturn;
	}
	
	
	/**
	 * Creates a new color with alpha applied. Alpha of 255 would be fully
	 * opaque, 0 fully transparent.
	 * 
	 * Use it like this:
	 * Color.argb(alpha, red, green, blue);
	 * @param color
	 * @param alpha [0,255]
	 * @return
	 */
	public static int getColorWithAlpha(int color, int alpha)
	{
		return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));	
	}
	
	
	public static void setViewMargins(View view, int top, int bottom, int left, int right) {
		
		if (view != null) {
			try {
				ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
				
				// it depends on what the user wants to set (a positive number dictates a change and a #LT 0 means that it stays the same)
				if (top >= 0) {
					marginLayoutParams.topMargin = top;
				}
				if (bottom >= 0) {
					marginLayoutParams.bottomMargin = bottom;
				}
				if (left >= 0) {
					marginLayoutParams.leftMargin = left;
				}
				if (right >= 0) {
					marginLayoutParams.rightMargin = right;
				}
				view.setLayoutParams(marginLayoutParams);
			} catch (Throwable t) {}
		}
	}
}
