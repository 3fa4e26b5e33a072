/*
 * Shows a province list, headed by a located-city row and a current-city row, and saves the city
 * the user picks. The located city comes from a shared value when already available; otherwise a
 * location request starts, and its reverse-geocoded city is written into that row and into the
 * shared data. A tap on a municipality or on a header city saves it at once through
 * SearchActivity.setCity and finishes. A tap on any other province opens SelectCitySecondActivity
 * for result, and this screen closes once that screen returns RESULT_OK. Leaving with no pick
 * re-saves the current city.
 */
package com.draratia.android.rent.activity.city;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.draratia.android.common.app.AbsActivity;
import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.map.AddressFromLocation;
import com.draratia.android.map.MyLocationListener;
import com.draratia.android.map.MyLocationManager;
import com.draratia.android.map.OnAddressListener;
import com.draratia.android.map.data.AddressInfo;
import com.draratia.android.map.data.MapPoint;
import com.draratia.android.rent.R;
import com.draratia.android.rent.Rent;
import com.draratia.android.rent.RentData;
import com.draratia.android.rent.activity.SearchActivity;
import com.draratia.android.rent.adapter.SelectPcdzAdapter;
import com.draratia.android.rent.data.PCDZAddress;
import com.draratia.android.rent.db.PCDZAddressManager;

import java.util.ArrayList;
import java.util.HashSet;

public class SelectCityActivity extends AbsActivity {

    public static final String BUNDLE_CALLER = "caller";
    /**
     * Event id passed with each city-selection event; a caller sets it through the BUNDLE_CALLER
     * extra.
     */
    public static String CALLER_MORE = "mine";
    public static String CALLER_MAP = "map";
    private String mCaller = CALLER_MAP;

    /**
     * Intent extra key that SelectCitySecondActivity reads to learn which province's cities to
     * load.
     */
    public static String EXTRA_PROVINCE_ID = "province_id";
    /**
     * Request code for SelectCitySecondActivity; onActivityResult finishes this screen only for
     * this code with RESULT_OK.
     */
    private static int REQUEST_SELECT_CITY = 1;

    private ArrayList<PCDZAddress> mPcdzList;
    /**
     * Set true on any list item tap, so back and go-back skip re-saving the current city.
     */
    public boolean isSelectCity = false;

    private TextView cityGPSName; // 点击GPS定位，可切换到此处所指
    private String mCurrentCity;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, so the setting is in place before the base activity runs
        // its own create code.
        enableMobClick(true);
        super.onCreate(savedInstanceState);
        MobClickCombiner.onError(this);

        // A window feature must be requested before setContentView, hence this order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.select_city_activity);

        Intent intent = getIntent();
        if (intent != null) {
            mCaller = intent.getStringExtra(BUNDLE_CALLER);
        }

        // Covers an intent without the extra as well as a null intent, so mCaller is non-null when
        // onCitySelected uses it.
        if (mCaller == null) {
            mCaller = CALLER_MAP;
        }

