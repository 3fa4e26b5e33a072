/*
 * Holds a set of house search conditions as int codes and price bounds, and turns them into
 * display text and into a colon-joined record. The two static summary builders and the instance
 * toString(Context, String, int) use most codes as indexes into string-array resources and join
 * the pieces with a separator the caller passes in. Before a lookup, a code outside its array is
 * reset to 1 on the filter that was passed in. toDB and fromDB write and read the same nine fields
 * in a fixed order, and copy duplicates a filter field by field.
 */
package com.draratia.android.rent.data;

import android.content.Context;

import com.draratia.android.rent.R;

import java.io.Serializable;

/**
 * Implements Serializable with a fixed serialVersionUID, and every instance field is a primitive
 * int, so the whole state goes through Java serialization.
 */
public class HouseFilter implements Serializable {
    
    /**
     * Codes for mTime. In toString(Context, String, int), any mTime above 0 and below the length
     * of the filter_publish_time array is used as an index into that array.
     */
    public static final int SEARCH_TIME_NO_CONDITION = 0;
    public static final int TIME_WITHNIN_1_DAYS = 1;
    public static final int TIME_WITHIN_3_DAYS = 2;
    public static final int TIME_WITHIN_7_DAYS = 3;

    /**
     * Codes for mAgencyType. A value of 0 adds nothing to any summary, and other values index the
     * filter_source_agency array.
     */
    public static final int AGENCY_TYPE_UNRESTRICTED = 0;
    public static final int AGENCY_TYPE_AGENCY = 1;
    public static final int AGENCY_TYPE_PERSONAL = 2;
    
    public static final int SEARCH_NONE_CONDITION = 0;

    private static final long serialVersionUID = 1L;
    /**
     * Every condition defaults to 0, which the summary builders treat as unset. mSort starts at 11
     * and attentionId at -1. Only copy carries attentionId over, because toDB does not write it.
     */
    private int mRoomNumber = 0;
    private int mAgencyType = 0;
    private int mRentType = 0;
    private int mDistance = 0;
    private int mTime = 0;
    private int mImage = 0;
    private int mSort = 11;
    private int attentionId = -1;
    
    private static final String SEPERATOR = ":";

