/*
 * Drives the main house-search screen: a list of search entry points (nearby, district, subway,
 * route, history, publish), a city selector and a search box that opens a separate autocomplete
 * screen. onCreate builds the arrays and views, wires the listeners and then starts locating the
 * device, while every onResume re-runs fresh to rebuild the rows for the current city. Device
 * location comes from MyLocationManager, and its coordinates are turned into a city by
 * AddressFromLocation; the callbacks store results in RentData and in the static fields shared by
 * every instance. setCity is the single point that changes the static city, reloads its district
 * and subway data into mCityInfo and resets the saved price filter when it no longer fits the new
 * city.
 */
package com.draratia.android.rent.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.draratia.android.common.app.AbsActivity;
import com.draratia.android.map.AddressFromLocation;
import com.draratia.android.map.MyLocationListener;
import com.draratia.android.map.MyLocationManager;
import com.draratia.android.map.OnAddressListener;
import com.draratia.android.map.data.AddressInfo;
import com.draratia.android.map.data.MapPoint;
import com.draratia.android.rent.R;
import com.draratia.android.rent.Rent;
import com.draratia.android.rent.RentData;
import com.draratia.android.rent.activity.city.SelectCityActivity;
import com.draratia.android.rent.activity.pointselect.DistrictSelectActivity;
import com.draratia.android.rent.activity.pointselect.SubwaySelectActivity;
import com.draratia.android.rent.activity.routesearch.RouteSearchActivity;
import com.draratia.android.rent.activity.search.SearchHistoryActivity;
import com.draratia.android.rent.adapter.SearchHouseAdapter;
import com.draratia.android.rent.data.CityInfo;
import com.draratia.android.rent.data.HouseFilter;
import com.draratia.android.rent.data.PCDZAddress;
import com.draratia.android.rent.data.SearchHouseData;
import com.draratia.android.rent.data.SubwayData;
import com.draratia.android.rent.db.PCDZAddressManager;
import com.draratia.android.rent.db.SearchHistoryDBManager;
import com.draratia.android.rent.tools.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends AbsActivity {
	
	/**
	 * Adapter over the data list; refresh mutates that list in place and then notifies this
	 * adapter.
	 */
	private SearchHouseAdapter mSearchHouseAdapter;
	
	/**
	 * Callback interface taking a key event; nothing in this class calls it.
	 */
	public static interface KeyDownEvent{
		void onKeyDownEvent(KeyEvent event);
	}
	
	/**
	 * Rows shown in the list, rebuilt by refresh; the capacity of 6 matches the number of possible
	 * entry points.
	 */
	private List<SearchHouseData> data = new ArrayList<SearchHouseData>(6);
	private int[] mListIndex = {0,-1,-1,3,4,5}; //标记标签是否应该显示，-1表示不显示
	private String[] titleArray; //标签栏
	private String[] descriptionArray; //标签栏
	private int[] mSearchActivityIconArray; //图标
	/**
	 * Target activities indexed by original row position, in the same order as the title,
	 * description and icon arrays.
	 */
	private Class<?>[] mSearchActivityArray ;
	private static final int SEARCH_ACTIVITY_ARRAY_LENGTH = 6;
	private AutoCompleteTextView mSearchView;
	private ArrayAdapter<String> mAdapter;
	/**
	 * Starts true, and is set again by the city button, so the keep-city choice in
	 * handleSwitchCity refreshes the view the next time it is used.
	 */
	private boolean cityChanged = true;  // use to avoid unnessary dialog show
    private ListView mSearchListView;
    private Button mSelectCityView;
	private View mClickeSearch;
    /**
     * Static, so the loaded city data outlives this activity and is shared with any code reading
     * SearchActivity.mCityInfo.
     */
    public static CityInfo mCityInfo = new CityInfo();
    // current city
    private static String mCity;
    public static boolean isSearch = false;
    /**
     * Static flag set after the first fresh call; once true, fresh always refreshes instead of
     * asking to switch to the located city.
     */
    private static boolean mInit = false;
    public static String CURRENTCITY = "CURRENTCITY";
	private TextView relocate;
	/**
	 * Set only after a located position has been turned into a city; it gates the nearby row and
	 * the wording of the nearby dialog.
	 */
	public static boolean locatedCityAvaliabel = false;
    public static boolean user_tip_map_showed = false;
    /**
     * True when no city is saved yet, so the city picker opens once the device city becomes known.
     */
    private boolean choiceCity = false;
    /**
     * Kept so a successful address lookup can dismiss the nearby dialog if it is still showing.
     */
    private AlertDialog mLocateDialog;
    

	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because window features cannot be requested after
        // content is added.
        requestWindowFeature( Window.FEATURE_NO_TITLE ) ;
        this.setContentView(R.layout.search_activity);
        // Only offers a shortcut to system settings; setup continues whether or not the network is
        // up.
        if (!CommonUtils.isNetworkConnected(this)) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.network_dialog_title)
					.setMessage(R.string.network_dialog_message)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// 跳到设置界面
									Intent intent = new Intent(
											Settings.ACTION_SETTINGS);
									startActivity(intent);
								}
							}).setNegativeButton(R.string.cancel, null).show();

		}
        // Order matters: init finds the views that initLinstener attaches to, and initData may
        // already trigger callbacks that use them.
        init();
        initLinstener();
        initData();
        enableMobClick(true);
    }

	private void init() {
		titleArray = this.getResources().getStringArray(R.array.search_house_title);
		descriptionArray = this.getResources().getStringArray(R.array.search_house_description);
		//详见 mListIndex 需要顺序匹配
		mSearchActivityArray = new Class[SEARCH_ACTIVITY_ARRAY_LENGTH];
		mSearchActivityArray[0] = GroupManagerActivity.class;
		mSearchActivityArray[1] = DistrictSelectActivity.class;
		mSearchActivityArray[2] = SubwaySelectActivity.class;
		mSearchActivityArray[3] = RouteSearchActivity.class;
		mSearchActivityArray[4] = SearchHistoryActivity.class;
		mSearchActivityArray[5] = PublishActivity.class;
		mSearchActivityIconArray = new int[SEARCH_ACTIVITY_ARRAY_LENGTH];
		mSearchActivityIconArray[0] = R.drawable.search_item_nearby_button;
		mSearchActivityIconArray[1] = R.drawable.search_item_zone_button;
		mSearchActivityIconArray[2] = R.drawable.search_item_subway_button;
		mSearchActivityIconArray[3] = R.drawable.search_item_route_button;
		mSearchActivityIconArray[4] = R.drawable.search_item_history_button;
		mSearchActivityIconArray[5] = R.drawable.search_item_publish_button;
 		mSearchListView = (ListView) findViewById(R.id.search_house_list_view);
		mSearchHouseAdapter = new SearchHouseAdapter(this, data);
		mSearchListView.setAdapter(mSearchHouseAdapter);
 		mSelectCityView = (Button)findViewById(R.id.search_select_city);
        mSearchView = (AutoCompleteTextView) findViewById(R.id.search_edittext);
		// The autocomplete adapter is set only when the history query returns a non-null array;
		// otherwise the search box has no suggestions.
		String[] result = SearchHistoryDBManager.getInstance().getAll(4);
		if(result != null){
		    mAdapter = new ArrayAdapter<String>(this,R.layout.auto_complete_item,result);
			mSearchView.setAdapter(mAdapter);	
		}
		mClickeSearch = findViewById(R.id.search_text_view);
		relocate = (TextView)findViewById(R.id.search_location_tips);
        
	}
	
	private void initData(){
        // Tells RentData that the search city slot is the one read and written by the following
        // city calls.
        RentData.setCurrentCityType(RentData.CURRENT_CITY_TYPE_SEARCH);
        String currentCity = RentData.getCurrentCity(this);
        // An empty or missing saved city leaves the button text unchanged and defers the choice to
        // the city picker.
        if (null != currentCity && currentCity.length() >=1) {
            choiceCity = false;
            mSelectCityView.setText(currentCity);
        }else {
            choiceCity = true;  // show the city selection view after locate the city of device
        }
        
        // With a known position but no resolved city, only the address lookup is needed; with
        // neither, a fresh location fix starts the whole chain.
        if (RentData.hasLocated()) {
            if (!locatedCityAvaliabel) {
                codeLocationAddress();
            }else {
                // Both a position and its city are already known, so the picker can open at once
                // instead of after a lookup.
                if (choiceCity) {
                    choiceCity = false;
                    Intent intent = new Intent(this,SelectCityActivity.class);
                    startActivity(intent);
                }
                
            }
        }else {
            locate();
        }
	}
    /**
     * Attaches the click and touch handlers for relocate text, search box, city button and entry
     * list.
     */
    private void initLinstener(){
    	//relocate listener
    	relocate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				relocate.setText(R.string.notify_locating);
				String city = RentData.getLocatedCity();
				// A located city of one character or fewer counts as missing, so a new fix is
				// requested rather than just a new address lookup.
				if (!RentData.hasLocated() || city == null || city.length() <= 1) {
					locate();
				} else {
					codeLocationAddress();
				}
			}
		});
		
		// auto complete view input data...
		mClickeSearch.setOnTouchListener( new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				Intent intent = new Intent();
				// Passes the current static city and flag 2 so the autocomplete screen searches in
				// that city.
				intent.putExtra(CURRENTCITY, mCity);
				intent.putExtra("flag", 2);
				intent.setClass(SearchActivity.this, SearchAutoCompleteActivity.class);
				startActivity(intent);
				return false;
			}
		});
		
		// select city button
		mSelectCityView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		        // Re-arms the keep-city branch of handleSwitchCity for the next resume.
		        cityChanged = true;
				Intent intent = new Intent(SearchActivity.this,SelectCityActivity.class);
				startActivity(intent);
			}
		});
		
		// search list view 
		mSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int index,
					long id) {
				SearchHouseData row = (SearchHouseData)adapter.getItemAtPosition(index);
				if (index < 0 && index >= SEARCH_ACTIVITY_ARRAY_LENGTH) {
					return;
				}
				
				// The nearby row (position 0) needs a resolved located city; every other row opens
				// its activity directly.
				if (locatedCityAvaliabel || index != 0) {
					Intent intent = new Intent();
					intent.putExtra("flag", index);
					// Position 0 is always the nearby row, because refresh only ever hides rows 1
					// and 2 and mListIndex[0] stays 0.
					if(index == 0){
						//附近时需要检查是否是同一个城市
						String city = RentData.getLocatedCity();
						// If the device is in a different city than the one being searched, nearby
						// results would not fit, so the user is asked instead.
						if(null != city && !city.equals(mCity)){
							handleNearby();
						}else{
							intent.setClass(SearchActivity.this, mSearchActivityArray[index]);
							startActivity(intent);
						}
					}else{
						// Other rows use the stored original index, not the list position: with
						// the district row hidden, list position 1 holds the subway row whose
						// index is 2.
						intent.setClass(SearchActivity.this, mSearchActivityArray[row.getIndex()]);
						startActivity(intent);
					}	
				}else {
		            // Starts resolving the city in the background while the dialog tells the user
		            // that locating is in progress.
		            if (RentData.hasLocated()) {
		                codeLocationAddress();
		            }else {
		                locate();
		            }
		            handleNearby();
				}
			}
		});
    }
    
   
    
    /**
     * 询问用户是否切换到定位所得的城市
     */
    private void handleSwitchCity() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.tip)
        .setMessage(String.format(getString(R.string.notice_to_switch_city_to_gps), RentData.getLocatedCity()))
        .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only refreshes when cityChanged is set, so repeated keep-city choices do not
                // rebuild the view each time.
                if (cityChanged) {
                    cityChanged = false;
                    refresh();
                    //指针移动到最后
                    mSearchView.setSelection(mSearchView.getText().length());
                    // Font shrinks with the city name length: more than three characters gets 11,
                    // exactly three gets 15, and one or two get 18.
                    if (mCity.length() > 3) {
                        mSelectCityView.setTextSize(11f);
                    } else if (mCity.length() > 2){
                        mSelectCityView.setTextSize(15f);
                    }else {
                        mSelectCityView.setTextSize(18f);
                    }
                    mSelectCityView.setText(mCity);
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(R.string.switch_city, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Saves the located city as the current one so the following refresh picks it up
                // through RentData.getCurrentCity.
                RentData.setCurrentCity(SearchActivity.this, RentData.getLocatedCity());
                refresh();
                //指针移动到最后
                mSearchView.setSelection(mSearchView.getText().length());
                
                if (mCity.length() > 3) {
                    mSelectCityView.setTextSize(11f);
                } else if (mCity.length() > 2){
                    mSelectCityView.setTextSize(15f);
                }else {
                    mSelectCityView.setTextSize(18f);
                }
                mSelectCityView.setText(mCity);
                dialog.dismiss();
            }
        });
        builder.show();
    }
	
	
	/**
	 * 用户在进行要使用地图的操作时,首先弹出两个对话框,一个取消,一个切换
	 * <br>如果用户选择地图的操作是"选择附近"的话,如果已经定位,则弹出可以定位选择
	 * 并且还有一个切换城市的操作;如果没有定位,则弹出进行等待定位
	 */
	private void handleNearby() {
		AlertDialog.Builder build = (new AlertDialog.Builder(this));
		build.setTitle(R.string.tip)
				.setMessage(
						getString(!locatedCityAvaliabel ? R.string.notify_locating_or_use_district : R.string.notice_to_set_search_zone))
				.setPositiveButton(!locatedCityAvaliabel ? R.string.confirm
						: R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		
		if(locatedCityAvaliabel){
			build.setNegativeButton(R.string.setting,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
			                Intent intent = new Intent();
			                intent.putExtra("flag", 2);
			                intent.setClass(SearchActivity.this, SelectCityActivity.class);
			                startActivity(intent);
							dialog.cancel();
						}
					});
		}
		
		// Stored so codeLocationAddress can close this dialog once the city is resolved.
		mLocateDialog = build.create();
		mLocateDialog.show();
		
	}

	/**
	 * Picks the city and rebuilds the entry rows for it. The name is taken from the saved current
	 * city, then the located city, then the default string resource, each name shorter than two
	 * characters counting as missing.
	 */
	private void refresh() {
		String city = RentData.getCurrentCity(this);
		if (city == null || city.length() < 2) {
			city = RentData.getLocatedCity();
		}
		if (city == null || city.length() < 2) {
			city = getString(R.string.defalut_city);
		}
		// Updates the static city and its data before the lookups below, which read mCity.
		setCity(city,this);
		PCDZAddressManager manager = PCDZAddressManager.getPCDZAddressManager();
		int cityId = manager.getCityIdByCityName(mCity);
		ArrayList<PCDZAddress> district = manager.getDistrictByCity(cityId);
		List<SubwayData> subway = manager.getSubwayList(city);

		// The district row is shown only when the city has districts; the lists are needed here
		// only to test emptiness.
		if (district != null && !district.isEmpty()) {
			mListIndex[1] = 1;
			district.clear();
		
		}else {
			mListIndex[1] = -1;
		}
		
		if (subway != null && !subway.isEmpty()) {
			mListIndex[2] = 2;
			subway.clear();
		}else {
			mListIndex[2] = -1;
		}
		
		if(!data.isEmpty()){
			data.clear();
		}
		
		// Rows are rebuilt from mListIndex, which must line up by position with titleArray,
		// descriptionArray, the icons and mSearchActivityArray. Each row keeps its original
		// position as its index so clicks map back to the right activity.
		for(int i =0;i<titleArray.length;i++){
			if(mListIndex[i] != -1){
				SearchHouseData d = new SearchHouseData();
				d.setTitle(titleArray[i]);
				d.setDescription(descriptionArray[i]);
				d.setIcon(mSearchActivityIconArray[i]);
				d.setIndex(i);
				data.add(d);
			}
		}
		
		// Required because the adapter holds the same list that was just cleared and refilled.
		mSearchHouseAdapter.notifyDataSetChanged();
	}
	

    /**
     * Replaces the shared mCityInfo with a fresh object first, so a null or empty name, or an
     * unknown city id (zero or less), leaves it with only default fields.
     */
    public static void loadCityInfo(Context c, String cityName) {
        // clear the data...
        SearchActivity.mCityInfo = new CityInfo();
        if (cityName != null && cityName.length() > 0) {
            SearchActivity.mCityInfo.mCityName = cityName;
            PCDZAddressManager manager = PCDZAddressManager
                    .getPCDZAddressManager();
            int cityId = manager.getCityIdByCityName(cityName);
            if (cityId > 0) {
                SearchActivity.mCityInfo.mCityId = cityId;

                ArrayList<PCDZAddress> district = manager
                        .getDistrictByCity(cityId);
                if (null == district) {
                    district = new ArrayList<PCDZAddress>();
                }
                // Grouping is skipped for zero or one district, where there is nothing to order.
                if (district.size() > 1) {
                    manager.groupByPinyin(district);
                }
                SearchActivity.mCityInfo.mDistrictList = district;
                SearchActivity.mCityInfo.mLineList = manager
                        .getSubwayLineList(cityName);
                if (null == SearchActivity.mCityInfo.mLineList) {
                    SearchActivity.mCityInfo.mLineList = new ArrayList<>();
                }

            }
            // Closes the database on every path once a name was given, whether or not the city id
            // was found.
            manager.closeDatabase();
        }
    }

    /**
     * Parses a comma-separated list into ints, for example "600,1100" into {600, 1100}; a null or
     * one-character string falls back to the built-in boundary list. A non-numeric entry makes
     * Integer.valueOf throw, which resetFilterPrice catches.
     */
    private static int[] splitStrToIntArray(String str) {
        if (null == str || str.length() < 2) {
            str = "600,1100,1800,2600,3500,5000,9000";
        }

        String[] strArray = str.split(",");
        int[] integerArray = new int[strArray.length];
        for (int i = 0; i < strArray.length; i++) {
            integerArray[i] = Integer.valueOf(strArray[i]);
        }
        return integerArray;
    }

	@Override
	protected void onResume() {
		super.onResume();
		fresh();
	}
	
	/**
	 * 刷新页面显示
	 */
    private void fresh() {
        RentData.setCurrentCityType(RentData.CURRENT_CITY_TYPE_SEARCH);
        String locatedCity = RentData.getLocatedCity();
        // Refreshes directly when already initialised, when nothing has been located, or when the
        // located city already matches the saved one.
        if (mInit || locatedCity == null
                || locatedCity.equals(RentData.getCurrentCity(this))) {
            refresh();
            if (mCity.length() > 3) {
                mSelectCityView.setTextSize(11f);
            } else if (mCity.length() > 2) {
                mSelectCityView.setTextSize(15f);
            } else {
                mSelectCityView.setTextSize(18f);
            }
            mSearchView.setSelection(mSearchView.getText().length());
            mSelectCityView.setText(mCity);
        } else {
            handleSwitchCity();
        }
        mInit = true;
    }
	
	private void locate() {
		// Waits up to 15 seconds for a fix; status 0 means success and any other status shows the
		// retry hint.
		MyLocationManager locationManager = MyLocationManager.getInstance(15 * 1000L);
		locationManager.registerListener(Rent.getBMapManager(), new MyLocationListener() {
		    @Override
		    public void onLocationChanged(double lat, double lon,int status) {
		        if (status == 0) {
		            // The position is stored before the address lookup, which reads it back
		            // through RentData.
		            RentData.setMyLocation(lat, lon);
		            RentData.setLocated(true);
		            // update the city 
		            Log.w("search", "start to get location city infor");
		            codeLocationAddress();
		        }else {
		            Log.w("search", "failed to locate");
		            relocate.setText(R.string.notify_server_busy_and_click_to_retry);
		            RentData.setLocated(false);
		        }
		    }
		});
	}
	
	/**
	 * Turns the stored position into a city name and address through an asynchronous lookup with a
	 * 15-second limit.
	 */
	private void codeLocationAddress(){
	    // update the city 
	    int savedCityType = RentData.getCurrentCityType();
        RentData.setCurrentCityType(RentData.CURRENT_CITY_TYPE_LOCATED);
	    MapPoint mp = new MapPoint();
	    mp.lat = RentData.getLocationLat(this);
	    mp.lon = RentData.getLocationLon(this);
	    RentData.setCurrentCityType(savedCityType);
	    new AddressFromLocation(Rent.getBMapManager(), mp, new OnAddressListener() {

	        @Override
	        public void addressObtained(AddressInfo addressInfo,int status) {

	            switch (status) {
	            case 0:
	                if(mLocateDialog != null && mLocateDialog.isShowing()){
	                    mLocateDialog.dismiss();
	                }
	                Log.w("search", "get location city infor succeed and start to refresh view");
	                relocate.setText(R.string.notify_click_to_relocate);
	                String city = addressInfo.city;
	                // Joins district, street and street number, skipping null parts, into one
	                // location name with no separators.
	                StringBuilder address = new StringBuilder();
	                if (null != addressInfo.district) {
	                    address.append(addressInfo.district);
	                }
	                if (null != addressInfo.street) {
	                    address.append(addressInfo.street);
	                }
	                if (null != addressInfo.streetNum) {
	                    address.append(addressInfo.streetNum);
	                }
	                String locationName = address.toString();
	                // Writes city and location name into the located slot, then restores the
	                // previous type so search state is not overwritten.
	                int savedCityType = RentData.getCurrentCityType();
	                RentData.setCurrentCityType(RentData.CURRENT_CITY_TYPE_LOCATED);
	                RentData.setCurrentCity(SearchActivity.this, city);
	                RentData.setLocationName(SearchActivity.this, locationName);
	                RentData.setCurrentCityType(savedCityType);
	                locatedCityAvaliabel = true;
	                
	                // Setting mInit makes the following fresh call refresh instead of asking to
	                // switch cities.
	                mInit = true; // need to refresh after the city of device is located
	                
	                // On first use with no saved city, the picker opens now that the device city
	                // is known; otherwise the page is redrawn.
	                if (choiceCity) {
	                    choiceCity = false;
	                    Intent intent = new Intent(SearchActivity.this,SelectCityActivity.class);
	                    startActivity(intent);
	                }else {
	                    fresh();
	                }
	                break;
	            // Status 1 and 2 are both treated as failures and only show the retry hint.
	            case 1:
	                Log.w("search", "failed to get location city infor");
	                relocate.setText(R.string.notify_server_busy_and_click_to_retry);
	                break;
	            case 2:
	                Log.w("search", "failed to get location city infor");
	                relocate.setText(R.string.notify_server_busy_and_click_to_retry);
	                break;
	            }
	        }
	    }).start(15 * 1000L);
	}

	/**
	 * Does nothing for null or for the city already set, so saving, filter reset and data loading
	 * run only on a real change. City data is reloaded only when the cached mCityInfo belongs to
	 * another city.
	 */
	public static void setCity(String city,Context context) {
		if (city == null || city.equals(mCity)) {
			return;
		}
		mCity = city;
		RentData.setCurrentCity(context, city);
		resetFilterPrice(city);
		if (SearchActivity.mCityInfo == null 
				|| !city.equals(SearchActivity.mCityInfo.mCityName)) {
			loadCityInfo(context, SearchActivity.mCity);
		}
	}
	
	/**
	 * Keeps the saved price filter only if it matches a bracket of the new city's boundary list,
	 * otherwise clears both bounds to 0. With boundaries {600,1100,1800}: low 0 and high 600 is
	 * kept; low 1800 and high 0 is kept; 1100 to 1800 is kept; 600 to 1800 is cleared because the
	 * two are not adjacent. Low and high both 0 is left unchanged.
	 */
	private static void resetFilterPrice(String city){
        PCDZAddressManager addressManager = PCDZAddressManager.getPCDZAddressManager();
        int cityId = addressManager.getCityIdByCityName(city);
        String priceStr = addressManager.getPriceByCity(cityId);
        addressManager.closeDatabase();
        try {
            int[] priArr = splitStrToIntArray(priceStr);
            if (priArr.length > 0 && priArr != null) {
                // Works on a copy, and the result is stored back and saved even when no bound
                // changed.
                HouseFilter filter = HouseFilter.copy(RentData.getHouseFilter(Rent.getAppContext()));
                int curLowPrice = filter.getLowPrice();
                int curHightPrice = filter.getHightPrice();

                if (curLowPrice == 0 && curHightPrice != 0) {
                    if (priArr[0] != curHightPrice) {
                        filter.setLowPrice(0);
                        filter.setHightPrice(0);
                    }
                } else if (curLowPrice != 0 && curHightPrice == 0){
                    if (priArr[priArr.length - 1] != curLowPrice) {
                        filter.setLowPrice(0);
                        filter.setHightPrice(0);
                    }
                }else if (curLowPrice != 0 && curHightPrice != 0) {
                    // Scans adjacent boundary pairs; reaching the end of the array without a break
                    // means the range matched no bracket.
                    int i = 1;
                    for (; i < priArr.length; i++) {
                        if ((priArr[i-1] == curLowPrice) 
                            &&  priArr[i] == curHightPrice) {
                            break;
                        }
                    }
                    if (i == priArr.length) {
                        filter.setLowPrice(0);
                        filter.setHightPrice(0);
                    }
                }
                RentData.setHouseFilter(Rent.getAppContext(), filter);
                RentData.saveHouseFilter(Rent.getAppContext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
}
