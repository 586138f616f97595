/*
 * Loads the ad configuration JSON on its own thread and answers typed reads from it. The
 * constructor reads the saved copy at once, so the getters work before run() starts. run() then
 * tries the server and saves a good reply to the cache file; it falls back to the bundled asset
 * only when no params are held at all. Completion sets ready and posts paramsChanged to the
 * listeners through handler, at most once. An optional timeout can release listeners early on the
 * cached copy, and params is always replaced whole.
 */
package com.cyreno.advertising;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import com.cyreno.freecell.ParamListener;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The ad params: a JSON object with the sections "Options" (key/values), "Sources" (the ad
 * sources), "Tiers" (the waterfall), "Backup" (source names) and "Disable" (networks to turn off
 * on some devices), plus optional "Build" and "Country".
 *
 * The thread reads, in this order: the copy saved from the last download (cacheReady), then the
 * ad params server, then, when nothing could be read, the copy shipped in the app's assets
 * ("adparams_" + name + ".json"). The server is reached at the URL base given by the system
 * property "cyreno.adparams.url" (default http://localhost:8080/adparams/), plus name + ".json".
 * When all is read, ready is set and the listeners are told, on the thread that made this object.
 *
 * The getters read a key of "Options" first and then of the top level of the params.
 * Like the older freecell.AdParams, this is its XML-based twin's replacement: same getters, JSON.
 */
public class AdParams2 extends Thread {

	public static final String URL_PROPERTY = "cyreno.adparams.url";
	public static final String DEFAULT_URL = "http://localhost:8080/adparams/";

	/**
	 * For name "main" the saved copy is adparams2_main.json in app storage and the shipped one is
	 * adparams_main.json in the assets.
	 */
	private static final String CACHE_FILE_PREFIX = "adparams2_";
	private static final String ASSET_PREFIX = "adparams_";
	/**
	 * Used in milliseconds both for connecting and for reading the reply.
	 */
	private static final int CONNECT_TIMEOUT = 10000;

	// library version sent as user agent with the download
	public static String userAgent;

	/**
	 * Uses the looper of the thread that made the object, or the main looper when that thread has
	 * none; listener calls and the timeout task run on it.
	 */
	public Handler handler;
	public volatile boolean ready;
	public volatile boolean cacheReady;
	public volatile boolean parseError;
	// where the params in use came from: "cache", "web", "local" or "none"
	public volatile String status = "none";
	/**
	 * Filled in megabytes by run() before the download; 0 when the file system stats could not be
	 * read.
	 */
	public long totalDiskSpaceMB;
	public long availableDiskSpaceMB;
	// time the listeners may wait for the download before they get the saved copy (ms, 0 = wait)
	public int listenerTimeoutValue;

	private final Context context;
	private final String name;
	private ArrayList<ParamListener> listeners = new ArrayList<ParamListener>();
	private volatile JSONObject params;
	private volatile String country;
	/**
	 * Read and set under the object lock, so listeners are told once even when both the timeout
	 * and the end of run() post a notification.
	 */
	private boolean notified;

	private final Runnable listenerTimeoutTask = new Runnable() {
		public void run() {
			// the download is taking too long: go on with what is there
			if (!ready && params != null) {
				ready = true;
				notifyListeners();
			}
		}
	};

	public AdParams2(Context context, String name) {
		this(context, name, false);
	}

	/**
	 * @param deferStart true: the thread is not started here; the owner calls start() later
	 */
	public AdParams2(Context context, String name, boolean deferStart) {
		// Keeping the application context means the long-lived thread holds no activity.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.name = name;
		handler = Looper.myLooper() != null ? new Handler() : new Handler(Looper.getMainLooper());
		// the saved copy is there from the start (the game reads it while its screen is made)
		JSONObject cached = parse(readCache());
		if (cached != null) {
			params = cached;
			status = "cache";
			cacheReady = true;
		}
		// With deferStart the owner can add listeners or set the timeout and userAgent first;
		// listenerTimeoutValue is read only when run() starts.
		if (!deferStart)
			start();
	}

	// ////////////////////////////////////////////////////////////////////
	// listeners

	public synchronized void addListener(ParamListener listener) {
		// Null and duplicate listeners are ignored.
		if (listener != null && !listeners.contains(listener))
			listeners.add(listener);
	}

	public synchronized ArrayList<ParamListener> getListeners() {
		// Both directions copy the list, so callers never share the internal list that
		// notifyListeners copies under the lock.
		return new ArrayList<ParamListener>(listeners);
	}

	public synchronized void setListeners(ArrayList<ParamListener> list) {
		listeners = list == null ? new ArrayList<ParamListener>() : new ArrayList<ParamListener>(list);
	}

	public void setListenerTimeout(int timeout) {
		listenerTimeoutValue = timeout;
	}

	private void notifyListeners() {
		handler.post(new Runnable() {
			public void run() {
				ArrayList<ParamListener> copy;
				synchronized (AdParams2.this) {
					if (notified)
						return;
					notified = true;
					copy = new ArrayList<ParamListener>(listeners);
				}
				for (ParamListener listener : copy) {
					// One listener throwing does not stop the others from being told.
					try {
						listener.paramsChanged();
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}
		});
	}

	// ////////////////////////////////////////////////////////////////////
	// loading

	@Override
	public void run() {
		readDiskSpace();

		// The timeout is armed only when a saved copy exists, because otherwise there is nothing
		// to hand out early.
		if (listenerTimeoutValue > 0 && cacheReady)
			handler.postDelayed(listenerTimeoutTask, listenerTimeoutValue);

		String downloaded = download();
		JSONObject web = parse(downloaded);
		// A good download replaces the params and overwrites the cache file. A failed one keeps
		// what the constructor loaded, and the asset is read only when nothing was loaded.
		if (web != null) {
			params = web;
			status = "web";
			saveCache(downloaded);
		} else if (params == null) {
			JSONObject local = parse(readAsset());
			if (local != null) {
				params = local;
				status = "local";
			} else {
				// parseError may already be true from a broken cache or download; with status
				// "none" every getter returns its default.
				parseError = true;
				status = "none";
			}
		}

		// If the timeout task already ran, notifyListeners still posts, but the notified flag
		// stops a second round of calls.
		handler.removeCallbacks(listenerTimeoutTask);
		ready = true;
		notifyListeners();
	}

	// null when the text is not a JSON object
	private JSONObject parse(String text) {
		// Blank text gives null without setting parseError; only text that fails to parse sets it.
		if (text == null || text.trim().length() == 0)
			return null;
		try {
			return new JSONObject(text);
		} catch (Throwable t) {
			parseError = true;
			return null;
		}
	}

	private String cacheFile() {
		return CACHE_FILE_PREFIX + name + ".json";
	}

	private String readCache() {
		try {
			// Any failure, including a missing file, gives null, so the caller moves on to the
			// next source.
			InputStream in = context.openFileInput(cacheFile());
			try {
				return getJSONString(in);
			} finally {
				in.close();
			}
		} catch (Throwable t) {
			return null;
		}
	}

	private void saveCache(String text) {
		try {
			FileOutputStream out = context.openFileOutput(cacheFile(), Context.MODE_PRIVATE);
			// Written as UTF-8, the same encoding getJSONString decodes with.
			out.write(text.getBytes("UTF-8"));
			out.close();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private String readAsset() {
		try {
			InputStream in = context.getAssets().open(ASSET_PREFIX + name + ".json");
			try {
				return getJSONString(in);
			} finally {
				in.close();
			}
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * The base URL of the ad params server: the "cyreno.adparams.url" setting or localhost.
	 */
	public static String getServerURL() {
		String base = System.getProperty(URL_PROPERTY);
		if (base == null || base.length() == 0)
			base = DEFAULT_URL;
		// A base without a trailing slash gets one, so base "x/ads" and name "main" give
		// "x/ads/main.json".
		if (!base.endsWith("/"))
			base += "/";
		return base;
	}

	private String download() {
		HttpURLConnection connection = null;
		try {
			URL url = new URL(getServerURL() + name + ".json");
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(CONNECT_TIMEOUT);
			connection.setUseCaches(false);
			if (userAgent != null)
				connection.setRequestProperty("User-Agent", "AdControl/" + userAgent);
			// Any status other than 200 counts as no download, and the country header is read only
			// from a 200 reply.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			String headerCountry = connection.getHeaderField("X-Country");
			// The server's country is stored upper-cased and comes first in getCountry.
			if (headerCountry != null && headerCountry.length() > 0)
				country = headerCountry.toUpperCase(Locale.US);
			InputStream in = connection.getInputStream();
			try {
				return getJSONString(in);
			} finally {
				in.close();
			}
		} catch (Throwable t) {
			// Every network or IO failure gives null, which run() treats like a reply that could
			// not be parsed.
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private void readDiskSpace() {
		try {
			StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
			// The product is taken before dividing by 1,048,576; for example 1,000,000 blocks of
			// 4096 bytes give 3906 MB.
			totalDiskSpaceMB = stat.getBlockCountLong() * stat.getBlockSizeLong() / (1024 * 1024);
			availableDiskSpaceMB = stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / (1024 * 1024);
		} catch (Throwable t) {
			totalDiskSpaceMB = 0;
			availableDiskSpaceMB = 0;
		}
	}

	/**
	 * Reads the whole stream as UTF-8 text.
	 */
	public static String getJSONString(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1)
			out.write(buffer, 0, read);
		// The bytes are collected whole before decoding, so a multi-byte UTF-8 character split
		// between two reads still decodes correctly.
		return out.toString("UTF-8");
	}

	// ////////////////////////////////////////////////////////////////////
	// reading

	/**
	 * Two letter country of the device: as the ad params server saw it, else as given in the
	 * params, else the SIM's.
	 */
	public String getCountry() {
		if (country != null)
			return country;
		// params is read once into a local, as in all the getters, so a swap by run() cannot
		// change it halfway through the method.
		JSONObject p = params;
		if (p != null) {
			String c = p.optString("Country", null);
			if (c != null && c.length() > 0)
				return c.toUpperCase(Locale.US);
		}
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String sim = tm.getSimCountryIso();
			if (sim != null && sim.length() > 0)
				return sim.toUpperCase(Locale.US);
		} catch (Throwable t) {
			// unknown
		}
		return null;
	}

	// build number of the params, null when they give none
	public String getBuild() {
		JSONObject p = params;
		// has() is checked first, so a missing Build gives null; a non-string Build comes back in
		// its string form.
		if (p == null || !p.has("Build"))
			return null;
		return p.optString("Build", null);
	}

	public JSONObject getSectionObject(String section) {
		JSONObject p = params;
		return p == null ? null : p.optJSONObject(section);
	}

	public JSONArray getSectionArray(String section) {
		JSONObject p = params;
		return p == null ? null : p.optJSONArray(section);
	}

	private Object getValue(String key) {
		JSONObject p = params;
		if (p == null || key == null)
			return null;
		JSONObject options = p.optJSONObject("Options");
		// Options wins over the top level. A JSON null counts as absent at both levels, so a null
		// in Options lets a top-level value through.
		if (options != null && options.has(key) && !options.isNull(key))
			return options.opt(key);
		if (p.has(key) && !p.isNull(key))
			return p.opt(key);
		return null;
	}

	public String getString(String key, String defaultValue) {
		Object value = getValue(key);
		// Objects and arrays give the default; numbers and booleans give their string form, so 3
		// gives "3".
		if (value == null || value instanceof JSONObject || value instanceof JSONArray)
			return defaultValue;
		return value.toString();
	}

	public int getInt(String key, int defaultValue) {
		Object value = getValue(key);
		// intValue truncates, so 2.9 gives 2; the string "12 " gives 12, "abc" gives the default,
		// and true gives 1.
		if (value instanceof Number)
			return ((Number) value).intValue();
		if (value instanceof String) {
			try {
				return Integer.parseInt(((String) value).trim());
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
		if (value instanceof Boolean)
			return ((Boolean) value) ? 1 : 0;
		return defaultValue;
	}

	public boolean getBool(String key, boolean defaultValue) {
		Object value = getValue(key);
		if (value instanceof Boolean)
			return (Boolean) value;
		// A number is true unless it truncates to 0, so 0.5 gives false.
		if (value instanceof Number)
			return ((Number) value).intValue() != 0;
		if (value instanceof String) {
			String s = ((String) value).trim();
			// Only "true" and "false" in any case, and "1" and "0", are understood; other strings
			// such as "yes" give the default.
			if (s.equalsIgnoreCase("true") || s.equals("1"))
				return true;
			if (s.equalsIgnoreCase("false") || s.equals("0"))
				return false;
		}
		return defaultValue;
	}

	/**
	 * The items of an array value, null when the key holds no array.
	 */
	public ArrayList getArray(String key) {
		Object value = getValue(key);
		if (!(value instanceof JSONArray))
			return null;
		JSONArray array = (JSONArray) value;
		ArrayList<Object> list = new ArrayList<Object>();
		// The items are the raw JSON values: nested objects and arrays stay as JSONObject and
		// JSONArray.
		for (int i = 0; i < array.length(); i++)
			list.add(array.opt(i));
		return list;
	}
}
