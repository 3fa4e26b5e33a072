/*
 * Lets the user pick a place in the current city in two steps: a district in the left list, then a
 * zone of that district in the right list. initGroupData reads the city's districts through
 * PCDZAddressManager and puts a whole-city head at row 0. Zones are read only when a district row
 * is first clicked, and are then kept per row. Picking a zone writes its name, coordinates and
 * parent and child zone names into RentData. It then opens GroupManagerActivity with flag 2 and a
 * "district;zone" string, and closes this screen.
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
import com.draratia.android.rent.data.PCDZAddress;
import com.draratia.android.rent.db.PCDZAddressManager;

import java.util.ArrayList;
import java.util.List;

public class DistrictSelectActivity extends AbsActivity {
    /**
     * A shared manager instance that serves the city id lookup, the district list and the
     * per-district zone lists.
     */
    PCDZAddressManager manager = PCDZAddressManager.getPCDZAddressManager();
    /**
     * Display names for the left list, one per entry of mGroupDataEntries and in the same order,
     * so row 0 is the whole-city head.
     */
    private List<String> mGroupAdapterData;

    private PointSelectGroupAdapter<String> mGroupAdapter;
    private ListView mGroupListView;

    private List<PCDZAddress> mGroupDataEntries;
    private String mCity;
    private PointSelectChildAdapter<String> mChildAdapter;
    /**
     * One lazily filled zone list per group row, indexed like mGroupDataEntries, so a null slot
     * means that district has not been loaded yet.
     */
    private ArrayList<PCDZAddress>[] mChildDataEntries;
    private ListView mChildListView;

    /**
     * The last clicked district row. It starts at 0, so a zone clicked before any district click
     * is resolved against the whole-city head and its seeded slot.
     */
    private int mGroupPosition;

    /**
     * Name of the entry put first in every zone list. It has no id or coordinates, and a pick of
     * it is stored as "no specific zone".
     */
    private final static String UNLIMIT_AREA = "\u4E0D\u9650";

    /**
     * Prefix joined to the city name to label row 0, and checked with startsWith when a pick is
     * stored.
     */
    private final static String ALL_CITY_PREX = "\u5168";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        enableMobClick(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.point_select);
        init();
    }

    private void init() {
        mCity = RentData.getCurrentCity(this);
        ((TextView)findViewById(R.id.point_select_title)).setText(R.string.search_by_area_txt);
        // Must run before the group adapter is built, because it creates mGroupAdapterData,
        // mGroupDataEntries and mChildDataEntries.
        initGroupData();
        mGroupListView = (ListView) findViewById(R.id.point_select_lv_group);
        mGroupAdapter = new PointSelectGroupAdapter<String>(this,
                R.layout.point_select_item, R.id.point_select_item_content,
                mGroupAdapterData);
        mGroupListView.setAdapter(mGroupAdapter);

        mChildListView = (ListView) findViewById(R.id.point_select_lv_child);
        mChildAdapter = new PointSelectChildAdapter<String>(this,
                R.layout.point_select_item_child,
                R.id.point_select_item_child_content, new ArrayList<String>());

        ArrayList<PCDZAddress> zoneList = new ArrayList<PCDZAddress>();
        PCDZAddress areaHead = new PCDZAddress();
        areaHead.setName(UNLIMIT_AREA);
        zoneList.add(0, areaHead);

        // Slot 0 is the whole-city head, which has no id to query, so it is seeded here with only
        // the unlimited-area entry and the click handler never loads it. If initGroupData found
        // no city id, the array is never created and both lists stay empty.
        if (mChildDataEntries != null) {
            mChildDataEntries[0] = zoneList;
            mChildAdapter.add(mChildDataEntries[0].get(0).getName());
        }
        mChildListView.setAdapter(mChildAdapter);

        mGroupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                mGroupAdapter.setSelected(position);
                mGroupPosition = position;
                // A cached list is reused, so each district's zones are queried at most once for
                // the life of this screen.
                ArrayList<PCDZAddress> zones = mChildDataEntries[position];
                if (zones == null) {
                    zones = manager
                            .getZoneByDistrict(mGroupDataEntries.get(position)
                                    .getId());
                    // The head entry is inserted only after grouping, so it stays at index 0
                    // whatever the grouping does to the order.
                    manager.groupByPinyin(zones);
                    PCDZAddress areaHead = new PCDZAddress();
                    areaHead.setName(UNLIMIT_AREA);
                    zones.add(0, areaHead);
                    mChildDataEntries[position] = zones;
                }
                // Change notifications are held off while the right list is rebuilt, then sent
                // once at the end.
                mChildAdapter.setNotifyOnChange(false);
                mChildAdapter.clear();

                int limit = zones.size();
                for (int i = 0; i < limit; i++) {
                    mChildAdapter.add(zones.get(i).getName());
                }
                mChildAdapter.notifyDataSetChanged();
            }
        });
        mChildListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The district comes from mGroupPosition and not from the clicked view, so it is
                // whichever row was clicked last.
                String districtName = mGroupDataEntries.get(mGroupPosition)
                        .getName();
                RentData.setCurrentCityType(RentData.CURRENT_CITY_TYPE_SEARCH);
                RentData.setCurrentCity(DistrictSelectActivity.this, mCity);
                // These stay 0 when the head row is picked, so the stored coordinates become 0.0.
                int lat = 0;
                int lon = 0;
                // 全城市
                if (districtName.startsWith(ALL_CITY_PREX)) {
                    districtName = districtName.substring(districtName.indexOf(ALL_CITY_PREX), districtName.length());
                }
                String flagAdd = districtName;
                PCDZAddress zone = null;
                // Index 0 of every zone list is the head entry, so this branch is the "whole
                // district" pick.
                if (position == 0) {
                    // With district "D" this gives "D; ", which splits into ["D", " "], so
                    // zones[1] below exists.
                    flagAdd += "; ";
                } else {
                    zone = mChildDataEntries[mGroupPosition].get(position);
                    lat = zone.getLatitude();
                    lon = zone.getLongitude();
                    String zoneName = " ";
                    if (zone != null && zone.getName() !=null && !zone.getName().equals(UNLIMIT_AREA)) {
                        zoneName = zone.getName();
                    }
                    // Example: district "D" and zone "Z" give flagAdd "D;Z" and districtName "DZ".
                    // A zone with no name gives "D; " and "D ".
                    flagAdd += ";" +zoneName;
                    districtName += zoneName;
                }
                RentData.setLocationName(DistrictSelectActivity.this, districtName);
                // Zone coordinates are kept as ints scaled by 100000, so a latitude of 3990000 is
                // stored as 39.9.
                RentData.setLocationLat(DistrictSelectActivity.this, lat / 100000.0);
                RentData.setLocationLon(DistrictSelectActivity.this, lon / 100000.0);
                String[] zones = flagAdd.split(";");
                RentData.setFatherZone(zones[0]);
                RentData.setChildZone(zones[1]);
                //-- 将行政区名称传进去显示
                String subDistrictName = "";
                // The label shown later is the real zone name when there is one, and otherwise the
                // district label.
                if (zone != null && zone.getName() != null && !zone.getName().equals(UNLIMIT_AREA)){
                    subDistrictName = zone.getName();
                }else{
                    if (districtName.startsWith(ALL_CITY_PREX)) {
                        subDistrictName = districtName.substring(districtName.indexOf(ALL_CITY_PREX), districtName.length());
                    }else {
                        subDistrictName = districtName;
                    }
                }
                RentData.setSubDistractName(subDistrictName);
                Intent intent = new Intent();
                intent.setClass(DistrictSelectActivity.this,
                        GroupManagerActivity.class);
                intent.putExtra("flag", 2);
                intent.putExtra("flag_add", flagAdd);
                startActivity(intent);
                finish();
            }
        });
        View back = findViewById(R.id.point_select_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result code 11 is set only on the back button; a pick starts the next activity
                // instead of returning a result.
                setResult(11);
                finish();
            }
        });
    }

    /**
     * Builds the district rows for the current city.
     */
    private void initGroupData() {
        int cityId = manager.getCityIdByCityName(mCity);

        mGroupAdapterData = new ArrayList<String>();

        // When the city id is not positive, mGroupDataEntries and mChildDataEntries stay null and
        // the left list stays empty.
        if (cityId > 0) {
            mGroupDataEntries = manager.getDistrictByCity(cityId);
            PCDZAddress head = new PCDZAddress();
            head.setName(ALL_CITY_PREX + mCity);
            mGroupDataEntries.add(0, head);
            for (PCDZAddress district : mGroupDataEntries) {
                mGroupAdapterData.add(district.getName());
            }
            // One slot per row, head included. Every slot starts null until it is seeded or
            // loaded.
            mChildDataEntries = (ArrayList<PCDZAddress>[]) new ArrayList[mGroupAdapterData.size()];
        }
    }

}
