/*
 * Plain holder for one named place, with an id, a name, a pinyin string, a municipality flag,
 * integer coordinates, a count and a label, each behind a getter and a setter.
 */
package com.draratia.android.rent.data;

public class PCDZAddress {
    private int mId;
    private String mName;
    private String mPinyin;
    private boolean mIsMunicipality;
    /**
     * Longitude and latitude are stored as int and reached through getLongitude and getLatitude.
     * No conversion is applied in either direction.
     */
    private int lon;
    private int lat;
    private int mCount;
    private String mLabel;

    
    public int getId() {
        return mId;
    }

    public void setId(int mId) {
        this.mId = mId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getPinyin() {
        return mPinyin;
    }

    public void setPinyin(String mPinyin) {
        this.mPinyin = mPinyin;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int mCount) {
        this.mCount = mCount;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String mLabel) {
        this.mLabel = mLabel;
    }
    public boolean isMunicipality() {
        return mIsMunicipality;
    }
    public void setMunicipality(boolean mIsMunicipality) {
        this.mIsMunicipality = mIsMunicipality;
    }

    public int getLongitude() {
        return lon;
    }


    public void setLongitude(int lon) {
        this.lon = lon;
    }

    public int getLatitude() {
        return lat;
    }

    public void setLatitude(int lat) {
        this.lat = lat;
    }

}
