package com.draratia.android.common.autocomplete;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the suggestions of the last answered query and tells the listener on the UI thread: the
 * query's prefix when new suggestions arrived, "" when the query failed (the list is kept).
 */
public class AutoCompleteQueryHandler extends Handler {

    public interface AutoCompleteQueryListener {
        void autoCompleteQueryObtained(String name);
    }

    private final AutoCompleteQueryListener mListener;
    private List<AutoCompleteItemData> mItemList = new ArrayList<AutoCompleteItemData>();

    /**
     * context is not used. The no-argument Handler binds to the creating thread's looper, so
     * create this on the UI thread.
     */
    public AutoCompleteQueryHandler(Context context, AutoCompleteQueryListener listener) {
        mListener = listener;
    }

    public List<AutoCompleteItemData> getItemList() {
        return mItemList;
    }

    /**
     * what 0 carries the suggestions in obj and the prefix under AutoCompleteQueryThread.BUNDLE_PREFIX;
     * any other what is a failure.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == 0) {
            // The list is replaced, not merged; a failed query leaves the previous list in place.
            mItemList = (List<AutoCompleteItemData>) msg.obj;
            mListener.autoCompleteQueryObtained(msg.getData().getString(AutoCompleteQueryThread.BUNDLE_PREFIX));
        } else {
            // "" tells the listener that nothing new arrived.
            mListener.autoCompleteQueryObtained("");
        }
    }
}
