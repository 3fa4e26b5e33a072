/*
 * Keeps the app's shared state in static fields and stores it in several SharedPreferences files:
 * current-city and location slots, the house search filter, map and search settings, route-search
 * settings, notification flags and queued app alerts. tryInit runs loadData once per process and
 * then starts NotifyService with the stored push schedule, while saveData writes the location,
 * filter, setting, route and city groups back. Location and city getters and setters are routed by
 * mCurrentCityType into one of three slots (located, long-press, search), so what a getter returns
 * depends on which type was last set. Plain setters such as setZoom change only memory until a
 * save method runs, while the save-prefixed methods commit at once.
 */
package com.draratia.android.rent;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.baidu.mapapi.GeoPoint;
import com.draratia.android.map.data.MapPoint;
import com.draratia.android.rent.activity.SearchActivity;
import com.draratia.android.rent.activity.routesearch.RouteSearchActivity;
import com.draratia.android.rent.data.HouseFilter;
import com.draratia.android.rent.data.RouteSearchBean;
import com.draratia.android.rent.data.SearchRegion;
import com.draratia.android.rent.data.ShareUtils;
import com.draratia.android.rent.service.NotifyService;

public class RentData {
    /**
     * Cached filter, null until getHouseFilter or setHouseFilter loads it from
     * SP_FILTER_SEARCH_VIEW; saveHouseFilter and updateHouseFilterSearchDistance dereference it
     * without that check, so one of the loading calls must come first.
     */
    private static HouseFilter mHouseFilter;
    public static final String USER_CURRENT_LOCATED_CITY="user_current_located_city";
    public static boolean NEED_REFRESH_NEARBY_ACITIVITY = false;
    public static boolean NEED_REFRESH_ALLACTIVITY = false;
    public static boolean FIRST_ADD_FAVOR = true;
    public static final String SP_SETTING_LOCATION = "setting_location";//current location information
    public static final String INIT = "init";
    /**
     * Default coordinate strings that loadLocationData parses when SP_LOCATION_POINT holds no
     * stored point.
     */
    public static final String INIT_LAT = "39.920591";
    public static final String INIT_LON = "116.432791";
  //save user currently city button click of city list or the search result
    public static final int CURRENT_CITY_TYPE_LOCATED=1;
    /**
     * Values held in mCurrentCityType; each slot switch below tests only LOCATED (1) and LONGPRESS
     * (4) and sends every other value, SEARCH (3) included, to the search slot.
     */
    public static final int CURRENT_CITY_TYPE_LONGPRESS=4;
    public static final int CURRENT_CITY_TYPE_SEARCH=3;
    private static boolean mInited = false;
    /**
     * Timestamps exposed through the getters and setters below; this class sets them only at class
     * load and leaves later updates to callers.
     */
    private static long mHistoryChangeTime = System.currentTimeMillis();// modify the database,
    private static long mFavoriteChangeTime = System.currentTimeMillis();// modify the database,
    private static long mCalledHistoryChangeTime = System.currentTimeMillis();
    private static boolean mLocatingFlag = false;
    /**
     * Device position written by setMyLocation and returned by getLocation; it is separate from
     * the located slot myLatitude/myLongitude, which setMyLocation also fills but setLocationLat
     * can later change on its own.
     */
    private static double mMyLocationLat;
    private static double mMyLocationLon;
    private static double myLatitude;
    private static double myLongitude;
    private static String myLocationAddress;
    /**
     * Volatile so a write from one thread is visible to readers on another without locking.
     */
    private static volatile boolean mAccuracyOverrided = false;
    static long mLocateTm=System.currentTimeMillis();

    /**
     * Loaded from and saved to SP_LOCATION_POINT, but every getLocationLat or getLocationLon call
     * overwrites it with the active slot's value, so saveLocationData stores whatever was last
     * returned.
     */
    private static double mLocationLat;
    private static double mLocationLon;

    /**
     * Refilled from the active slot on every getCurrentCity call and written to SP_LOCATION_POINT
     * by saveLocationData.
     */
    private static String mCurrentCity = "";
    private static String mLocatedCity = null;
    /**
     * Long-press slot; across restarts only its city name is stored by storageSettingCity, so its
     * coordinates and address start at their Java defaults after a new process starts.
     */
    private static String mLongPressCity ;
    private static double mLongPressLon;
    private static double mLongPressLat;
    private static String mLongPressAddress;
    /**
     * Search slot; loadSettingCity restores its city, coordinates and address from
     * SP_SETTING_LOCATION and storageSettingCity writes them back.
     */
    private static String mSearchCity ;
    private static double mSearchLon;
    private static double mSearchLat;
    private static String mSearchAddress;
    private static String mSelectedCity;

    private static String mLocationName = "";
    /**
     * Both this name and SP_LOCATION_POINT hold the same string, so they open the same preferences
     * file.
     */
    public static final String SP_LOCATION_SETTING = "location_point";
    public static final String SP_FILTER_SEARCH_VIEW = "filterSearchView";
    private static final String SP_LOCATION_POINT = "location_point";
    private static String SP_ROUTE_SETTING = "route_setting";
    private static String ROUTE_DATA_KEY = "route_data";
    public static int DEFAULT_DISTANCE_NEARBY = 1000;
    public static int DEFAULT_DISTANCE_MAP = 1000;
    private static final String KEY_LOCATION_LAT = "lat";
    private static final String KEY_LOCATION_LON = "lon";
    private static final String KEY_LOCATION_NAME = "name";
    public static final String KEY_CURRENT_CITY = "current_city";
    private static final String KEY_CURRENT_CITY_TYPE = "current_city_type";
    private static final String KEY_LONGPRESS_CITY ="long_press_city";
    public static final String KEY_HAS_CONTACTINFO = "has_contactinfo";
    public static final String KEY_CONTACTINFO = "contactinfo";
    public static final String KEY_ENTRIES = "entries";

    private static final String KEY_PRICE_UPPER = "price_upper";
    private static final String KEY_PRICE_LOW = "price_low";
    private static final String KEY_ROOM_NUMBER = "room_number";
    private static final String KEY_AGENCY_TYPE = "agency_type";
    private static final String KEY_RENT_TYPE = "rent_type";
    private static final String KEY_DISTANCE = "distance";
    private static final String KEY_TIME = "time";
    private static final String KEY_IMAGE = "image";
    private static final String KEY_ATTENTION_CITY ="attention_city";
    private static final String KEY_ATTENTION_ID="attention_id";
    private static final String KEY_SORT="sort";

