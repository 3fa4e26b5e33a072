/*
 * Builds saved follow records for six kinds of search (community, nearby, route, area, subway and
 * map) and stores them through FollowEntryDBManager. Each add method fills a new FollowEntry from
 * its arguments plus the current city and location held in RentData. The plain variants then open
 * a confirmation dialog through showDialog, which inserts only when the user confirms with a
 * non-empty alias. The WithoutDialog variants insert at once with the filter the caller passes.
 * Which fields carry meaning depends on mType.
 */
package com.draratia.android.rent.data;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.draratia.android.common.util.StringUtils;
import com.draratia.android.map.data.MapPoint;
import com.draratia.android.rent.R;
import com.draratia.android.rent.RentData;
import com.draratia.android.rent.db.FollowEntryDBManager;
import com.draratia.android.rent.tools.CommonTools;
import com.draratia.android.rent.view.CustomDialog;

import java.util.List;

/**
 * 关注数据实体
 */
public class FollowEntry {
    /**
     * Values for mType; they also serve as indexes into the array in getTypeStr, so they must stay
     * 0 to 5 in this order.
     */
    public static final int TYPE_COMMUNITY = 0;
    public static final int TYPE_NEARBY = 1;
    public static final int TYPE_ROUTE = 2;
    public static final int TYPE_AREA = 3;
    public static final int TYPE_SUBWAY = 4;
    public static final int TYPE_MAP = 5;

    /**
     * Separator handed to HouseFilter when it builds the filter summary shown in the confirmation
     * dialog.
     */
    public static final String SEPERATOR = ",";

    public static boolean EABLE_TIP = true;

    public static final String JSON_LAT_UPPER = "latitude_upper";
    public static final String JSON_LAT_LOWER = "latitude_lower";
    public static final String JSON_LON_UPPER = "longitude_upper";
    public static final String JSON_LON_LOWER = "longitude_lower";
    public static final String JSON_CENTER_LAT = "latitude";
    public static final String JSON_CENTER_LON = "longitude";
    public static final String JSON_DISTRICT = "district";
    public static final String JSON_ZONE = "zone";
    public static final String JSON_COMMUNITY = "community";
    public static final String JSON_WORK_LOCATE = "location";
    public static final String JSON_STATION = "station";
    public static final String JSON_CITY = "city";
    public static final String JSON_LINE = "line";
    public static final String JSON_WALKTIME = "walk_time";
    public static final String JSON_TRANS_TYPE = "trans_type";
    public static final String JSON_SPEED = "speed";
    public static final String JSON_RADIUS = "distance";
    public static final String JSON_TYPE = "type";

    public int mId;
    public int mType = TYPE_COMMUNITY;
    public String mEntryName;
    public String mCommunities;
    /**
     * Bounding box of a map follow, set only by the two map builders after scaling RentData's
     * integer region bounds down by 100000; every other type leaves all four at 0.0.
     */
    public double mLatitudeLower = 0.0;
    public double mLatitudeUpper = 0.0;
    public double mLongitudeLower = 0.0;
    public double mLongitudeUpper = 0.0;
    /**
     * Center point: the current location for map and subway follows, the work place for route
     * follows and the given point for nearby follows; area and community follows keep 0.0.
     */
    public double mCenterLat = 0.0;
    public double mCenterLon = 0.0;
    public String mCity;
    /**
     * Set only at insert time by insertDB, never by the builders, so an entry has no filter until
     * it is stored.
     */
    public HouseFilter mFilter;
    /**
     * Every builder overwrites this default; in the dialog path it is then replaced on confirm by
     * whatever text the user left in the address field.
     */
    public String mAlias = " ";
    /**
     * Area follows put the district here and the zone in mChild; subway follows put the line here
     * and the station in mChild.
     */
    public String mParent;
    public String mChild;
    /**
     * The dialog-free map builder stores the search offset here, and both route builders store the
     * route time from the route bean.
     */
    public int mRegionOffset;
    public int mSpeed;
    public int mTransType;        // 出行类型

