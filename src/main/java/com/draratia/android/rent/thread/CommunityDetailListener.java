/*
 * Callback for a community detail fetch; detail is null on failure.
 */
package com.draratia.android.rent.thread;

import com.draratia.android.rent.data.CommunityDetail;

public interface CommunityDetailListener {
    void handleCommunityDetail (boolean isSuccess, CommunityDetail detail);
}
