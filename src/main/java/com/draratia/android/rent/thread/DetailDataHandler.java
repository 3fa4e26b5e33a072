/*
 * Collects the DetailData results posted to this handler and, after each message, tells a
 * DetailListener whether it succeeded; callers read the data itself from the accumulated list.
 */
package com.draratia.android.rent.thread;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.draratia.android.rent.data.DetailData;

import java.util.ArrayList;
import java.util.List;

public class DetailDataHandler extends Handler {

    public DetailDataHandler(DetailListener listener) {
        super();
        mListener = listener;
    }

    private DetailListener mListener;
    private List<DetailData> mDetailDataList = new ArrayList<DetailData>();

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        Bundle bundle = msg.getData();
        // getBoolean returns false when status is absent, so a message without it counts as
        // failure and adds nothing.
        boolean status = bundle.getBoolean("status");
        if (status == false) {
            mListener.statusChanged (false);
        } else {
            DetailData detailData = (DetailData) bundle.getSerializable("handler_data");
            mDetailDataList.add(detailData);
            mListener.statusChanged(true);
        }
    }

    public List<DetailData> getDetailDataList() {
        // Returns the handler's own list rather than a copy, so callers see later additions, and
        // clearDetailList empties it for them too.
        return mDetailDataList;

    }

    public void clearDetailList() {
        if (mDetailDataList != null) {
            mDetailDataList.clear();
        }
    }
}
