/*
 * Lets the user pick a subway station in the current city: subway lines in the left list, the
 * chosen line's stations in the right. initSubwayData loads every line once through
 * PCDZAddressManager.getSubwayList. It builds parallel lists of line names, station objects and
 * station names, so a row index in either list maps straight into them. Picking a station stores
 * its coordinates and names in RentData, then opens GroupManagerActivity with flag 3 and a
 * "line;station" string, and closes this screen.
 */
package com.draratia.android.rent.activity.pointselect;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.draratia.android.common.app.AbsActivity;
import com.draratia.android.rent.R;
import com.draratia.android.rent.RentData;
import com.draratia.android.rent.activity.GroupManagerActivity;
import com.draratia.android.rent.adapter.PointSelectChildAdapter;
import com.draratia.android.rent.adapter.PointSelectGroupAdapter;
import com.draratia.android.rent.data.StationData;
import com.draratia.android.rent.data.SubwayData;
import com.draratia.android.rent.db.PCDZAddressManager;

import java.util.ArrayList;
import java.util.List;

public class SubwaySelectActivity  extends AbsActivity {
    private List<String> mGroupAdapterData;

    private PointSelectGroupAdapter<String> mGroupAdapter;
    private ListView mGroupListView;

    private List<SubwayData> mGroupDataEntries;
    private String mCity;
    private PointSelectChildAdapter<String> mChildAdapter;
    private ListView mChildListView;

    private int mGroupPosition;

    /**
     * mChildDataEntries and mChildAdapterData are parallel to mGroupDataEntries: index i holds line
     * i's stations and their display names in the same order.
     */
    private List<List<StationData>> mChildDataEntries;
    private List<List<String>> mChildAdapterData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        enableMobClick(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.point_select);
        init();
    }

    private void init() {
        mCity = RentData.getCurrentCity(this);
        ((TextView)findViewById(R.id.point_select_title)).setText(R.string.search_by_subway_txt);
        // Must run before the adapters are built, because it creates every list they read.
        initSubwayData();
        mGroupListView = (ListView) findViewById(R.id.point_select_lv_group);
        mGroupAdapter = new PointSelectGroupAdapter<String>(this,
                R.layout.point_select_item, R.id.point_select_item_content,
                mGroupAdapterData);
        mGroupListView.setAdapter(mGroupAdapter);

        mChildListView = (ListView) findViewById(R.id.point_select_lv_child);
        mChildAdapter = new PointSelectChildAdapter<String>(this,
                R.layout.point_select_item_child,
                R.id.point_select_item_child_content, new ArrayList<String>());

        // When the city has no lines, the right list starts empty; otherwise it shows the first
        // line's stations.
        if (mChildAdapterData.size() > 0) {
            for (String stationName : mChildAdapterData.get(0)) {
                mChildAdapter.add(stationName);
            }
        }
        mChildListView.setAdapter(mChildAdapter);

        mGroupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                mGroupAdapter.setSelected(position);
                mGroupPosition = position;
                mChildAdapter.clear();
                // The names come from the prebuilt mChildAdapterData, so switching lines needs no
                // database access.
                for (String stationName : mChildAdapterData.get(position)) {
                    mChildAdapter.add(stationName);
                }
            }
        });
        mChildListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Stored names use subwayName, while the left list shows displayName; the two may
                // differ.
                String subwayName = mGroupDataEntries.get(mGroupPosition).subwayName;
                StationData station = mChildDataEntries.get(mGroupPosition).get(position);
                RentData.setCurrentCityType(RentData.CURRENT_CITY_TYPE_SEARCH);
                // Station coordinates are passed on as they are, with no scaling.
                RentData.setLocationLat(SubwaySelectActivity.this, station.lat);
                RentData.setLocationLon(SubwaySelectActivity.this, station.lon);
                RentData.setLocationName(SubwaySelectActivity.this, subwayName + station.stationName);
                RentData.setFatherZone(subwayName);
                RentData.setChildZone(station.stationName);
                RentData.setSubDistractName(station.stationName);
                RentData.setCurrentCity(SubwaySelectActivity.this, mCity);
                Intent intent = new Intent();
                intent.setClass(SubwaySelectActivity.this,
                        GroupManagerActivity.class);
                intent.putExtra("flag", 3);
                // The line and station are joined by ";", in the same two-part form that
                // DistrictSelectActivity sends.
                intent.putExtra("flag_add", subwayName + ";" + station.stationName);
                startActivity(intent);
                finish();
            }
        });
        View back = findViewById(R.id.point_select_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike DistrictSelectActivity, the back button here finishes without setting a
                // result code.
                finish();
            }
        });
    }


    private void initSubwayData() {
        mChildDataEntries = new ArrayList<List<StationData>>();
        mGroupAdapterData = new ArrayList<String>();
        mChildAdapterData = new ArrayList<List<String>>();
        PCDZAddressManager manager = PCDZAddressManager.getPCDZAddressManager();
        mGroupDataEntries = manager.getSubwayList(mCity);
        // A null result is replaced by an empty list, so the lists stay empty and init's size
        // check keeps the right list empty.
        if (mGroupDataEntries == null) {
            mGroupDataEntries = new ArrayList<SubwayData>();
        } else {
            for (SubwayData subway : mGroupDataEntries) {
                mGroupAdapterData.add(subway.displayName);
                // Each line's stationList is added as it is, so mChildDataEntries.get(i) holds the
                // stations of line i.
                mChildDataEntries.add(subway.stationList);
            }
            // A second pass turns each station list into its names, in the same order, so a row
            // position also indexes mChildDataEntries.
            for (List<StationData> list : mChildDataEntries) {
                List<String> names = new  ArrayList<String>();
                for (StationData station : list) {
                    names.add(station.stationName);
                }
                mChildAdapterData.add(names);
            }
        }
    }
}
