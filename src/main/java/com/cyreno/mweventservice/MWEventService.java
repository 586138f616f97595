/*
 * Queues analytics events as JSON rows in one SQLite table, tagged with their stream name, and
 * ships them to an HTTP endpoint on a background thread. addEvent stamps each event with the time
 * and, between startSession and endSession for that stream, its session id, then inserts it.
 * uploadEvents starts at most one worker, which repeatedly takes the stream of the oldest row,
 * POSTs up to 100 of that stream's rows, and deletes them only after a 2xx answer. Database access
 * is serialised on the helper object, session lookups on the sessions map, and the uploading flag
 * on the service itself.
 */
package com.cyreno.mweventservice;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collects analytics events in a local database (one table name per event stream) and uploads
 * them in batches. Events stay in the database until the event server has accepted them.
 *
 * The event server is reached at the URL base given by the system property "cyreno.mwes.url"
 * (default http://localhost:8080/mwes/), plus the app name; the batch is POSTed as
 * {"table":..,"events":[{...},...]}.
 */
public class MWEventService {

	/**
	 * Read in post on every upload, so a changed system property takes effect from the next batch;
	 * an empty value counts as unset.
	 */
	public static final String URL_PROPERTY = "cyreno.mwes.url";
	public static final String DEFAULT_URL = "http://localhost:8080/mwes/";

	/**
	 * Upper bound on rows per POST; a stream with 250 waiting rows goes out as 100, 100 and 50 in
	 * three loop passes.
	 */
	private static final int UPLOAD_BATCH = 100;

	/**
	 * Stays null until the first initMWES; sharedInstance() falls back to the idle instance, so it
	 * never returns null.
	 */
	public static MWEventService sharedInstance;

	private final EventDatabase database;
	private final String defaultTable;
	private final String appName;
	/**
	 * Maps a stream (table) name to the id of its open session, guarded by its own monitor.
	 */
	private final HashMap<String, String> sessions = new HashMap<String, String>();
	/**
	 * True while an upload thread runs; read and written only under the service's own lock, so two
	 * uploads never overlap.
	 */
	private boolean uploading;

	// answers until "swevents" starts the service with initMWES: it keeps and sends nothing
	private static final MWEventService idle = new MWEventService(null, null, null, null);

	public static MWEventService sharedInstance() {
		return sharedInstance != null ? sharedInstance : idle;
	}

	/**
	 * Only the first call builds the instance; later calls return at once, whatever arguments they
	 * pass.
	 */
	public static synchronized void initMWES(Context context, String databaseName, String table, String appName) {
		if (sharedInstance != null)
			return;
		sharedInstance = new MWEventService(context, databaseName, table, appName);
	}

	private MWEventService(Context context, String databaseName, String table, String appName) {
		// A null context, as for the idle instance, leaves no database; otherwise the application
		// context is preferred, falling back to the given one when it is null.
		database = context == null ? null : new EventDatabase(context.getApplicationContext() != null ? context.getApplicationContext() : context,
				databaseName);
		defaultTable = table;
		this.appName = appName;
	}

	public String getDefaultTable() {
		return defaultTable;
	}

	/**
	 * The new id is stored before session_start is logged, so that event already carries it in
	 * mwes_session; a second start for the same table replaces the id without an end event.
	 */
	public void startSession(String table) {
		String session = java.util.UUID.randomUUID().toString();
		synchronized (sessions) {
			sessions.put(table, session);
		}
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("mwes_event", "session_start");
		addEvent(table, data);
	}

	/**
	 * session_end is logged before the id is dropped, so the end event still carries the session
	 * it closes.
	 */
	public void endSession(String table) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("mwes_event", "session_end");
		addEvent(table, data);
		synchronized (sessions) {
			sessions.remove(table);
		}
	}

	/**
	 * Caller keys become strings and null values become JSON null; mwes_time and mwes_session are
	 * put afterwards and so overwrite caller keys of the same name. Any failure is printed and the
	 * event is dropped, never thrown.
	 */
	public void addEvent(String table, HashMap data) {
		try {
			JSONObject event = new JSONObject();
			if (data != null) {
				for (Object entry : data.entrySet()) {
					Map.Entry e = (Map.Entry) entry;
					event.put(String.valueOf(e.getKey()), e.getValue() == null ? JSONObject.NULL : e.getValue());
				}
			}
			event.put("mwes_time", System.currentTimeMillis());
			String session;
			synchronized (sessions) {
				session = sessions.get(table);
			}
			if (session != null)
				event.put("mwes_session", session);

			// The stream name is stored beside the serialized event; uploadAll groups rows into
			// per-stream batches by it.
			ContentValues values = new ContentValues();
			values.put("tablename", table);
			values.put("event", event.toString());
			synchronized (database) {
				database.getWritableDatabase().insert("events", null, values);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	// the app goes to the background: send what is waiting
	public void appToBackgroundCallback() {
		uploadEvents();
	}

	/**
	 * Sends the waiting events in the background, a batch per table, and removes those the server
	 * accepted.
	 */
	public void uploadEvents() {
		// Check-and-set under the lock: a call while an upload runs, or on a service without a
		// database, does nothing.
		synchronized (this) {
			if (uploading || database == null)
				return;
			uploading = true;
		}
		new Thread(new Runnable() {
			public void run() {
				try {
					uploadAll();
				} finally {
					synchronized (MWEventService.this) {
						uploading = false;
					}
				}
			}
		}).start();
	}

	/**
	 * Each pass reads a batch under the database lock and posts it outside the lock, so addEvent
	 * can keep inserting during the network call. The loop ends when the table is empty or a post
	 * fails, leaving unsent rows for a later call.
	 */
	private void uploadAll() {
		while (true) {
			ArrayList<Long> ids = new ArrayList<Long>();
			String table = null;
			JSONArray events = new JSONArray();
			synchronized (database) {
				SQLiteDatabase db = database.getReadableDatabase();
				// Limit 1 with order by id yields only the oldest row, whose stream is sent in
				// this pass.
				Cursor first = db.query("events", new String[] { "tablename" }, null, null, null, null, "id", "1");
				try {
					if (!first.moveToFirst())
						return;
					table = first.getString(0);
				} finally {
					first.close();
				}
				Cursor c = db.query("events", new String[] { "id", "event" }, "tablename = ?", new String[] { table },
						null, null, "id", String.valueOf(UPLOAD_BATCH));
				try {
					while (c.moveToNext()) {
						// The id is recorded before parsing, so a row that is not valid JSON is
						// still deleted once the rest of its batch is accepted.
						ids.add(c.getLong(0));
						try {
							events.put(new JSONObject(c.getString(1)));
						} catch (Throwable t) {
							// a broken row is dropped with the batch
						}
					}
				} finally {
					c.close();
				}
			}
			// A failed post ends the whole upload, not just this stream, so the same rows come
			// first next time.
			if (ids.isEmpty() || !post(table, events))
				return;
			synchronized (database) {
				SQLiteDatabase db = database.getWritableDatabase();
				// Only the ids read for this batch are deleted; rows inserted while posting stay
				// for the next pass.
				for (Long id : ids)
					db.delete("events", "id = ?", new String[] { String.valueOf(id) });
			}
		}
	}

	/**
	 * Returns true only for a 2xx status; any exception, such as a bad URL or a timeout, yields
	 * false and the caller keeps the rows.
	 */
	private boolean post(String table, JSONArray events) {
		HttpURLConnection connection = null;
		try {
			String base = System.getProperty(URL_PROPERTY);
			if (base == null || base.length() == 0)
				base = DEFAULT_URL;
			// A base ending in mwes becomes mwes/ before the app name is appended.
			if (!base.endsWith("/"))
				base += "/";
			JSONObject body = new JSONObject();
			body.put("table", table);
			body.put("events", events);
			connection = (HttpURLConnection) new URL(base + appName).openConnection();
			// These limits stop a stalled server from holding the upload thread, and with it the
			// uploading flag, indefinitely.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			int code = connection.getResponseCode();
			return code >= 200 && code < 300;
		} catch (Throwable t) {
			return false;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private static class EventDatabase extends SQLiteOpenHelper {
		EventDatabase(Context context, String name) {
			super(context, name, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// AUTOINCREMENT ids rise with each insert, which gives uploadAll its oldest-first
			// order.
			db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, tablename TEXT NOT NULL, event TEXT NOT NULL)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
