/*
 * Runs a raw SQL query against a named database opened through SFLDatabaseHelper, using the
 * current context from SFLUtils. The whole result set is flattened into one string of integers,
 * and databases can also be deleted by name.
 */
package com.cyreno.sflnativeandroidutils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class SFLDatabaseQuery
{
	public static final String TAG = "SFLDatabaseQuery";

	// Runs the query and returns every column of every row as integers separated by spaces
	public static String GetDatabaseQueryData(String databaseName, String query)
	{
		StringBuilder dataStr = new StringBuilder();
		SFLDatabaseHelper databaseHelper = null;
		SQLiteDatabase sqLiteDatabase = null;
		Cursor cursor = null;

		try
		{
			databaseHelper = new SFLDatabaseHelper(SFLUtils.GetContext(), databaseName);
			sqLiteDatabase = databaseHelper.getReadableDatabase();
			cursor = sqLiteDatabase.rawQuery(query, null);
			// An empty result leaves the string empty. Rows are not delimited, so two rows of two
			// columns give "1 2 3 4 ", with a trailing space; the caller must know the column
			// count.
			if (cursor.moveToFirst())
			{
				do
				{
					for (int i = 0; i < cursor.getColumnCount(); ++i)
					{
						dataStr.append(cursor.getInt(i));
						dataStr.append(' ');
					}
				} while (cursor.moveToNext());
			}
		}
		catch (Throwable t)
		{
			// A failure mid-read is logged and any values appended so far are still returned.
			Log.w(TAG, "GetDatabaseQueryData exception. Database=" + databaseName + "\nQuery=" + query, t);
		}
		finally
		{
			// Close order is cursor, database, helper. An exception from one close skips the
			// closes after it.
			try
			{
				if (cursor != null)
					cursor.close();
				if (sqLiteDatabase != null)
					sqLiteDatabase.close();
				if (databaseHelper != null)
					databaseHelper.close();
			}
			catch (Throwable t)
			{
				Log.w(TAG, "GetDatabaseQueryData exception while closing. Database=" + databaseName + "\nQuery=" + query, t);
			}
		}

		return dataStr.toString();
	}

	public static void DeleteDatabase(String databaseName)
	{
		SFLUtils.GetContext().deleteDatabase(databaseName);
	}
}
