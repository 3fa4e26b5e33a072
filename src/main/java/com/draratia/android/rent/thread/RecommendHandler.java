/*
 * Turns RecommendThread's messages into RecommendListener callbacks on the handler's thread. A
 * what of 1 reports failure with null data; any other what reads the JSON string and banner list
 * from the Bundle and reports success.
 */
package com.draratia.android.rent.thread;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.draratia.android.rent.data.Banner;

import java.util.ArrayList;

public class RecommendHandler extends Handler {
    public static final String BUNDLE_JSON_STR = "json_str";
    protected RecommendListener mListener;
    
    public RecommendHandler(RecommendListener listener) {
        mListener = listener;
    }

    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        
        // what == 1 signals a failed request
        if(msg.what == 1) {
            mListener.onBannerReceived(false, null, null);  
        } else {
            Bundle b = msg.getData();
            String jsonStr = b.getString(BUNDLE_JSON_STR);
            // The key comes from RecommendThread, so sender and receiver use the same constant.
            ArrayList<Banner> data = b.getParcelableArrayList(RecommendThread.BUNDLE_DATA);
            mListener.onBannerReceived(true, jsonStr, data);
        }
    }

}
