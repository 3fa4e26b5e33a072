/*
 * Stores FollowEntry records in the entries table of the follow.db SQLite file, through one shared
 * instance. getInstance returns the singleton, and init must run with a Context before any read or
 * write, because every method uses the mDB it opens. Writes pack name, alias and filter into the
 * entry_name column, and extractFromCursor splits them back using column indexes that depend on
 * the order in ALLCOLUMN. insert first runs isDuplicated, which updates the matching row in place
 * for route entries. insert, update and deleteById stamp RentData.setFocusChangeTime, except that
 * insert skips the stamp when it finds a duplicate.
 */
package com.draratia.android.rent.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.draratia.android.rent.RentData;
import com.draratia.android.rent.data.FollowEntry;
import com.draratia.android.rent.data.HouseFilter;

import java.util.ArrayList;
import java.util.List;

public class FollowEntryDBManager {
    private static final String TABLE_NAME = "entries";

    private static final String DATABASE_NAME = "follow.db";
    /**
     * Raising this makes Android call onUpgrade with the old and new numbers; onUpgrade only
     * handles target versions up to 4.
     */
    private static final int DB_VERSION = 4;

    /**
     * Column names. createTableSql and some isDuplicated clauses write these names as literals, so
     * renaming one here means changing those strings too.
     */
    public static final String ID = "id";
    public static final String TYPE = "type";
    public static final String REGION_OFFSET = "region_offset";
    public static final String LATITUDE_LOWER = "latitude_lower";
    public static final String LATITUDE_UPPER = "latitude_upper";
    public static final String LATITUDE_CENTER = "latitude_center";
    public static final String LONGTITUDE_CENTER = "longtitude_center";
    public static final String LONGTITUDE_LOWER = "longtitude_lower";
    public static final String LONGTITUDE_UPPER = "longtitude_upper";
    public static final String CITY = "city";
    public static final String ENTRY_NAME = "entry_name";
    public static final String COMMUNITIES = "communities";
    public static final String SPEED = "speed";
    public static final String PARENT = "parent";
    public static final String CHILD = "child";
    public static final String TRANS_TYPE = "trans_type";

    /**
     * A single element holding the comma-joined column list, used as ALLCOLUMN[0] in each SELECT.
     * Its order fixes the indexes 0 to 15 that extractFromCursor reads, so the two must change
     * together.
     */
    public static final String[] ALLCOLUMN = {ID + " , " + TYPE + " , "
            + REGION_OFFSET + " , " + LATITUDE_LOWER + " , " + LATITUDE_UPPER
            + " , " + LONGTITUDE_LOWER + " , " + LONGTITUDE_UPPER + " , "
            + LATITUDE_CENTER + " , " + LONGTITUDE_CENTER + " , " + CITY
            + " , " + ENTRY_NAME + " , " + COMMUNITIES + " , " + SPEED + " , "
            + PARENT + " , " + CHILD + " , " + TRANS_TYPE};

    /**
     * Run only by onCreate on a fresh database; existing installs get later columns through
     * onUpgrade instead.
     */
    public static final String createTableSql = " CREATE TABLE entries ( "
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, " + "type INTEGER , "
            + "region_offset INTEGER , " + "latitude_lower REAL , "
            + "latitude_upper REAL , " + "longtitude_lower REAL , "
            + "longtitude_upper REAL , " + "latitude_center REAL , "
            + "longtitude_center REAL , " + "city VARCHAR , "
            + "entry_name VARCHAR ," + "communities VARCHAR, " + "speed INTEGER , " + "parent VARCHAR ,"
            + "child VARCHAR ," + "trans_type INTEGER  );";

    /**
     * Created lazily by getInstance and held in a static field, so all callers share one helper
     * and one open database.
     */
    private static FollowEntryDBManager mgr;
    private DatabaseHelper mOpenHelper;
    /**
     * Null until init runs. Methods use it without a check, and the public methods catch the
     * resulting exception and print it or swallow it.
     */
    private SQLiteDatabase mDB;

