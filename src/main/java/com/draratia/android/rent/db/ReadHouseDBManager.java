/*
 * Keeps a list of viewed house ids in a SQLite table, capped at DATEBASE_MAX_CAPACITY rows. A
 * single shared instance comes from getInstance, and init must run before any other call because
 * db stays null until then. insert adds a row and, once the cached count passes the cap, removes
 * the row with the smallest _id. delete and clear keep mRowCount in step with the table, and
 * getAll reads the ids back newest first.
 */
package com.draratia.android.rent.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class ReadHouseDBManager {
	private static final String DATABASE_NAME = "read.db";
	private static final int DB_VERSION = 1;
	/**
	 * Row cap: insert trims the table back to this size, and getAll reads at most this many ids.
	 */
	public static final int DATEBASE_MAX_CAPACITY = 30;
	/**
	 * In-memory row count, set from the table in init, adjusted by insert and delete and reset by
	 * clear.
	 */
	private int mRowCount = 0;

	private static final String ID = "_id";
	private static final String HOUSE_ID = "house_id";
	private static final String READ_HOUSE_TABLE = "read_house";
	private static final String columns = ID + " , " + HOUSE_ID;
	private static ReadHouseDBManager mgr = null;

	private static final String createTableSql = " CREATE TABLE read_house ( "
		+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT , " 
		+ HOUSE_ID + " INTEGER" + ");";
	
	public int getReadHouseCount() {
		return mRowCount;
	}
	
	public void delete(long houseId) {
		try {
			// Lowered by the rows actually deleted, none when houseId is not stored.
			mRowCount -= db.delete(READ_HOUSE_TABLE, HOUSE_ID + " = ?",
					new String[] {String.valueOf(houseId)});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(createTableSql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}

	}
	
	private DatabaseHelper mHelper = null;
	private SQLiteDatabase db = null;
	
	private ReadHouseDBManager() {
		
	}

	/**
	 * The database is opened only while mHelper is null, so repeated calls reuse the open
	 * connection. The count is still reloaded from the table on every call.
	 */
	public void init(Context context) {
		if (mHelper == null) {
			mHelper = new DatabaseHelper(context);
			db = mHelper.getWritableDatabase();
		}
		// getAll returns null for an empty table, which gives a count of 0. getAll runs twice
		// here.
		mRowCount = getAll() != null ? getAll().size() : 0;
	}

	/**
	 * Clearing mHelper makes the next init open the database again.
	 */
	public void close(Context context) {
		db.close();
		// the next init opens the database again
		mHelper = null;
	}

	public void insert(long houseId) {
		try {
			ContentValues values = getContentValues(houseId);
			// SQLiteDatabase.insert returns -1 on failure, so the count rises only when a row was
			// really added.
			long id = db.insert(READ_HOUSE_TABLE, null, values);
			values.clear();
			if(id >= 0) {
				this.mRowCount++;
			}
			
			// over capacity: drop the oldest record
			if(this.mRowCount > ReadHouseDBManager.DATEBASE_MAX_CAPACITY) {
				String deleteOldestSql = " DELETE FROM read_house WHERE _id IN (SELECT _id FROM read_house ORDER BY _id ASC  LIMIT 0,1)";
				db.execSQL(deleteOldestSql);
				this.mRowCount--;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Ids come back newest first because of the _id DESC order. The result is null when the table
	 * is empty or the query fails before any row is read.
	 */
	public List<Long> getAll() {
		List<Long> list = null;
		Cursor cursor = null;
		String sql = "SELECT " + columns + " FROM " + READ_HOUSE_TABLE
				+ " ORDER BY " + ID + " DESC"; 
		try {
			cursor = db.rawQuery(sql, null);
			if (null != cursor && cursor.getCount() > 0) {
				list = new ArrayList<Long>(DATEBASE_MAX_CAPACITY);
				cursor.moveToFirst();
				
				int houseIdIndex = cursor.getColumnIndex(HOUSE_ID);
				
				// The loop stops at the cap or at the cursor's row count, whichever comes first.
				// With 12 rows, 12 ids are returned.
				for (int i = 0; i < DATEBASE_MAX_CAPACITY; i++) {
					if(i < cursor.getCount()) {
						list.add(cursor.getLong(houseIdIndex));
						cursor.moveToNext();
					} else {
						break;
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * This method has no try/catch, so a database error reaches the caller, unlike insert and
	 * delete.
	 */
	public void clear() {
		db.delete(READ_HOUSE_TABLE, null, null);
		mRowCount = 0;
	}


	private ContentValues getContentValues(long houseId) {
		ContentValues values = new ContentValues();
		values.put(HOUSE_ID, houseId);
		return values;
	}

	public static ReadHouseDBManager getInstance() {
		if (mgr == null) {
			mgr = new ReadHouseDBManager();
		}
		return mgr;
	}
}
