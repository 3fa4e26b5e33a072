/*
 * Keeps house detail records in a local SQLite table, one row per origin id, holding the server's
 * fields together with the local read/called/favourite state. Every public method is synchronized
 * on the singleton, and each one reaches the database through db(), which opens it lazily with
 * DatabaseHelper. query and extractFromCursor turn rows into DetailData objects, and
 * getContentValues turns a record back into a row. insertDetailData merges with any stored row
 * before it writes. Each write that does not throw sets isDataChanged. Exceptions are printed and
 * swallowed, so a failed read gives an empty or partial list and a failed write leaves the table
 * as it was.
 */
package com.draratia.android.rent.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.draratia.android.rent.Rent;
import com.draratia.android.rent.data.DetailData;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton over the detail records (table detail_data in detail_data.db), one row
 * per origin id. It opens the database itself with the application context, and reopens it on
 * the next call after closeDatabase.
 */
public class DetailDBManager {
	private static final String DATABASE_NAME = "detail_data.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_NAME = "detail_data";

	private static final String ID = "_id";
	private static final String ORIGIN_ID = "origin_id";
	private static final String ROOM = "room";
	private static final String TITLE = "title";
	private static final String AREA = "area";
	private static final String RENT_TYPE = "rent_type";
	private static final String THUMBNAIL = "thumbnail";
	private static final String AGENCY_STATUS = "agency_status";
	private static final String ADDRESS = "address";
	private static final String PRICE = "price";
	private static final String PUBLISH_TIME = "publish_time";
	private static final String COMM_NAME = "comm_name";
	private static final String FLOOR = "floor";
	private static final String MASTER_NUMBER = "master_number";
	private static final String EXT_NUMBER = "ext_number";
	private static final String CONTACT_PERSON = "contact_person";
	private static final String PHONE = "phone";
	private static final String FROM_SITE = "from_site";
	private static final String ABSTRACT = "abstract";
	private static final String CONTACT_PATH = "contact_path";
	private static final String LONGITUDE = "longitude";
	private static final String LATITUDE = "latitude";
	private static final String URL = "url";
	private static final String IMAGES = "images";
	private static final String FITMENT = "fitment";
	private static final String CITY = "city";
	private static final String TYPE = "type";
	private static final String DATA_TYPE = "data_type";
	private static final String CALLED_TIMES = "called_times";
	private static final String LAST_CALLED_TIME = "last_called_time";
	private static final String HASH = "hash";

	/** Separator of the image URLs in the images column. */
	private static final String IMAGE_SEPARATOR = "\n";

	/**
	 * The _id column grows with each insert, and query sorts on it to give newest-first order.
	 * Because origin_id is UNIQUE, a second plain insert of the same origin id is rejected, so
	 * insertDetailData updates the existing row instead.
	 */
	private static final String createTableSql = " CREATE TABLE " + TABLE_NAME + " ( "
			+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT , " + ORIGIN_ID + " INTEGER UNIQUE , "
			+ ROOM + " VARCHAR , " + TITLE + " VARCHAR , " + AREA + " INTEGER , "
			+ RENT_TYPE + " INTEGER , " + THUMBNAIL + " VARCHAR , " + AGENCY_STATUS + " VARCHAR , "
			+ ADDRESS + " VARCHAR , " + PRICE + " INTEGER , " + PUBLISH_TIME + " VARCHAR , "
			+ COMM_NAME + " VARCHAR , " + FLOOR + " VARCHAR , " + MASTER_NUMBER + " VARCHAR , "
			+ EXT_NUMBER + " VARCHAR , " + CONTACT_PERSON + " VARCHAR , " + PHONE + " VARCHAR , "
			+ FROM_SITE + " VARCHAR , " + ABSTRACT + " VARCHAR , " + CONTACT_PATH + " VARCHAR , "
			+ LONGITUDE + " REAL , " + LATITUDE + " REAL , " + URL + " VARCHAR , "
			+ IMAGES + " VARCHAR , " + FITMENT + " VARCHAR , " + CITY + " VARCHAR , "
			+ TYPE + " INTEGER , " + DATA_TYPE + " INTEGER , " + CALLED_TIMES + " INTEGER , "
			+ LAST_CALLED_TIME + " INTEGER , " + HASH + " VARCHAR );";