    /**
     * Holds the row id from the last insert that reached the database, or -1 after an exception. A
     * duplicate leaves it unchanged, and it is shared by all callers.
     */
    public static long INSERT_ID = -1;

    /**
     * Only the first call does anything; later calls keep the helper built from the first Context.
     * getWritableDatabase creates or upgrades the file on the calling thread, running onCreate or
     * onUpgrade as needed.
     */
    public void init(Context context) {
        if (mOpenHelper == null) {
            mOpenHelper = new DatabaseHelper(context);
            mDB = mOpenHelper.getWritableDatabase();
        }
    }

    public static FollowEntryDBManager getInstance() {
        if (mgr == null) {
            mgr = new FollowEntryDBManager();
        }

        return mgr;
    }

    private FollowEntryDBManager() {
    }

    /**
     * The id column is left out, so insert gets a fresh autoincrement id and update keeps the
     * row's id. For example, name A, alias B and filter text f are stored as A,B,f; Java
     * concatenation turns a null alias into the text null.
     */
    private ContentValues incorporateToContentValues(FollowEntry entry) {
        // A comma in the name, alias or filter text breaks the split when reading back.
        String entryName = entry.mEntryName + "," + entry.mAlias + ","
                + HouseFilter.toDB(entry.mFilter);
        ContentValues contentValue = new ContentValues();
        contentValue.put(TYPE, entry.mType);
        contentValue.put(REGION_OFFSET, entry.mRegionOffset);
        contentValue.put(LATITUDE_LOWER, entry.mLatitudeLower);
        contentValue.put(LATITUDE_UPPER, entry.mLatitudeUpper);
        contentValue.put(LONGTITUDE_LOWER, entry.mLongitudeLower);
        contentValue.put(LONGTITUDE_UPPER, entry.mLongitudeUpper);
        contentValue.put(LATITUDE_CENTER, entry.mCenterLat);
        contentValue.put(LONGTITUDE_CENTER, entry.mCenterLon);
        contentValue.put(CITY, entry.mCity);
        contentValue.put(ENTRY_NAME, entryName);
        contentValue.put(COMMUNITIES, entry.mCommunities);
        contentValue.put(SPEED, entry.mSpeed);
        contentValue.put(PARENT, entry.mParent);
        contentValue.put(CHILD, entry.mChild);
        contentValue.put(CITY, entry.mCity);
        contentValue.put(TRANS_TYPE, entry.mTransType);
        return contentValue;
    }

    private FollowEntry extractFromCursor(Cursor cursor) {
        FollowEntry entry = new FollowEntry();
        // Indexes follow the order of ALLCOLUMN[0], not the order of the CREATE TABLE statement.
        entry.mId = cursor.getInt(0);
        entry.mType = cursor.getInt(1);
        entry.mRegionOffset = cursor.getInt(2);
        entry.mLatitudeLower = cursor.getDouble(3);
        entry.mLatitudeUpper = cursor.getDouble(4);
        entry.mLongitudeLower = cursor.getDouble(5);
        entry.mLongitudeUpper = cursor.getDouble(6);
        entry.mCenterLat = cursor.getDouble(7);
        entry.mCenterLon = cursor.getDouble(8);
        entry.mCity = cursor.getString(9);

        // entry_name is stored as "name,alias,filter"
        entry.mEntryName = cursor.getString(10);
        // split drops trailing empty strings, so A,, gives just [A] and the alias and filter keep
        // FollowEntry's defaults, while a stored A,B,f gives all three parts.
        String[] re = entry.mEntryName.split(",");
        entry.mEntryName = re[0];
        if (re.length > 1) {
            entry.mAlias = re[1];
        }
        if (re.length > 2) {
            entry.mFilter = HouseFilter.fromDB(re[2]);
        }
        entry.mCommunities = cursor.getString(11);
        entry.mSpeed = cursor.getInt(12);
        entry.mParent = cursor.getString(13);
        entry.mChild = cursor.getString(14);
        entry.mTransType = cursor.getInt(15);

        // type 2 entries show the region offset in minutes
        if (entry.mType == FollowEntry.TYPE_ROUTE) {
            // For example, an offset of 15 gives the name followed by two spaces and 15分钟. Writing
            // this entry back through update stores the suffixed name in entry_name.
            entry.mEntryName += "  " + entry.mRegionOffset + "分钟";
        }

        return entry;
    }