    /**
     * A focus of 0 always yields the other_none_condition text. Any other focus appends, in order,
     * the distance (only for focus 1 or 5), the price, the agency type, the rent type and the room
     * count, each followed by the separator. A null filter is replaced by a fresh one with every
     * condition unset, so a focus other than 1 or 5 then gives the none-condition text.
     */
    public static String getFocusFilterWithSeperato(Context context, String seperator, HouseFilter filter, int focus) {
        if (filter == null) {
            filter = new HouseFilter();
        }
        String summary;

        if (focus == 0) {
            summary = context.getString(R.string.other_none_condition);
        } else {
            boolean noFilter = true;
            StringBuilder filterSB = new StringBuilder();
            
            if (focus == 1 || focus == 5) {
                String[] distanceArray = context.getResources().getStringArray(R.array.filter_distance);
                // The distance is appended even when it is 0, because index 0 is a valid entry;
                // only an index outside the array is corrected. The corrected value 1 stays in the
                // caller's filter.
                if (filter.getDistance() >= distanceArray.length || filter.getDistance() < 0) {
                    filter.setDistance(1);
                }
                filterSB.append(distanceArray[filter.getDistance()]);
                noFilter = false;
                
                filterSB.append(seperator);
            }

            // The price text depends on which bounds are nonzero. Low 0 with high 3000 gives
            // "3000" + unit_yuan + filter_price_min. Low 1000 with high 0 gives "1000" + unit_yuan
            // + filter_price_max. Both nonzero gives "1000-3000" + unit_yuan, and both zero adds
            // nothing.
            if (filter.getLowPrice() == 0 && filter.getHightPrice() != 0) {
                filterSB.append(filter.getHightPrice() + context.getString(R.string.unit_yuan)
                        + context.getString(R.string.filter_price_min));
                noFilter = false;
                filterSB.append(seperator);
            } else if (filter.getLowPrice() != 0 && filter.getHightPrice() == 0) {
                filterSB.append(filter.getLowPrice() + context.getString(R.string.unit_yuan)
                        + context.getString(R.string.filter_price_max));
                noFilter = false;
                filterSB.append(seperator);
            } else if (filter.getLowPrice() != 0 && filter.getHightPrice() != 0) {
                filterSB.append(filter.getLowPrice() + "-" + filter.getHightPrice() + context.getString(R.string.unit_yuan));
                noFilter = false;
                filterSB.append(seperator);
            }

            if (filter.getAgencyType() != 0) {
                String[] agencyTypeArray = context.getResources().getStringArray(R.array.filter_source_agency);
                // A code outside the array is reset to 1 on the filter itself, so the lookup below
                // stays in bounds. A code of 0 never reaches this point.
                if (filter.getAgencyType() >= agencyTypeArray.length || filter.getAgencyType() < 0) {
                    filter.setAgencyType(1);
                }
                filterSB.append(context.getResources().getStringArray(R.array.filter_source_agency)[filter.getAgencyType()]);
                noFilter = false;
                filterSB.append(seperator);
            }

            if (filter.getRentType() != 0) {
                String[] rentTypeArray = context.getResources().getStringArray(R.array.filter_rent_type);
                if (filter.getRentType() >= rentTypeArray.length || filter.getRentType() < 0) {
                    filter.setRentType(1);
                }
                filterSB.append(rentTypeArray[filter.getRentType()]);
                noFilter = false;
                filterSB.append(seperator);
            }

            // Only a positive room count is shown, as the number followed by string_room.
            if (filter.getRoom() != 0 && filter.getRoom() >= 0) {
                filterSB.append(filter.getRoom() + context.getString(R.string.string_room));
                noFilter = false;
                filterSB.append(seperator);
            }

            if (noFilter) {
                summary = context.getString(R.string.other_none_condition);
            } else {
                // deleteCharAt drops exactly one character, which is the whole trailing separator
                // when the separator is a single character such as ",".
                summary = filterSB.deleteCharAt(filterSB.length() - 1).toString();
            }
        }

        return summary;

    }

    /**
     * Appends the same pieces in the same order as getFocusFilterWithSeperato, with two
     * differences: the distance is included only when focus is 0, and no focus value
     * short-circuits to the none-condition text. The filter must be non-null, because it is read
     * without a check.
     */
    public static String getFilterWithSeperato(Context context, String seperator, HouseFilter filter, int focus) {
        boolean noFilter = true;
        StringBuilder filterSB = new StringBuilder();

        if (focus == 0) {
            String[] distanceArray = context.getResources().getStringArray(R.array.filter_distance);
            if (filter.getDistance() >= distanceArray.length || filter.getDistance() < 0) {
                filter.setDistance(1);
            }
            filterSB.append(distanceArray[filter.getDistance()]);
            noFilter = false;
            
            filterSB.append(seperator);
        }

        if (filter.getLowPrice() == 0 && filter.getHightPrice() != 0) {
            filterSB.append(filter.getHightPrice() + context.getString(R.string.unit_yuan)
                    + context.getString(R.string.filter_price_min));
            noFilter = false;
            filterSB.append(seperator);
        } else if (filter.getLowPrice() != 0 && filter.getHightPrice() == 0) {
            filterSB.append(filter.getLowPrice() + context.getString(R.string.unit_yuan)
                    + context.getString(R.string.filter_price_max));
            noFilter = false;
            filterSB.append(seperator);
        } else if (filter.getLowPrice() != 0 && filter.getHightPrice() != 0) {
            filterSB.append(filter.getLowPrice() + "-" + filter.getHightPrice() + context.getString(R.string.unit_yuan));
            noFilter = false;
            filterSB.append(seperator);
        }

        if (filter.getAgencyType() != 0) {
            String[] agencyTypeArray = context.getResources().getStringArray(R.array.filter_source_agency);
            if (filter.getAgencyType() >= agencyTypeArray.length || filter.getAgencyType() < 0) {
                filter.setAgencyType(1);
            }
            filterSB.append(context.getResources().getStringArray(R.array.filter_source_agency)[filter.getAgencyType()]);
            noFilter = false;
            filterSB.append(seperator);
        }

        if (filter.getRentType() != 0) {
            String[] rentTypeArray = context.getResources().getStringArray(R.array.filter_rent_type);
            if (filter.getRentType() >= rentTypeArray.length || filter.getRentType() < 0) {
                filter.setRentType(1);
            }
            filterSB.append(rentTypeArray[filter.getRentType()]);
            noFilter = false;
            filterSB.append(seperator);
        }

        if (filter.getRoom() != 0 && filter.getRoom() >= 0) {
            filterSB.append(filter.getRoom() + context.getString(R.string.string_room));
            noFilter = false;
            filterSB.append(seperator);
        }

        String summary;
        if (noFilter) {
            summary = context.getString(R.string.other_none_condition);
        } else {
            summary = filterSB.deleteCharAt(filterSB.length() - 1).toString();
        }
        return summary;
    }

