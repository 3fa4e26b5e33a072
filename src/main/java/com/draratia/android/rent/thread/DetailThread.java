/*
 * Fetches the detail of one rental listing by item id on a background thread and passes the parsed
 * result to the caller's Handler. run sets the formatted URL on the AbsThread base and performs
 * the GET. It checks the reply's message field with isSuccessful, then parses the data object with
 * getDetailByContent and wraps it with getMessageByObject. The status field is written during
 * parsing and read when the Message is built, so parsing must come first. Any failure, whether an
 * unsuccessful reply or an exception, reaches the handler as an empty message with what 3.
 */
package com.draratia.android.rent.thread;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.draratia.android.common.thread.AbsThread;
import com.draratia.android.rent.Rent;
import com.draratia.android.rent.data.DetailData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailThread extends AbsThread {

    /**
     * The %d receives the item id in the constructor; an id of 42 makes the item_id query value
     * 42.
     */
    private final String URL = "http://api.rent.example/core/1/new_item_detail?channel=rent&item_id=%d";
    private String mUrl;
    private Long mId;
    public static final String JSON_ABSTRACT_KEY = "abstract";
    public static final String JSON_MASTER_NUMBER_KEY = "master_number";
    public static final String JSON_EXT_NUMBER_KEY = "ext_number";
    public static final String JSON_IMAGES_KEY = "images";
    /**
     * This parse-result flag is copied into the outgoing Bundle. It is reset to true at the start
     * of each parse and set to false when reading any field fails.
     */
    private boolean status = true;
    public static final String STATUS_TO_LISTENER = "status";
    
    public DetailThread(Handler handler, long id) {
        super(Rent.APPCONTEXT, handler);
        // The URL is fixed at construction, so each instance fetches one item.
        mUrl = String.format(URL, id);
        mId = id;
    }

    public void run() {
        super.setUrl(mUrl);
        
        Rent.log(mUrl);

        try {
            String responseStr = executeGet();
            Rent.log(responseStr);
            if (isSuccessful(responseStr)) {
                DetailData detail = getDetailByContent(responseStr);
                // The success message keeps the default what value of 0, which separates it from
                // the failure code 3.
                mHandler.sendMessage(getMessageByObject(detail));
            } else {
                mHandler.sendEmptyMessage(3);
            }
        } catch (Exception e) {
            // Network and JSON errors land here and are reported the same way as an unsuccessful
            // reply, including a reply whose message key is missing.
            mHandler.sendEmptyMessage(3);
        }

    }
    
    private Message getMessageByObject(DetailData detail) {
        Message m = new Message();
        
        Bundle b = new Bundle();
        // Receivers should check this flag: false means parsing stopped part way, and the detail
        // holds only the fields read before the error.
        b.putBoolean(STATUS_TO_LISTENER, status);
        b.putSerializable("handler_data", detail);
        
        m.setData(b);
        
        return m;
    }
    
    private DetailData getDetailByContent(String result){
        DetailData detail = new DetailData();
        status = true;
        try {

            JSONObject jsonObj = new JSONObject(result);
            // Every field lives under the top-level data object. If that object is missing, the
            // exception skips all fields, and a default DetailData is returned without even mId
            // set.
            JSONObject jsonDetail = jsonObj.getJSONObject("data");
            detail.mId = mId;

            // Each key is read only when it is present and not JSON null, so absent keys leave the
            // DetailData defaults in place.
            if (!jsonDetail.isNull("room")) {
                detail.mRoom = jsonDetail.getString("room");
            }
            
            if (!jsonDetail.isNull("title")) {
                detail.mTitle = jsonDetail.getString("title");
            }
            
            if (!jsonDetail.isNull("area")) {
                detail.mArea = jsonDetail.getInt("area");
            }

            if (!jsonDetail.isNull("rent_type")) {
                detail.mRentType = jsonDetail.getInt("rent_type");
            }

            if (!jsonDetail.isNull("thumbnail")) {
                detail.mThumbnail = jsonDetail.getString("thumbnail");
            }

            if (!jsonDetail.isNull("agency_status")) {
                detail.mAgencyStatus = jsonDetail.getString("agency_status");
            }

            if (!jsonDetail.isNull("address")) {
                detail.mAddress = jsonDetail.getString("address");
            }

            if (!jsonDetail.isNull("price")) {
                detail.mPrice = jsonDetail.getInt("price");
            }

            if (!jsonDetail.isNull("publish_time")) {
                detail.mPublishTime = jsonDetail.getString("publish_time");
            }

            if (!jsonDetail.isNull("community")) {
                detail.mCommName = jsonDetail.getString("community");
            }

            if (!jsonDetail.isNull("floor")) {
                detail.mFloor = jsonDetail.getString("floor");
            }

            if (!jsonDetail.isNull(JSON_MASTER_NUMBER_KEY)) {
                detail.mMasterNumber = jsonDetail.getString(JSON_MASTER_NUMBER_KEY);
            }

            if (!jsonDetail.isNull(JSON_EXT_NUMBER_KEY)) {
                detail.mExtNumber = jsonDetail.getString(JSON_EXT_NUMBER_KEY);
            }

            if (!jsonDetail.isNull("contact_person")) {
                detail.mContactPerson = jsonDetail.getString("contact_person");
            }

            if (!jsonDetail.isNull("phone")) {
                detail.mPhone = jsonDetail.getString("phone");
            }

            if (!jsonDetail.isNull("from_site")) {
                detail.mFromSite = jsonDetail.getString("from_site");
            }

            if (!jsonDetail.isNull(JSON_ABSTRACT_KEY)) {
                detail.mAbstract = jsonDetail.getString(JSON_ABSTRACT_KEY);
            }
            
            if (!jsonDetail.isNull("contact_path")) {
                detail.mContactPath = jsonDetail.getString("contact_path");
            }
            
            if(!jsonDetail.isNull("baidu_longitude"))
            {
                String longStr = jsonDetail.getString("baidu_longitude");
                // The coordinate arrives as a string scaled by 100000; for example, 11630000
                // becomes 116.3.
                detail.mLongitude = Double.valueOf(longStr)/100000;
            }
            
            if(!jsonDetail.isNull("baidu_latitude"))
            {
                String latiStr = jsonDetail.getString("baidu_latitude");
                detail.mLatitude = Double.valueOf(latiStr)/100000;
            }

            if (!jsonDetail.isNull("url")) {
                detail.mUrl = jsonDetail.getString("url");
            }
            
            if(!jsonDetail.isNull(JSON_IMAGES_KEY))
            {
                JSONArray jsonImages = jsonDetail.getJSONArray(JSON_IMAGES_KEY);
                String[] images = new String[jsonImages.length()];
                int length = jsonImages.length();
                
                for(int i = 0; i < length; i++){
                    images[i] = jsonImages.getString(i);
                }
                
                detail.mImages = images;
            }
            
            if(!jsonDetail.isNull("fitment")){
                detail.mFitment = jsonDetail.getString("fitment");
            }
        } catch (Exception e) {
            // Fields already assigned stay set, and the partly filled object is still returned and
            // sent.
            status = false;
            e.printStackTrace();
        }

        return detail;
    }

    @Override
    protected Message getMessageByContent(String result) {
        Bundle b = new Bundle();
        b.putString("handler_data", result);
        b.putLong("id", mId);
        Message m = new Message();
        m.setData(b);
        
        return m;
    }

    @Override
    protected boolean isSuccessful(String result) throws JSONException {
        if (result == null) {
            return false;
        }

        JSONObject jsonObj = new JSONObject(result);
        String message = jsonObj.getString("message");

        if ("success".equals(message)) {
            return true;
        }
        
        return false;
    }
}
