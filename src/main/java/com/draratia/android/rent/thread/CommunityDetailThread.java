/*
 * Fetches one community's detail record over HTTP on a worker thread and posts it to a Handler.
 * The constructor fills the city and name into the URL template. run() downloads the body with the
 * inherited executeGet and checks its message field through isSuccessful. It then maps the data
 * object into a CommunityDetail with getDetailByContent and sends it in a message under
 * handler_data. Any failure, including an exception, is sent as an empty message with what 1, the
 * code CommunityDetailHandler reads on the other side.
 */
package com.draratia.android.rent.thread;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.draratia.android.common.thread.AbsThread;
import com.draratia.android.rent.Rent;
import com.draratia.android.rent.data.CommunityDetail;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityDetailThread extends AbsThread {

    /**
     * Template with two %s placeholders, city then name; the constructor replaces it with the
     * formatted URL, so each instance serves a single community.
     */
    private String mUrl = "http://api.99fang.com/core/2/comm_detail?channel=rent&city=%s&name=%s";
    // JSON result key
    public static final String JSON_LOCALITY_KEY = "Locality";
    public static final String JSON_INTRO_KEY = "intro";
    public static final String JSON_BUS_KEY = "bus";
    public static final String JSON_SUBWAY_KEY = "subway";
    public static final String JSON_PRIMARY_SCHOOL_KEY = "primary_school";
    public static final String JSON_KINDERGARTEN_KEY = "kindergarten";
    public static final String JSON_POSTOFFICE_KEY = "postoffice";
    public static final String JSON_BANK_KEY = "bank";
    public static final String JSON_HOSPITAL_KEY = "hospital";
    public static final String JSON_SCHOOL_KEY = "school";
    public static final String JSON_AGENCY_NAME_KEY = "agency_name";
    public static final String JSON_BUSINESS_DISTRICT_KEY = "business_district";
    public static final String JSON_MEDICAL_STATION_KEY = "medical_station";
    public static final String JSON_RESTAURANT_KEY = "restaurant";
    public static final String JSON_SHOPPING_KEY = "shopping";
    public static final String JSON_AGGREGATE_ITEMS_KEY = "aggregate_items";
    public static final String JSON_RENT_TREND_KEY = "rent_trend";
    public static final String JSON_HOUSE_TREND_KEY = "house_trend";
    public static final String JSON_IMAGES_KEY = "images";
    public static final String JSON_PIC_HUXING_KEY = "pic_huxing";
    public static final String JSON_PIC_HUXING = JSON_PIC_HUXING_KEY;
    /**
     * Keys inside the pic_huxing object; all six, 0 to 5, must be present as arrays, and key 0
     * fills picHuxingList_other rather than a numbered list.
     */
    public static final String JSON_PIC_HUXING_1 = "1";
    public static final String JSON_PIC_HUXING_2 = "2";
    public static final String JSON_PIC_HUXING_3 = "3";
    public static final String JSON_PIC_HUXING_4 = "4";
    public static final String JSON_PIC_HUXING_5 = "5";
    public static final String JSON_PIC_HUXING_0 = "0";
    public static final String JSON_PIC_SHIJING_KEY = "pic_shijing";
    public static final String JSON_HOUSE_PRICE_KEY = "house_price";
    public static final String JSON_COMMUNITY_DEVELOPER_KEY = "developer";
    public static final String JSON_COMMUNITY_PROPERTY_COMPANY_KEY = "property_company";
    public static final String JSON_COMMUNITY_PROPERTY_FEE_KEY = "property_fee";
    public static final String JSON_COMMUNITY_START_TIME_KEY = "start_time";
    public static final String JSON_COMMUNITY_FINISH_TIME_KEY = "finish_time";
    /**装修标准*/
    public static final String JSON_COMMUNITY_DECORATION_INFO_KEY = "decoration_info";
    public static final String JSON_COMMUNITY_ARCH_TYPE_KEY = "arch_type";
    public static final String JSON_COMMUNITY_FLOORS_KEY = "floors";
    public static final String JSON_COMMUNITY_PROPERTY_TYPE_KEY= "property_type";
    /**建筑面积*/
    public static final String JSON_COMMUNITY_BUILDING_AREA_KEY= "building_area";
    /**覆盖面积*/
    public static final String JSON_COMMUNITY_COVER_AREA_KEY = "cover_area";
    /**容积率*/
    public static final String JSON_COMMUNITY_FLOOR_AREA_RATIO_KEY = "floor_area_ratio";
    /** 价格走势图 */
    public static final String JSON_PRICE_CHART_URL_KEY = "price_chart_url";
    /** 价格走势图 */
    public static final String JSON_PRICE_CHAT_URL_KEY = "price_chat_url";
    
    /**
     * Formatting happens once here, so mUrl is already the final URL by the time run() passes it
     * to setUrl.
     */
    public CommunityDetailThread(Handler handler, String city, String name) {
        super(Rent.APPCONTEXT, handler);
        mUrl = String.format(mUrl, city, name);
    }
    @Override
    public void run() {
        super.setUrl(mUrl);
        try {
            String content = executeGet();
            // isSuccessful throws JSONException for a body that is not a JSON object or has no
            // message field, which falls into the catch below and counts as failure.
            if (isSuccessful(content)) {
                // Parse errors inside getDetailByContent do not reach here; it returns a partly
                // filled detail, which is still sent as a success.
                CommunityDetail detail = getDetailByContent(content);
                mHandler.sendMessage(getMessageByObject(detail));
            } else {
                // what 1 makes CommunityDetailHandler report failure with a null detail.
                mHandler.sendEmptyMessage(1);
            }
        } catch (Exception e) {
            mHandler.sendEmptyMessage(1);
        }
    }
    
    /**
     * Copies fields from the response's data object one by one; isNull is true both for a missing
     * key and for JSON null, so either case leaves the CommunityDetail default. The first
     * JSONException stops the copying and is logged, and the fields set so far are returned; a
     * missing data object yields an untouched detail.
     */
    private CommunityDetail getDetailByContent(String content) {
        CommunityDetail detail = new CommunityDetail();
        try {
            JSONObject json = new JSONObject(content);
            JSONObject dataJson = json.getJSONObject("data");
            // 价格走势url，用以加载图片和点击跳转
            if (!dataJson.isNull(JSON_PRICE_CHART_URL_KEY)) {
                detail.priceCharturl = dataJson.getString(JSON_PRICE_CHART_URL_KEY);
            }

            if (!dataJson.isNull("id")) {
                detail.id = dataJson.getLong("id");
            }
            if (!dataJson.isNull("name")) {
                detail.name = dataJson.getString("name");
            }
            // Prices are read as ints and trends as doubles; a value that cannot be coerced to
            // that type throws and ends the copying at that field.
            if (!dataJson.isNull("rent_price")) {
                detail.rentPrice = dataJson.getInt("rent_price");
            }
            if (!dataJson.isNull(JSON_HOUSE_PRICE_KEY)) {
                detail.housePrice = dataJson.getInt(JSON_HOUSE_PRICE_KEY);
            }
            if (!dataJson.isNull(JSON_RENT_TREND_KEY)) {
                detail.rentTrend = dataJson.getDouble(JSON_RENT_TREND_KEY);
            }
            if (!dataJson.isNull(JSON_HOUSE_TREND_KEY)) {
                detail.houseTrend = dataJson.getDouble(JSON_HOUSE_TREND_KEY);
            }
            if (!dataJson.isNull("latitude")) {
                detail.lat = dataJson.getDouble("latitude");
            }
            if (!dataJson.isNull("longitude")) {
                detail.lon = dataJson.getDouble("longitude");
            }
            if (!dataJson.isNull("address")) {
                detail.address = dataJson.getString("address");
            }
            if (!dataJson.isNull("thumbnail")) {
                detail.thumbnail = dataJson.getString("thumbnail");
            }
            if (!dataJson.isNull(JSON_INTRO_KEY)) {
                detail.intro = dataJson.getString(JSON_INTRO_KEY);
                // replaceAll takes a regex, here matching a CR LF pair, so Windows line breaks
                // become single newlines, e.g. "a\r\nb" becomes "a\nb".
                detail.intro = detail.intro.replaceAll("\r\n", "\n");
            }
            if (!dataJson.isNull(JSON_BUS_KEY)) {
                detail.bus = dataJson.getString(JSON_BUS_KEY);
            }
            if (!dataJson.isNull(JSON_SUBWAY_KEY)) {
                detail.subway = dataJson.getString(JSON_SUBWAY_KEY);
            }
            if (!dataJson.isNull(JSON_PRIMARY_SCHOOL_KEY)) {
                detail.primarySchool = dataJson.getString(JSON_PRIMARY_SCHOOL_KEY);
            }
            if (!dataJson.isNull(JSON_KINDERGARTEN_KEY)) {
                detail.kindergarten = dataJson.getString(JSON_KINDERGARTEN_KEY);
            }
            if (!dataJson.isNull(JSON_POSTOFFICE_KEY)) {
                detail.postOffice = dataJson.getString(JSON_POSTOFFICE_KEY);
            }
            if (!dataJson.isNull(JSON_BANK_KEY)) {
                detail.bank = dataJson.getString(JSON_BANK_KEY);
            }
            if (!dataJson.isNull(JSON_HOSPITAL_KEY)) {
                detail.hospital = dataJson.getString(JSON_HOSPITAL_KEY);
            }
            if (!dataJson.isNull(JSON_SCHOOL_KEY)) {
                detail.school = dataJson.getString(JSON_SCHOOL_KEY);
            }
            if (!dataJson.isNull(JSON_BUSINESS_DISTRICT_KEY)) {
                detail.businessDistrict = dataJson.getString(JSON_BUSINESS_DISTRICT_KEY);
            }
            if (!dataJson.isNull(JSON_MEDICAL_STATION_KEY)) {
                detail.medicalStation = dataJson.getString(JSON_MEDICAL_STATION_KEY);
            }
            if (!dataJson.isNull(JSON_RESTAURANT_KEY)) {
                detail.restaurant = dataJson.getString(JSON_RESTAURANT_KEY);
            }
            if (!dataJson.isNull(JSON_SHOPPING_KEY)) {
                detail.shopping = dataJson.getString(JSON_SHOPPING_KEY);
            }
            if (!dataJson.isNull(JSON_COMMUNITY_DEVELOPER_KEY)) {
                detail.developer = dataJson.getString(JSON_COMMUNITY_DEVELOPER_KEY);
            }
            if (!dataJson.isNull(JSON_COMMUNITY_PROPERTY_COMPANY_KEY)) {
                detail.property_company = dataJson.getString(JSON_COMMUNITY_PROPERTY_COMPANY_KEY);
            }
            if (!dataJson.isNull(JSON_COMMUNITY_PROPERTY_FEE_KEY)) {
                detail.property_fee = dataJson.getString(JSON_COMMUNITY_PROPERTY_FEE_KEY);
            }
            if (!dataJson.isNull(JSON_COMMUNITY_START_TIME_KEY)) {
                detail.start_time = dataJson.getString(JSON_COMMUNITY_START_TIME_KEY);
            }
            if (!dataJson.isNull(JSON_COMMUNITY_FINISH_TIME_KEY)) {
                detail.finish_time = dataJson.getString(JSON_COMMUNITY_FINISH_TIME_KEY);
            }
            if (!dataJson.isNull(JSON_COMMUNITY_DECORATION_INFO_KEY)) {
                detail.decoration_info = dataJson.getString(JSON_COMMUNITY_DECORATION_INFO_KEY);
            }
            if (!dataJson.isNull(JSON_COMMUNITY_ARCH_TYPE_KEY)) {
            detail.arch_type = dataJson.getString(JSON_COMMUNITY_ARCH_TYPE_KEY);
        }
            if (!dataJson.isNull(JSON_COMMUNITY_FLOORS_KEY)) {
                detail.floors = dataJson.getString(JSON_COMMUNITY_FLOORS_KEY);
            }
            if (!dataJson.isNull(JSON_COMMUNITY_PROPERTY_TYPE_KEY)) {
                detail.property_type = dataJson.getString(JSON_COMMUNITY_PROPERTY_TYPE_KEY);
            }
            if (!dataJson.isNull(JSON_COMMUNITY_BUILDING_AREA_KEY)) {
                detail.building_area = dataJson.getString(JSON_COMMUNITY_BUILDING_AREA_KEY);
            }
            if (!dataJson.isNull(JSON_COMMUNITY_COVER_AREA_KEY)) {
                detail.cover_area = dataJson.getString(JSON_COMMUNITY_COVER_AREA_KEY);
            }
            if (!dataJson.isNull(JSON_COMMUNITY_FLOOR_AREA_RATIO_KEY)) {
                detail.floor_area_ratio = dataJson.getString(JSON_COMMUNITY_FLOOR_AREA_RATIO_KEY);
            }
            if (!dataJson.isNull(JSON_IMAGES_KEY)) {
                // images must be a JSON object; otherwise getJSONObject throws and neither picture
                // list is filled.
                JSONObject imageJson = dataJson.getJSONObject(JSON_IMAGES_KEY);
                if (!imageJson.isNull(JSON_PIC_HUXING_KEY)) {
                    JSONObject huxingJson = imageJson.getJSONObject(JSON_PIC_HUXING_KEY);
                    
                    // getJSONArray throws on a missing key, so if, say, key 3 is absent, lists 0
                    // to 2 are filled while lists 3 to 5 and picShijing stay as they were.
                    JSONArray huxingJson0 = huxingJson.getJSONArray("0");
                    for(int i =0; i<huxingJson0.length(); i++){
                        detail.picHuxingList_other.add(huxingJson0.getString(i));
                    }
                    
                    
                    JSONArray huxingJson1 = huxingJson.getJSONArray("1");
                    for(int i =0; i<huxingJson1.length(); i++){
                        detail.picHuxingList_1.add(huxingJson1.getString(i));
                    }
                    
                    JSONArray huxingJson2 = huxingJson.getJSONArray("2");
                    for(int i =0; i<huxingJson2.length(); i++){
                        detail.picHuxingList_2.add(huxingJson2.getString(i));
                    }
                    
                    JSONArray huxingJson3 = huxingJson.getJSONArray("3");
                    for(int i =0; i<huxingJson3.length(); i++){
                        detail.picHuxingList_3.add(huxingJson3.getString(i));
                    }
                    
                    JSONArray huxingJson4 = huxingJson.getJSONArray("4");
                    for(int i =0; i<huxingJson4.length(); i++){
                        detail.picHuxingList_4.add(huxingJson4.getString(i));
                    }
                    
                    JSONArray huxingJson5 = huxingJson.getJSONArray("5");
                    for(int i =0; i<huxingJson5.length(); i++){
                        detail.picHuxingList_5.add(huxingJson5.getString(i));
                    }
                }
                // Reached only when the pic_huxing block finished without error; its strings are
                // appended to picShijing in array order.
                if (!imageJson.isNull(JSON_PIC_SHIJING_KEY)) {
                    JSONArray shijingJson = imageJson.getJSONArray(JSON_PIC_SHIJING_KEY);
                    
                    for(int i =0; i<shijingJson.length(); i++){
                        detail.picShijing.add(shijingJson.getString(i));
                    }
                }
            }
        } catch (JSONException e) {
            Rent.log("CommunityDetailhanler.run()", e.toString());
            e.printStackTrace();
        }
        return detail;
    }

    /**
     * Stores the detail as a Serializable under handler_data, the key CommunityDetailHandler reads
     * back; what keeps its default of 0, which the handler treats as success.
     */
    protected Message getMessageByObject(CommunityDetail detail) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putSerializable("handler_data", detail);
        msg.setData(bundle);
        return msg;
    }
    
    @Override
    protected Message getMessageByContent(String content) {
        Bundle bundle = new Bundle();
        bundle.putString("handler_data", content);
        Message msg = new Message();
        msg.setData(bundle);
        return msg;
    }
    @Override
    protected boolean isSuccessful(String content) throws JSONException {
        if (content != null) {
            JSONObject json = new JSONObject(content);
            String message = json.getString("message");
            if ("success".equals(message)) {
                return true;
            }
        }
        return false;
    }
}