    /**
     * Writes nine conditions as colon-joined integers in the order agency, distance, image, high
     * price, low price, rent type, room, sort, time. For example, agency 1, distance 2, image 0,
     * high 3000, low 1000, rent 0, room 2, sort 11 and time 0 give "1:2:0:3000:1000:0:2:11:0".
     */
    public static String toDB(HouseFilter filter) {
        StringBuffer record = new StringBuffer();
        record.append(filter.mAgencyType).append(SEPERATOR).append(filter.mDistance).append(SEPERATOR).append(filter.mImage)
                .append(SEPERATOR).append(filter.mPriceHight).append(SEPERATOR).append(filter.mPriceLow).append(SEPERATOR)
                .append(filter.mRentType).append(SEPERATOR).append(filter.mRoomNumber).append(SEPERATOR).append(filter.mSort)
                .append(SEPERATOR).append(filter.mTime);
        return record.toString();
    }

    /**
     * Reads fields in the toDB order, so the two methods must change together. A string with fewer
     * than nine colon-separated fields throws ArrayIndexOutOfBoundsException, and a non-integer
     * field throws NumberFormatException. attentionId keeps its default of -1.
     */
    public static HouseFilter fromDB(String db) {
        HouseFilter filter = new HouseFilter();
        String[] fields = db.split(SEPERATOR);
        filter.mAgencyType = Integer.valueOf(fields[0]);
        filter.mDistance = Integer.valueOf(fields[1]);
        filter.mImage = Integer.valueOf(fields[2]);
        filter.mPriceHight = Integer.valueOf(fields[3]);
        filter.mPriceLow = Integer.valueOf(fields[4]);
        filter.mRentType = Integer.valueOf(fields[5]);
        filter.mRoomNumber = Integer.valueOf(fields[6]);
        filter.mSort = Integer.valueOf(fields[7]);
        filter.mTime = Integer.valueOf(fields[8]);
        return filter;

    }

    /**
     * Makes a new filter holding all ten values of hf, including the attentionId that the toDB and
     * fromDB pair drops. hf must be non-null.
     */
    public static HouseFilter copy(HouseFilter hf) {
        HouseFilter houseFilter = new HouseFilter();
        houseFilter.setAgencyType(hf.getAgencyType());
        houseFilter.setDistance(hf.getDistance());
        houseFilter.setImage(hf.getImage());
        houseFilter.setHightPrice(hf.getHightPrice());
        houseFilter.setLowPrice(hf.getLowPrice());
        houseFilter.setRentType(hf.getRentType());
        houseFilter.setRoom(hf.getRoom());
        houseFilter.setTime(hf.getTime());
        houseFilter.setSort(hf.getSort());
        houseFilter.setAttentionId(hf.getAttentionId());
        return houseFilter;

    }

