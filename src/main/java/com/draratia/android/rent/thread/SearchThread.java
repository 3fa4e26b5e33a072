package com.draratia.android.rent.thread;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.draratia.android.common.thread.AbsThread;
import com.draratia.android.rent.Rent;
import com.draratia.android.rent.RentData;
import com.draratia.android.rent.data.Community;
import com.draratia.android.rent.data.FollowEntry;
import com.draratia.android.rent.data.HouseFilter;
import com.draratia.android.rent.data.HouseSource;
import com.draratia.android.rent.data.RouteSearchBean;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches houses or communities and posts one message to the SearchHandler: a Bundle with
 * "status" (SearchHandler.SEARCH_STATE_*), "time", "houseList", "commlist", "offset" (the offset
 * to ask for next), "returned_count" and "total_num".
 *
 * Requests are GETs on item_search (a place search or one community's houses), route_search
 * (commute) and comm_search (communities of a box or a name), and for the followed entries a POST
 * to push_dispatch_handler with the same param_list the notification service sends. Coordinates
 * go out as integers of 1e-5 degree; every value of the house filter goes in; a page is
 * RentData.QUERY_COUNT rows. The reply is {"message":"success","total_number":n,"offset":next,
 * "data":[...]}.
 */
public class SearchThread extends AbsThread {

    /**
     * Each search URL already carries a query string, so param can always append with "&".
     */
    private static final String ITEM_URL = "http://api.rent.example/core/1/item_search?channel=rent";
    private static final String ROUTE_URL = "http://api.rent.example/core/1/route_search?channel=rent";
    private static final String COMMUNITY_URL = "http://api.rent.example/core/1/comm_search?channel=rent";
    /**
     * No query string: this URL is only POSTed with mForm, never extended through param.
     */
    private static final String FOLLOW_URL = "http://api.rent.example/core/1/push_dispatch_handler";

    /**
     * Grows with every param call; run reads it once.
     */
    private final StringBuilder mUrl;
    /** Form fields of the followed-entries POST; null for the GET searches. */
    private List<BasicNameValuePair> mForm;
    private final int mOffset;
    private long mTime;
    /**
     * Set only by the community constructor; it makes the reply parse as communities instead of
     * houses.
     */
    private boolean mCommunities;
    /**
     * The place searches report an answer with no match as SEARCH_STATE_ERROR_DATA, on which their
     * screens widen the radius or show the no-data text; the follows feed and a community's houses
     * report it as an empty success.
     */
    private boolean mNoMatchIsError = true;

    /**
     * Houses around the stored location (type 0), in the stored district and zone (2; "全"+city
     * and " " mean no restriction), near the stored subway station (3, father zone = line, child
     * zone = station) or matching the keyword q (4).
     */
    public SearchThread(Context ctx, SearchHandler handler, String city, int offset, String q,
            int radiusMeters, int searchType) {
        // A time of -1 stamps the current time.
        this(handler, ITEM_URL, city, offset, RentData.getHouseFilter(ctx), -1L);
        param("search_type", searchType);
        param("q", q);
        // The location is sent for every search type, the keyword search included.
        coordinate("latitude", RentData.getLocationLat(ctx));
        coordinate("longitude", RentData.getLocationLon(ctx));
        param("distance", radiusMeters);
        // Type 3 sends the father and child zone as line and station, every other type as district
        // and zone. A null zone is left out.
        param(searchType == 3 ? "line" : "district", RentData.getFatherZone());
        param(searchType == 3 ? "station" : "zone", RentData.getChildZone());
    }

    /** The houses of one community (its group id). */
    public SearchThread(Context ctx, SearchHandler handler, String city, long groupId, int offset) {
        this(handler, ITEM_URL, city, offset, RentData.getHouseFilter(ctx), -1L);
        // Only the group id is added to the filter fields; no location or keyword goes out.
        param("group_id", groupId);
        mNoMatchIsError = false;
    }

    /**
     * Communities with houses in the box between the two corners (degrees; all zero = no box), or
     * communities named like q, each with the number and average price of its matching houses.
     * flag is false at every caller and not used.
     */
    public SearchThread(SearchHandler handler, double latA, double lonA, double latB, double lonB,
            String city, int offset, HouseFilter filter, long time, Context ctx, boolean flag, String q) {
        this(handler, COMMUNITY_URL, city, offset, filter, time);
        // The corners may come in any order, because max and min put the larger one in upper. latA
        // 39.9 and latB 39.8 give latitude_upper 3990000 and latitude_lower 3980000.
        coordinate("latitude_upper", Math.max(latA, latB));
        coordinate("longitude_upper", Math.max(lonA, lonB));
        coordinate("latitude_lower", Math.min(latA, latB));
        coordinate("longitude_lower", Math.min(lonA, lonB));
        // A null q leaves name out.
        param("name", q);
        mCommunities = true;
    }

    /** Houses within the bean's commute time from its work place. */
    public SearchThread(SearchHandler handler, int offset, RouteSearchBean bean, long time, Context ctx) {
        this(handler, ROUTE_URL, bean.getCity(), offset, RentData.getHouseFilter(ctx), time);
        coordinate("latitude", bean.getLantitude());
        coordinate("longitude", bean.getLongitude());
        param("location", bean.getWorkPlace());
        param("walk_time", bean.getTime());
        param("speed", bean.getSpeed());
        param("trans_type", bean.getTransportType());
    }

    /**
     * The houses of the followed entries, each with the filter saved with it, newest first: the
     * param_list of NotifyService (one object per entry) and the page in "filters".
     */
    public SearchThread(Context ctx, int offset, SearchHandler handler, List<FollowEntry> entries) {
        // The POST carries the page in "filters" (offset, count, sort 0), not in the URL.
        super(Rent.APPCONTEXT, handler);
        mUrl = new StringBuilder(FOLLOW_URL);
        mOffset = offset;
        mTime = System.currentTimeMillis();
        mNoMatchIsError = false;
        JSONArray params = new JSONArray();
        JSONObject page = new JSONObject();
        // A JSONException stops the loop, and the entries built so far still go out.
        try {
            for (FollowEntry entry : entries) {
                params.put(followParams(entry));
            }
            page.put("channel", "rent");
            page.put("offset", offset);
            page.put("count", RentData.QUERY_COUNT);
            page.put("sort", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mForm = new ArrayList<BasicNameValuePair>();
        mForm.add(new BasicNameValuePair("param_list", params.toString()));
        mForm.add(new BasicNameValuePair("filters", page.toString()));
    }

    private SearchThread(SearchHandler handler, String url, String city, int offset,
            HouseFilter filter, long time) {
        super(Rent.APPCONTEXT, handler);
        mUrl = new StringBuilder(url);
        mOffset = offset;
        // A negative time means now. The time goes back unchanged in every Bundle this thread
        // sends.
        mTime = time < 0 ? System.currentTimeMillis() : time;
        param("city", city);
        // Without a filter, the defaults of a new HouseFilter go out.
        if (filter == null) {
            filter = new HouseFilter();
        }
        param("price_lower", filter.getLowPrice());
        param("price_upper", filter.getHightPrice());
        param("room_number", filter.getRoom());
        param("rent_type", filter.getRentType());
        param("agency_type", filter.getAgencyType());
        // Epoch seconds. time_upper uses the same now, so the window ends at the moment of the
        // request.
        long now = System.currentTimeMillis() / 1000;
        param("time_lower", timeLower(filter.getTime(), now));
        param("time_upper", now);
        param("pic_type", filter.getImage());
        param("sort", filter.getSort());
        param("offset", offset);
        param("count", RentData.QUERY_COUNT);
    }

    /** Epoch seconds of the filter's "published within" choice (1, 3 or 7 days), 0 for any time. */
    private static long timeLower(int time, long now) {
        switch (time) {
            case HouseFilter.TIME_WITHNIN_1_DAYS:
                // With now 1,000,000 and 1 day, this gives 913,600.
                return now - 3600 * 24;
            case HouseFilter.TIME_WITHIN_3_DAYS:
                return now - 3600 * 24 * 3;
            case HouseFilter.TIME_WITHIN_7_DAYS:
                return now - 3600 * 24 * 7;
            default:
                // 0 is the epoch itself, so there is no lower bound.
                return 0;
        }
    }

    /** Appends "&key=value" URL-encoded; a null value is left out. */
    private void param(String key, Object value) {
        if (value == null) {
            return;
        }
        try {
            mUrl.append('&').append(key).append('=')
                    .append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this is not reached.
            throw new IllegalStateException(e);
        }
    }

    private void coordinate(String key, double degrees) {
        // Rounded to the nearest 1e-5 degree: 116.397128 gives 11639713.
        param(key, Math.round(degrees * 100000));
    }

    /**
     * One followed entry the way NotifyService sends it, with the entry's own filter and its
     * "published within" time; rent_type goes out in the push encoding (1 = shared, 0 = any).
     */
    private static JSONObject followParams(FollowEntry entry) throws JSONException {
        JSONObject p = new JSONObject();
        p.put("city", entry.mCity);
        p.put("type", FollowEntry.getTypeStr(entry.mType));
        HouseFilter filter = entry.mFilter == null ? new HouseFilter() : entry.mFilter;
        switch (entry.mType) {
            case FollowEntry.TYPE_COMMUNITY:
                // The community goes out as a one-element array.
                p.put("community", new JSONArray().put(entry.mCommunities));
                break;
            case FollowEntry.TYPE_NEARBY:
                // Nearby, route and subway entries send their centre as stored, without the 1e-5
                // scaling.
                p.put("latitude", entry.mCenterLat);
                p.put("longitude", entry.mCenterLon);
                p.put("distance", RentData.getSearchOffset(filter.getDistance()));
                break;
            case FollowEntry.TYPE_ROUTE:
                p.put("latitude", entry.mCenterLat);
                p.put("longitude", entry.mCenterLon);
                p.put("walk_time", entry.mRegionOffset);
                p.put("speed", entry.mSpeed);
                p.put("trans_type", entry.mTransType);
                p.put("location", entry.mEntryName);
                break;
            case FollowEntry.TYPE_AREA:
                p.put("district", entry.mParent);
                p.put("zone", entry.mChild);
                break;
            case FollowEntry.TYPE_SUBWAY:
                p.put("line", entry.mParent);
                p.put("station", entry.mChild);
                p.put("latitude", entry.mCenterLat);
                p.put("longitude", entry.mCenterLon);
                // Subway follows use a fixed distance of 1000, whatever the filter says.
                p.put("distance", 1000);
                break;
            case FollowEntry.TYPE_MAP:
                // Unlike coordinate(), the map box truncates toward zero and sends each bound as a
                // one-element array: 39.9123456 gives [3991234].
                p.put("latitude_lower", new JSONArray().put((int) (entry.mLatitudeLower * 100000.0)));
                p.put("latitude_upper", new JSONArray().put((int) (entry.mLatitudeUpper * 100000.0)));
                p.put("longitude_lower", new JSONArray().put((int) (entry.mLongitudeLower * 100000.0)));
                p.put("longitude_upper", new JSONArray().put((int) (entry.mLongitudeUpper * 100000.0)));
                break;
            default:
                break;
        }
        p.put("price_lower", filter.getLowPrice());
        p.put("price_upper", filter.getHightPrice());
        // Only filter value 2 becomes 1; every other value, 1 included, goes out as 0.
        p.put("rent_type", filter.getRentType() == 2 ? 1 : 0);
        p.put("room_number", filter.getRoom());
        p.put("agency_type", filter.getAgencyType());
        long now = System.currentTimeMillis() / 1000;
        p.put("time_lower", timeLower(filter.getTime(), now));
        p.put("time_upper", now);
        p.put("pic_type", filter.getImage());
        return p;
    }

    @Override
    public void run() {
        setUrl(mUrl.toString());
        Rent.log(getUrl());
        String body = null;
        int status;
        if (mForm == null) {
            body = executeGet();
            // executeGet gives a body for any HTTP status, and none on a timeout (504) or a failed
            // connection (503)
            status = body != null ? SearchHandler.SEARCH_STATE_ERROR_NETWORK_QUIT
                    : httpCode == 504 ? SearchHandler.SEARCH_STATE_ERROR_TIMEOUT
                    : SearchHandler.SEARCH_STATE_ERROR_NETWORK_EXCPTION;
            // A non-200 body is dropped, and the message then reports NETWORK_QUIT from above.
            // Only a 200 body is parsed.
            if (httpCode != 200) {
                body = null;
            }
        } else {
            // executePost gives no body for any answer but HTTP 200
            status = SearchHandler.SEARCH_STATE_ERROR_NETWORK_QUIT;
            try {
                // No body and no exception leaves NETWORK_QUIT.
                body = executePost(mForm);
            } catch (InterruptedIOException e) {
                // This catch must stay before IOException because InterruptedIOException is its
                // subclass. Socket timeouts land here.
                status = SearchHandler.SEARCH_STATE_ERROR_TIMEOUT;
            } catch (IOException e) {
                status = SearchHandler.SEARCH_STATE_ERROR_NETWORK_EXCPTION;
            }
        }
        // Each run sends exactly one message.
        mHandler.sendMessage(body != null ? getMessageByContent(body) : getMessageByStatus(status));
    }

    private Message getMessageByStatus(int status) {
        Bundle b = new Bundle();
        b.putInt("status", status);
        b.putLong("time", mTime);
        Message m = new Message();
        m.setData(b);
        return m;
    }

    /**
     * The Bundle of a reply: its rows; ERROR_DATA for a reply that is not "success" (or has no
     * match, see mNoMatchIsError); ERROR_OTHER for one that cannot be read.
     */
    @Override
    protected Message getMessageByContent(String content) {
        try {
            // A body that is not JSON, or has no "message", throws here and becomes ERROR_OTHER.
            if (!isSuccessful(content)) {
                return getMessageByStatus(SearchHandler.SEARCH_STATE_ERROR_DATA);
            }
            JSONObject reply = new JSONObject(content);
            JSONArray data = reply.getJSONArray("data");
            // A missing total_number throws and becomes ERROR_OTHER.
            int total = reply.getInt("total_number");
            // Checked on total_number, not on the rows: a page past the end with a total above 0
            // is an empty success.
            if (total == 0 && mNoMatchIsError) {
                return getMessageByStatus(SearchHandler.SEARCH_STATE_ERROR_DATA);
            }
            ArrayList<HouseSource> houses = new ArrayList<HouseSource>();
            ArrayList<Community> communities = new ArrayList<Community>();
            if (mCommunities) {
                parseCommunity(data, communities);
            } else {
                parseHouse(data, data.length(), houses);
            }
            Message m = getMessageByStatus(SearchHandler.SEARCH_STATE_SUCCEED);
            Bundle b = m.getData();
            // Both lists go into every success, one of them empty.
            b.putSerializable("houseList", houses);
            b.putSerializable("commlist", communities);
            // With offset missing or null, the next offset is this one plus the rows returned: 20
            // + 20 = 40.
            b.putInt("offset", reply.isNull(SearchHandler.JSON_OFFSET_KEY) ? mOffset + data.length()
                    : reply.getInt(SearchHandler.JSON_OFFSET_KEY));
            b.putInt("returned_count", data.length());
            b.putInt("total_num", total);
            return m;
        } catch (Exception e) {
            e.printStackTrace();
            return getMessageByStatus(SearchHandler.SEARCH_STATE_ERROR_OTHER);
        }
    }

    @Override
    protected boolean isSuccessful(String content) throws JSONException {
        if (content == null) {
            return false;
        }
        // "message" is compared exactly and case-sensitively; if it is missing, the call throws.
        return "success".equals(new JSONObject(content).getString("message"));
    }

    /**
     * Fills out with the first length houses of a search or push reply's "data" array. Each key is
     * read only when present; coordinates are integers of 1e-5 degree, publish_time epoch seconds.
     */
    public static void parseHouse(JSONArray data, int length, ArrayList<HouseSource> out)
            throws JSONException {
        // length may be less than data.length() to take a prefix. A larger length throws
        // JSONException.
        for (int i = 0; i < length; i++) {
            JSONObject o = data.getJSONObject(i);
            HouseSource h = new HouseSource();
            // the lists cut the room text at "室", so it is never null
            h.mRoom = "";
            if (!o.isNull("id")) {
                h.mOriginId = o.getLong("id");
            }
            if (!o.isNull("title")) {
                h.mTitle = o.getString("title");
            }
            if (!o.isNull("community")) {
                h.mCommunity = o.getString("community");
            }
            if (!o.isNull("city")) {
                h.mCity = o.getString("city");
            }
            if (!o.isNull("rent_type")) {
                h.mRentType = o.getInt("rent_type");
            }
            if (!o.isNull("price")) {
                h.mPrice = o.getInt("price");
            }
            if (!o.isNull("room")) {
                h.mRoom = o.getString("room");
            }
            if (!o.isNull("area")) {
                h.mArea = o.getInt("area");
            }
            if (!o.isNull("toward")) {
                h.mToward = o.getString("toward");
            }
            if (!o.isNull("floor")) {
                h.mFloor = o.getString("floor");
            }
            if (!o.isNull("publish_time")) {
                // Read as text and through Double, so numbers and strings like "1400000000.5" both
                // work and the fraction is dropped. Text that is not a number throws and fails the
                // whole reply.
                h.mPublishTime = Double.valueOf(o.getString("publish_time")).longValue();
            }
            if (!o.isNull("thumbnail")) {
                h.mImage = o.getString("thumbnail");
            }
            if (!o.isNull("agency_status")) {
                h.mAgency = o.getString("agency_status");
            }
            if (!o.isNull("address")) {
                h.mAddress = o.getString("address");
            }
            if (!o.isNull("contact_person")) {
                h.mContactPerson = o.getString("contact_person");
            }
            if (!o.isNull("phone")) {
                h.mPhone = o.getString("phone");
            }
            if (!o.isNull("url")) {
                h.mFromUrl = o.getString("url");
            }
            if (!o.isNull("baidu_latitude")) {
                // 3991234 gives 39.91234. Text that is not a number fails the whole reply.
                h.mLat = Double.valueOf(o.getString("baidu_latitude")) / 100000;
            }
            if (!o.isNull("baidu_longitude")) {
                h.mLon = Double.valueOf(o.getString("baidu_longitude")) / 100000;
            }
            if (!o.isNull("route_time")) {
                // route_time must be an integer; it is kept as text.
                h.mRouteTime = String.valueOf(o.getInt("route_time"));
            }
            out.add(h);
        }
    }

    private static void parseCommunity(JSONArray data, ArrayList<Community> out) throws JSONException {
        for (int i = 0; i < data.length(); i++) {
            JSONObject o = data.getJSONObject(i);
            Community c = new Community();
            // Without this key, mGroupId keeps its default.
            if (!o.isNull(SearchHandler.JSON_GROUP_ID_KEY)) {
                c.mGroupId = o.getLong(SearchHandler.JSON_GROUP_ID_KEY);
            }
            if (!o.isNull("name")) {
                c.mName = o.getString("name");
            }
            if (!o.isNull("city")) {
                c.mCity = o.getString("city");
            }
            if (!o.isNull("address")) {
                c.mAddress = o.getString("address");
            }
            if (!o.isNull("baidu_latitude")) {
                c.mLat = Double.valueOf(o.getString("baidu_latitude")) / 100000;
            }
            if (!o.isNull("baidu_longitude")) {
                c.mLon = Double.valueOf(o.getString("baidu_longitude")) / 100000;
            }
            if (!o.isNull("price")) {
                c.mPrice = o.getInt("price");
            }
            if (!o.isNull(SearchHandler.JSON_SOURCE_COUNT_KEY)) {
                c.mSourceCount = o.getInt(SearchHandler.JSON_SOURCE_COUNT_KEY);
            }
            // no thumbnail: the empty URL, "no picture" to the list and the map's bubble
            c.mImage = o.isNull("thumbnail") ? "" : o.getString("thumbnail");
            out.add(c);
        }
    }
}
