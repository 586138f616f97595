/*
 * Stores the saved game and its undo history in a local SQLite database. The savegame table has
 * one row per card: its suit, rank, stack, position in the stack and whether it shows its face.
 * The undo table has one row per move, and an idx column keeps the moves in order. Callers
 * construct the object, call open() before any other method, and call close() when done. Each save
 * method clears its table first, so the tables only ever hold the latest snapshot.
 */
package com.cyreno.freecell;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class GameDB
{
   private static final String TAG = "GameDB";

   private static final String DATABASE_NAME = "gamedb";

   private static final String DATABASE_TABLE_SG = "savegame";

   private static final String DATABASE_TABLE_UD = "undo";

   private static final int DATABASE_VERSION = 1;

   private static final String DATABASE_CREATE_SG =
      "create table " + DATABASE_TABLE_SG + " (cardindex integer primary key, "
         + "suit integer not null, rank integer not null, stackindex integer not null, "
         + "cardindexinstack integer not null, showfront integer not null);";

   private static final String DATABASE_CREATE_UD =
      "create table " + DATABASE_TABLE_UD + " (idx integer primary key, "
         + "fromstack integer not null, tostack integer not null, "
         + "cnt integer not null);";

   private final Context context;

   private DatabaseHelper DBHelper;
   /**
    * Null until open() runs; every query and write method dereferences it.
    */
   private SQLiteDatabase db;

   public GameDB(Context ctx)
   {
      context = ctx;
      DBHelper = new DatabaseHelper(context);
   }

   public void open() throws SQLException
   {
      db = DBHelper.getWritableDatabase();
   }

   public void close()
   {
      DBHelper.close();
   }

   public void beginTransaction()
   {
      db.beginTransaction();
   }

   public void endTransaction()
   {
      // The transaction is always marked successful before it ends, so whatever ran since
      // beginTransaction is committed.
      db.setTransactionSuccessful();
      db.endTransaction();
   }

   public void saveGame(ArrayList<SaveGameCard> cards)
   {
      // Clearing first means no card left over from an earlier save stays beside the new rows.
      deleteSaveGame();

      for (SaveGameCard c : cards) {
          ContentValues initialValues = new ContentValues();
          initialValues.put("cardindex", c.cardIndex);
          initialValues.put("suit", c.suit);
          initialValues.put("rank", c.rank);
          initialValues.put("stackindex", c.stackIndex);
          initialValues.put("cardindexinstack", c.cardIndexInStack);
          initialValues.put("showfront", c.showFront);
          
          // cardindex is the primary key, so a duplicate index fails to insert; insert returns -1
          // and that card is skipped without an exception.
          db.insert(DATABASE_TABLE_SG, null, initialValues);
      }
   }

   public int[] getCardIndexesForStack(int stack)
   {
      // A stack with no saved cards returns null, not an empty array, so callers must check for
      // null.
      int[] indexes = null;
      Cursor cursor = db.rawQuery("select cardindex from " + DATABASE_TABLE_SG +
                                  " where stackindex=" + stack + " order by cardindexinstack asc", null);
      if (cursor.moveToFirst()) {
          int count = cursor.getCount();
          indexes = new int[count];
          for (int i=0; i<count; i++) {
              indexes[i] = cursor.getInt(0);
              if (!cursor.moveToNext())
                  break;
          }

          cursor.close();
      } else
          cursor.close();

      return indexes;
   }

   public ArrayList<SaveGameCard> loadGame()
   {
      ArrayList<SaveGameCard> cards = new ArrayList<SaveGameCard>(52);
      Cursor cursor = db.rawQuery("select cardindex,suit,rank,stackindex,cardindexinstack,showfront from " + 
                                  DATABASE_TABLE_SG + " order by cardindex asc", null);
      if (cursor.moveToFirst()) {
          // At most 52 rows are read, and the loop stops early once the cursor runs out; an empty
          // table yields an empty list.
          for (int i=0; i<52; i++) {
              SaveGameCard c = new SaveGameCard(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), 
                                                cursor.getInt(3), cursor.getInt(4), cursor.getInt(5));
              cards.add(c);
              if (!cursor.moveToNext())
                  break;
          }
          
          cursor.close();
      } else
          cursor.close();
      
      return cards;
   }

   public void saveUndos(ArrayList<Move> undo)
   {
      deleteUndos();

      // Numbering starts at 1 and follows list order, so three moves get idx 1, 2 and 3, and
      // loadUndos sorts on idx to rebuild the same order.
      int idx = 1;
      for (Move m : undo) {
          ContentValues initialValues = new ContentValues();
          initialValues.put("idx", idx++);
          initialValues.put("fromstack", m.fromStack);
          initialValues.put("tostack", m.toStack);
          initialValues.put("cnt", m.count);
          
          db.insert(DATABASE_TABLE_UD, null, initialValues);
      }
   }

   public ArrayList<Move> loadUndos()
   {
      ArrayList<Move> undo = new ArrayList<Move>();
      Cursor cursor = db.rawQuery("select fromstack,tostack,cnt from " + 
                                  DATABASE_TABLE_UD + " order by idx asc", null);
      if (cursor.moveToFirst()) {
          // The do-while reads the row that moveToFirst already positioned on before it advances.
          do {
              Move m = new Move(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2));
              undo.add(m);
          } while (cursor.moveToNext());
         
          cursor.close();
      } else
          cursor.close();
      
      return undo;
   }

   public void deleteSaveGame()
   {
      db.execSQL("DELETE FROM " + DATABASE_TABLE_SG);
   }

   public void deleteUndos()
   {
      db.execSQL("DELETE FROM " + DATABASE_TABLE_UD);
   }

   private static class DatabaseHelper extends SQLiteOpenHelper
   {
      DatabaseHelper(Context context)
      {
         super(context, DATABASE_NAME, null, DATABASE_VERSION);
      }

      @Override
      public void onCreate(SQLiteDatabase db)
      {
         db.execSQL(DATABASE_CREATE_SG);
         db.execSQL(DATABASE_CREATE_UD);
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
      {
         // Any version change drops both tables and recreates them, so a pending saved game and
         // its undo history are lost.
         Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
               + newVersion + ", which will destroy all old data");
         db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_SG);
         db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_UD);
         onCreate(db);
      }
   }
}
