/*
 * Opens one of the app's database files by the name it is given, at the fixed version 1, so reads
 * reach the file the app itself writes. SQLiteOpenHelper runs onCreate only when the file does not
 * exist yet, and then only the stats name gets its table. Any other new file stays empty. An
 * existing file keeps its schema as it is.
 */
package com.cyreno.sflnativeandroidutils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Opens one of the app's databases by name so Unity can read it (SFLDatabaseQuery,
 * FreeCellStatsDBWrapper). The app's own helpers own the schemas; this one only reads.
 * The version is 1, the version of the app's databases (StatsDB, GameDB), so opening one of
 * them never runs an upgrade or a downgrade.
 */
public class SFLDatabaseHelper extends SQLiteOpenHelper
{
	private static final String TAG = "SFLDatabaseHelper";
	/**
	 * This must equal the version the app writes. Any other value sends every open through
	 * onUpgrade or onDowngrade instead of a plain open.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * The statistics database of com.cyreno.freecell.StatsDB, with the same table. When Unity
	 * opens it before the app ever did, it is created here as StatsDB creates it; otherwise
	 * StatsDB would find a version-1 database and never create its table.
	 */
	private static final String STATS_DATABASE_NAME = "statsdb";
	private static final String STATS_DATABASE_CREATE = "create table if not exists stats (gid integer primary key, state integer not null default 0)";

	public SFLDatabaseHelper(Context context, String databaseName)
	{
		// Nothing is opened here. The file is opened or created at the first getReadableDatabase
		// or getWritableDatabase call.
		super(context, databaseName, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// A database the app has not made yet has no tables, so reading it gives no rows
		if (STATS_DATABASE_NAME.equals(getDatabaseName()))
			db.execSQL(STATS_DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Never called while the version matches the app's databases; the app upgrades its own
		Log.w(TAG, "Database " + getDatabaseName() + " is at version " + oldVersion + ", not " + newVersion);
	}
}
