/*
 * Loads every row of the stats table in the statsdb database once, at construction, into two
 * parallel int arrays: column 0 as dealt game IDs and column 1 as their states. Index i in both
 * arrays refers to the same row. When the table is empty or any error occurs, both arrays stay
 * null. The cursor, database and helper are closed in the finally block whether or not the query
 * succeeds.
 */
package com.cyreno.freecellnativeandroidutils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cyreno.sflnativeandroidutils.SFLDatabaseHelper;
import com.cyreno.sflnativeandroidutils.SFLUtils;

import java.util.ArrayList;

public class FreeCellStatsDBWrapper {
    private static final String TAG = "FCDBWrapper";
    private static final String DATABASE_NAME = "statsdb";
    private static final String QUERY = "select * from stats";

    private int[] dealtGameIDs;
    private int[] dealtStates;

    public FreeCellStatsDBWrapper() {
        StringBuilder resultBuilder = new StringBuilder();

        Cursor cursor = null;
        SQLiteDatabase db = null;
        SFLDatabaseHelper dbHelper = null;
        try {
            dbHelper = new SFLDatabaseHelper(SFLUtils.GetContext(), DATABASE_NAME);
            db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery(QUERY, null);
            // An empty result makes moveToFirst return false, which leaves both arrays null rather
            // than empty.
            if(cursor.moveToFirst()) {
                ArrayList<Integer> dealtGameIDList = new ArrayList<Integer>();
                ArrayList<Integer> dealtStateList = new ArrayList<Integer>();
                // Column 0 holds the dealt game ID, column 1 its state
                do {
                    dealtGameIDList.add(Integer.valueOf(cursor.getInt(0)));
                    dealtStateList.add(Integer.valueOf(cursor.getInt(1)));
                } while(cursor.moveToNext());

                // Both lists are the same size because each row appends to both.
                dealtGameIDs = new int[dealtGameIDList.size()];
                dealtStates = new int[dealtStateList.size()];
                for(int i = 0; i < dealtGameIDList.size(); i++) {
                    dealtGameIDs[i] = dealtGameIDList.get(i);
                    dealtStates[i] = dealtStateList.get(i);
                }
            }
        }
        catch(Throwable th) {
            Log.w(TAG, "GetDatabaseQueryData exception. Database=" + DATABASE_NAME + "\nQuery=" + QUERY, th);
        }
        finally {
            // Closing runs cursor, then database, then helper; if one close throws, the later ones
            // are skipped and the error is logged.
            try {
                if(cursor != null) cursor.close();
                if(db != null) db.close();
                if(dbHelper != null) dbHelper.close();

            } catch(Throwable th) {
                Log.w(TAG, "GetDatabaseQueryData exception while closing. Database=" + DATABASE_NAME + "\nQuery=" + QUERY, th);
            }
        }
    }

    public int[] GetDealtGameIDs() {
        // Returns the internal array itself, which is null if nothing was loaded.
        return dealtGameIDs;
    }

    public int[] GetDealtGameStates() {
        return dealtStates;
    }
}
