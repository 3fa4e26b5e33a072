/*
 * Plain mutable record of one community's name, coordinates, city, hash, image, price, address,
 * flag and source count.
 */
package com.draratia.android.rent.data;

/**
 * 小区信息
 */
public class Community {
    public String mName;
    public double mLat;
    public double mLon;
    public long mGroupId;
    public String mCity;
    public String mHash;
    public String mImage;
    public int mPrice;
    public String mAddress;
    public int mFlag;
    public int mSourceCount;
}
