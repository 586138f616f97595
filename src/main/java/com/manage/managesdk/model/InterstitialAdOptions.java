package com.manage.managesdk.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * This class used to store Application specific custom parameters required for
 * APS requests.
 * 
 */

public class InterstitialAdOptions {
	// Platform key
	public static final String APS_OPTION_PLATFORM_KEY = "pf";

	// Publisher Unique Id
	public static final String APS_OPTION_PUB_UID_KEY = "pub_uid";

	// Latitude of the User Device
	public static final String APS_OPTION_LATITUDE_KEY = "latitude";

	// Longitude of the User Device
	public static final String APS_OPTION_LONGITUDE_KEY = "longitude";

	// User Verfifed Zip Code
	public static final String APS_OPTION_U_ZIP_KEY = "u_zip";

	// User Verified City
	public static final String APS_OPTION_U_CITY_KEY = "u_city";

	// User verified Country
	public static final String APS_OPTION_U_COUNTRY_KEY = "u_country";

	// User verfied Year of Birth
	public static final String APS_OPTION_YOB_KEY = "yob";

	// User Specifed Gender
	public static final String APS_OPTION_GENDER_KEY = "gender";

	// User verifed Zip
	public static final String APS_OPTION_ZIP_KEY = "zip";

	// User verfied city
	public static final String APS_OPTION_CITY_KEY = "city";

	// User verified Metro
	public static final String APS_OPTION_METRO_KEY = "metro";

	// User verified Region
	public static final String APS_OPTION_REGION_KEY = "region";

	// User verfied Country
	public static final String APS_OPTION_COUNTRY_KEY = "country";

	// Advertising Id of the User.
	public static final String APS_OPTION_AD_ID_KEY = "adid";

	// Option to indicate Test Ad requests.
	public static final String APS_OPTION_IS_TEST_KEY = "isTest";
	
	//Keywords
	public static final String APS_OPTION_KEYWORDS_KEY = "keywords";
	
	//Ad Zone Type
	public static final String APS_OPTION_ZONE_TYPE	= "zone_type";
	/**
	 * getZoneType compares these as strings. Any other stored value is reported as the
	 * non-rewarded "1".
	 */
	public static final String APS_NON_REWARDED_ZONE_TYPE = "1";
	public static final String APS_REWARDED_ZONE_TYPE = "2";
	/**
	 * Private, so it can only be set through setOptions with the literal key.
	 */
	private static final String APS_OPTION_PRECACHE_AT_INIT = "precache_at_init";
	
	/**
	 * Names of the options that may be set publicly
	 */
	private static final Set<String> publicOptionsNames;
	static {
		// Whitelist for setPublicOption. Keys not listed here are silently dropped. zone_type and
		// precache_at_init are deliberately absent.
		Set<String> optionsNames = new HashSet<String>();
		optionsNames.add(APS_OPTION_KEYWORDS_KEY);
		optionsNames.add(APS_OPTION_PLATFORM_KEY);
		optionsNames.add(APS_OPTION_PUB_UID_KEY);
		optionsNames.add(APS_OPTION_LATITUDE_KEY);
		optionsNames.add(APS_OPTION_LONGITUDE_KEY);
		optionsNames.add(APS_OPTION_U_ZIP_KEY);
		optionsNames.add(APS_OPTION_U_CITY_KEY);
		optionsNames.add(APS_OPTION_U_COUNTRY_KEY);
		optionsNames.add(APS_OPTION_YOB_KEY);
		optionsNames.add(APS_OPTION_GENDER_KEY);
		optionsNames.add(APS_OPTION_ZIP_KEY);
		optionsNames.add(APS_OPTION_CITY_KEY);
		optionsNames.add(APS_OPTION_METRO_KEY);
		optionsNames.add(APS_OPTION_REGION_KEY);
		optionsNames.add(APS_OPTION_COUNTRY_KEY);
		optionsNames.add(APS_OPTION_AD_ID_KEY);
		optionsNames.add(APS_OPTION_IS_TEST_KEY);
	
		
		publicOptionsNames = Collections.unmodifiableSet(optionsNames);
	}
	private static final Set<String> privateOptionsNames;
	static{
		// These keys can enter only through setOptions, never through setPublicOption.
		Set<String> privateOptionNames = new HashSet<String>();
		privateOptionNames.add(APS_OPTION_ZONE_TYPE);
		privateOptionNames.add(APS_OPTION_PRECACHE_AT_INIT);
		
		privateOptionsNames = Collections.unmodifiableSet(privateOptionNames);
	}
	

	/**
	 * Separate from the "keywords" public option. setKeywords never touches the options map.
	 */
	private String keywords = ""; 
	
	/** HashMap to hold all the custom parameters */
	private final Map<String, String> publicOptions = new HashMap<String, String>();
	
	private final Map<String, String> privateOptions = new HashMap<String, String>();

	/**
	 * Only the value of key to be set, in case contained within the
	 * publicOptionsNames
	 * 
	 * @param key
	 *            Option Key
	 * @param value
	 *            Option Value
	 */
	public void setPublicOption(String key, String value) {
		// Null is ignored rather than removing the key, so a stored value cannot be cleared this
		// way.
		if (value == null) {
			return;
		}
		if (publicOptionsNames.contains(key)) {
			publicOptions.put(key, value);
		}
	}

	private void setPrivateOption(String key, String value) {
		if (value == null) {
			return;
		}
		if (privateOptionsNames.contains(key)) {
			privateOptions.put(key, value);
		}
		
	}

	/**
	 * Helper method to set extra options
	 * 
	 * @param options map of option keys to values
	 */
	public void setOptions(Map<String, Object> options) {
		// Each entry is offered to both maps, and the two name sets do not overlap. A non-String
		// value throws ClassCastException, and a null map throws NullPointerException.
		Iterator<Entry<String, Object>> entries = options.entrySet().iterator();
		while (entries.hasNext()) {
			Entry<String, Object> entry = entries.next();
			setPublicOption(entry.getKey(), (String) entry.getValue());
			setPrivateOption(entry.getKey(), (String) entry.getValue());
		}
	}

	public String getKeywords() {
		return this.keywords;
	}
	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}
	
	/**
	 * Determine Ad Zone type, either interstitial or rewarded video
	 * @return the zone type, non-rewarded unless a valid one was set
	 */
	public String getZoneType(){
		String zoneType =  privateOptions.get(APS_OPTION_ZONE_TYPE);
		// Example: a stored "3" or a missing key both yield "1".
		if(zoneType == null || !(zoneType.equals(APS_REWARDED_ZONE_TYPE) || zoneType.equals(APS_NON_REWARDED_ZONE_TYPE))){
			zoneType = APS_NON_REWARDED_ZONE_TYPE;
		} 
		return zoneType;
	}
	
	public Boolean isPrecache(){
		if(privateOptions.containsKey(APS_OPTION_PRECACHE_AT_INIT)){
			// Boolean.valueOf is true only for "true", ignoring case. "yes" or "1" give false.
			if(Boolean.valueOf(privateOptions.get(APS_OPTION_PRECACHE_AT_INIT))){
				return true;
			}
			return false;
		}
		
		//by default precache = false
		return false;
	}
	/**
	 * Returns all the set options
	 * 
	 * @return options unmodifiable Map containing options.
	 */
	public Map<String, String> getPublicOptions() {
		// Read-only view, so it reflects options set after this call.
		return Collections.unmodifiableMap(publicOptions);
	}

}
