/*
 * Delivers CommunityDetailThread's result to a CommunityDetailListener on the handler's thread:
 * what 1 means failure, and any other what carries a serialized CommunityDetail under
 * handler_data.
 */
package com.draratia.android.rent.thread;

import android.os.Handler;
import android.os.Message;

import com.draratia.android.rent.data.CommunityDetail;

public class CommunityDetailHandler extends Handler {

    public CommunityDetailHandler(CommunityDetailListener listener) {
        super();
        mListener = listener;
    }

    private CommunityDetailListener mListener;

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == 1) {
            mListener.handleCommunityDetail (false, null);
        } else {
            CommunityDetail detail = (CommunityDetail) msg.getData().getSerializable("handler_data");
            mListener.handleCommunityDetail(true, detail);
        }
    }
}