    /**
     * Treats any bound below 1 as unset, whereas the summary builders test only for 0. Both bounds
     * unset gives filter_no_limit_text. Only low set gives low + unit_yuan + filter_price_max, and
     * only high set gives high + unit_yuan + filter_price_min. Low 1000 with high 3000 gives
     * "1000-3000" + unit_yuan.
     */
    public String getDisplayPrice(Context context) {
        String temp_filter_price_min = context.getString(R.string.filter_price_min);
        String temp_filter_price_max = context.getString(R.string.filter_price_max);
        String temp_unit_yuan = context.getString(R.string.unit_yuan);
        String price = "";
        if (mPriceHight < 1 && mPriceLow < 1) {
            price = context.getString(R.string.filter_no_limit_text);
        } else if (mPriceHight < 1) {
            price = mPriceLow + temp_unit_yuan + temp_filter_price_max;
        } else if (mPriceLow < 1) {
            price = mPriceHight + temp_unit_yuan + temp_filter_price_min;
        } else {
            price = mPriceLow + "-" + mPriceHight + temp_unit_yuan;
        }
        return price;
    }

    /**
     * Lists the agency, rent type, distance, sort, both price bounds and the room count. Time,
     * image and attentionId are left out.
     */
    @Override
    public String toString() {
        return "HouseFilter [mDistanceLength= mAgencyType=" + getAgencyType() + ", mRentType=" + getRentType()
                + ", mDistance=" + getDistance() + ", mSort=" + getSort() + ", mPriceHight=" + getHightPrice() + ", mPriceLow=" + getLowPrice()
                + ", mRoomNumber=" + getRoom() + "]";
    }