    /**
     * 将地图关注条件保存至数据库
     */
    public static void addMapFollow(Context context, List<String> communityList) {
        // The region is computed from the current location and the global search offset; each
        // integer bound is divided by 100000, so a bound of 3990000 becomes 39.9.
        double lat = RentData.getLocationLat(context);
        double lon = RentData.getLocationLon(context);
        SearchRegion region = RentData.calculateSearchRegion(lat, lon, RentData.getSearchOffset());
        double latitudeLower = (double) region.getLatLower() / (double) 100000;
        double longitudeLower = (double) region.getLonLower() / (double) 100000;
        double latitudeUpper = (double) region.getLatHigher() / (double) 100000;
        double longitudeUpper = (double) region.getLonHigher() / (double) 100000;
        String siteName = RentData.getLocationName(context);
        String city = RentData.getCurrentCity(context);
        // Unlike addMapFollowWithoutDialog, this builder does not set mRegionOffset, so it stays
        // 0.
        final FollowEntry entry = new FollowEntry();
        entry.mType = TYPE_MAP;
        entry.mLatitudeLower = latitudeLower;
        entry.mLatitudeUpper = latitudeUpper;
        entry.mLongitudeLower = longitudeLower;
        entry.mLongitudeUpper = longitudeUpper;
        entry.mCenterLat = lat;
        entry.mCenterLon = lon;
        entry.mCity = city == null ? "" : city;
        entry.mAlias = siteName;
        entry.mEntryName = siteName;
        entry.mCommunities = "";
        // Joins at most the first four community names with single spaces, for example [A, B, C,
        // D, E] gives "A B C D"; an empty list leaves the empty string.
        for (int i = 0; i < communityList.size() && i < 4; i++) {
            if (i != 0) {
                entry.mCommunities += " ";
            }
            entry.mCommunities += communityList.get(i);
        }
        showDialog(entry, context);
    }

    /**
     * 将查询关注条件保存至数据库
     */
    public static void addRouteSearchFollow(Context context, RouteSearchBean routeBean) {
        String city = RentData.getCurrentCity(context);

        final FollowEntry entry = new FollowEntry();
        entry.mType = TYPE_ROUTE;
        entry.mCity = city == null ? "" : city;
        // The alias is the work place, a plus sign and the time formatted through the minute
        // string resource, while mEntryName keeps only the work place.
        entry.mAlias = routeBean.getWorkPlace() + "+"
                + String.format(context.getString(R.string.minute), routeBean.getTime());
        entry.mEntryName = routeBean.getWorkPlace();
        entry.mCenterLat = routeBean.getLantitude();
        entry.mCenterLon = routeBean.getLongitude();
        entry.mRegionOffset = routeBean.getTime();
        entry.mSpeed = routeBean.getSpeed();
        entry.mTransType = routeBean.getTransportType();

        showDialog(entry, context);
    }

    /** 将地区关注至入数据库 */
    public static void addAreaFollow(Context context, String district, String zone) {
        String city = RentData.getCurrentCity(context);
        FollowEntry entry = new FollowEntry();
        entry.mType = TYPE_AREA;
        entry.mCity = city == null ? "" : city;
        // With an empty zone the alias is just the district; otherwise it is district, plus sign,
        // zone. mEntryName joins district and zone with no separator.
        entry.mAlias = StringUtils.isEmpty(zone) ? district : district + "+" + zone;
        entry.mEntryName = district + zone;
        entry.mParent = district;
        entry.mChild = zone;

        showDialog(entry, context);
    }

    // 将小区关注至数据库
    public static void addCommunityFollow(Context context, String community) {
        String city = RentData.getCurrentCity(context);
        FollowEntry entry = new FollowEntry();
        entry.mType = TYPE_COMMUNITY;
        entry.mCity = city == null ? "" : city;
        entry.mAlias = community;
        entry.mEntryName = community;
        // A community follow lists only its own community in mCommunities, the same field map
        // follows fill with a space-separated list.
        entry.mCommunities = community;

        showDialog(entry, context);
    }

    // 将地铁关注添加至数据库
    public static void addSubwayFollow(Context context, String line, String station) {
        String city = RentData.getCurrentCity(context);
        FollowEntry entry = new FollowEntry();
        entry.mType = TYPE_SUBWAY;
        entry.mCity = city == null ? "" : city;
        // With an empty station the alias is just the line; otherwise it is line, plus sign,
        // station, while mEntryName joins both with no separator.
        entry.mAlias = StringUtils.isEmpty(station) ? line : line + "+" + station;
        entry.mEntryName = line + station;
        entry.mParent = line;
        entry.mChild = station;
        // The center is the user's current location from RentData, not a position taken from the
        // station.
        entry.mCenterLat = RentData.getLocationLat(context);
        entry.mCenterLon = RentData.getLocationLon(context);

        showDialog(entry, context);
    }

