/*
 * Plain holder for one house record, read and written through public fields. It carries ids,
 * title, community, rent type, price, room, area, floor, address, coordinates, contact details, a
 * source URL, an image string and a Bitmap.
 */
package com.draratia.android.rent.data;

import android.graphics.Bitmap;

public class HouseSource {
    public long mOriginId;
    public String mTitle;
    public String mCommunity;

    public int mRentType;

    public String mToward;

    public int mPrice;
    public String mRoom;
    public long mPublishTime;

    public Bitmap bitmap;

    public String mImage;

    public String mHash;
    public String mAddress;
    public String mFloor;

    public String mAgency;
    public int mArea;
    public String mRouteTime;
    public String mCity;
    public double mLat;
    public double mLon;
    public String key;
    
    public String mPhone;
    public String mFromUrl;
    public String mContactPerson;

}