    /**
     * Summarizes every set condition in the order price, agency type, rent type, publish time,
     * distance, room, image, then shortens the text based on offset. Unlike the static builders,
     * it keeps the trailing separator and shows the distance only when it is nonzero. When nothing
     * is set, it writes click_to_select_filter_condition plus the separator instead. Out-of-range
     * codes are reset to 1 on this filter.
     */
    public String toString(Context context, String seperator, int offset) {
        boolean noFilter = true;
        StringBuilder filterSB = new StringBuilder();
        // Records which price form was written: 0 for high only, 2 for low only, 1 for a range and
        // -1 for none. The value widens the cut length further down.
        int price = -1;

        if (getLowPrice() == 0 && getHightPrice() != 0) {
            filterSB.append(getHightPrice() + context.getString(R.string.unit_yuan) + context.getString(R.string.filter_price_min));
            noFilter = false;
            filterSB.append(seperator);
            price = 0;
        } else if (getLowPrice() != 0 && getHightPrice() == 0) {
            filterSB.append(getLowPrice() + context.getString(R.string.unit_yuan) + context.getString(R.string.filter_price_max));
            noFilter = false;
            filterSB.append(seperator);
            price = 2;
        } else if (getLowPrice() != 0 && getHightPrice() != 0) {
            filterSB.append(getLowPrice() + "-" + getHightPrice() + context.getString(R.string.unit_yuan));
            noFilter = false;
            filterSB.append(seperator);
            price = 1;
        }

        if (getAgencyType() != 0) {
            String[] agencyTypeArray = context.getResources().getStringArray(R.array.filter_source_agency);
            if (getAgencyType() >= agencyTypeArray.length || getAgencyType() < 0) {
                setAgencyType(1);
            }
            filterSB.append(context.getResources().getStringArray(R.array.filter_source_agency)[getAgencyType()]);
            noFilter = false;
            filterSB.append(seperator);
        }

        if (getRentType() != 0) {
            String[] rentTypeArray = context.getResources().getStringArray(R.array.filter_rent_type);
            if (getRentType() >= rentTypeArray.length || getRentType() < 0) {
                setRentType(1);
            }
            filterSB.append(rentTypeArray[getRentType()]);
            noFilter = false;
            filterSB.append(seperator);
        }

        String[] publishTimeArray = context.getResources().getStringArray(R.array.filter_publish_time);
        int len = publishTimeArray.length;

        // Publish time is shown only when it is an index from 1 to the array length minus 1. Other
        // values are skipped and left unchanged.
        if (getTime() > 0 && getTime() < len) {
            filterSB.append(publishTimeArray[getTime()]);
            filterSB.append(seperator);
            noFilter = false;
        }

        if (getDistance() != 0) {
            String[] distanceArray = context.getResources().getStringArray(R.array.filter_distance);
            if (getDistance() >= distanceArray.length || getDistance() < 0) {
                setDistance(1);
            }
            filterSB.append(distanceArray[getDistance()]);
            noFilter = false;
            filterSB.append(seperator);
        }

        if (getRoom() != 0 && getRoom() >= 0) {
            filterSB.append(getRoom() + context.getString(R.string.string_room));
            noFilter = false;
            filterSB.append(seperator);
        }

        if (getImage() != 0) {
            String[] imageArray = context.getResources().getStringArray(R.array.filter_image);
            if (getImage() >= imageArray.length || getImage() < 0) {
                setImage(1);
            }
            filterSB.append(imageArray[getImage()]);
            noFilter = false;
            filterSB.append(seperator);
        }

        if (noFilter) {
            filterSB.append(context.getString(R.string.click_to_select_filter_condition));
            filterSB.append(seperator);
        }
        
        // A price piece widens the cut, by 1 for a single bound and by 4 for a range. For example,
        // offset 10 with a range becomes 14, so a 20-character summary turns into its first 14
        // characters plus "...".
        if(price == 0 || price == 2){
            offset = offset+1;
        }
        
        
        if(price == 1){
            offset = offset+4;
        }
        String summary = filterSB.toString();
        // No cut happens when offset is 0 or less, or when the summary is not longer than offset.
        if (offset > 0 && offset < summary.length()) {
            summary = summary.substring(0, offset) + "...";
        }
        return summary;
    }

    public int getAgencyType() {
        return mAgencyType;
    }

    public void setAgencyType(int mAgencyType) {
        this.mAgencyType = mAgencyType;
    }

    public int getRentType() {
        return mRentType;
    }

    public void setRentType(int mRentType) {
        this.mRentType = mRentType;
    }

    public int getTime() {
        return mTime;
    }

    public void setTime(int mTime) {
        this.mTime = mTime;
    }

    public int getRoom() {
        return mRoomNumber;
    }

    public void setRoom(int mRoomNumber) {
        this.mRoomNumber = mRoomNumber;
    }

    public int getHightPrice() {
        return mPriceHight;
    }

    public void setHightPrice(int mPriceHight) {
        this.mPriceHight = mPriceHight;
    }

    
    /**
     * Price bounds. The summaries treat 0 as unset, while getDisplayPrice treats any value below 1
     * as unset.
     */
    private int mPriceHight;
    private int mPriceLow;

    public int getLowPrice() {
        return mPriceLow;
    }

    public void setLowPrice(int mPriceLow) {
        this.mPriceLow = mPriceLow;
    }

    public int getImage() {
        return mImage;
    }

    public void setImage(int mImage) {
        this.mImage = mImage;
    }

    public int getDistance() {
        return mDistance;
    }

    public void setDistance(int mDistance) {
        this.mDistance = mDistance;
    }

    public int getSort() {
        return mSort;
    }

    public void setSort(int mSort) {
        this.mSort = mSort;
    }

    public int getAttentionId() {
        return attentionId;
    }

    public void setAttentionId(int attentionId) {
        this.attentionId = attentionId;
    }
}