    public static final int TAB_INDEX_NEARBY= 0;
    public static final int TAB_INDEX_ATTENTION = 1;
    public static final int TAB_INDEX_MINE = 2;
    public static final int TAB_INDEX_MORE = 3;

    /**
     * Name of the preferences file that holds map, search, push, cache and usage settings.
     */
    public static final String RENT_SETTING = "rent_setting";

    private static final String KEY_CLEAR_CACHE_TIME = "clear_cache_time";
    public static final String KEY_SHOW_MAP_ZOOM_BUTTON = "show_map_zoom_button";
    private static final String KEY_ZOOM_VALUE = "zoom_value";
    private static final String KEY_ALLMAP_ZOOM_VALUE = "all_map_zoom_value";
    public static final String KEY_SEARCH_START_MODEL = "search_start_model";
    private static final String KEY_PCDZ_VERSION = "pcdz_version";
    private static final String KEY_SORTING = "sorting";

    public static final boolean ZOOM_INIT_BUTTON = true;
    /**
     * Public and written directly as well as through setAllMapZoom; loadSettingData falls back to
     * mZoomLevel for it when no value is stored.
     */
    public static int mAllMapZoomLevel = 16;
    private static int mZoomLevel = 16;
    public static final int INIT_ZOOM = 16;


    private static boolean mShowZoom = ZOOM_INIT_BUTTON;
    /**
     * Fifteen seconds expressed in milliseconds.
     */
    public static final long TIME_OUT = 15 * 1000;
    // constants used for search start models
    public static final int SEARCH_MODE_AUTO = 0;
    /**
     * setSearchStartMode accepts only these three values, 0 to 2.
     */
    public static final int SEARCH_MODE_MAP = 1;
    public static final int SEARCH_MODE_LIST = 2;

    public static int mSorting= 0;
    private static boolean mClearPicCache = false;

    private static int mSearchStartMode = SEARCH_MODE_AUTO;
    private static long mClearCacheTime = 0;
    private static int mUsedTimes = 0;
    public static final String SP_CONTACTINFO="sp_contactinfo";
    public static final String SP_FIRST_START_HELP = "first_start_help_sp" ;
    public static final String KEY_FIRST_START = "help_search_key";
    private static int mPcdzVersion = 0;
    private static int mShortcutSign = 0;
    public static final String SP_APPALERT = "appalert";
    public static final String SP_NOFITY="notify";
    public static int mPushFrequency = 0;
    private static final String KEY_PUSH_FREQ = "push_freq";
    private static final String KEY_PUSH_AGENCY_TYPE="push_house_type";
    /**
     * Default used until loadData finds a stored value under KEY_PUSH_AGENCY_TYPE.
     */
    private static int mPushAgencyType=2;
    private static final String KEY_LAST_SUBSCRIPTION_ACCESS_TIME ="last_subscription_access_time";
    private static final String KEY_SHORTCUT = "shortcut_sign";
    private static final String KEY_USEDTIMES = "usedtimes";

    /**
     * Stays -1 when loadData finds no stored access time.
     */
    private static long mLastSubscriptionAccessTime = -1;
    public static GeoPoint mAllMapCenter = null;
    public static GeoPoint mNearbyCenter = null;

    public static final String KEY_SETTLE="settle";
    private static final String KEY_SEARCH_CITY = "search_city";

    private static final String KEY_SEARCH_CITY_LAT = "search_city_lat";
    private static final String KEY_SEARCH_CITY_LON = "search_city_lon";
    private static final String KEY_SEARCH_ADDRESS = "search_address";
    private static final String KEY_SELECT_CITY = "select_city";
    public static final int QUERY_COUNT = 20;
    protected static String mLastRecommendStr = "";
    private static final String KEY_RECOMMEND = "recommend";

    /**
     * Joins queued app alerts into one stored string; an alert that itself contains this sequence
     * is read back as several entries.
     */
    public static final String ENTRY_SEPARATOR = "#<#";

    private static String subDistractName;
    private static int mCurrentCityType=1;

    private static String fatherZone;//fatherZone is HaiDian
    private static String childZone;//childZone is ZhongGuanCun

    /**
     * Loads all stored state once per process, guarded by mInited, then initialises NotifyService
     * with the schedule for the loaded mPushFrequency and schedules its alarm; loadData has to run
     * first so the schedule comes from the stored frequency rather than the default 0.
     */
    public static void tryInit(Context context) {
        if (!mInited) {
            loadData(context);
            mInited = true;
            NotifyService.init(context, "rent", ShareUtils.getPushSchedule(mPushFrequency));
            NotifyService.scheduleAlarm(context);
        }
    }

    public static long getFocusChangeTime() {
        return mHistoryChangeTime;
    }

    public static void setFocusChangeTime(long time) {
        mHistoryChangeTime = time;
    }

    public static long getFavoriteChangeTime() {
        return mFavoriteChangeTime;
    }

    public static void setFavoriteChangeTime(long time) {
        mFavoriteChangeTime = time;
    }

    public static long getCalledHistoryChangeTime() {
        return mCalledHistoryChangeTime;
    }

    public static void setCalledHistoryChangeTime(long time) {
        mCalledHistoryChangeTime = time;
    }

    /**
     * Marks the location preferences file with INIT set to true; commit writes synchronously
     * before returning.
     */
    public static void setInit(Context context) {
        SharedPreferences settingPref = context.getSharedPreferences(SP_LOCATION_POINT, Context.MODE_PRIVATE);
        settingPref.edit()
        .putBoolean(INIT, true)
        .commit();
    }

    public static void setLocated(boolean flag) {
        mLocatingFlag = flag;
    }

    public static boolean hasLocated() {
        return mLocatingFlag;
    }

    /**
     * Sets the device position and the located slot together, so right after this call
     * getLocationLat under type LOCATED matches getLocation.
     */
    public static void setMyLocation(double lat, double lon) {
    	mMyLocationLat = lat;
    	mMyLocationLon = lon;
    	myLatitude=lat;
    	myLongitude=lon;
    	
    }

    public static double getMyLocationLat() {
        return mMyLocationLat;
    }
    public static double getMyLocationLon() {
        return mMyLocationLon;
    }
    public static void setAccuracyOverrided(boolean overrided) {
        mAccuracyOverrided = overrided;
    }

    public static boolean isAccuracyOverrided() {
        return mAccuracyOverrided;
    }
    public static String getLocatedCity() {
        return mLocatedCity;
    }

    /**
     * Trims before storing; a null name throws NullPointerException from trim().
     */
    public static void setLocatedCity(String name) {
        mLocatedCity = name.trim();
    }