    // 将附近可租关注点至数据库
    public static void addNearByFollow(Context context, String name, MapPoint point) {
        String city = RentData.getCurrentCity(context);
        FollowEntry entry = new FollowEntry();
        entry.mType = TYPE_NEARBY;
        entry.mCity = city == null ? "" : city;
        entry.mAlias = name;
        entry.mEntryName = name;
        // The nearby center comes straight from the given map point rather than from RentData.
        entry.mCenterLat = point.lat;
        entry.mCenterLon = point.lon;

        showDialog(entry, context);
    }

    /**
     * Shows the alias in an editable field together with a summary of the current house filter for
     * this entry type; the cancel button only closes the dialog and nothing is stored.
     */
    public static void showDialog(final FollowEntry entry, final Context context) {
        final CustomDialog.Builder customBuilder = new CustomDialog.Builder(context);
        customBuilder.setTitle(context.getString(R.string.add_focus_dialog_tip))
                .setAddress(entry.mAlias)
                .setMessage(
                        HouseFilter.getFocusFilterWithSeperato(context, SEPERATOR,
                                RentData.getHouseFilter(context), entry.mType))
                .setNegativeButton(context.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(context.getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Reads the possibly edited alias back from the builder before
                                // checking it; an empty alias shows a toast and leaves the dialog
                                // open so the user can correct it.
                                entry.mAlias = customBuilder.getAddress();
                                if(StringUtils.isEmpty(entry.mAlias)) {
                                    CommonTools.showToast(context, R.string.add_focus_null);
                                }else {
                                    // insertDB reads the house filter from RentData again here, so
                                    // the stored filter is the one in force at confirmation rather
                                    // than when the dialog opened.
                                    insertDB(entry, context);
                                    dialog.dismiss();
                                }
                            }
                        });
        Dialog dialog = customBuilder.create();
        dialog.show();
    }

    /**
     * Attaches RentData's current house filter to the entry and inserts it through the
     * FollowEntryDBManager singleton.
     */
    public static void insertDB(FollowEntry entry, Context context) {
        entry.mFilter = RentData.getHouseFilter(context);
        FollowEntryDBManager entryDBM = FollowEntryDBManager.getInstance();
        entryDBM.insert(entry);
    }

    /**
     * Same insert, but uses the caller's filter, which need not match the one RentData currently
     * holds.
     */
    public static void insertDB(FollowEntry entry, Context context, HouseFilter filter) {
        entry.mFilter = filter;
        FollowEntryDBManager entryDBM = FollowEntryDBManager.getInstance();
        entryDBM.insert(entry);
    }

    /**
     * Maps a type constant to a short code by array index; a type outside 0 to 5 throws
     * ArrayIndexOutOfBoundsException, and TYPE_MAP gives the same code as TYPE_COMMUNITY.
     */
    public static String getTypeStr(int type) {
        String[] typeStrs = {"is", "ns", "ws", "as", "ss", "is"};
        return typeStrs[type];
    }

    /**
     * Builds the same map entry as addMapFollow, but also records the search offset in
     * mRegionOffset and inserts right away with the given filter, without asking the user.
     */
    public static void addMapFollowWithoutDialog(Context context, List<String> communityList,
            HouseFilter filter) {
        double lat = RentData.getLocationLat(context);
        double lon = RentData.getLocationLon(context);
        SearchRegion region = RentData.calculateSearchRegion(lat, lon, RentData.getSearchOffset());
        double latitudeLower = (double) region.getLatLower() / (double) 100000;
        double longitudeLower = (double) region.getLonLower() / (double) 100000;
        double latitudeUpper = (double) region.getLatHigher() / (double) 100000;
        double longitudeUpper = (double) region.getLonHigher() / (double) 100000;
        String siteName = RentData.getLocationName(context);
        String city = RentData.getCurrentCity(context);
        final FollowEntry entry = new FollowEntry();
        entry.mRegionOffset = RentData.getSearchOffset();
        entry.mType = TYPE_MAP;
        entry.mLatitudeLower = latitudeLower;
        entry.mLatitudeUpper = latitudeUpper;
        entry.mLongitudeLower = longitudeLower;
        entry.mLongitudeUpper = longitudeUpper;
        entry.mCenterLat = lat;
        entry.mCenterLon = lon;
        entry.mCity = city == null ? "" : city;
        entry.mAlias = siteName;
        entry.mEntryName = siteName;
        entry.mCommunities = "";
        for (int i = 0; i < communityList.size() && i < 4; i++) {
            if (i != 0) {
                entry.mCommunities += " ";
            }
            entry.mCommunities += communityList.get(i);
        }
        insertDB(entry, context, filter);
    }

    /**
     * Builds the same route entry as addRouteSearchFollow, with the same alias format, and inserts
     * it right away with the given filter.
     */
    public static void addRouteSearchFollowWithoutDialog(Context context,
            RouteSearchBean routeBean, HouseFilter filter) {
        String city = RentData.getCurrentCity(context);

        final FollowEntry entry = new FollowEntry();
        entry.mType = TYPE_ROUTE;
        entry.mCity = city == null ? "" : city;
        entry.mAlias = routeBean.getWorkPlace() + "+"
                + String.format(context.getString(R.string.minute), routeBean.getTime());
        entry.mEntryName = routeBean.getWorkPlace();
        entry.mCenterLat = routeBean.getLantitude();
        entry.mCenterLon = routeBean.getLongitude();
        entry.mRegionOffset = routeBean.getTime();
        entry.mSpeed = routeBean.getSpeed();
        entry.mTransType = routeBean.getTransportType();

        insertDB(entry, context, filter);
    }

    /**
     * Unlike addAreaFollow, the alias here always contains the plus sign and the zone, even when
     * the zone is empty.
     */
    public static void addAreaFollowWithoutDialog(Context context, String district, String zone,
            HouseFilter filter) {
        String city = RentData.getCurrentCity(context);
        FollowEntry entry = new FollowEntry();
        entry.mType = TYPE_AREA;
        entry.mCity = city == null ? "" : city;
        entry.mAlias = district + "+" + zone;
        entry.mEntryName = district + zone;
        entry.mParent = district;
        entry.mChild = zone;

        insertDB(entry, context, filter);
    }

    /**
     * Builds the same single-community entry as addCommunityFollow and inserts it with the given
     * filter, skipping the alias check made in the dialog.
     */
    public static void addCommunityFollowWithoutDialog(Context context, String community,
            HouseFilter filter) {
        String city = RentData.getCurrentCity(context);
        FollowEntry entry = new FollowEntry();
        entry.mType = TYPE_COMMUNITY;
        entry.mCity = city == null ? "" : city;
        entry.mAlias = community;
        entry.mEntryName = community;
        entry.mCommunities = community;

        insertDB(entry, context, filter);
    }

    /**
     * Unlike addSubwayFollow, the alias here always contains the plus sign and the station; the
     * center is still the current location from RentData.
     */
    public static void addSubwayFollowWithoutDialog(Context context, String line, String station,
            HouseFilter filter) {
        String city = RentData.getCurrentCity(context);
        FollowEntry entry = new FollowEntry();
        entry.mType = TYPE_SUBWAY;
        entry.mCity = city == null ? "" : city;
        entry.mAlias = line + "+" + station;
        entry.mEntryName = line + station;
        entry.mParent = line;
        entry.mChild = station;
        entry.mCenterLat = RentData.getLocationLat(context);
        entry.mCenterLon = RentData.getLocationLon(context);

        insertDB(entry, context, filter);
    }

    /**
     * Builds the same nearby entry as addNearByFollow, centered on the given point, and inserts it
     * right away with the given filter.
     */
    public static void addNearByFollowWithoutDialog(Context context, String name, MapPoint point,
            HouseFilter filter) {
        String city = RentData.getCurrentCity(context);
        FollowEntry entry = new FollowEntry();
        entry.mType = TYPE_NEARBY;
        entry.mCity = city == null ? "" : city;
        entry.mAlias = name;
        entry.mEntryName = name;
        entry.mCenterLat = point.lat;
        entry.mCenterLon = point.lon;

        insertDB(entry, context, filter);
    }

}
