/*
 * Holds one saved search: an id, a city string that also carries an encoded filter, an address
 * whose layout depends on type, integer coordinates and display flags. The address getters split
 * the address on ";" and build their text by type, while types 0 and 4 use the address as it is.
 * getFilter and getFilterString pull a HouseFilter.toDB record out of the city string and decode
 * it with HouseFilter.fromDB.
 */
package com.draratia.android.rent.data;

import android.content.Context;

import com.draratia.android.rent.tools.CommonTools;

public class SearchHistoryData {
    private int id = -1;
    private String city;
    private String address;
    /**
     * Coordinates are kept as int, and no conversion happens in this class.
     */
    private int lon;
    private int lat;
    private String filterName;

    /**
     * Selects how the address is laid out. The address getters treat 0 and 4 as a plain address
     * and 1 to 3 as ";"-separated parts.
     */
    private int type;

    private String tempTime;
    private String tempWeek;

    private boolean focus;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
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
     * Returns text only for types 2 and 3. For type 2, "A;BC" gives "BC" and "A;B" gives "A". Type
     * 3 gives the second part with the "站" suffix. A null address and every other type give null.
     * Types 2 and 3 need a second part; because split drops trailing empty strings, "A;" has only
     * one.
     */
    public String getFilterAddress() {
        String filterAddressString = null;
        if (type != 4 && type != 0 && address != null) {
            String[] parts = address.split(";");
            switch (type) {
                case 2:
                    filterAddressString = (parts[1].length()) > 1 ? parts[1] : parts[0];
                    break;

                case 3:
                    filterAddressString = parts[1] + "站";
                    break;

                default:
                    break;
            }
        }
        return filterAddressString;
    }

    /**
     * Joins the first two parts without a separator. For type 1, "A;B" gives "AB". Type 2 does the
     * same only when the second part is longer than one character, and type 3 adds the suffix.
     * Types 0 and 4 return the address. A null address and any unlisted type give "".
     */
    public String getNotifyAddress() {
        String displayString = "";
        if (address == null) {
            displayString = "";
        } else if (type == 4 || type == 0) {
            displayString = address;
        } else {
            String[] parts = address.split(";");
            // type title: 1,2,3
            switch (type) {
                case 1:
                    // as in getDisplayAddress, an address without a second part is used as it is
                    displayString = parts.length > 1 ? (parts[0] + parts[1]) : address;
                    break;
                case 2:
                    displayString = (parts[1].length()) > 1 ? (parts[0] + parts[1]) : parts[0];
                    break;
                case 3:
                    displayString = (parts[0] + parts[1] + "站");
                    break;

                default:
                    break;
            }
        }
        return displayString;
    }

    /**
     * Builds the same cases as getNotifyAddress, but joins the parts with " + ".
     */
    public String getDisplayAddress() {
        String displayString = "";
        if (address == null) {
            displayString = "";
        } else if (type == 4 || type == 0) {
            displayString = address;
        } else {
            StringBuilder sb = new StringBuilder();
            String[] parts = address.split(";");
            // type title: 1,2,3
            switch (type) {
                case 1:
                    // second part is a time limit
                    if (parts.length > 1) {
                        // A second part that is not an integer throws NumberFormatException here.
                        int timeLimit = Integer.valueOf(parts[1]);
                        sb.append(parts[0]).append(" + ").append(CommonTools.formatTime(timeLimit));
                    } else {
                        sb.append(address);
                    }
                    break;
                case 2:
                    if ((parts[1].length()) > 1) {
                        sb.append(parts[0]).append(" + ").append(parts[1]);
                    } else {
                        sb.append(parts[0]);
                    }
                    break;
                case 3:
                    sb.append(parts[0]).append(" + ").append(parts[1] + "站");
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

    public void setType(int type) {
        this.type = type;
    }

    public boolean isFocus() {
        return focus;
    }

    public void setFocus(boolean focus) {
        this.focus = focus;
    }

    public String getFilterName() {
        return filterName;
    }

    /**
     * Expects the city as two ";"-separated parts, where the second part holds at least three
     * comma-separated items and the third is a HouseFilter.toDB record. For example,
     * "x;a,b,1:2:0:3000:1000:0:2:11:0" yields that filter. A city without ";" is first passed
     * through CommonTools.appendKeyWithFilter. The summary is built with "," as the separator and
     * the given focus.
     */
    public String getFilterString(Context context, int focus) {
        String cityFilter = getCity();
        String[] parts = cityFilter.split(";");
        if (parts.length < 2) {
            cityFilter = CommonTools.appendKeyWithFilter(context, getCity());
            parts = cityFilter.split(";");
        }
        parts = parts[1].split(",");
        HouseFilter filter = HouseFilter.fromDB(parts[2]);
        return HouseFilter.getFilterWithSeperato(context, ",", filter, focus);
    }

    /**
     * Parses the city the same way as getFilterString, but returns the decoded filter instead of
     * its summary. Each call builds a new HouseFilter.
     */
    public HouseFilter getFilter(Context context) {
        String cityFilter = getCity();
        String[] parts = cityFilter.split(";");
        if (parts.length < 2) {
            cityFilter = CommonTools.appendKeyWithFilter(context, getCity());
            parts = cityFilter.split(";");
        }
        parts = parts[1].split(",");

        return  HouseFilter.fromDB(parts[2]);
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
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

    public void setTempTime(String tempTime) {
        this.tempTime = tempTime;
    }

    public String getTempWeek() {
        return tempWeek;
    }

    public void setTempWeek(String tempWeek) {
        this.tempWeek = tempWeek;
    }

}
