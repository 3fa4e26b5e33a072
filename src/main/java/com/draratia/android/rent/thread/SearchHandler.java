/*
 * Receives search results on the handler's thread, keeps the latest page of houses and communities
 * with paging counters, and notifies a SearchHandlerListener. handleMessage reads a status code
 * from the Bundle. Only SEARCH_STATE_SUCCEED replaces the stored lists and counters; other codes
 * leave the previous values. The listener is called for every message and reads the results back
 * through the getters and hasMore.
 */
package com.draratia.android.rent.thread;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.draratia.android.rent.data.Community;
import com.draratia.android.rent.data.HouseSource;

import java.util.ArrayList;

public class SearchHandler extends Handler {
    
    public static final int SEARCH_STATE_SUCCEED = 0;
    public static final int SEARCH_STATE_ERROR_DATA = 1;
    public static final int SEARCH_STATE_ERROR_TIMEOUT = 2;
    public static final int SEARCH_STATE_ERROR_NETWORK_EXCPTION = 3;
    public static final int SEARCH_STATE_ERROR_NETWORK_QUIT = 4;
    public static final int SEARCH_STATE_ERROR_OTHER = 5;

    private final SearchHandlerListener mListener;

    public static final String JSON_OFFSET_KEY = "offset";
    public static final String JSON_GROUP_ID_KEY = "group_id";
    public static final String JSON_SOURCE_COUNT_KEY = "source_count";

    public static final int RESULT_COMMUNITY = 0;
    public static final int RESULT_ITEM = 1;

    private long mTime;// time when send message
    private int mReturnedCount;
    public int mOffset;
    public int mTotalNumber = 0;

    private ArrayList<HouseSource> mHouseList = new ArrayList<HouseSource>();
    private ArrayList<Community> mCommunityList = new ArrayList<Community>();

    public void setTime(long timeMillis) {
        mTime = timeMillis;
    }

    public long getTime() {
        return mTime;
    }

    public int getTotalNumber() {
        return mTotalNumber;
    }

    public interface SearchHandlerListener {
        public void postSearch(int state, SearchHandler handler);
    }

    public SearchHandler(SearchHandlerListener listener) {
        mListener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        Bundle b = msg.getData();
        // Bundle.getInt gives 0 when the key is missing, so a message without a status counts as
        // SEARCH_STATE_SUCCEED.
        int status = b.getInt("status");

        if (status == SEARCH_STATE_SUCCEED) {
            mTime = b.getLong("time");
            // getSerializable returns null when a key is absent, so the lists can become null;
            // clearAllList checks for that.
            mCommunityList = (ArrayList<Community>) b.getSerializable("commlist");
            mHouseList = (ArrayList<HouseSource>) b.getSerializable("houseList");
            mOffset = b.getInt("offset");
            mReturnedCount = b.getInt("returned_count");
            mTotalNumber = b.getInt("total_num");
        }

        mListener.postSearch(status, this);
    }

    public ArrayList<HouseSource> getHouseList() {
        return mHouseList;
    }

    public ArrayList<Community> getCommList() {
        return mCommunityList;
    }

    public void clearAllList() {
        if (mHouseList != null) {
            mHouseList.clear();
        }
        if (mCommunityList != null) {
            mCommunityList.clear();
        }
    }

    public boolean hasMore() {
        // True only if the last page returned something and the offset is below the total. With 20
        // returned, offset 40 and total 57 it is true; with offset 60 it is false.
        return mReturnedCount > 0 && mOffset < mTotalNumber;
    }
}
