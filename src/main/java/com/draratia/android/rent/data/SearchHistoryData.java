package com.draratia.android.rent.data;

import android.content.Context;

import com.draratia.android.rent.tools.CommonTools;

/**
 * One saved search. How address is parsed depends on type: 0 and 4 hold plain text, while 1 to 3
 * hold ";"-separated parts.
 */
public class SearchHistoryData {
    private int id = -1;
    private String city;
    private String address;
    private int lon;
    private int lat;
    private String filterName;

    private int type;

    private String tempTime;
    private String tempWeek;

    private boolean focus;

    public int getId() {
        return id;
    }

    public void setId(int mId) {
        this.id = mId;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String mCity) {
        this.city = mCity;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String mAddress) {
        this.address = mAddress;
    }

    public int getLatitude() {
        return lat;
    }

    public void setLatitude(int lat) {
        this.lat = lat;
    }

    public int getLongitude() {
        return lon;
    }

    public void setLongitude(int lon) {
        this.lon = lon;
    }

    /**
     * Returns null for types 0 and 4, for a null address and for type 1. Types 2 and 3 need a
     * second ";" part or an index error is thrown.
     */
    public String getFilterAddress() {
        String filterAddressString = null;
        if (type != 4 && type != 0 && address != null) {
            String[] re = address.split(";");
            switch (type) {
                case 2:
                    // A second part of one character or less counts as empty, so the first part is
                    // used instead.
                    filterAddressString = (re[1].length()) > 1 ? re[1] : re[0];
                    break;

                case 3:
                    filterAddressString = re[1] + "站";
                    break;

                default:
                    break;
            }
        }
        return filterAddressString;
    }

    public String getNotifyAddress() {
        String displayString = "";
        if (address == null) {
            displayString = "";
        } else if (type == 4 || type == 0) {
            displayString = address;
        } else {
            String[] re = address.split(";");
            // type title: 1,2,3
            switch (type) {
                case 1:
                    // as in getDisplayAddress, an address without a second part is used as it is
                    displayString = re.length > 1 ? (re[0] + re[1]) : address;
                    break;
                case 2:
                    displayString = (re[1].length()) > 1 ? (re[0] + re[1]) : re[0];
                    break;
                case 3:
                    displayString = (re[0] + re[1] + "站");
                    break;

                default:
                    break;
            }
        }
        return displayString;
    }

    public String getDisplayAddress() {
        String displayString = "";
        if (address == null) {
            displayString = "";
        } else if (type == 4 || type == 0) {
            displayString = address;
        } else {
            StringBuilder sb = new StringBuilder();
            String[] re = address.split(";");
            // type title: 1,2,3
            switch (type) {
                case 1:
                    // second part is a time limit
                    if (re.length > 1) {
                        // Throws NumberFormatException if the second part is not an integer.
                        int timeLimit = Integer.valueOf(re[1]);
                        sb.append(re[0]).append(" + ").append(CommonTools.formatTime(timeLimit));
                    } else {
                        sb.append(address);
                    }
                    break;
                case 2:
                    if ((re[1].length()) > 1) {
                        sb.append(re[0]).append(" + ").append(re[1]);
                    } else {
                        sb.append(re[0]);
                    }
                    break;
                case 3:
                    sb.append(re[0]).append(" + ").append(re[1] + "站");
                    break;

                default:
                    break;
            }
            displayString = sb.toString();
        }
        return displayString;
    }

    public int getType() {
        return type;
    }

    public void setType(int mType) {
        this.type = mType;
    }

    public boolean isFocus() {
        return focus;
    }

    public void setFocus(boolean mFocus) {
        this.focus = mFocus;
    }

    public String getFilterName() {
        return filterName;
    }

    /**
     * The city field holds ";"-separated parts. The second is split on ",", and its third item is
     * a toDB filter string. A missing part is first filled in by appendKeyWithFilter.
     */
    public String getFilterString(Context mContext, int focus) {
        String cityFilter = getCity();
        String[] re = cityFilter.split(";");
        if (re.length < 2) {
            cityFilter = CommonTools.appendKeyWithFilter(mContext, getCity());
            re = cityFilter.split(";");
        }
        // Needs at least three comma-separated items, or an index error is thrown.
        re = re[1].split(",");
        HouseFilter mHouseFilter = HouseFilter.fromDB(re[2]);
        return HouseFilter.getFilterWithSeperato(mContext, ",", mHouseFilter, focus);
    }

    /**
     * Same parsing as getFilterString, but returns the filter itself.
     */
    public HouseFilter getFilter(Context mContext) {
        String cityFilter = getCity();
        String[] re = cityFilter.split(";");
        if (re.length < 2) {
            cityFilter = CommonTools.appendKeyWithFilter(mContext, getCity());
            re = cityFilter.split(";");
        }
        re = re[1].split(",");

        return  HouseFilter.fromDB(re[2]);
    }

    public void setFilterName(String mFilterName) {
        this.filterName = mFilterName;
    }

    private boolean show;

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public String getTempTime() {
        return tempTime;
    }

    public void setTempTime(String mTempTime) {
        this.tempTime = mTempTime;
    }

    public String getTempWeek() {
        return tempWeek;
    }

    public void setTempWeek(String mTempWeek) {
        this.tempWeek = mTempWeek;
    }

}
