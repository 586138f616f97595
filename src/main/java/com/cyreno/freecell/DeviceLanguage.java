/*
 * Static checks on the default Locale. Every check except display runs inside a try, and if
 * anything throws it falls back to a fixed answer: false for the language checks and true for
 * allow.
 */
package com.cyreno.freecell;

import android.util.Log;

import java.util.Locale;

public class DeviceLanguage {

	public static boolean isEnglish()
	{
		boolean value = false;
		
		try
		{
			// Compares the display name, not the language code, so it matches only when the name
			// comes out as "English".
			value = (Locale.getDefault().getDisplayLanguage().equals("English"));
		}
		catch (Throwable e)
		{
		}
		return value;
	}
	
	public static boolean isFrench() {
		boolean value = false;
		
		try {
			value = (Locale.getDefault().getLanguage().equals(Locale.FRENCH.getLanguage()));
		} catch (Throwable e) {
			// do nothing
		}
		return value;		
	}
	
	public static boolean isKorean() {
		boolean value = false;
		
		try {
			value = (Locale.getDefault().getLanguage().equals(Locale.KOREAN.getLanguage()));
		} catch (Throwable e) {
			// do nothing
		}
		return value;		
	}
	
	public static boolean isJapanese() {
		boolean value = false;
		
		try {
			value = (Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage()));
		} catch (Throwable e) {
			// do nothing
		}
		return value;		
	}
	
	public static boolean isSpanish() {
		boolean value = false;
		
		try {
			// Compares against the ISO code "es" directly instead of a Locale constant.
			value = (Locale.getDefault().getLanguage().equals("es"));
		} catch (Throwable e) {
			// do nothing
		}
		return value;		
	}
	
	public static boolean allow()
	{
		boolean value = true;
		
		try
		{
			Locale curLocale = Locale.getDefault();
			String identifier = curLocale.getCountry();
			String name = curLocale.getISO3Country();
			// Returns false when either the two-letter or the three-letter country code names
			// China; if getISO3Country throws, value stays true.
			if (name.equalsIgnoreCase("CHN") || identifier.equalsIgnoreCase("CN"))
				value = false;
		}
		catch (Throwable e)
		{
		}
			
		return value;
	}

	public static void display()
	{
		// Not wrapped in a try, so any exception reaches the caller.
		String value = Locale.getDefault().getLanguage();
		Log.i("Solitaire", "language=" + value);
	}
}
