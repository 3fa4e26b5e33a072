/*
 * Callback that receives the banner fetch outcome, the raw JSON and the decoded banners.
 */
package com.draratia.android.rent.thread;

import com.draratia.android.rent.data.Banner;

import java.util.List;

public interface RecommendListener {
    public void onBannerReceived(boolean status, String jsonStr, List<Banner> data);
}
