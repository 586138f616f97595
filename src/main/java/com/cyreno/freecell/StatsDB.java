/*
 * Records in SQLite which game numbers have been dealt and which have been won, one row per game
 * id with a state column. Each public operation opens the database itself, runs its query or
 * change, then closes the helper, so callers never pair open and close. Writes run between
 * beginTransaction and endTransaction, which always marks the work successful before ending it.
 * Every public method catches any Throwable and ignores it, so a failure means doing nothing or
 * returning false. The String overloads parse the game number and hand off to the long versions.
 */
package com.cyreno.freecell;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class StatsDB {
    public static final boolean DEBUG = false;
    private static final String TAG = "StatsDB";

    /**
     * Values stored in the state column; debugOutputData reports any value other than STATE_DEALT
     * as won.
     */
    public static int STATE_DEALT = 0;
    public static int STATE_WON = 1;

    private static final String DATABASE_NAME = "statsdb";
    private static final String DATABASE_TABLE_STATS = "stats";

    private static final int DATABASE_VERSION = 1;

    /**
     * Cursor indexes follow the column order of the create statement, so they are valid for the
     * select * queries below.
     */
    private static final int DATABASE_COL_GID = 0;
    private static final String DATABASE_COL_NAME_GID = "gid";

    private static final int DATABASE_COL_STATE = 1;
    private static final String DATABASE_COL_NAME_STATE = "state";

    /**
     * With gid as integer primary key there is at most one row per game; "if not exists" lets
     * dropStatsAndRecreate call onCreate again safely.
     */
    private static final String DATABASE_CREATE_STATS = "create table if not exists " + DATABASE_TABLE_STATS + " (" + DATABASE_COL_NAME_GID + " integer primary key, " + DATABASE_COL_NAME_STATE + " integer not null default 0)";

    private static final String DATABASE_DROP_STATS = "drop table " + DATABASE_TABLE_STATS;

    private final Context context;
    private DatabaseHelper DBHelper;
    private SQLiteDatabase db;

    /**
     * If the helper cannot be built, DBHelper stays null and every later call fails inside its own
     * catch block.
     */
    public StatsDB(Context ctx) {
        context = ctx;
        try {
            DBHelper = new DatabaseHelper(context);
        } catch (Throwable t) {
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                db.execSQL(DATABASE_CREATE_STATS);
            } catch (Throwable t) {
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database.");
        }
    }

    /**
     * Sets the shared db field that the transaction and query methods use, so it must run before
     * them.
     */
    public void open(boolean writable) {
        try {
            if (writable) {
                db = DBHelper.getWritableDatabase();
            } else {
                db = DBHelper.getReadableDatabase();
            }
        } catch (Throwable t) {
        }
    }

    public void close() {
        try {
            DBHelper.close();
        } catch (Throwable t) {
        }
    }

    public void beginTransaction() {
        try {
            db.beginTransaction();
        } catch (Throwable t) {
        }
    }

    /**
     * Marks success unconditionally, so every change since beginTransaction is committed; this
     * class offers no rollback path.
     */
    public void endTransaction() {
        try {
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Throwable t) {
        }
    }

    public void debugOutputData() {
        try {
            open(false);
            Cursor cur = db.rawQuery("select * from stats", null);
            while (cur.moveToNext()) {
                Log.i(TAG, "GID : " + cur.getInt(DATABASE_COL_GID) + ", state = " + (cur.getInt(DATABASE_COL_STATE) == STATE_DEALT ? "dealt" : "won"));
            }
            cur.close();
            close();
        } catch (Throwable t) {
        }
    }

    /**
     * Null does nothing; text that is not a decimal long throws NumberFormatException, which is
     * swallowed, so nothing is recorded.
     */
    public void updateDBWithDealtGame(String game, boolean won) {
        try {
            if (game != null) {
                long gid = Long.parseLong(game);
                updateDBWithDealtGame(gid, won);
            }
        } catch (Throwable t) {
        }
    }

    public void updateDBWithDealtGame(long gid, boolean won) {
        Cursor cur;
        try {
            open(true);

            // gid is a long, so the concatenated condition can only hold a number.
            cur = db.rawQuery("select * from stats where  " + DATABASE_COL_NAME_GID + " = " + gid, null);
            Log.d(TAG, "Finding info for game " + gid + ". Found " + cur.getCount() + " row(s)");

            // An existing row is only ever raised to won, never lowered: game 42 dealt inserts
            // (42, 0), a later win updates it to (42, 1), and a further dealt call leaves it at 1.
            if (cur.moveToFirst()) {
                if (won) {
                    beginTransaction();
                    ContentValues values = new ContentValues();
                    values.put("state", STATE_WON);

                    db.update("stats", values, DATABASE_COL_NAME_GID + "=" + gid, null);
                    endTransaction();
                }
            } else {
                beginTransaction();

                ContentValues values = new ContentValues();
                values.put("gid", gid);
                values.put("state", won ? STATE_WON : STATE_DEALT);

                db.insert("stats", null, values);
                endTransaction();
            }
            cur.close();
            close();
        } catch (Throwable t) {
        }
   }

    public boolean hasBeenDealt(String game) {
        boolean ret = false;
        try {
            if (game != null) {
                long gid = Long.parseLong(game);
                ret = hasBeenDealt(gid);
            }
        } catch (Throwable t) {
        }
        return ret;
    }

    /**
     * True when any row exists for the game, whether dealt or won; any error gives false.
     */
    public boolean hasBeenDealt(long gid) {
        boolean ret = false;
        Cursor cur;
        try {
            open(false);
            cur = db.rawQuery("select * from stats where  " + DATABASE_COL_NAME_GID + " = " + gid, null);
            ret = cur.moveToFirst();
            cur.close();
            close();
        } catch (Throwable t) {
        }
        return ret;
    }

    public void deleteRecordsForGame(long gid) {
            try {
            open(true);
            beginTransaction();
            // Passes the id as a bound argument rather than concatenating it into the clause.
            db.delete("stats", DATABASE_COL_NAME_GID + "=?", new String[]{Long.toString(gid)});
            endTransaction();
            close();
        } catch (Throwable t) {
        }

    }

    /**
     * Drops the table and rebuilds it in one transaction, leaving an empty stats table.
     */
    public void dropStatsAndRecreate() {
        try {
            open(true);
            beginTransaction();
            db.execSQL(DATABASE_DROP_STATS);
            DBHelper.onCreate(db);
            endTransaction();
            close();
        } catch (Throwable t) {
        }
    }

}
