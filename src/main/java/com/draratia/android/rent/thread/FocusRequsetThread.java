/*
 * Sends the user's saved follow entries, together with the current house filter, to a push
 * dispatch endpoint. The constructor builds both JSON payloads: one filter object, plus one param
 * object per follow entry. The filter therefore reflects the settings at construction time, not at
 * run time. run then adds the device ID, posts the three values as a UTF-8 form through
 * executePost, logs the reply and swallows network errors. Nothing is reported back to the caller.
 */
package com.draratia.android.rent.thread;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.draratia.android.common.AppContext;
import com.draratia.android.common.util.DefaultCookieStore;
import com.draratia.android.rent.Rent;
import com.draratia.android.rent.RentData;
import com.draratia.android.rent.data.FollowEntry;
import com.draratia.android.rent.data.HouseFilter;
import com.draratia.android.rent.db.FollowEntryDBManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FocusRequsetThread extends Thread {
    private String mUrl = "http://api.push.example/core/1/push_dispatch_handler";
    private AppContext mAppContext;
    private Context mContext;
    /**
     * Holds one JSON object per follow entry, in the order the database query returns them.
     */
    private JSONArray mParams;
    private JSONObject mFilter;
    
    public FocusRequsetThread(Context context, int offset){
        this.mAppContext = Rent.APPCONTEXT;
        this.mContext = context;
        mParams = new JSONArray();
        mFilter = new JSONObject();
        
        // When no follow entries are stored, the constructor returns at once and leaves mFilter
        // and mParams empty; run still posts them as {} and [].
        List<FollowEntry> list = FollowEntryDBManager.getInstance().query(0, 0);
        
        if(list.size() == 0)
            return;
        
        try {
            HouseFilter houseFilter = RentData.getHouseFilter(mContext);
            
            //构造filter
            mFilter.put("channel", "rent");
            mFilter.put("offset", offset);
            mFilter.put("price_lower", houseFilter.getLowPrice());
            mFilter.put("price_upper", houseFilter.getHightPrice());
            
            // 0 stays 0, 1 becomes 0, anything else becomes 1
            int rentType = houseFilter.getRentType();
            if(rentType != 0) {
                if(rentType == 1)
                    rentType = 0;
                else
                    rentType = 1;
            }
            
            mFilter.put("rent_type", rentType);
            mFilter.put("room_number", houseFilter.getRoom());

            int agencyType = houseFilter.getAgencyType();
            mFilter.put("agency_type", agencyType);
            
            // Sort order and page size are fixed here: sort 0 and 20 results per request.
            mFilter.put("sort", 0);
            mFilter.put("count", 20);
            
            
            // timeLower stays 0 for any time setting other than the three listed, which leaves the
            // lower bound at the epoch.
            long timeLower = 0;            
            //得到具体的 时间过滤条件
            switch(houseFilter.getTime()){
                case HouseFilter.TIME_WITHNIN_1_DAYS:
                    // Times are in seconds: one day is 3600 * 24 = 86400, three days are 259200
                    // and seven days are 604800.
                    timeLower = System.currentTimeMillis()/1000 - 3600 * 24;
                    break;
                case HouseFilter.TIME_WITHIN_3_DAYS:
                    timeLower = System.currentTimeMillis()/1000 - 3600 * 24 * 3;
                    break;
                case HouseFilter.TIME_WITHIN_7_DAYS:
                    timeLower = System.currentTimeMillis()/1000 - 3600 * 24 * 7;
                    break;
                default:
                    break;
            }
            
            // The upper bound reads the clock again, so it can be slightly later than the instant
            // used for timeLower.
            mFilter.put("time_upper", System.currentTimeMillis()/1000);
            mFilter.put("time_lower", timeLower);
            mFilter.put("pic_type", houseFilter.getImage());
            
            //构造param_list
            for(FollowEntry entry : list){
                JSONObject param = new JSONObject();
                param.put("city", entry.mCity);
                // The entry type is sent as a string, and the switch below adds only the location
                // keys that this type needs.
                param.put("type", FollowEntry.getTypeStr(entry.mType));
                
                // This radius is sent for nearby and subway entries and is fixed at 1000 for every
                // entry.
                int distance = 1000;
                switch(entry.mType){
                    case FollowEntry.TYPE_COMMUNITY:
                        param.put("community", entry.mCommunities);
                        break;
                        
                    case FollowEntry.TYPE_NEARBY:
                        param.put("latitude", entry.mCenterLat);
                        param.put("longitude", entry.mCenterLon);
                        param.put("distance", distance);
                        break;
                        
                    case FollowEntry.TYPE_ROUTE:
                        param.put("latitude", entry.mCenterLat);
                        param.put("longitude", entry.mCenterLon);
                        param.put("walk_time", entry.mRegionOffset);
                        param.put("speed", entry.mSpeed);
                        param.put("trans_type", entry.mTransType);
                        break;
                        
                    case FollowEntry.TYPE_AREA:
                        param.put("district", entry.mParent);
                        param.put("zone", entry.mChild);
                        break;
                        
                    case FollowEntry.TYPE_SUBWAY:
                        param.put("line", entry.mParent);
                        param.put("station", entry.mChild);
                        param.put("latitude", entry.mCenterLat);
                        param.put("longitude", entry.mCenterLon);
                        param.put("distance", distance);
                        break;
                        
                    case FollowEntry.TYPE_MAP:
                        param.put("latitude_lower", entry.mLatitudeLower);
                        param.put("latitude_upper", entry.mLatitudeUpper);
                        param.put("longitude_lower", entry.mLongitudeLower);
                        param.put("longitude_upper", entry.mLongitudeUpper);
                        break;
                    // An unknown type still gets a param object, holding only city and type.
                    default:
                        break;
                }
                
                mParams.put(param);
            }
        
        } catch (JSONException e) {
            // A JSON error stops the building where it occurred, so the filter and param list may
            // be partly filled when run posts them.
            e.printStackTrace();
        }
    }
    
    public void run(){
        
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        String responseStr;
        
        Rent.log(mFilter.toString());
        
        TelephonyManager telephonyManager = (TelephonyManager) mContext.
                getSystemService(Context.TELEPHONY_SERVICE);
        // The device ID from TelephonyManager is sent as uuid to identify this device to the
        // server.
        String imei = telephonyManager.getDeviceId();
        
        params.add(new BasicNameValuePair("uuid", imei));
        params.add(new BasicNameValuePair("filters", mFilter.toString()));
        params.add(new BasicNameValuePair("param_list", mParams.toString()));
        
        try {
            // The reply is only logged; a non-200 status yields null here.
            responseStr = executePost(params);
            Rent.log(responseStr);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Posts the form-encoded params to mUrl with a new client for each call. It returns the body
     * as a string only for status 200, and null otherwise.
     */
    protected String executePost(List<BasicNameValuePair> params) throws ClientProtocolException, IOException {

        HttpPost httpPost = new HttpPost(mUrl);
        httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

        HttpParams httpParams = new BasicHttpParams();
        // Redirects are not followed, so a 3xx reply returns null instead of the body of the
        // redirect target.
        HttpClientParams.setRedirecting(httpParams, false);

        DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
        DefaultCookieStore cookieStore = DefaultCookieStore.getSingleStore(
                mAppContext.getContext(), mAppContext.getVersion(), mAppContext.getAppName());

        // Attaches the cookie store that DefaultCookieStore.getSingleStore returns for this app's
        // context, version and name.
        httpClient.setCookieStore(cookieStore);

        try {
            HttpResponse httpResponse = httpClient.execute(httpPost);

            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                return EntityUtils.toString(httpResponse.getEntity());
            }

            return null;
        } finally {
            // releases the connection, whatever the reply
            httpClient.getConnectionManager().shutdown();
        }
    }
}
