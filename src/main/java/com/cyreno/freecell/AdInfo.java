/*
 * Holds ad configuration as static fields: network IDs, most of them replaced by AdControl from
 * remote parameters, and fixed sets of in-house ad targets. The three active arrays start empty
 * and are pointed at one set when parameters arrive. Primary URL, backup URL and image arrays are
 * read at the same index, so each set's arrays must keep equal length.
 */
package com.cyreno.freecell;

public class AdInfo {

	/**
	 * Final, so remote parameters cannot replace it; an empty value keeps Greystripe off.
	 */
	public static final String GreystripeID = "YOUR_GREYSTRIPE_ID";

	public static String AdMobID = "YOUR_ADMOB_ID";

	public static String TremorID = "YOUR_TREMOR_ID";
	
	public static String RhythmID = "";

	public static String YoumeID = "";
	
	// Millennial Media
	public static String MMID = "YOUR_MM_ID";
	
	/**
	 * Active set read by displayInternalAd; empty means no in-house ads.
	 */
	public static String[] PrimaryInternalAdURL = new String[0];
	public static String[] BackupInternalAdURL = new String[0];
	public static int [] InternalAdImageID = new int [0];
	
	/**
	 * Store links in set 1 are skipped when that package is already installed.
	 */
	public static final String[] Primary1InternalAdURL = {
		"market://details?id=com.cyreno.solitaire",
		"market://details?id=com.cyreno.solitaire",
		"market://details?id=com.cyreno.spider",
		"market://details?id=com.cyreno.solitaire",
		"market://details?id=com.cyreno.spider",
	};
	
	public static final String[] Backup1InternalAdURL = {
		"http://www.gamemaker.example/androidApps/androidApps.php",
		"http://www.gamemaker.example/androidApps/androidApps.php",
		"http://www.gamemaker.example/androidApps/androidApps.php",
		"http://www.gamemaker.example/androidApps/androidApps.php",
		"http://www.gamemaker.example/androidApps/androidApps.php",
	};
	
	/**
	 * Replaces Primary1InternalAdURL when the app was not installed from Android Market.
	 */
	public static final String[] NonMarketInternalAdURL = {
		"http://gamemaker.example/amazonApps/solitaire.php",
		"http://gamemaker.example/amazonApps/solitaire.php",
		"http://gamemaker.example/amazonApps/spider.php",
		"http://gamemaker.example/amazonApps/spider.php",
		"market://details?id=com.cyreno.spider",
	};

	/**
	 * One image per set 1 URL, in the same order.
	 */
	public static int [] Internal1AdImageID = {
		R.drawable.ad_solitaire_3,
		R.drawable.ad_solitaire_1, 
		R.drawable.ad_spider_1, 
		R.drawable.ad_solitaire_2,
		R.drawable.ad_spider_2,
		};
	
	/**
	 * Set 2, used when IA is 2 or any value other than 1 or 99.
	 */
	public static final String[] Primary2InternalAdURL = {
		"http://twitter.com/gamemaker",
		"https://m.facebook.com/gamemaker",
		"http://twitter.com/gamemaker",
	};

	public static final String[] Backup2InternalAdURL = {
		"http://twitter.com/gamemaker",
		"https://m.facebook.com/gamemaker",
		"http://twitter.com/gamemaker",
	};
	
	public static final int [] Internal2AdImageID = {
		R.drawable.twitterad,
		R.drawable.facebook2,
		R.drawable.twitterad2,
		};
	
}
