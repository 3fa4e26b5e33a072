/*
 * Stores search history entries (city, address, latitude, longitude, type) in a SQLite table
 * behind a single instance from getInstance. init must open the database before any other call.
 * insert drops entries that fail isInvalid, and it uses has to look for a row with the same city
 * and address. If one exists, has copies that row's _id into the data and update overwrites the
 * row; if not, a new row is added. Rows read through getHistory are checked again, and invalid
 * ones are deleted as they are read. The readers return null when nothing matches or when the
 * query fails.
 */
package com.draratia.android.rent.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.draratia.android.rent.Rent;
import com.draratia.android.rent.data.SearchHistoryData;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryDBManager {

	private static final String DATABASE_NAME = "detail.dbdb";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_NAME = "search_history";

	private static final String HISTORY_ID = "_id";
	private static final String HISTORY_CITY = "city";
	private static final String HISTORY_ADDRESS = "address";
	private static final String HISTORY_LATITUDE = "latitude";
	private static final String HISTORY_LONGITUDE = "longitude";
	private static final String HISTORY_TYPE = "type";

	private static SearchHistoryDBManager mgr;

	/**
	 * getHistory finds columns by name, so the order of this array does not affect reading.
	 */
	private static final String[] COLUMNS = new String[] { HISTORY_ID,
			HISTORY_CITY, HISTORY_ADDRESS, HISTORY_LATITUDE, HISTORY_LONGITUDE,
			HISTORY_TYPE };

	/**
	 * Latitude and longitude are INTEGER columns, written and read as ints by getContentValues and
	 * getHistory.
	 */
	private static final String createTableSql = " CREATE TABLE " + TABLE_NAME
	// sql语句
			+ " ( " + HISTORY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT , " + HISTORY_CITY + " VARCHAR , "
			+ HISTORY_ADDRESS + " VARCHAR , " + HISTORY_LATITUDE
			+ " INTEGER , " + HISTORY_LONGITUDE + " INTEGER , " + HISTORY_TYPE
			+ " INTEGER );";
	/**
	 * onUpgrade does nothing, so a higher DATABASE_VERSION leaves the existing table as it is.
	 */
	class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(createTableSql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}

	}

	/**
	 * Stays null until init runs; each method below uses it without a check.
	 */
	private SQLiteDatabase db;

	// 构造方法
	private SearchHistoryDBManager() {

	}

	// 获取历史记录
	public List<SearchHistoryData> getAll(String city) {
		Cursor cursor = null;
		List<SearchHistoryData> list = null;
		try {
			// The city goes through String.valueOf, so a null city is matched as the text "null".
			cursor = db.query(TABLE_NAME, COLUMNS, HISTORY_CITY + " = ?",
					new String[] { String.valueOf(city) }, null, null, HISTORY_ID + " DESC");
			if (cursor != null && cursor.getCount() > 0) {
				list = new ArrayList<SearchHistoryData>(cursor.getCount());
				while (cursor.moveToNext()) {
					SearchHistoryData data = getHistory(cursor);
					list.add(data);
				}
			}
		} catch (Exception e) {
			list = null;
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return list;
	}

	// 获取历史记录
	public List<SearchHistoryData> getAll() {
		Cursor cursor = null;
		List<SearchHistoryData> list = null;
		try {
			cursor = db.query(TABLE_NAME, COLUMNS, null, null, null, null,
					HISTORY_ID + " DESC");
			if (cursor != null && cursor.getCount() > 0) {
				list = new ArrayList<SearchHistoryData>(cursor.getCount());
				while (cursor.moveToNext()) {
					SearchHistoryData data = getHistory(cursor);
					if (data != null) {
						list.add(data);
					}
				}
			}
		} catch (Exception e) {
			list = null;
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Returns only addresses, newest first, for one type. The type number is placed directly into
	 * the SQL. These rows do not pass through getHistory, so invalid rows are neither checked nor
	 * removed here.
	 */
	public String[] getAll(int type) {
		Cursor cursor = null;
		String[] list = null;
		try {
			cursor = db.query(TABLE_NAME, COLUMNS, HISTORY_TYPE + " = "
					+ type, null, null, null, HISTORY_ID + " DESC");
			int i = 0;
			if (cursor != null && cursor.getCount() > 0) {
				// The array is sized to the row count and filled in cursor order.
				list = new String[cursor.getCount()];
				while (cursor.moveToNext()) {
					int addressIndex = cursor.getColumnIndex(HISTORY_ADDRESS);
					String history = cursor.getString(addressIndex);
					list[i] = history;
					i++;
				}
			}
		} catch (Exception e) {
			list = null;
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return list;
	}

	// 添加数据
	public void insert(SearchHistoryData data) {
		if (!isInvalid(data)) {
			// has sets data's id as a side effect, and the update call depends on it.
			if (has(data)) {
				// 如果存在
				update(data.getId(), data);
			} else {
				// 不存在
				ContentValues values = getContentValues(data);
				try {
					db.insert(TABLE_NAME, null, values);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					values.clear();
				}
			}
		}
	}

	// 更新数据
	public void update(int id, SearchHistoryData data) {
		ContentValues values = getContentValues(data);
		String where = HISTORY_ID + " = " + id;

		try {
			db.update(TABLE_NAME, values, where, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			values.clear();
		}

	}

	public void delete(int id) {
		String where = HISTORY_ID + " = " + id;
		try {
			db.delete(TABLE_NAME, where, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Matches city and address exactly. When several rows match, the _id DESC order makes
	 * moveToFirst pick the newest one.
	 */
	private boolean has(SearchHistoryData data) {
		boolean found = false;
		String where = HISTORY_CITY + " = ? AND "
				+ HISTORY_ADDRESS + " = ?";
		String[] whereArgs = new String[] { String.valueOf(data.getCity()),
				String.valueOf(data.getAddress()) };
		Cursor cursor = null;
		try {
			cursor = db.query(TABLE_NAME, COLUMNS, where, whereArgs, null,
					null, HISTORY_ID + " DESC");
			if (cursor != null && cursor.getCount() > 0) {
				found = true;
				// the row's id, so insert updates that row
				cursor.moveToFirst();
				data.setId(cursor.getInt(cursor.getColumnIndex(HISTORY_ID)));
			}
		} catch (Exception e) {
			found = false;
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return found;
	}

	// 获取数据
	public SearchHistoryData get(int id, String city, String address) {
		Cursor cursor = null;
		SearchHistoryData data = null;
		String clearAddress = address;
		if (address.contains(";")) {
			clearAddress = address.substring(0, address.indexOf(";"));
		}
		String where = HISTORY_ID + " = " + id + " AND ( " + HISTORY_CITY
				+ " = ? OR " + HISTORY_ADDRESS + " = ? )";
		String[] whereArgs = new String[] { String.valueOf(city), clearAddress };
		try {
			cursor = db.query(TABLE_NAME, COLUMNS, where, whereArgs, null,
					null, HISTORY_ID + " DESC");
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				data = getHistory(cursor);
			}
		} catch (Exception e) {
			data = null;
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return data;
	}

	// 数据库数据包装
	private SearchHistoryData getHistory(Cursor cursor) {
		SearchHistoryData data = new SearchHistoryData();
		int idIndex = cursor.getColumnIndex(HISTORY_ID);
		int cityIndex = cursor.getColumnIndex(HISTORY_CITY);
		int addressIndex = cursor.getColumnIndex(HISTORY_ADDRESS);
		int latitudeIndex = cursor.getColumnIndex(HISTORY_LATITUDE);
		int longitudeIndex = cursor.getColumnIndex(HISTORY_LONGITUDE);
		int typeIndex = cursor.getColumnIndex(HISTORY_TYPE);

		data.setId(cursor.getInt(idIndex));
		data.setCity(cursor.getString(cityIndex));
		data.setAddress(cursor.getString(addressIndex));
		data.setLatitude(cursor.getInt(latitudeIndex));
		data.setLongitude(cursor.getInt(longitudeIndex));
		data.setType(cursor.getInt(typeIndex));
		if (isInvalid(data)) {
			delete(data.getId());
			data = null;
		}
		return data;
	}

	/**
	 * Rejects null data, a city that is null or shorter than 2 characters, and an address that is
	 * null, shorter than 2 characters or contains "null" anywhere. For example, city "B" fails and
	 * city "BJ" passes.
	 */
	private boolean isInvalid(SearchHistoryData data) {
		return data == null || data.getCity() == null
				|| data.getCity().length() < 2 || data.getAddress() == null
				|| (data.getAddress().contains("null")
				|| data.getAddress().length() < 2);
	}

	/**
	 * No _id is put, so insert lets AUTOINCREMENT assign one and update leaves the row's id alone.
	 */
	private ContentValues getContentValues(SearchHistoryData data) {
		ContentValues values = new ContentValues();
		values.put(HISTORY_CITY, data.getCity());
		values.put(HISTORY_ADDRESS, data.getAddress());
		values.put(HISTORY_LATITUDE, data.getLatitude());
		values.put(HISTORY_LONGITUDE, data.getLongitude());
		values.put(HISTORY_TYPE, data.getType());
		return values;
	}

	// 打开数据库
	public void init(Context context) {
		if (context == null) {
			context = Rent.getAppContext();
		}
		if (db == null) {
			DatabaseHelper databaseHelper = new DatabaseHelper(context);
			db = databaseHelper.getWritableDatabase();
		}
	}

	/**
	 * The instance is created on the first call and shared after that.
	 */
	public static SearchHistoryDBManager getInstance() {
		if (mgr == null) {
			mgr = new SearchHistoryDBManager();
		}
		return mgr;
	}
}