	/**
	 * Set on every change the Mine tab must see; FavouriteListAdapter reloads and resets it.
	 */
	public static boolean isDataChanged = false;

	/**
	 * Created once in getInstance. The class lock of that static synchronized method guards it.
	 */
	private static DetailDBManager mgr;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(createTableSql);
		}

		/**
		 * This does nothing, so raising DATABASE_VERSION would leave an existing table exactly as
		 * it is.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
	}

	private DatabaseHelper mHelper = null;
	/**
	 * This is the cached handle. When it is null or closed, db() opens a new one.
	 */
	private SQLiteDatabase db = null;

	private DetailDBManager() {

	}

	public static synchronized DetailDBManager getInstance() {
		if (mgr == null) {
			mgr = new DetailDBManager();
		}
		return mgr;
	}

	/** The open database, opened again after closeDatabase. */
	private SQLiteDatabase db() {
		// db() is called only from the synchronized methods (query included), so the instance lock
		// also guards this lazy open.
		if (db == null || !db.isOpen()) {
			if (mHelper == null) {
				// The helper is created once and kept after closeDatabase, and getWritableDatabase
				// reopens the file through it.
				mHelper = new DatabaseHelper(Rent.getAppContext());
			}
			db = mHelper.getWritableDatabase();
		}
		return db;
	}

	public synchronized void closeDatabase() {
		if (mHelper != null) {
			mHelper.close();
		}
		// Clearing the handle makes the next db() call go back to the helper for a fresh one.
		db = null;
	}

	/**
	 * The record of this origin id, or null when there is none.
	 */
	public synchronized DetailData getDetailDataByOriginId(long originId) {
		List<DetailData> list = query(ORIGIN_ID + " = ?", new String[] { String.valueOf(originId) });
		// Because origin_id is UNIQUE, the list holds at most one row.
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Stores the record under its origin id, replacing a stored one. The local state of a stored
	 * record is kept: its read/called/favourite bits, call count and last call time, and its read
	 * type, city and image key where the new record has none. The passed record gets the merged
	 * values.
	 */
	public synchronized void insertDetailData(DetailData data) {
		if (data == null) {
			return;
		}
		try {
			// This lookup re-enters the same monitor; Java locks are reentrant, so the nested
			// synchronized call does not block.
			DetailData old = getDetailDataByOriginId(data.mId);
			if (old != null) {
				// The flag bits are unioned. For example, a stored 5 (read and favourite) merged
				// with an incoming 2 (called) gives 7, so a refreshed record never loses its local
				// marks.
				data.mDataType |= old.mDataType;
				data.mCalledTimes = Math.max(data.mCalledTimes, old.mCalledTimes);
				data.mLastCalledTime = Math.max(data.mLastCalledTime, old.mLastCalledTime);
				// A 0 type counts as unset. A new record therefore cannot clear a stored type,
				// city or hash back to 0 or null.
				if (data.mType == 0) {
					data.mType = old.mType;
				}
				if (data.mCity == null) {
					data.mCity = old.mCity;
				}
				if (data.mHash == null) {
					data.mHash = old.mHash;
				}
				// Updating by origin id keeps the row's _id, so a re-stored record keeps its old
				// place in the newest-first order. Every column is written, so a null server field
				// in the new record overwrites the stored value.
				db().update(TABLE_NAME, getContentValues(data), ORIGIN_ID + " = ?",
						new String[] { String.valueOf(data.mId) });
			} else {
				// A new row gets the highest _id, so it comes first in getAllDetailData.
				db().insert(TABLE_NAME, null, getContentValues(data));
			}
			isDataChanged = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Flips the favourite bit (4) of the record and returns its new data type; 0 when there is no
	 * such record.
	 */
	public synchronized int changeFavouriteStatusByOriginId(long originId) {
		DetailData data = getDetailDataByOriginId(originId);
		if (data == null) {
			return 0;
		}
		// XOR toggles bit 4 alone: 5 becomes 1 and 1 becomes 5, while the read and called bits
		// stay as they were.
		data.mDataType ^= 4;
		// Only the data_type column is written. The other fields of the freshly read record are
		// not stored again.
		updateDataType(data);
		return data.mDataType;
	}

	/**
	 * Counts one more call of the record: call count + 1, last call time now, called bit (2) set.
	 */
	public synchronized void addCalledStatusByOriginId(long originId) {
		DetailData data = getDetailDataByOriginId(originId);
		if (data == null) {
			return;
		}
		try {
			ContentValues values = new ContentValues();
			// The new count comes from the row just read under the same lock, so two calls always
			// add 2. For example, a record called 3 times with type 1 becomes 4 calls with type 3.
			values.put(CALLED_TIMES, data.mCalledTimes + 1);
			values.put(LAST_CALLED_TIME, System.currentTimeMillis());
			values.put(DATA_TYPE, data.mDataType | 2);
			db().update(TABLE_NAME, values, ORIGIN_ID + " = ?", new String[] { String.valueOf(originId) });
			isDataChanged = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the record's data type (bit set) under its origin id.
	 */
	public synchronized void updateDataType(DetailData data) {
		try {
			ContentValues values = new ContentValues();
			values.put(DATA_TYPE, data.mDataType);
			// An origin id with no row changes nothing, but isDataChanged is still set.
			db().update(TABLE_NAME, values, ORIGIN_ID + " = ?", new String[] { String.valueOf(data.mId) });
			isDataChanged = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Records whose data type has bit flag set, newest first; never null.
	 */
	public synchronized List<DetailData> getSpecifiedDetailData(int flag) {
		// This filters in memory over every row and keeps the _id DESC order. A flag with several
		// bits matches a record that has any one of them; for example, 6 matches rows that were
		// called or favourited.
		List<DetailData> list = new ArrayList<DetailData>();
		for (DetailData data : getAllDetailData()) {
			if (DetailData.checkDataType(data.mDataType, flag)) {
				list.add(data);
			}
		}
		return list;
	}

	/**
	 * Every record, newest first; never null.
	 */
	public synchronized List<DetailData> getAllDetailData() {
		return query(null, null);
	}

	private List<DetailData> query(String selection, String[] args) {
		List<DetailData> list = new ArrayList<DetailData>();
		Cursor cursor = null;
		try {
			// Null columns select every column. Sorting by _id descending puts the most recently
			// inserted rows first.
			cursor = db().query(TABLE_NAME, null, selection, args, null, null, ID + " DESC");
			while (cursor.moveToNext()) {
				list.add(extractFromCursor(cursor));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing the cursor in finally releases it even when a row fails to read. In that
			// case the returned list holds the rows read before the failure.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return list;
	}

	private DetailData extractFromCursor(Cursor c) {
		DetailData d = new DetailData();
		// Columns are found by name, so their order in the table does not matter.
		d.mId = c.getLong(c.getColumnIndex(ORIGIN_ID));
		d.mRoom = c.getString(c.getColumnIndex(ROOM));
		d.mTitle = c.getString(c.getColumnIndex(TITLE));
		d.mArea = c.getInt(c.getColumnIndex(AREA));
		d.mRentType = c.getInt(c.getColumnIndex(RENT_TYPE));
		d.mThumbnail = c.getString(c.getColumnIndex(THUMBNAIL));
		d.mAgencyStatus = c.getString(c.getColumnIndex(AGENCY_STATUS));
		d.mAddress = c.getString(c.getColumnIndex(ADDRESS));
		d.mPrice = c.getInt(c.getColumnIndex(PRICE));
		d.mPublishTime = c.getString(c.getColumnIndex(PUBLISH_TIME));
		d.mCommName = c.getString(c.getColumnIndex(COMM_NAME));
		d.mFloor = c.getString(c.getColumnIndex(FLOOR));
		d.mMasterNumber = c.getString(c.getColumnIndex(MASTER_NUMBER));
		d.mExtNumber = c.getString(c.getColumnIndex(EXT_NUMBER));
		d.mContactPerson = c.getString(c.getColumnIndex(CONTACT_PERSON));
		d.mPhone = c.getString(c.getColumnIndex(PHONE));
		d.mFromSite = c.getString(c.getColumnIndex(FROM_SITE));
		d.mAbstract = c.getString(c.getColumnIndex(ABSTRACT));
		d.mContactPath = c.getString(c.getColumnIndex(CONTACT_PATH));
		d.mLongitude = c.getDouble(c.getColumnIndex(LONGITUDE));
		d.mLatitude = c.getDouble(c.getColumnIndex(LATITUDE));
		d.mUrl = c.getString(c.getColumnIndex(URL));
		String images = c.getString(c.getColumnIndex(IMAGES));
		// NULL stays a null array; "" is the zero-length array.
		if (images != null) {
			// The limit of -1 keeps trailing empty entries, so {"a", ""} is stored as "a\n" and
			// reads back as two entries. "" needs its own branch because split would return {""};
			// as a result, an array holding one empty string also reads back as zero-length.
			d.mImages = images.length() == 0 ? new String[0] : images.split(IMAGE_SEPARATOR, -1);
		}
		d.mFitment = c.getString(c.getColumnIndex(FITMENT));
		d.mCity = c.getString(c.getColumnIndex(CITY));
		d.mType = c.getInt(c.getColumnIndex(TYPE));
		d.mDataType = c.getInt(c.getColumnIndex(DATA_TYPE));
		d.mCalledTimes = c.getInt(c.getColumnIndex(CALLED_TIMES));
		d.mLastCalledTime = c.getLong(c.getColumnIndex(LAST_CALLED_TIME));
		d.mHash = c.getString(c.getColumnIndex(HASH));
		return d;
	}

	private ContentValues getContentValues(DetailData d) {
		ContentValues values = new ContentValues();
		// Every column is put, including nulls, so an update replaces the whole row and not only
		// the changed fields.
		values.put(ORIGIN_ID, d.mId);
		values.put(ROOM, d.mRoom);
		values.put(TITLE, d.mTitle);
		values.put(AREA, d.mArea);
		values.put(RENT_TYPE, d.mRentType);
		values.put(THUMBNAIL, d.mThumbnail);
		values.put(AGENCY_STATUS, d.mAgencyStatus);
		values.put(ADDRESS, d.mAddress);
		values.put(PRICE, d.mPrice);
		values.put(PUBLISH_TIME, d.mPublishTime);
		values.put(COMM_NAME, d.mCommName);
		values.put(FLOOR, d.mFloor);
		values.put(MASTER_NUMBER, d.mMasterNumber);
		values.put(EXT_NUMBER, d.mExtNumber);
		values.put(CONTACT_PERSON, d.mContactPerson);
		values.put(PHONE, d.mPhone);
		values.put(FROM_SITE, d.mFromSite);
		values.put(ABSTRACT, d.mAbstract);
		values.put(CONTACT_PATH, d.mContactPath);
		values.put(LONGITUDE, d.mLongitude);
		values.put(LATITUDE, d.mLatitude);
		values.put(URL, d.mUrl);
		// The URLs are joined with the separator and nothing is added at the ends, which is the
		// form the split in extractFromCursor expects. A null array is stored as NULL, which stays
		// distinct from the "" of an empty array.
		if (d.mImages != null) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < d.mImages.length; i++) {
				if (i > 0) {
					sb.append(IMAGE_SEPARATOR);
				}
				sb.append(d.mImages[i]);
			}
			values.put(IMAGES, sb.toString());
		} else {
			values.putNull(IMAGES);
		}
		values.put(FITMENT, d.mFitment);
		values.put(CITY, d.mCity);
		values.put(TYPE, d.mType);
		values.put(DATA_TYPE, d.mDataType);
		values.put(CALLED_TIMES, d.mCalledTimes);
		values.put(LAST_CALLED_TIME, d.mLastCalledTime);
		values.put(HASH, d.mHash);
		return values;
	}
}