    /**
     * A null city returns an empty list without touching the database. lim 0 means no limit;
     * otherwise lim 20 and off 40 return the 41st to 60th matching rows in id order. Errors are
     * printed, and the rows read so far are returned.
     */
    public List<FollowEntry> queryByCity(String city, int lim, int off) {
        List<FollowEntry> results = new ArrayList<FollowEntry>();
        if (city == null) {
            return results;
        }

        Cursor cursor = null;
        try {
            String limSubClause = " LIMIT " + lim + " OFFSET " + off;
            if(lim == 0){
                limSubClause = "";
            }
            String sql = " SELECT " + ALLCOLUMN[0] + " FROM " + TABLE_NAME
                    + " WHERE " + CITY + " = ? "
                    + " ORDER BY " + ID + " ASC " + limSubClause;
            cursor = mDB.rawQuery(sql, new String[]{city});
            if (cursor != null && cursor.getCount() >= 0) {
                if (cursor.getCount() == 0) {
                    return results;
                }

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    FollowEntry entry = extractFromCursor(cursor);
                    results.add(entry);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return results;
    }

    /**
     * Reads the entries of every city, with the same lim and off rules as queryByCity, but
     * reorders the list while reading.
     */
    public List<FollowEntry> query(int lim, int off) {
        List<FollowEntry> results = new ArrayList<FollowEntry>();

        Cursor cursor = null;
        String limSubClause = " LIMIT " + lim + " OFFSET " + off;
        if(lim == 0){
            limSubClause = "";
        }

        // 排序加一个ORDER BY ID ASC，排序按照添加的时间
        String sql = " SELECT " + ALLCOLUMN[0] + " FROM " + TABLE_NAME
                + " ORDER BY " + ID + " ASC " + limSubClause;
        try {
            cursor = mDB.rawQuery(sql, null);
            if (cursor != null && cursor.getCount() >= 0) {
                if (cursor.getCount() == 0) {
                    // close cursor in finally block later
                    return results;
                }

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    FollowEntry entry = extractFromCursor(cursor);
                    // entries of any type other than 0 go to the head of the results list.
                    if (entry.mType == FollowEntry.TYPE_COMMUNITY) {
                        results.add(entry);
                    } else {
                        results.add(0, entry);
                    }

                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            // results collected so far are returned
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return results;
    }

    public boolean deleteById(int id) {
        // The change time is stamped before the delete, so it moves even if the delete throws. The
        // method returns true whenever no exception occurs, including when no row had that id.
        RentData.setFocusChangeTime(System.currentTimeMillis());
        try {
            delete(id);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private void delete(int id) {
        String sql = " DELETE FROM " + TABLE_NAME + " WHERE " + ID + " = " + id;
        mDB.execSQL(sql);
    }

    /**
     * Returns true both when a row was added and when isDuplicated found a match, so callers must
     * read INSERT_ID to tell the two apart. SQLiteDatabase.insert reports an SQL failure by
     * returning -1 rather than throwing, so that case also returns true with INSERT_ID at -1.
     */
    public boolean insert(FollowEntry entry) {
        try {
            // When isDuplicated hits an error it returns false, so the insert is still attempted.
            if(!isDuplicated(entry)){
                RentData.setFocusChangeTime(System.currentTimeMillis());
                ContentValues contentValue = incorporateToContentValues(entry);
                INSERT_ID = mDB.insert(TABLE_NAME, null, contentValue);
            }

            return true;
        } catch (Exception e) {
            INSERT_ID = -1;
            e.printStackTrace();
        }
        return false;
    }

    public void update(FollowEntry entry) {
        try {
            RentData.setFocusChangeTime(System.currentTimeMillis());
            ContentValues contentValue = incorporateToContentValues(entry);
            // Matches by mId alone; an id with no row changes nothing and raises no error.
            String whereClause = ID + " = " + entry.mId;
            mDB.update(TABLE_NAME, contentValue, whereClause, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks, per type, whether an equal entry is already stored, comparing against entry_name
     * packed exactly as insert would store it. Types outside the switch leave the cursor null and
     * count as new.
     */
    private boolean isDuplicated(FollowEntry entry) {
        Cursor cursor = null;
        boolean isDuplicated;
        try {
            // entry_name holds "name,alias,filter", so the entry is compared in that stored form.
            String stored = incorporateToContentValues(entry).getAsString(ENTRY_NAME);
            switch (entry.mType) {
                case FollowEntry.TYPE_COMMUNITY:
                    // Community entries match on the communities column and the literal type 0,
                    // ignoring name, alias and filter.
                    cursor = mDB.query(TABLE_NAME, null, COMMUNITIES + "="
                                    + "? AND " + TYPE + "=?",
                            new String[]{entry.mCommunities,
                                    "0"}, null, null, null);
                    break;
                // Types 1 and 5 share one namespace: an entry stored by either type blocks both.
                case FollowEntry.TYPE_NEARBY: {
                    String where = ENTRY_NAME + " = ?"
                            + " AND (" + TYPE + " = 1 OR "
                            + TYPE + " = 5)";
                    cursor = mDB.query(TABLE_NAME, null, where,
                            new String[]{stored}, null, null,
                            null);
                    break;
                }
                case FollowEntry.TYPE_ROUTE: {
                    // Centers within ±0.001 degrees in both axes with the same stored name count as
                    // the same place.
                    float diff = 0.001f;
                    // For example, a center at latitude 30.0 and longitude 120.0 matches stored
                    // centers between about 29.999 and 30.001 and between 119.999 and 120.001. The
                    // float 0.001f widens to a double slightly above 0.001.
                    double latUpper = entry.mCenterLat + diff;
                    double latLower = entry.mCenterLat - diff;
                    double lonUpper = entry.mCenterLon + diff;
                    double lonLower = entry.mCenterLon - diff;
                    String where = "(("
                            + FollowEntryDBManager.LATITUDE_CENTER
                            + " BETWEEN " + latLower + " AND " + latUpper + ") "
                            + "AND (" + FollowEntryDBManager.LONGTITUDE_CENTER
                            + " BETWEEN " + lonLower + " AND " + lonUpper + ")) "
                            + "AND " + ENTRY_NAME + " = ?"
                            + " AND " + "type=2";

                    cursor = mDB
                            .query(FollowEntryDBManager.TABLE_NAME, null,
                                    where, new String[]{stored},
                                    null, null, null);

                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        // The found row's id is copied into the caller's entry, and update then
                        // rewrites that row with the new data and stamps the change time. The
                        // method still returns true, so insert adds nothing.
                        entry.mId = cursor.getInt(cursor
                                .getColumnIndex(FollowEntryDBManager.ID));
                        // update old user entry.
                        update(entry);
                    }
                    break;
                }

                case FollowEntry.TYPE_AREA:
                    // Area and subway entries must have the same packed name and their own literal
                    // type, 3 or 4.
                    cursor = mDB.query(TABLE_NAME, null, ENTRY_NAME + "=? AND "
                                    + TYPE + "=?",
                            new String[]{stored,
                                    "3"}, null, null,
                            null);
                    break;

                case FollowEntry.TYPE_SUBWAY:
                    cursor = mDB.query(TABLE_NAME, null, ENTRY_NAME + "=? AND "
                                    + TYPE + "=?",
                            new String[]{stored,
                                    "4"}, null, null,
                            null);
                    break;

                case FollowEntry.TYPE_MAP: {
                    String where = ENTRY_NAME + " = ?"
                            + " AND (" + TYPE + " = 1 OR "
                            + TYPE + " = 5)";
                    cursor = mDB.query(TABLE_NAME, null, where,
                            new String[]{stored}, null, null,
                            null);
                    break;
                }
                default:
                    break;
            }

            if (cursor != null && cursor.getCount() > 0) {
                return true;
            }

            isDuplicated = false;
        }catch (Exception e) {
            e.printStackTrace();
            // An error counts as not duplicated, so insert goes on to add the row.
            return false;
        }finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return isDuplicated;
    }

    /**
     * Opens follow.db at DB_VERSION; it is built only by init.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                // A failure here is only logged and leaves no table; later queries then throw, and
                // the public methods catch the error.
                db.execSQL(createTableSql);
            } catch (Exception e) {
                Log.e("DatabaseHelper", e.toString());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Branches on the stored version, then on the target version. Upgrading from 1 to 4
            // adds seven columns, from 2 to 4 five, and from 3 four without checking the target.
            // Old versions outside these cases add nothing.
            switch (oldVersion) {
                case 1:
                    switch (newVersion) {
                        case 2:
                            onAlterTable(db, LATITUDE_CENTER, "REAL");
                            onAlterTable(db, LONGTITUDE_CENTER, "REAL");
                            break;
                        case 3:
                            onAlterTable(db, LATITUDE_CENTER, "REAL");
                            onAlterTable(db, LONGTITUDE_CENTER, "REAL");
                            onAlterTable(db, REGION_OFFSET, "INTEGER");
                            break;
                        case 4:
                            onAlterTable(db, LATITUDE_CENTER, "REAL");
                            onAlterTable(db, LONGTITUDE_CENTER, "REAL");
                            onAlterTable(db, REGION_OFFSET, "INTEGER");
                            onAlterTable(db, SPEED, "INTEGER");
                            onAlterTable(db, PARENT, "VARCHAR");
                            onAlterTable(db, CHILD, "VARCHAR");
                            onAlterTable(db, TRANS_TYPE, "INTEGER");
                            break;
                    }
                    break;
                case 2:
                    switch (newVersion) {
                        case 3:
                            onAlterTable(db, REGION_OFFSET, "INTEGER");
                            break;
                        case 4:
                            onAlterTable(db, REGION_OFFSET, "INTEGER");
                            onAlterTable(db, SPEED, "INTEGER");
                            onAlterTable(db, PARENT, "VARCHAR");
                            onAlterTable(db, CHILD, "VARCHAR");
                            onAlterTable(db, TRANS_TYPE, "INTEGER");
                            break;
                    }
                    break;
                case 3:
                    onAlterTable(db, SPEED, "INTEGER");
                    onAlterTable(db, PARENT, "VARCHAR");
                    onAlterTable(db, CHILD, "VARCHAR");
                    onAlterTable(db, TRANS_TYPE, "INTEGER");
                    break;
            }
        }

        /**
         * Each column is added on its own and its error is logged, so one failing ALTER, such as
         * for a column that already exists, does not stop the rest.
         */
        private void onAlterTable(SQLiteDatabase db, String columnName, String columnType) {
            String sql = "ALTER TABLE " + TABLE_NAME + " ADD '" + columnName
                    + "'  '" + columnType + "'";

            try {
                db.execSQL(sql);
            } catch (Exception e) {
                Log.w("DetailDB", "upgrade (from v 3) error: " + e);
            }
        }

    }
}
