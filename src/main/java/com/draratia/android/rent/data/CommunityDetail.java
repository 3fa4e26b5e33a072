package com.draratia.android.rent.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A community's detail as CommunityDetailThread reads it from the community response; the picture
 * lists are created empty and filled by the thread.
 */
public class CommunityDetail implements Serializable {
	/**
	 * A fixed serialVersionUID keeps earlier serialized instances readable after fields are added
	 * or removed. Changing it makes them fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	public String priceCharturl;
	public long id;
	public String name;
	public int rentPrice;
	public int housePrice;
	public double rentTrend;
	public double houseTrend;
	public double lat;
	public double lon;
	public String address;
	public String thumbnail;
	public String intro;
	public String bus;
	public String subway;
	public String primarySchool;
	public String kindergarten;
	public String postOffice;
	public String bank;
	public String hospital;
	public String school;
	public String businessDistrict;
	public String medicalStation;
	public String restaurant;
	public String shopping;
	public String developer;
	public String property_company;
	public String property_fee;
	public String start_time;
	public String finish_time;
	public String decoration_info;
	public String arch_type;
	public String floors;
	public String property_type;
	public String building_area;
	public String cover_area;
	public String floor_area_ratio;

	/** Floor plans of other room counts (key "0"). */
	public ArrayList<String> picHuxingList_other = new ArrayList<String>();
	/** Floor plans with 1 to 5 rooms. */
	public ArrayList<String> picHuxingList_1 = new ArrayList<String>();
	/**
	 * Floor plans with 2, 3, 4 and 5 rooms, one list per count, like picHuxingList_1.
	 */
	public ArrayList<String> picHuxingList_2 = new ArrayList<String>();
	public ArrayList<String> picHuxingList_3 = new ArrayList<String>();
	public ArrayList<String> picHuxingList_4 = new ArrayList<String>();
	public ArrayList<String> picHuxingList_5 = new ArrayList<String>();
	/** Photos of the community. */
	public ArrayList<String> picShijing = new ArrayList<String>();

	/**
	 * Every field starts at its default (null or 0) except the picture lists. Those start empty,
	 * so readers can iterate them without a null check.
	 */
	public CommunityDetail() {

	}
}