        Button goBack = (Button) findViewById(R.id.go_back);
        goBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no list pick, the current city is saved again under the SEARCH type,
                // falling back to the located city if mCurrentCity is null.
                if (!isSelectCity) {
                    if (mCurrentCity == null) {
                        mCurrentCity = RentData.getLocatedCity();
                    }
                    RentData.setCurrentCityType(RentData.CURRENT_CITY_TYPE_SEARCH);
                    SearchActivity.setCity(mCurrentCity, SelectCityActivity.this);
                }
                finish();
            }
        });

        ListView list = (ListView) findViewById(R.id.pcdz_list);

        View headerView = LayoutInflater.from(this).inflate(R.layout.select_city_header, null, false);

        cityGPSName = (TextView) headerView.findViewById(R.id.city_gps_name);
        TextView cityCurrentName = (TextView) headerView.findViewById(R.id.city_current_name);

        String gpsCity = null;
        // Until a located city is available the row shows a "locating" string and a location
        // request is started.
        if (SearchActivity.locatedCityAvaliabel) {
            gpsCity = RentData.getLocatedCity();
        } else {
            gpsCity = getString(R.string.notify_locating);
            toLocate();
        }

        RentData.setCurrentCityType(RentData.CURRENT_CITY_TYPE_SEARCH);
        // Read after the type is set to SEARCH; a null result falls back to the default-city
        // string.
        mCurrentCity = RentData.getCurrentCity(this);
        if (mCurrentCity == null) {
            mCurrentCity = getString(R.string.defalut_city);
        }

        PCDZAddressManager pcdzManager = PCDZAddressManager.getPCDZAddressManager();
        // A positive id means the current city is in the address data; only then is the
        // current-city row shown.
        int currentCityId = pcdzManager.getCityIdByCityName(mCurrentCity);

        cityGPSName.setText(gpsCity);
        cityGPSName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String locatedCity = RentData.getLocatedCity();
                // Tapping the located row retries locating when there is no located city or the
                // flag is still false; otherwise it selects that city.
                if (locatedCity == null || !SearchActivity.locatedCityAvaliabel) {
                    toLocate();
                } else {
                    onCitySelected(locatedCity);
                }
            }

        });

        if (currentCityId > 0) {
            cityCurrentName.setText(mCurrentCity);
            cityCurrentName.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mCurrentCity != null) {
                        onCitySelected(mCurrentCity);
                    }
                }

            });
        } else {
            cityCurrentName.setVisibility(View.GONE);
            headerView.findViewById(R.id.city_current_label).setVisibility(View.GONE);
        }

        // The header is added as not selectable, yet it still takes list position 0, so item
        // positions are offset by one.
        list.addHeaderView(headerView, null, false);
        list.setHeaderDividersEnabled(false);


        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                isSelectCity = true;
                // Subtracting one maps list positions past the header to indexes in mPcdzList; the
                // header's own position becomes -1, which handleItemClick ignores.
                handleItemClick(position - 1);
            }
        });

        SelectPcdzAdapter adapter = new SelectPcdzAdapter(this, true);

        PCDZAddressManager manager = PCDZAddressManager.getPCDZAddressManager();
        mPcdzList = manager.getProvince();
        // The province list is already loaded here; groupByPinyin below is called on the same
        // manager afterwards.
        manager.closeDatabase();
        if (mPcdzList == null) {
            mPcdzList = new ArrayList<PCDZAddress>();
        }

        // Province names in this set are treated as cities and selected directly instead of
        // opening the second screen.
        final HashSet<String> municipalities = new HashSet<String>();
        municipalities.add("北京");
        municipalities.add("上海");
        municipalities.add("天津");
        municipalities.add("重庆");

        if (mPcdzList.size() > 0) {
            // Only run on a non-empty list.
            manager.groupByPinyin(mPcdzList);

            for (PCDZAddress data : mPcdzList) {
                if (municipalities.contains(data.getName())) {
                    data.setMunicipality(true);
                    // A municipality's count is set to 0.
                    data.setCount(0);
                } else {
                    data.setMunicipality(false);
                }
            }

        }

        adapter.setData(mPcdzList);
        list.setAdapter(adapter);

    }

    private void toLocate() {
        MyLocationManager locationManager = MyLocationManager.getInstance(15000L);
        locationManager.registerListener(Rent.getBMapManager(), new MyLocationListener() {

            @Override
            public void onLocationChanged(double latitude, double longitude, int state) {
                // Any state other than CODE_SUCCEED only records that locating failed; the header
                // text is left as it was.
                if (state == MyLocationManager.CODE_SUCCEED) {
                    // Type switches to LOCATED for the writes and back to SEARCH, so SEARCH is the
                    // type in effect once this callback returns.
                    RentData.setCurrentCityType(RentData.CURRENT_CITY_TYPE_LOCATED);
                    RentData.setMyLocation(latitude, longitude);
                    RentData.setLocated(true);
                    RentData.setCurrentCityType(RentData.CURRENT_CITY_TYPE_SEARCH);

                    MapPoint locationPoint = new MapPoint(latitude, longitude);
                    AddressFromLocation locatedAddress = new AddressFromLocation(Rent.getBMapManager(), locationPoint,
                            new OnAddressListener() {

                                @Override
                                public void addressObtained(AddressInfo addressInfo, int status) {
                                    switch (status) {
                                        case MyLocationManager.CODE_SUCCEED:
                                            SearchActivity.locatedCityAvaliabel = true;
                                            // District, street and street number are joined with
                                            // no separator, skipping null parts; district "A",
                                            // street null, number "5" gives "A5".
                                            StringBuilder addressBuilder = new StringBuilder();
                                            if (addressInfo.district != null) {
                                                addressBuilder.append(addressInfo.district);
                                            }
                                            if (addressInfo.street != null) {
                                                addressBuilder.append(addressInfo.street);
                                            }
                                            if (addressInfo.streetNum != null) {
                                                addressBuilder.append(addressInfo.streetNum);
                                            }
                                            //刷新页面内Header为定位城市
                                            cityGPSName.setText(addressInfo.city);
                                            // Same bracketing as above: the city and the detailed
                                            // address are written under LOCATED, then the type is
                                            // restored to SEARCH.
                                            RentData.setCurrentCityType(RentData.CURRENT_CITY_TYPE_LOCATED);
                                            //更新当前城市
                                            RentData.setCurrentCity(SelectCityActivity.this, addressInfo.city);
                                            //更新详细地址
                                            RentData.setLocationName(SelectCityActivity.this, addressBuilder.toString());
                                            RentData.setCurrentCityType(RentData.CURRENT_CITY_TYPE_SEARCH);
                                            break;
                                        default:
                                    }
                                }
                            });
                    locatedAddress.start(15000L);
                } else {
                    RentData.setLocated(false);
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Runs on the back key's down event before super handles it, so the current city is saved
        // before the activity closes.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (!isSelectCity) {
                if (mCurrentCity == null) {
                    mCurrentCity = RentData.getLocatedCity();
                }
                RentData.setCurrentCityType(RentData.CURRENT_CITY_TYPE_SEARCH);
                SearchActivity.setCity(mCurrentCity, this);
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_SELECT_CITY) {
            // The second screen returns RESULT_OK only after it has saved a city, so this screen
            // closes too; when the user backs out of it, the province list stays open.
            if (resultCode == RESULT_OK) {
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    void handleItemClick(int position) {

        // Guards the header's -1 index and any position beyond the loaded provinces.
        if (position < 0 || position >= mPcdzList.size()) {
            return;
        }


        PCDZAddress data = mPcdzList.get(position);

        if (data.isMunicipality()) {
            onCitySelected(data.getName());
        } else {
            Intent intent = new Intent(this, SelectCitySecondActivity.class);
            intent.putExtra(EXTRA_PROVINCE_ID, data.getId());
            startActivityForResult(intent, REQUEST_SELECT_CITY);
        }
    }

    void onCitySelected(String city) {
        // The event name depends on a case-insensitive match with the current city; with current
        // "X", picking "x" sends "city_gps_x" and picking "Y" sends "city_Y".
        if (city.equalsIgnoreCase(mCurrentCity)) {
            MobClickCombiner.onEvent(this, mCaller, "city_gps_" + city);
        } else {
            MobClickCombiner.onEvent(this, mCaller, "city_" + city);
        }

        RentData.setCurrentCityType(RentData.CURRENT_CITY_TYPE_SEARCH);
        //选好城市后，保存选择的城市
        SearchActivity.setCity(city, this);

        // RESULT_OK tells the activity that started this screen that a city was chosen.
        setResult(RESULT_OK);
        finish();
    }

}
