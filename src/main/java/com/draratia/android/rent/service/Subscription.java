/*
 * Keeps a count of new rental listings that match the user's saved follows, fetched from a server
 * by a bound service. check() reads the follow entries from FollowEntryDBManager and turns each
 * one into a JSON query object, with composeFilter adding the filter and time-window fields. It
 * posts the list with up to four attempts and hands the resulting count to mHandler. The handler's
 * thread then stores the count in mNumber through handleMsg, and bound clients read it through
 * MyBinder and hasNew(). check() blocks on sleeps and network I/O, and it needs onCreate to have
 * created mHandler first.
 */
package com.draratia.android.rent.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.rent.RentData;
import com.draratia.android.rent.data.FollowEntry;
import com.draratia.android.rent.data.HouseFilter;
import com.draratia.android.rent.db.FollowEntryDBManager;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Subscription extends Service {
    /**
     * Message codes sent by check() to mHandler; MSG_UPDATE_NUMBER carries the new count in arg1.
     */
    final static int MSG_UPDATE_NUMBER = 1;
    final static int MSG_SCHEDULE_RETRY = 2;
    private final static String TAG = "Subscription";
    private final IBinder binder = new MyBinder();
    /**
     * Holds -1 while a check is running or after no usable answer, otherwise the server's total (0
     * or more); hasNew() folds -1 into 0.
     */
    private int mNumber;
    private Handler mHandler;

    /**
     * Lets a client that binds get the service instance and call check() and hasNew() on it
     * directly.
     */
    public class MyBinder extends Binder {
        public Subscription getService() {
            return Subscription.this;
        }
    }

    @Override
    public void onCreate() {
        // The handler is tied to the looper of the thread running onCreate, so mNumber is written
        // on that thread, after check() returns, and not inline on the thread that runs check().
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Subscription.this.handleMsg(msg);
                
            }            
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Negative counts are ignored here, so a check that got no answer leaves mNumber at the -1
     * that check() set.
     */
    void handleMsg(Message msg) {
        switch (msg.what) {
            case MSG_SCHEDULE_RETRY:
                break;
            case MSG_UPDATE_NUMBER:
                int number = msg.arg1;
                if (number >= 0) {
                    mNumber = number;
                }
                break;
            default:
                break;
            
        }
    }

    /**
     * Adds the fields common to every query to param, using a default HouseFilter when filter is
     * null; the paging values and the sort are fixed at offset 0, count 20 and sort 0.
     */
    private void composeFilter(JSONObject param, HouseFilter filter) throws JSONException {
        // Filter object not provided
        if (filter == null) {
            // Build a default one
            filter = new HouseFilter();
        }
        param.put("channel", "rent");
        param.put("offset", 0);
        param.put("count", 20);
        param.put("price_lower", filter.getLowPrice());
        param.put("price_upper", filter.getHightPrice());
        
        // 0 stays 0, 1 maps to 0, anything else maps to 1
        int rentType = filter.getRentType();
        // For example, a filter rent type of 2 is sent as 1, and a rent type of 1 is sent as 0.
        if (rentType != 0) {
            if (rentType == 1) {
                rentType = 0;
            } else {
                rentType = 1;
            }
        }
        param.put("rent_type", rentType);
        param.put("room_number", filter.getRoom());
        int agencyType = RentData.getPushAgencyType(this);
        param.put("agency_status", agencyType);
        param.put("sort", 0);
        long lastAccessTime = RentData.getLastSubscriptionAccessTime(this);
        // The stored time is in milliseconds and the server gets seconds, e.g. 1500000000000
        // becomes 1500000000; a value of 0 or less is sent unchanged.
        if (lastAccessTime > 0) {
            lastAccessTime = lastAccessTime / 1000;
        }
        param.put("time_lower", lastAccessTime);
        param.put("time_upper", System.currentTimeMillis() / 1000);
        param.put("pic_type", filter.getImage());
        
    }
    
    /**
     * Get the new number of house from the server
     */
    public void check() {
        // Reset first, so hasNew() reports 0 until this check posts a fresh count.
        mNumber = -1;
        
        Log.d(TAG, "start subscription checking");
        // Get the parameters array
        JSONArray paramList = new JSONArray();
        
        FollowEntryDBManager entryDBM = FollowEntryDBManager.getInstance();
        entryDBM.init(this);
        List<FollowEntry> entries = entryDBM.query(0, 0);
        // if there are no follows, return immediately
        if (entries.size() == 0) {
            return;
        }
        try {
            List<FollowEntry> communityEntries = new ArrayList<FollowEntry>();
            for(FollowEntry entry : entries) {
                // Each entry gets its own object with city and type, plus type-specific fields,
                // and each non-community object is appended to paramList.
                JSONObject param = new JSONObject();
                param.put("city", entry.mCity);
                param.put("type", FollowEntry.getTypeStr(entry.mType));
                switch (entry.mType) {
                    case FollowEntry.TYPE_COMMUNITY:
                        // Add to community
                        communityEntries.add(entry);
                        break;
                    case FollowEntry.TYPE_NEARBY:
                        param.put("latitude", entry.mCenterLat);
                        param.put("longitude", entry.mCenterLon);
                        param.put("distance", 1);
                        composeFilter (param, entry.mFilter);
                        paramList.put(param);
                        break;
                    case FollowEntry.TYPE_ROUTE:
                        param.put("latitude", entry.mCenterLat);
                        param.put("longitude", entry.mCenterLon);
                        param.put("walk_time", entry.mRegionOffset);
                        param.put("speed", entry.mSpeed);
                        param.put("trans_type", entry.mTransType);
                        param.put("location", entry.mEntryName);
                        composeFilter (param, entry.mFilter);
                        paramList.put(param);
                        break;
                    case FollowEntry.TYPE_AREA:
                        param.put("district", entry.mParent);
                        param.put("zone", entry.mChild);
                        composeFilter (param, entry.mFilter);
                        paramList.put(param);
                        break;
                    case FollowEntry.TYPE_SUBWAY:
                        param.put("line", entry.mParent);
                        param.put("station", entry.mChild);
                        param.put("latitude", entry.mCenterLat);
                        param.put("longitude", entry.mCenterLon);
                        param.put("distance", 1);
                        composeFilter (param, entry.mFilter);
                        paramList.put(param);
                        break;
                    case FollowEntry.TYPE_MAP:
                        // Map bounds are scaled by 100000 and truncated to int, each wrapped in a
                        // one-element array, e.g. 39.912345 becomes 3991234.
                        param.put("latitude_lower", (new JSONArray()).put((int) (entry.mLatitudeLower * 100000.0)));
                        param.put("latitude_upper", (new JSONArray()).put((int) (entry.mLatitudeUpper * 100000.0)));
                        param.put("longitude_lower", (new JSONArray()).put((int) (entry.mLongitudeLower * 100000.0)));
                        param.put("longitude_upper", (new JSONArray()).put((int) (entry.mLongitudeUpper * 100000.0)));
                        composeFilter (param, entry.mFilter);
                        paramList.put(param);
                        break;
                    // Entries of any other type add nothing to paramList.
                    default:
                }
            }
            // The merged object takes the city of the first community entry only, lists each
            // entry's mCommunities as one array element, and uses a default filter rather than the
            // entries' own filters.
            if (!communityEntries.isEmpty()) {
                JSONObject communityParam = new JSONObject();
                communityParam.put("city", communityEntries.get(0).mCity);
                communityParam.put("type", FollowEntry.getTypeStr(FollowEntry.TYPE_COMMUNITY));
                JSONArray communities = new JSONArray();
                for (FollowEntry entry : communityEntries) {
                    communities.put(entry.mCommunities);
                }
                communityParam.put("community", communities);
                composeFilter (communityParam, new HouseFilter());
                paramList.put(communityParam);
            }
        } catch (JSONException e) {
            // A JSONException stops the building, but the request below is still sent with
            // whatever objects were already in paramList.
            e.printStackTrace();
        }
        
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("param_list", paramList.toString()));
        
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        String imei = telephonyManager.getDeviceId();
        params.add(new BasicNameValuePair("uuid", imei));
        // the current time, stored as the last access time once the server has answered
        long accessTime = System.currentTimeMillis();
        // retry stays true only if the last attempt ended in an I/O error, and number stays -1
        // until a response is parsed.
        boolean retry = false;
        int number = -1;
        
        // retry 4 times, each time has delay
        // 1st no delay, 2nd after 15 seconds, 3rd after 30 seconds, 4th after 60 seconds
        long delay = 0;
        // The loop ends at the first attempt that gets any response or a non-I/O error; only I/O
        // errors lead to another attempt.
        for (int i = 0; i < 4; ++i) {
            retry = false;
            if (delay > 90000) {
                delay = 90000;
            }
            try {
                if (delay > 0) {
                    Thread.sleep (delay);
                }
                // calculate next delay
                if (delay <= 0) {
                    delay = 15000;
                } else {
                    delay = delay * 2;
                }
                
                String data = NetworkUtils.executePost(51200,
                        "http://api.99fang.com/core/1/push_dispatch_handler", params);
                // A null or empty body skips parsing but still breaks out, leaving number at -1
                // with retry false.
                if (data != null && data.length() != 0) {
                    Log.d(TAG, "notify response: " + data);
                    JSONObject obj = new JSONObject(data);
                    String message = obj.getString("message");
                    if (!message.equals("success")) {
                        // number = 0, actually there is error
                        number = 0;
                        break;
                    }
                    // Negative totals are clamped to 0, so any parsed answer yields 0 or more.
                    number = obj.getInt("total_number");
                    if (number < 0) {
                        number = 0;
                    }
                }
                break;
            } catch (SocketTimeoutException e1) {
                // retry
                retry = true;
            } catch (IOException e2) {
                retry = true;
            } catch (Exception e) {
                Log.d (TAG, "check notify error " + e);
                break;
            }
        }
        Log.d(TAG, "update number " + number);
        if (number >= 0) {
            // Saving it makes the next check's time_lower start at the moment this request was
            // prepared.
            RentData.setLastSubscriptionAccessTime(this, accessTime);
        }
        // After four failed I/O attempts no count is posted, and mNumber keeps the -1 that was set
        // at the start of check().
        if (number < 0 && retry) {
            // schedule the next retry
            mHandler.sendEmptyMessage(MSG_SCHEDULE_RETRY);
            return;
        }
        // Also sent with -1 when the body was empty or an unexpected error occurred; handleMsg
        // ignores that value.
        Message msg = mHandler.obtainMessage(MSG_UPDATE_NUMBER);
        msg.arg1 = number;
        mHandler.sendMessage(msg);
    }

    public int hasNew() {
        // Returns the pending count when it is positive, and 0 both for no new listings and for
        // -1.
        return mNumber > 0 ? mNumber : 0;
    }
}