    /**
     * If a stored coordinate fails to parse, the empty catch leaves the field at its previous
     * value; lat is assigned before lon, so a bad lon string still keeps a parsed lat.
     */
    public static void loadLocationData(Context context) {
        SharedPreferences settingPref = context.getSharedPreferences(SP_LOCATION_POINT, Context.MODE_PRIVATE);
        mCurrentCity = settingPref.getString(KEY_CURRENT_CITY, "");
        try {
            mLocationLat = Double.parseDouble(settingPref.getString(KEY_LOCATION_LAT, RentData.INIT_LAT));
            mLocationLon = Double.parseDouble(settingPref.getString(KEY_LOCATION_LON, RentData.INIT_LON));
        } catch (Exception e) {
            // do nothing
        }
        mLocationName = settingPref.getString(KEY_LOCATION_NAME, "");
    }

    /**
     * Coordinates go in as strings built by concatenation, which matches the Double.parseDouble
     * reads in loadLocationData.
     */
    public static void saveLocationData(Context context) {
        SharedPreferences settingPref = context.getSharedPreferences(SP_LOCATION_POINT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settingPref.edit();
        editor.putString(KEY_CURRENT_CITY, mCurrentCity);

        editor.putString(KEY_LOCATION_LAT, "" + mLocationLat);

        editor.putString(KEY_LOCATION_LON, "" + mLocationLon);

        editor.putString(KEY_LOCATION_NAME, mLocationName);
        editor.commit();
    }
    /**
     * Stores the trimmed name in the slot chosen by the current type: 1 goes to mLocatedCity, 4 to
     * mLongPressCity, any other value to mSearchCity. context is not read, and a null cityName
     * throws from trim().
     */
    public static void setCurrentCity(Context context, String cityName) {
        String s=cityName.trim();
        switch (getCurrentCityType()) {
            case CURRENT_CITY_TYPE_LOCATED:
                mLocatedCity=s;
                break;
            case CURRENT_CITY_TYPE_LONGPRESS:
                mLongPressCity=s;
                break;
                default:
                    mSearchCity=s;
                    break;
        }
    }
      /**
	    *getCurrentCity
	    *judge current city type according to user currently clicked city Button
	    * if user has not clicked the city button,the current city should be the located city
	    *@param context
	    **/
    public static String getCurrentCity(Context context) {
    	// After picking the slot, an empty name falls back to the located city; for example type 3
    	// with mSearchCity "" returns mLocatedCity, while a null slot value is not caught by the
    	// check and is returned as null.
    	switch (getCurrentCityType()) {
    	case CURRENT_CITY_TYPE_LOCATED:
    		mCurrentCity=mLocatedCity;
			break;
    	case CURRENT_CITY_TYPE_LONGPRESS:
    		mCurrentCity=mLongPressCity;
			break;
		default:
			mCurrentCity=mSearchCity;
			break;
		}
    	if ("".equals(mCurrentCity)) {
			mCurrentCity=mLocatedCity;
		}
        return mCurrentCity;
    }
    /**
     * Always built from the device position set by setMyLocation, whatever the current city type.
     */
    public static MapPoint getLocation(Context context) {
        return new MapPoint(mMyLocationLat, mMyLocationLon);
    }

    /**
     * Writes only into the slot chosen by the current type; mLocationLat itself changes on the
     * next getLocationLat call.
     */
    public static void setLocationLat(Context context, double lat) {
        switch (getCurrentCityType()) {
        case CURRENT_CITY_TYPE_LOCATED:
        	myLatitude =lat;
			break;
        case CURRENT_CITY_TYPE_LONGPRESS:
        	mLongPressLat=lat;
			break;
		default:
        	mSearchLat=lat;
			break;
		}
    }

    /**
     * Copies the active slot's latitude into mLocationLat before returning it, so the next
     * saveLocationData stores this value.
     */
    public static double getLocationLat(Context context) {
        switch (getCurrentCityType()) {
        case CURRENT_CITY_TYPE_LOCATED:
        	mLocationLat=myLatitude;
			break;
        case CURRENT_CITY_TYPE_LONGPRESS:
        	mLocationLat=mLongPressLat;
			break;
			default:
				mLocationLat=mSearchLat;
				break;
		}
        return mLocationLat;
    }
    /**
     * Same slot routing as setLocationLat, for longitude.
     */
    public static void setLocationLon(Context context, double lon) {
        switch (getCurrentCityType()) {
        case CURRENT_CITY_TYPE_LOCATED:
        	myLongitude =lon;
			break;
        case CURRENT_CITY_TYPE_LONGPRESS:
        	mLongPressLon=lon;
			break;
		default:
			mSearchLon=lon;
			break;
		}
    }
    /**
     * Like getLocationLat, refreshes mLocationLon from the active slot as a side effect.
     */
    public static double getLocationLon(Context context) {
    	switch (getCurrentCityType()) {
    	case CURRENT_CITY_TYPE_LOCATED:
    		mLocationLon=myLongitude;
    		break;
        case CURRENT_CITY_TYPE_LONGPRESS:
        	mLocationLon=mLongPressLon;
			break;
			default:
				mLocationLon=mSearchLon;
				break;
		}
        return mLocationLon;
    }
    /**
     * Stores the address in the active slot: located, long-press or, for any other type, search.
     */
    public static void setLocationName(Context context, String name) {
    	switch (getCurrentCityType()) {
    	case CURRENT_CITY_TYPE_LOCATED:
    		myLocationAddress=name;
			break;
    	case CURRENT_CITY_TYPE_LONGPRESS:
    		mLongPressAddress=name;
			break;
		default:
			mSearchAddress=name;
			break;
		}
    }

    /**
     * Refreshes mLocationName from the active slot; a slot never set returns null.
     */
    public static String getLocationName(Context context) {
        switch (getCurrentCityType()) {
        case CURRENT_CITY_TYPE_LOCATED:
        	mLocationName=myLocationAddress;
			break;
        case CURRENT_CITY_TYPE_LONGPRESS:
        	mLocationName=mLongPressAddress;
			break;
		default:
			mLocationName=mSearchAddress;
			break;
		}
        return mLocationName;
    }

    /**
     * Serialises RouteSearchActivity.dataBean as one line of seven ';'-joined fields: city, work
     * place, time, speed, transport type, latitude, longitude. A null city or place becomes a
     * single space so split still yields seven fields; for example null city, place "Office", time
     * 30 gives a line starting " ;Office;30;". A ';' inside city or place shifts every later field
     * when loadRouteSetting reads it. dataBean must be non-null.
     */
    public static void restorageRouteSetting(Context context) {
    	SharedPreferences settingPref = context.getSharedPreferences(SP_ROUTE_SETTING, Context.MODE_PRIVATE);

    	StringBuilder b=new StringBuilder();
    	String city=RouteSearchActivity.dataBean.getCity();
    	String placeName=RouteSearchActivity.dataBean.getWorkPlace();
    	if (city==null) {
			city=" ";
		}
    	b.append(city).append(";");
    	
    	if (placeName==null) {
    		placeName=" ";
		}
    	b.append(placeName)
    	.append(";").append(String.valueOf(RouteSearchActivity.dataBean.getTime()))
    	.append(";").append(String.valueOf(RouteSearchActivity.dataBean.getSpeed()))
    	.append(";").append(String.valueOf(RouteSearchActivity.dataBean.getTransportType()))
    	.append(";").append(String.valueOf(RouteSearchActivity.dataBean.getLantitude()))
    	.append(";").append(String.valueOf(RouteSearchActivity.dataBean.getLongitude()));
    	SharedPreferences.Editor editor = settingPref.edit();
    	editor.putString(ROUTE_DATA_KEY,b.toString());
    	editor.commit();

    }
    /**
     * Returns null when nothing was saved; otherwise parses the fields by position, so a line with
     * fewer than seven fields or a non-numeric number throws, and a space placeholder comes back
     * as " " rather than null.
     */
    public static RouteSearchBean loadRouteSetting(Context context) {

    	SharedPreferences settingPref = context.getSharedPreferences(SP_ROUTE_SETTING, Context.MODE_PRIVATE);
    	RouteSearchBean dataBean = new RouteSearchBean();
    	String dataLine=settingPref.getString(ROUTE_DATA_KEY, null);
    	if (dataLine!=null) {
    		String[] d=dataLine.split(";");
        	dataBean.setCity(d[0]);
        	dataBean.setWorkPlace(d[1]);
        	dataBean.setTime(Integer.valueOf(d[2]));
			dataBean.setSpeed(Integer.valueOf(d[3]));
			dataBean.setTransportType(Integer.valueOf(d[4]));
			dataBean.setLantitude(Double.valueOf(d[5]));
			dataBean.setLongitude(Double.valueOf(d[6]));
		}else {
			dataBean=null;
		}
        return dataBean;

    }

    /**
     * Copies each field of the given filter into the cached instance instead of replacing it, so
     * references got earlier from getHouseFilter see the change; null input is ignored. The stored
     * filter is loaded first when nothing is cached, and nothing reaches disk until
     * saveHouseFilter.
     */
    public static void setHouseFilter(Context context, HouseFilter houseFilter){
        Log.d("rent_debug", houseFilter != null ? houseFilter.getAgencyType()+"" : "null");
        if(houseFilter != null){
            if(mHouseFilter == null){
                loadHouseFilter(context);
            }
            mHouseFilter.setAgencyType(houseFilter.getAgencyType());
            mHouseFilter.setDistance(houseFilter.getDistance());
            mHouseFilter.setImage(houseFilter.getImage());
            mHouseFilter.setHightPrice(houseFilter.getHightPrice());
            mHouseFilter.setLowPrice(houseFilter.getLowPrice());
            mHouseFilter.setRentType(houseFilter.getRentType());
            mHouseFilter.setRoom(houseFilter.getRoom());
            mHouseFilter.setTime(houseFilter.getTime());
            mHouseFilter.setSort(houseFilter.getSort());
            mHouseFilter.setAttentionId(houseFilter.getAttentionId());
        }
    }

    /**
     * Returns the shared cached instance, so changes a caller makes to it are seen by every other
     * caller.
     */
    public static HouseFilter getHouseFilter(Context context){
        if(mHouseFilter == null){
            loadHouseFilter(context);
        }
        return mHouseFilter;
    }

    /**
     * Builds a new filter from SP_FILTER_SEARCH_VIEW with 0 as the default for every field except
     * sort, which defaults to 11, then clamps negative values to 0 for the eight fields from price
     * to image; sort and attention id are kept as read.
     */
    private static void loadHouseFilter(Context context){
        SharedPreferences settingPref = context.getSharedPreferences(SP_FILTER_SEARCH_VIEW, Context.MODE_PRIVATE);
        mHouseFilter = new HouseFilter();
        mHouseFilter.setHightPrice(settingPref.getInt(KEY_PRICE_UPPER, 0));
        mHouseFilter.setLowPrice(settingPref.getInt(KEY_PRICE_LOW, 0));
        mHouseFilter.setRoom(settingPref.getInt(KEY_ROOM_NUMBER, 0));
        mHouseFilter.setAgencyType(settingPref.getInt(KEY_AGENCY_TYPE, 0));
        mHouseFilter.setRentType(settingPref.getInt(KEY_RENT_TYPE, 0));
        mHouseFilter.setDistance(settingPref.getInt(KEY_DISTANCE, 0));
        mHouseFilter.setTime(settingPref.getInt(KEY_TIME, 0));
        mHouseFilter.setImage(settingPref.getInt(KEY_IMAGE, 0));
        mHouseFilter.setSort(settingPref.getInt(KEY_SORT, 11));
        mHouseFilter.setAttentionId(settingPref.getInt(KEY_ATTENTION_ID,0));
        if(mHouseFilter.getHightPrice() < 0){
            mHouseFilter.setHightPrice(0);
        }
        if(mHouseFilter.getLowPrice() < 0){
            mHouseFilter.setLowPrice(0);
        }
        if(mHouseFilter.getRoom() < 0){
            mHouseFilter.setRoom(0);
        }
        if(mHouseFilter.getAgencyType() < 0){
            mHouseFilter.setAgencyType(0);
        }
        if(mHouseFilter.getRentType() < 0){
            mHouseFilter.setRentType(0);
        }
        if(mHouseFilter.getDistance() < 0){
            mHouseFilter.setDistance(0);
        }
        if(mHouseFilter.getTime() < 0){
            mHouseFilter.setTime(0);
        }
        if(mHouseFilter.getImage() < 0){
            mHouseFilter.setImage(0);
        }

    }

    /**
     * Writes the ten filter fields that loadHouseFilter reads, under the same keys.
     */
    public static void saveHouseFilter(Context context){
        SharedPreferences settingPref = context.getSharedPreferences(SP_FILTER_SEARCH_VIEW, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settingPref.edit();
        editor.putInt(KEY_PRICE_UPPER, mHouseFilter.getHightPrice());
        editor.putInt(KEY_PRICE_LOW, mHouseFilter.getLowPrice());
        editor.putInt(KEY_ROOM_NUMBER, mHouseFilter.getRoom());
        editor.putInt(KEY_AGENCY_TYPE, mHouseFilter.getAgencyType());
        editor.putInt(KEY_RENT_TYPE, mHouseFilter.getRentType());
        editor.putInt(KEY_TIME, mHouseFilter.getTime());
        editor.putInt(KEY_IMAGE, mHouseFilter.getImage());
        editor.putInt(KEY_SORT,mHouseFilter.getSort());
        editor.putInt(KEY_DISTANCE, mHouseFilter.getDistance());
        editor.putInt(KEY_ATTENTION_ID,mHouseFilter.getAttentionId());
        editor.commit();
    }

    /**
     * Returns the in-memory value that loadData or the setter filled, without reading the file.
     */
    public static long getLastSubscriptionAccessTime(Context context) {
        return mLastSubscriptionAccessTime;
    }

    /**
     * Updates memory and commits to RENT_SETTING in one step.
     */
    public static void setLastSubscriptionAccessTime(Context context, long lastSubscriptionAccessTime) {
        mLastSubscriptionAccessTime = lastSubscriptionAccessTime;
        SharedPreferences settingPref = context.getSharedPreferences(RENT_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settingPref.edit();
        editor.putLong(KEY_LAST_SUBSCRIPTION_ACCESS_TIME, mLastSubscriptionAccessTime);
        editor.commit();
    }

    /**
     * An explicit mode 1 or 2 is returned unchanged. In auto mode (0) it returns map mode when the
     * active network is available and is Wi-Fi or a mobile UMTS link, and list mode otherwise,
     * including when there is no active network; for example auto mode on available Wi-Fi yields
     * SEARCH_MODE_MAP.
     */
    public static int getCurrentNetwork(Context context) {
        ConnectivityManager conn_manager = (ConnectivityManager)context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = conn_manager.getActiveNetworkInfo();
        int network;
        if (mSearchStartMode == SEARCH_MODE_AUTO) {
            if (activeNetInfo != null && activeNetInfo.isAvailable()) {
                if (conn_manager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI
                        || (conn_manager.getActiveNetworkInfo()
                                .getType() == ConnectivityManager.TYPE_MOBILE && conn_manager
                                .getActiveNetworkInfo().getSubtype() == TelephonyManager.NETWORK_TYPE_UMTS))
                    network = SEARCH_MODE_MAP;
                else
                    network = SEARCH_MODE_LIST;
            } else
                network = SEARCH_MODE_LIST;
        } else {
            network = mSearchStartMode;
        }
        return network;
    }

    
    /**
     * Writes the in-memory settings to RENT_SETTING; push frequency is not part of this set and is
     * stored by savePushFrequency instead.
     */
    public static void saveSettingData(Context context) {
        SharedPreferences settingPref = context.getSharedPreferences(RENT_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settingPref.edit();
        editor.putBoolean(KEY_SHOW_MAP_ZOOM_BUTTON, mShowZoom);
        editor.putInt(KEY_SEARCH_START_MODEL, mSearchStartMode);
        editor.putLong(KEY_CLEAR_CACHE_TIME, mClearCacheTime);
        editor.putInt(KEY_ALLMAP_ZOOM_VALUE, mAllMapZoomLevel);
        editor.putInt(KEY_ZOOM_VALUE, mZoomLevel);
        editor.putInt(KEY_SORTING, mSorting);
        editor.putInt(KEY_USEDTIMES, mUsedTimes);
        editor.putInt(KEY_PCDZ_VERSION, mPcdzVersion);
        editor.putInt(KEY_SHORTCUT, mShortcutSign);
        editor.putInt(KEY_PUSH_AGENCY_TYPE, mPushAgencyType);
        editor.putString(KEY_RECOMMEND, mLastRecommendStr);
        editor.commit();
    }

    /**
     * Each read falls back to the current in-memory value; the all-map zoom falls back to
     * mZoomLevel as it stood before the next line reloads that field.
     */
    public static void loadSettingData(Context context){
        SharedPreferences settingPref = context.getSharedPreferences(RENT_SETTING, Context.MODE_PRIVATE);
        mShowZoom = settingPref.getBoolean(KEY_SHOW_MAP_ZOOM_BUTTON, mShowZoom);
        mSearchStartMode = settingPref.getInt(KEY_SEARCH_START_MODEL, mSearchStartMode);
        mClearCacheTime = settingPref.getLong(KEY_CLEAR_CACHE_TIME, mClearCacheTime);
        mAllMapZoomLevel = settingPref.getInt(KEY_ALLMAP_ZOOM_VALUE, mZoomLevel);//defaultZoom
        mZoomLevel = settingPref.getInt(KEY_ZOOM_VALUE, mZoomLevel);//defaultZoom
        mSorting= settingPref.getInt(KEY_SORTING,mSorting);
        mUsedTimes = settingPref.getInt(KEY_USEDTIMES,mUsedTimes);
        mPcdzVersion = settingPref.getInt(KEY_PCDZ_VERSION,mPcdzVersion);
        mShortcutSign=settingPref.getInt(KEY_SHORTCUT,mShortcutSign);
    }

    public static final void setAllMapCenter(GeoPoint center) {
        mAllMapCenter = center;
    }

    public static final GeoPoint getAllMapCenter() {
        return mAllMapCenter;
    }

    public static final void setNearbyCenter(GeoPoint center) {
        mNearbyCenter = center;
    }

    public static final GeoPoint getNearbyCenter() {
        return mNearbyCenter;
    }

    public static final int getAllMapZoom(Context context) {
        return mAllMapZoomLevel;
    }

    public static void setAllMapZoom(Context context,int zoom) {
        mAllMapZoomLevel = zoom;
    }
    public static void setShowZoom(Context context, boolean showZoom) {
        mShowZoom = showZoom;
    }

    public static boolean getShowZoom(Context context) {
        return mShowZoom;
    }
    public static final int getZoom(Context context) {
        return mZoomLevel;
    }

    public static void setZoom(Context context,int zoom) {
        mZoomLevel = zoom;
    }
    public static int getSearchStartMode(Context context) {
        return mSearchStartMode;
    }

    /**
     * Any mode outside 0 to 2, such as 5 or -1, falls back to auto.
     */
    public static void setSearchStartMode(Context context, int mode) {
        if (mode >= 0 && mode <= 2)
            mSearchStartMode = mode;
        else
            mSearchStartMode = SEARCH_MODE_AUTO;
    }

    /**
     * Persists the value after validation, so an invalid mode is stored as auto rather than as
     * given.
     */
    public static void saveSearchStartMode(Context context, int mode){

        setSearchStartMode(context, mode);
        
        SharedPreferences settingPref = context.getSharedPreferences(RENT_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settingPref.edit();
        editor.putInt(KEY_SEARCH_START_MODEL, mSearchStartMode);
        editor.commit();
    }

    public static boolean getClearPicCache(Context context) {
        return mClearPicCache;
    }

    public static void setClearPicCache(Context context, boolean clear) {
        mClearPicCache = clear;
    }
    
    public static long getClearCacheTime(Context context) {
        return mClearCacheTime;
    }
    
    /**
     * Updates memory and commits the timestamp to RENT_SETTING.
     */
    public static void saveClearCacheTime(Context context, long ts) {
    	
        mClearCacheTime = ts;	
        
        SharedPreferences settingPref = context.getSharedPreferences(RENT_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settingPref.edit();
        editor.putLong(KEY_CLEAR_CACHE_TIME, mClearCacheTime);
        editor.commit();
    }

    /**
     * Updates memory and commits the version to RENT_SETTING under KEY_PCDZ_VERSION.
     */
    public static void savePcdzVersion(Context context, int version) {
    	
        mPcdzVersion = version;
        
        final SharedPreferences settingPref = context.getSharedPreferences(RENT_SETTING, Context.MODE_PRIVATE);
        settingPref.edit()
            .putInt(KEY_PCDZ_VERSION, version)
            .commit();
    }
    
    public static int getPcdzVersion(Context context) {
        return mPcdzVersion;
    }

    public static  int getShortcutSign(Context context){
    	return mShortcutSign;
    }

    /**
     * Updates memory and commits the sign to RENT_SETTING under KEY_SHORTCUT.
     */
    public static void saveShortcutSign(Context context,int sign){
    	mShortcutSign=sign;
    	
    	final SharedPreferences settingPref = context.getSharedPreferences(RENT_SETTING, Context.MODE_PRIVATE);
    	settingPref.edit().putInt(KEY_SHORTCUT, sign).commit();
    }

    public static int getPushAgencyType(Context context) {
        return mPushAgencyType;
    }

    /**
     * Memory only; the value reaches disk the next time saveSettingData runs.
     */
    public static void setPushAgencyType(Context context,int houseType) {
        mPushAgencyType = houseType;
    }

    public static int getPushFrequency(Context context) {
        return mPushFrequency;
    }
    
    /**
     * Persists the frequency, then reinitialises NotifyService with the matching schedule and
     * reschedules its alarm, so the new frequency applies in the running process.
     */
    public static void savePushFrequency(Context context, int freq) {
    	
        mPushFrequency = freq;
        final SharedPreferences settingPref = context.getSharedPreferences(RENT_SETTING, Context.MODE_PRIVATE);
        settingPref.edit()
        .putInt(KEY_PUSH_FREQ, freq)
            .commit();

        NotifyService.init(context, "rent", ShareUtils.getPushSchedule(mPushFrequency));
        NotifyService.scheduleAlarm(context);
    }

    public static int getUsedTimes(Context context) {
        return  mUsedTimes;
    }

    /**
     * Updates memory and commits the count to RENT_SETTING under KEY_USEDTIMES.
     */
    public static void saveUsedTimes(Context context,int times){
        mUsedTimes=times;

        final SharedPreferences settingPref = context.getSharedPreferences(RENT_SETTING, Context.MODE_PRIVATE);
        settingPref.edit()
                .putInt(KEY_USEDTIMES, times)
                .commit();
    }

    /**
     * Kept in its own SP_NOFITY file rather than RENT_SETTING; isNotificationSettled reads it back
     * with false as default.
     */
    public static void settleNotification(Context context,boolean settled){
        final SharedPreferences settingPref = context.getSharedPreferences(RentData.SP_NOFITY, Context.MODE_PRIVATE);
        settingPref.edit()
                .putBoolean(KEY_SETTLE, settled)
                .commit();
    }

    public static boolean isNotificationSettled(Context context){
        final SharedPreferences settingPref = context.getSharedPreferences(RentData.SP_NOFITY, Context.MODE_PRIVATE);
        return  settingPref.getBoolean(KEY_SETTLE, false);
    }

    /**
     * The flag is keyed by the string Rent.APPCONTEXT.getVersion() returns, so each distinct value
     * has its own flag; passing false writes nothing, so this method cannot clear a flag once set.
     */
    public static void saveAppLaunched(Context context, boolean hasLaunched) {
        final SharedPreferences settingPref = context.getSharedPreferences(RentData.SP_FIRST_START_HELP, Context.MODE_PRIVATE);
        if(hasLaunched) {
            settingPref.edit().putBoolean(Rent.APPCONTEXT.getVersion(), true).commit();
        }
    }

    public static boolean hasAppLaunched(Context context) {
        final SharedPreferences settingPref = context.getSharedPreferences(RentData.SP_FIRST_START_HELP, Context.MODE_PRIVATE);
        return settingPref.getBoolean(Rent.APPCONTEXT.getVersion(), false);
    }

    public static boolean getHasContactInfo(Context context) {
        return context.getSharedPreferences(SP_CONTACTINFO, Context.MODE_PRIVATE)
                .getBoolean(KEY_HAS_CONTACTINFO, false);
    }

    public static void setHasContactInfo(Context context, boolean statusFlag) {
        final SharedPreferences settingPref = context.getSharedPreferences(RentData.SP_CONTACTINFO, Context.MODE_PRIVATE);
        settingPref.edit().putBoolean(KEY_HAS_CONTACTINFO, statusFlag).commit();
    }

    public static String getContactInfo(Context context) {
        return context.getSharedPreferences(SP_CONTACTINFO, Context.MODE_PRIVATE)
                .getString(KEY_CONTACTINFO, null);
    }

    public static void setContactInfo(Context context, String content) {
        final SharedPreferences settingPref = context.getSharedPreferences(RentData.SP_CONTACTINFO, Context.MODE_PRIVATE);
        settingPref.edit().putString(KEY_CONTACTINFO, content).commit();
    }

    public static String getAppAlert(Context context) {
        return context.getSharedPreferences(SP_APPALERT, Context.MODE_PRIVATE)
                .getString(KEY_ENTRIES, null);
    }

    /**
     * Returns null for missing or blank storage, otherwise the entries split on ENTRY_SEPARATOR;
     * split treats its argument as a regex, and none of '#<#' is special there, so it matches
     * literally, and trailing empty entries are dropped.
     */
    public static String[] getAppAlertAsEntries(Context context) {
        String s = getAppAlert(context);
        if (s == null || s.trim().length() == 0) {
            return null;
        } else {
            return s.split(ENTRY_SEPARATOR);
        }
    }

    /**
     * Appends after a separator when entries already exist; for example stored "a" plus alert "b"
     * becomes "a#<#b".
     */
    public static void addAppAlert(Context context, String alert) {
        final SharedPreferences settingPref = context.getSharedPreferences(RentData.SP_APPALERT, Context.MODE_PRIVATE);
        String s = settingPref.getString(KEY_ENTRIES, null);
        if (s == null || s.length() == 0) {
            settingPref.edit().putString(KEY_ENTRIES, alert).commit();
        } else {
            settingPref.edit().putString(KEY_ENTRIES, s + ENTRY_SEPARATOR + alert).commit();
        }
    }

    /**
     * Rewrites the store with the entries from startFrom onward; for example [a, b, c] from 1
     * stores "b#<#c". A startFrom at or past the end stores an empty string, which
     * getAppAlertAsEntries reports as null.
     */
    public static void saveAppAlert(Context context, String[] entries, int startFrom) {
        final SharedPreferences settingPref = context.getSharedPreferences(RentData.SP_APPALERT, Context.MODE_PRIVATE);
        String entry = "";
        for (int i = startFrom; i < entries.length; i ++) {
            if (i > startFrom) {
                entry += ENTRY_SEPARATOR;
            }
            entry += entries[i];
        }
        settingPref.edit().putString(KEY_ENTRIES, entry).commit();
    }

    public static String getLastRecommendStr() {
        return mLastRecommendStr;
    }

    public static void setLastRecommendStr(String s) {
        mLastRecommendStr = s;
    }

    /**
     * restorageRouteSetting reads RouteSearchActivity.dataBean, so that bean must be set before
     * this runs.
     */
    public static void saveData(Context context){
        saveLocationData(context);
        saveHouseFilter(context);
        saveSettingData(context);
        restorageRouteSetting(context);
        storageSettingCity(context);
    }

    /**
     * City slots load before location data, so loadLocationData has the last word on
     * mLocationName. Used times and shortcut sign fall back to the separate 'news_feed_back_share'
     * and 'create_short_cut' files when RENT_SETTING lacks their keys, and if either fallback ran,
     * saveSettingData copies everything into RENT_SETTING so later loads find the keys there.
     */
    public static void loadData(Context context){
        boolean check_create_short_cut = false, check_news_feed_back_share = false;
        loadSettingCity(context);
    	loadLocationData(context);
    	loadHouseFilter(context);

        SharedPreferences settingPref = context.getSharedPreferences(RENT_SETTING, Context.MODE_PRIVATE);

        mLastSubscriptionAccessTime = settingPref.getLong(KEY_LAST_SUBSCRIPTION_ACCESS_TIME, mLastSubscriptionAccessTime);
        mShowZoom = settingPref.getBoolean(KEY_SHOW_MAP_ZOOM_BUTTON, mShowZoom);
        mSearchStartMode = settingPref.getInt(KEY_SEARCH_START_MODEL, mSearchStartMode);
        mClearCacheTime = settingPref.getLong(KEY_CLEAR_CACHE_TIME, mClearCacheTime);
        mZoomLevel = settingPref.getInt(KEY_ZOOM_VALUE, mZoomLevel);//defaultZoom
        mSorting= settingPref.getInt(KEY_SORTING,mSorting);

        mPcdzVersion = settingPref.getInt(KEY_PCDZ_VERSION, mPcdzVersion);
        if (settingPref.contains(KEY_USEDTIMES)) {
        	mUsedTimes = settingPref.getInt(KEY_USEDTIMES, mUsedTimes);
        } else {
        	check_news_feed_back_share = true;
        }
        if (settingPref.contains(KEY_SHORTCUT)) {
        	mShortcutSign = settingPref.getInt(KEY_SHORTCUT, mShortcutSign);
        } else {
        	check_create_short_cut = true;
        }
        if (check_create_short_cut) {
            // for app upgrade
        	settingPref = context.getSharedPreferences("create_short_cut", Context.MODE_PRIVATE);
        	mShortcutSign = settingPref.getInt("sign", mShortcutSign);
        }
        if (check_news_feed_back_share) {
            // for app upgrade
        	settingPref = context.getSharedPreferences("news_feed_back_share", Context.MODE_PRIVATE);
        	mUsedTimes  = settingPref.getInt("news_feed_back_value", mUsedTimes);
        }
        // settingPref may point at a fallback file after the steps above, so it is reopened on
        // RENT_SETTING before the push and recommend keys are read.
        settingPref = context.getSharedPreferences(RENT_SETTING, Context.MODE_PRIVATE);

        // The contains checks keep the field defaults, 0 for frequency and 2 for agency type, when
        // nothing is stored.
        if (settingPref.contains(KEY_PUSH_FREQ)) {
            mPushFrequency = settingPref.getInt(KEY_PUSH_FREQ, mPushFrequency);
        }
        if (settingPref.contains(KEY_PUSH_AGENCY_TYPE)) {
            mPushAgencyType = settingPref.getInt(KEY_PUSH_AGENCY_TYPE, mPushAgencyType);
        }

        mLastRecommendStr = settingPref.getString(KEY_RECOMMEND, "");

        if (check_create_short_cut || check_news_feed_back_share) {
        	saveSettingData(context);
        }
        
        loadRouteSetting(context);
    }

    /**
     * Reads the distance index of the cached filter, loading it through the application context if
     * needed, and maps it to metres.
     */
    public static int getSearchOffset() {
        return getSearchOffset(RentData.getHouseFilter(Rent.getAppContext()).getDistance());
    }

    /** The radius of a filter's distance index offset, as getSearchOffset() maps it. */
    public static int getSearchOffset(int distanceIndex) {
        int distance;
        // Index 1 gives 1000, 2 gives 2000, 3 gives 3000 and 4 gives 5000 metres; 0 and any other
        // index give 500.
        switch (distanceIndex) {
        case 1:
            distance = 1000;
            break;
        case 2:
            distance = 2000;
            break;
        case 3:
            distance = 3000;
            break;
        case 4:
            distance =5000;
            break;
        case 0:
        default:
            distance = 500;
            break;
        }
        return distance;
    }

    /**
     * Returns the next radius up the 500, 1000, 2000, 3000, 5000 ladder; for example 1000 gives
     * 2000 and 3000 gives 5000, while 5000 or any unlisted value gives 500.
     */
    public static int getAutoSearchOffset(int radius) {
        int distance;
        switch (radius) {
        case 500:
            distance = 1000;
            break;
        case 1000:
            distance = 2000;
            break;
        case 2000:
            distance = 3000;
            break;
        case 3000:
            distance =5000;
            break;
        default:
            distance = 500;
            break;
        }
        return distance;
    }

    // auto change
    public static void updateHouseFilterSearchDistance(int distance) {
        // Only widens the filter: a distance at or below the current radius leaves it alone.
        // Otherwise thresholds pick the index, for example 2500 with current index 1 (1000 m)
        // gives index 3 (3000 m) and 600 with index 0 gives index 1; the change is saved at once.
        int currentRadius = getSearchOffset();
        if (distance > currentRadius) {
            int distanceIndex = 0;
            if (distance > 4000) {
                distanceIndex = 4;
            } else if (distance > 2000) {
                distanceIndex = 3;
            } else if (distance > 1000) {
                distanceIndex = 2;
            } else if (distance > 500) {
                distanceIndex = 1;
            }
            mHouseFilter.setDistance(distanceIndex);
            saveHouseFilter(Rent.getAppContext());
        }
    }


    /**
     * Persists the city type, the search slot and the long-press city name to SP_SETTING_LOCATION,
     * matching the keys loadSettingCity reads.
     */
    public static void storageSettingCity(final Context context){
        SharedPreferences settingPref = context.getSharedPreferences(SP_SETTING_LOCATION, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settingPref.edit();
        editor.putInt(KEY_CURRENT_CITY_TYPE, mCurrentCityType);
        editor.putString(KEY_SEARCH_CITY, mSearchCity);
        editor.putString(KEY_SEARCH_ADDRESS,mSearchAddress);
        editor.putString(KEY_SEARCH_CITY_LAT, String.valueOf(mSearchLat));
        editor.putString(KEY_SEARCH_CITY_LON, String.valueOf(mSearchLon));
        editor.putString(KEY_SEARCH_CITY, mSearchCity);
        editor.putString(KEY_LONGPRESS_CITY, mLongPressCity);
        editor.commit();
    }
    public static String getSubDistractName(){
        return subDistractName;
    }
    public static void setSubDistractName(String subDistract){
        subDistractName =subDistract;
    }

    /**
     * A parse failure inside the try stops at that line and leaves later fields at their previous
     * values; for example a bad latitude string leaves longitude, address, selected city and
     * long-press city unchanged.
     */
    public static void loadSettingCity(final Context context){
        SharedPreferences settingPref = context.getSharedPreferences(SP_SETTING_LOCATION, Context.MODE_PRIVATE);
        try {
        	mCurrentCityType=settingPref.getInt(KEY_CURRENT_CITY_TYPE, CURRENT_CITY_TYPE_LOCATED);
        	mSearchCity=settingPref.getString(KEY_SEARCH_CITY,"");
        	mSearchLat=Double.parseDouble(settingPref.getString(KEY_SEARCH_CITY_LAT,"0.0"));
            mSearchLon=Double.parseDouble(settingPref.getString(KEY_SEARCH_CITY_LON,"0.0"));
            mSearchAddress=settingPref.getString(KEY_SEARCH_ADDRESS, "");
            mSelectedCity = settingPref.getString(KEY_SELECT_CITY, "");
            mLongPressCity=settingPref.getString(KEY_LONGPRESS_CITY, "");
        } catch (Exception e) {
            // do nothing
        }
        mLocationName = settingPref.getString(KEY_LOCATION_NAME, "");
    }

    public static String getSelectedCity() {
        return mSelectedCity;
    }

	public static int getCurrentCityType() {
		return mCurrentCityType;
	}
	/**
	 * On a real change it first passes the city of the outgoing type to SearchActivity.setCity and
	 * only then switches, because getCurrentCity reads the type; setting the same type does
	 * nothing. Memory only until storageSettingCity runs.
	 */
	public static void setCurrentCityType(int currentCityType) {
		if (mCurrentCityType!=currentCityType) {
			SearchActivity.setCity(RentData.getCurrentCity(Rent.getAppContext()),Rent.getAppContext());
			mCurrentCityType = currentCityType;
		}
	}

    /**
     * Builds a box of about meters each way around the point, in integer units of 1/100000 degree.
     * Unless lat > 0 and lon > 1, the region is returned without any bounds set.
     */
    public static SearchRegion calculateSearchRegion(double lat, double lon, int meters ) {
    	SearchRegion region = new SearchRegion();
    	
		if(lat > 0 && lon > 1){
			double length4Lat = 1.0;
			double length4Lon = 1.0;
			
			float[] results = new float[10];
			
			//Get the length of 1 degree in terms of latitude and longitude at the current position
			Location.distanceBetween(lat, lon, lat+length4Lat, lon, results);
			// distanceBetween puts the metres spanned by one degree into results[0]; dividing one
			// degree by that over meters gives the degree span for meters, e.g. 111000 m per
			// degree and 1000 meters give ratio 111 and about 0.009 degrees. Distances of 0.1 m or
			// less skip the division and keep a one-degree span.
			if(results[0] > 0.1){
				float ratio = results[0]/meters;
				length4Lat = length4Lat/ratio;
			}
			
			Location.distanceBetween(lat, lon, lat, lon+length4Lon, results);
			if(results[0] > 0.1){
				float ratio = results[0]/meters;
				length4Lon = length4Lon/ratio;
			}
			
			// Scaling by 100000 and casting truncates; for example lat 30.0 with a span of 0.009
			// gives roughly 3000900 and 2999100.
			int lat_higher = (int) ((lat+length4Lat)*100000);
			int lat_lower = (int) ((lat-length4Lat)*100000);
			
			int lon_higher =(int) ((lon+length4Lon)*100000);
			int lon_lower = (int) ((lon-length4Lon)*100000);
			
			// Guarantees the latitude upper bound is not below the lower one before the values are
			// stored.
			if(lat_higher < lat_lower){
				int temp = lat_higher;
				lat_higher = lat_lower;
				lat_lower = temp;
			}
			
			if(lon_higher < lon_lower){
				int temp = lon_higher;
				lat_higher = lon_lower;
				lon_lower = temp;
			}
			
			region.setLatLower(lat_lower);
			region.setLonLower(lon_lower);
			region.setLatHigher(lat_higher);
			region.setLonHigher(lon_higher);
		}
		
		return region;
	}
    public static String getFatherZone() {
		return fatherZone;
	}
	public static void setFatherZone(String fatherZone) {
		RentData.fatherZone = fatherZone;
	}
	public static String getChildZone() {
		return childZone;
	}
	public static void setChildZone(String childZone) {
		RentData.childZone = childZone;
	}
    
    
}
