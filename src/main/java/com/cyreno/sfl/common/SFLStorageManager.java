/*
 * Wraps the shared preferences in a singleton that holds one open editor plus a mirror of
 * uncommitted changes: pending maps keys to values put since the last commit, and pendingRemovals
 * holds keys removed since then. Every put or remove goes both to the editor and to the mirror.
 * Every get checks removals, then pending, then the committed preferences. commit() writes through
 * the editor and empties both. All public methods are synchronized on the one instance.
 */
package com.cyreno.sfl.common;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Chainable store for the library's saved state, backed by the app's shared preferences
 * (Shared.getSharedPreferences()). Puts and removes are gathered in one editor until commit(); reads
 * see the gathered changes too, so a value put and read back before the commit is not lost.
 * Integer lists are kept as "1 2 3 " strings (Shared.putNumberListIntoSharedPrefs).
 */
public class SFLStorageManager {

	private static SFLStorageManager self;

	/**
	 * Created by the first put or remove and dropped on commit, so each batch gets a fresh editor.
	 */
	private SharedPreferences.Editor editor;
	private final Map<String, Object> pending = new HashMap<String, Object>();
	private final Set<String> pendingRemovals = new HashSet<String>();

	public static synchronized SFLStorageManager instance() {
		if (self == null) {
			self = new SFLStorageManager();
		}
		return self;
	}

	private SFLStorageManager() {
	}

	private SharedPreferences prefs() {
		return Shared.getSharedPreferences();
	}

	private synchronized SharedPreferences.Editor editor() {
		if (editor == null) {
			editor = prefs().edit();
		}
		return editor;
	}

	/**
	 * For reads through this class, a later put cancels an earlier remove of the same key.
	 */
	private void noteChange(String key, Object value) {
		pendingRemovals.remove(key);
		pending.put(key, value);
	}

	public synchronized SFLStorageManager putInt(String key, int value) {
		editor().putInt(key, value);
		noteChange(key, value);
		return this;
	}

	public synchronized SFLStorageManager putLong(String key, long value) {
		editor().putLong(key, value);
		noteChange(key, value);
		return this;
	}

	public synchronized SFLStorageManager putBoolean(String key, boolean value) {
		editor().putBoolean(key, value);
		noteChange(key, value);
		return this;
	}

	public synchronized SFLStorageManager putFloat(String key, float value) {
		editor().putFloat(key, value);
		noteChange(key, value);
		return this;
	}

	public synchronized SFLStorageManager putString(String key, String value) {
		editor().putString(key, value);
		noteChange(key, value);
		return this;
	}

	public synchronized SFLStorageManager putIntList(String key, List<Integer> list) {
		Shared.putNumberListIntoSharedPrefs(editor(), key, list);
		// A copy is kept, so changing the caller's list afterwards does not change what getIntList
		// returns before the commit.
		noteChange(key, new ArrayList<Integer>(list));
		return this;
	}

	public synchronized SFLStorageManager remove(String key) {
		editor().remove(key);
		// Until commit, reads of a removed key return the default, even if a value was put earlier
		// in the batch.
		pending.remove(key);
		pendingRemovals.add(key);
		return this;
	}

	/** Writes every gathered change at once. */
	public synchronized boolean commit() {
		boolean result = true;
		// With nothing gathered there is no editor, and commit reports true without writing;
		// either way the mirror is emptied.
		if (editor != null) {
			result = editor.commit();
			editor = null;
		}
		pending.clear();
		pendingRemovals.clear();
		return result;
	}

	public synchronized boolean contains(String key) {
		if (pendingRemovals.contains(key)) {
			return false;
		}
		return pending.containsKey(key) || prefs().contains(key);
	}

	public synchronized int getInt(String key, int defValue) {
		if (pendingRemovals.contains(key)) {
			return defValue;
		}
		Object value = pending.get(key);
		// A pending value is used only when its type matches the getter; otherwise the committed
		// value is read.
		if (value instanceof Integer) {
			return (Integer) value;
		}
		return prefs().getInt(key, defValue);
	}

	public synchronized long getLong(String key, long defValue) {
		if (pendingRemovals.contains(key)) {
			return defValue;
		}
		Object value = pending.get(key);
		if (value instanceof Long) {
			return (Long) value;
		}
		return prefs().getLong(key, defValue);
	}

	public synchronized boolean getBoolean(String key, boolean defValue) {
		if (pendingRemovals.contains(key)) {
			return defValue;
		}
		Object value = pending.get(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return prefs().getBoolean(key, defValue);
	}

	public synchronized float getFloat(String key, float defValue) {
		if (pendingRemovals.contains(key)) {
			return defValue;
		}
		Object value = pending.get(key);
		if (value instanceof Float) {
			return (Float) value;
		}
		return prefs().getFloat(key, defValue);
	}

	public synchronized String getString(String key, String defValue) {
		if (pendingRemovals.contains(key)) {
			return defValue;
		}
		Object value = pending.get(key);
		if (value instanceof String) {
			return (String) value;
		}
		return prefs().getString(key, defValue);
	}

	/** The stored list, or an empty list when there is none. */
	@SuppressWarnings("unchecked")
	public synchronized List<Integer> getIntList(String key) {
		if (pendingRemovals.contains(key)) {
			return new ArrayList<Integer>();
		}
		Object value = pending.get(key);
		if (value instanceof List) {
			// Returns a copy of the pending list, so the caller can change it without affecting
			// the batch.
			return new ArrayList<Integer>((List<Integer>) value);
		}
		return Shared.getListOfIntegersFromSharedPrefs(prefs(), key);
	}
}
