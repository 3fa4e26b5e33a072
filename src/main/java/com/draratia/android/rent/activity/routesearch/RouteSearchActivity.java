/*
 * A map screen where the user picks one place for a route search: by locating the device, tapping
 * the map, typing a keyword, picking a past search, or restoring a saved setting. The chosen
 * coordinates and place text collect in the static dataBean, which onCreate clears and other
 * screens can read. onResume decides the starting view: a keyword search for a city that differs
 * from the located one, otherwise a saved setting for this city, otherwise the stored or a fresh
 * GPS position. Locating and address lookups run through callbacks that update dataBean, the
 * overlays and the notify bar. The Next button opens RouteSearchSetActivity only when no address
 * lookup is pending and a point is set.
 */
package com.draratia.android.rent.activity.routesearch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.map.AddressFromLocation;
import com.draratia.android.map.CustomizedLocationProvider;
import com.draratia.android.map.LocationFromAddress;
import com.draratia.android.map.MyLocationListener;
import com.draratia.android.map.MyLocationManager;
import com.draratia.android.map.OnAddressListener;
import com.draratia.android.map.OnLocationListener;
import com.draratia.android.map.data.AddressInfo;
import com.draratia.android.map.data.MapPoint;
import com.draratia.android.rent.R;
import com.draratia.android.rent.Rent;
import com.draratia.android.rent.RentData;
import com.draratia.android.rent.activity.search.AbsMapActivity;
import com.draratia.android.rent.data.RouteSearchBean;
import com.draratia.android.rent.db.SearchHistoryDBManager;
import com.draratia.android.rent.listener.MapMoveListener;
import com.draratia.android.rent.tools.CommonTools;
import com.draratia.android.rent.view.RentMapView;
import com.draratia.android.rent.view.SignCustomizedOverlay;

/**
 * 选择查询路线地址activity
 *
 */
public class RouteSearchActivity extends AbsMapActivity implements MyLocationListener,
		CustomizedLocationProvider, RentMapView.OnMapClickListener, View.OnClickListener,
		View.OnTouchListener, MapMoveListener {

	/**
	 * Set to the live activity in onCreate so code outside this class can reach it; nothing here
	 * clears it.
	 */
	public static Activity instance;
	private RentMapView mMapView;
	private Button mLocateBtn;
	private Button mBackBtn;
	private Button mNextBtn;
	private Button mSearchBtn;
	private TextView mNotifyView;
	/**
	 * True from onCreate until a first point is shown; while true, a finished address lookup shows
	 * the tips text instead of the address.
	 */
	private boolean mIsInit;
	/**
	 * Set by locate() and cleared by the address callback or a failed locate; it also decides
	 * whether the looked-up address is stored as the location name.
	 */
	private boolean mIsLocate;
	/**
	 * Set when the current city differs from the located city; it makes the initial keyword result
	 * only move the map, with no sign.
	 */
	private boolean mIsNewCity;
	/**
	 * True between starting a reverse-geocode and its callback; the Next button is blocked while
	 * it is set.
	 */
	private boolean mIsLoadingAddress;
	private MapController mMapControl;
	private MyLocationOverlay mMyGpsLocation;
	private Vibrator mVibrator;
	/**
	 * Vibration length in milliseconds for a map tap.
	 */
	private final int VIBRATOR_TIME = 40;
	/**
	 * Returned by getShiftLocation when not null; a successful locate resets it to null so the
	 * stored location is used.
	 */
	private MapPoint mLongPressMapPoint;
	/**
	 * Shared static bean holding the chosen city, coordinates and work place.
	 */
	public static RouteSearchBean dataBean = new RouteSearchBean();
	private LinearLayout mTopBar;
	private AutoCompleteTextView mSearchField;
	private ArrayAdapter<String> mAdapter;
	/**
	 * Counts automatic drop-down openings; showDropDown stops after two and nothing resets it.
	 */
	private int matchCount;

	private static final int NOTIFY_LOCATING = 0;
	private static final int NOTIFY_FAILED_TO_LOCATE = 1;
	private static final int NOTIFY_NETWORK_UNAVAILABLE = 2;
	private static final int NOTIFY_FAILED_TO_GET_LOCATION = 3;
	private static final int NOTIFY_SERVER_BUSY = 4;
	private static final int NOTIFY_NO_RESULT = 5;
	private static final int NOTIFY_GETTING_ADDRESS = 6;
	private static final int NOTIFY_SHOW_ADDRESS = 7;
	private static final int NOTIFY_SHOW_TIPS = 8;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.route_search);
		initViews();
		instance = this;
		mIsLoadingAddress = false;
		mIsInit = true;
		// Start each new screen with an empty choice so a previous pick does not carry over.
		dataBean.clear();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The map engine is stopped and started again on every resume, matching the stop in
		// onPause.
		Rent.stopMapEngine();
		Rent.startMapEngine();
		mMyGpsLocation.enableMyLocation();
		String city = RentData.getCurrentCity(this);
		dataBean.setCity(city);

		// If the chosen city is not where the device was located, the GPS button is hidden and the
		// map is moved to the city by searching its name.
		if (!city.equals(RentData.getLocatedCity())) {
			mLocateBtn.setVisibility(View.INVISIBLE);
			mIsNewCity = true;
			searchByKeyword(city, true);
		} else {
			mLocateBtn.setVisibility(View.VISIBLE);
			// A saved setting is used only if it belongs to this city; otherwise the stored or a
			// new GPS position is shown.
			RouteSearchBean bean = RentData.loadRouteSetting(RouteSearchActivity.this);
			if (bean != null && bean.getCity().equals(city)) {
				showHistorySign(bean);
			} else {
				initGpsLocation();
			}
		}
	}

	/**
	 * Restores a saved pick into dataBean and the map. Degrees become microdegrees, so a latitude
	 * of 39.9 becomes 39900000 in the GeoPoint.
	 */
	private void showHistorySign(RouteSearchBean bean) {
		mIsInit = false;
		dataBean.setLantitude(bean.getLantitude());
		dataBean.setLongitude(bean.getLongitude());
		dataBean.setWorkPlace(bean.getWorkPlace());
		mMapView.getOverlays().clear();
		mMapView.getOverlays().add(mMyGpsLocation);
		GeoPoint geoPoint = new GeoPoint((int) (bean.getLantitude() * 1E06),
				(int) (bean.getLongitude() * 1E06));
		mMapControl.setCenter(geoPoint);
		mMapControl.animateTo(geoPoint);
		updateNotifyBar(NOTIFY_SHOW_ADDRESS);
		showShiftLocation(geoPoint);
	}

	@Override
	protected void onPause() {
		// Location updates are turned off before the engine stops.
		mMyGpsLocation.disableMyLocation();
		Rent.stopMapEngine();
		
		super.onPause();
	}

	private void initViews() {
		mNotifyView = (TextView) findViewById(R.id.route_search_notify);
		mLocateBtn = (Button) findViewById(R.id.route_search_locate);
		mBackBtn = (Button) findViewById(R.id.route_search_back);
		mNextBtn = (Button) findViewById(R.id.route_search_next);
		mSearchField = (AutoCompleteTextView) findViewById(R.id.route_search_field);
		mSearchBtn = (Button) findViewById(R.id.route_search_btn);
		mTopBar = (LinearLayout) findViewById(R.id.route_search_topbar);
		// Giving focus to the top bar keeps the search field unfocused at start, so the search
		// button stays hidden.
		mTopBar.requestFocus();
		mMapView = (RentMapView) findViewById(R.id.route_search_map);
		// The map activity is set up with the shared map manager before the map view's controller
		// is used.
		super.initMapActivity(Rent.getBMapManager());
		mMapView.setMoveListener(this);
		mMapView.setOnMapClickListener(this);
		mMapControl = mMapView.getController();
		mMapControl.setZoom(16);
		mMyGpsLocation = new MyLocationOverlay(this, mMapView);
		mLocateBtn.setOnClickListener(this);
		mBackBtn.setOnClickListener(this);
		mNextBtn.setOnClickListener(this);
		mSearchBtn.setOnClickListener(this);
		mTopBar.setOnTouchListener(this);
		mMapView.setOnTouchListener(this);

		mAdapter = new ArrayAdapter<String>(this, R.layout.auto_complete_item);
		// Only past entries that contain ';' are offered, cut at the first ';'; for example
		// "Park;x" becomes "Park", and entries without ';' are skipped.
		String[] result = SearchHistoryDBManager.getInstance().getAll(1);
		if (result != null) {
			for (String str : result) {
				if (str.contains(";")) {
					String place= str.substring(0, str.indexOf(";"));
					mAdapter.add(place);
				}
			}
		}
		mSearchField.setAdapter(mAdapter);

		// The search button is shown only while the field has focus; losing focus also hides the
		// keyboard.
		mSearchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mSearchBtn.setVisibility(View.VISIBLE);
				} else {
					mSearchBtn.setVisibility(View.GONE);
					hideInputView(v);
				}
			}
		});
		mSearchField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDropDown();
			}
		});
		mSearchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				showDropDown();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				showDropDown();
			}
		});
		mSearchField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				hideInputView(mSearchField);
				// the picked place becomes the work place, as a typed keyword does
				dataBean.setWorkPlace(mAdapter.getItem(position));
				// Non-initial search, so the result is marked and shown with the keyword.
				searchByKeyword(mAdapter.getItem(position), false);
			}

		});

	}

	/**
	 * Only the first two calls open the list; later typing or clicks on this screen do not reopen
	 * it.
	 */
	private void showDropDown() {
		if (matchCount < 2) {
			mSearchField.showDropDown();
			++matchCount;
		}
	}

	/**
	 * 根据状态显示不同的提示信息
	 */
	public void updateNotifyBar(int status) {
		// The bar is always made visible; an unknown status leaves its previous text.
		mNotifyView.setVisibility(View.VISIBLE);
		switch (status) {
		case NOTIFY_LOCATING:
			mNotifyView.setText(R.string.notify_locating);
			break;
		case NOTIFY_FAILED_TO_LOCATE:
			mNotifyView.setText(R.string.notify_failed_to_locate);
			break;
		case NOTIFY_NETWORK_UNAVAILABLE:
			mNotifyView.setText(R.string.network_unavailable);
			break;
		case NOTIFY_FAILED_TO_GET_LOCATION:
			mNotifyView.setText(R.string.notify_failed_to_get_loation);
			break;
		case NOTIFY_SERVER_BUSY:
			mNotifyView.setText(R.string.notify_server_busy);
			break;
		case NOTIFY_NO_RESULT:
			mNotifyView.setText(R.string.notify_no_result);
			// No result is also shown as a toast.
			CommonTools.showToast(this, R.string.notify_no_result);
			break;
		case NOTIFY_GETTING_ADDRESS:
			mNotifyView.setText(R.string.notify_getting_address);
			break;
		case NOTIFY_SHOW_ADDRESS:
			// Shows the current-position label followed by dataBean's work place.
			StringBuffer sb = new StringBuffer(getString(R.string.route_search_cur_pos));
			sb.append(dataBean.getWorkPlace());
			mNotifyView.setText(sb);
			break;
		case NOTIFY_SHOW_TIPS:
			// Showing the tips also ends the initial state.
			mIsInit = false;
			mNotifyView.setText(R.string.route_search_location_not_set);
			break;
		}
	}

	public MapView getMapView() {
		return mMapView;
	}

	/* 地图被点击，获取该点坐标进行表示并获取地址 */
	@Override
	public void onMapClick(final MapView view, float rawX, float rawY) {
		// The vibrator service is fetched on the first tap only.
		if (mVibrator == null) {
			mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		}
		mVibrator.vibrate(VIBRATOR_TIME);
		// Clearing the overlays and re-adding only the my-location overlay keeps at most one pick
		// sign on the map.
		mMapView.getOverlays().clear();
		mMapView.getOverlays().add(mMyGpsLocation);
		// Screen pixels of the tap are turned into a map point, which is marked and then looked up
		// as an address in degrees.
		GeoPoint pressLocation = mMapView.getProjection().fromPixels((int) rawX, (int) rawY);
		showShiftLocation(pressLocation);
		getAddressByCoordinates(new MapPoint(pressLocation.getLatitudeE6() / 1E06,
				pressLocation.getLongitudeE6() / 1E06));
	}

	private void showShiftLocation(GeoPoint point) {
		int shift_lat = point.getLatitudeE6();
		int shift_lon = point.getLongitudeE6();
		int gps_lat = (int) (RentData.getMyLocationLat() * 1E06);
		int gps_lon = (int) (RentData.getMyLocationLon() * 1E06);
		// A sign is drawn and the map moved only when the point differs from the stored own
		// location in microdegrees; dataBean gets the coordinates either way.
		if (shift_lat != gps_lat || shift_lon != gps_lon) {
			Drawable shiftSign = getResources().getDrawable(R.drawable.map_shift_location_sign);
			GeoPoint geoPoint = new GeoPoint(shift_lat, shift_lon);
			SignCustomizedOverlay sign = new SignCustomizedOverlay(geoPoint, shiftSign);
			mMapControl.animateTo(geoPoint);
			mMapView.getOverlays().add(sign);
		}
		dataBean.setLantitude(shift_lat / 1E06);
		dataBean.setLongitude(shift_lon / 1E06);
	}

	@Override
	public void onLocationChanged(double lat, double lon, int code) {
		// Code 0 means a fix, 1 and 2 a failure; any other code is ignored.
		switch (code) {
		/* 定位成功 */
		case 0:
			mLongPressMapPoint = null;
			// The fix is stored before the map is reset to zoom 16 and the address is looked up.
			RentData.setLocationLat(this, lat);
			RentData.setLocationLon(this, lon);
			GeoPoint geoPoint = new GeoPoint((int) (lat * 1E06),
					(int) (lon * 1E06));
			mMapControl.setZoom(16);
			mMapControl.animateTo(geoPoint);
			mMapControl.setCenter(geoPoint);
			mMapView.getOverlays().clear();
			mMapView.getOverlays().add(mMyGpsLocation);
			mMapView.requestFocus();
			getAddressByCoordinates(new MapPoint(lat, lon));
			break;
		case 1:
		case 2:
			// A failed locate ends locate mode so a later address result is not treated as a
			// locate result.
			mIsLocate = false;
			updateNotifyBar(NOTIFY_FAILED_TO_LOCATE);
			break;
		}
	}

	/**
	 * 根据选择的地址获取位置的文字描述
	 */
	private void getAddressByCoordinates(final MapPoint center) {
		updateNotifyBar(NOTIFY_GETTING_ADDRESS);
		// The flag is set before the request starts so Next is blocked at once; the callback
		// clears it for every code.
		mIsLoadingAddress = true;
		new AddressFromLocation(Rent.getBMapManager(), center, new OnAddressListener() {
			@Override
			public void addressObtained(AddressInfo address, int code) {
				mIsLoadingAddress = false;
				switch (code) {
				/* 获取地址成功 */
				case 0:
					dataBean.setCity(address.city);
					// District, street and number are joined, skipping null parts; if the joined
					// text contains "null" the work place is left unchanged.
					StringBuilder b = new StringBuilder();
					if (address.district != null) {
						b.append(address.district);
					}
					if (address.street != null) {
						b.append(address.street);
					}
					if (address.streetNum != null) {
						b.append(address.streetNum);
					}
					String adrs = b.toString();
					if (!adrs.contains("null")) {
						dataBean.setWorkPlace(adrs);
						// Only an address that came from a locate is saved as the location name.
						if (mIsLocate) {
							RentData.setLocationName(RouteSearchActivity.this, adrs);
						}
					}

					// After a locate or on first display the tips are shown rather than the
					// address.
					if (mIsInit || mIsLocate) {
						updateNotifyBar(NOTIFY_SHOW_TIPS);
					} else {
						updateNotifyBar(NOTIFY_SHOW_ADDRESS);
					}
					mIsLocate = false;
					break;
				case 1:
				case 2:
					// On failure the work place becomes the formatted coordinates, as "(lat,lon)".
					dataBean.setWorkPlace("(" + CommonTools.formatDouble(center.lat) + ","
							+ CommonTools.formatDouble(center.lon) + ")");
					mIsLocate = false;
					updateNotifyBar(NOTIFY_SHOW_ADDRESS);
					break;
				}
			}
		}).start(15000L);
	}

	/**
	 * 显示上次保存的定位位置，没有则重新定位
	 */
	private void initGpsLocation() {
		double lat = RentData.getLocationLat(this);
		double lon = RentData.getLocationLon(this);
		// A zero latitude or longitude counts as no stored position and starts a new locate.
		if (lat == 0 || lon == 0) {
			locate();
		} else {
			mMapView.getOverlays().clear();
			mMapView.getOverlays().add(mMyGpsLocation);
			GeoPoint geoPoint = new GeoPoint((int) (lat * 1E06),
					(int) (lon * 1E06));
			mMapControl.setCenter(geoPoint);
			mMapControl.animateTo(geoPoint);
			updateNotifyBar(NOTIFY_SHOW_TIPS);
			mIsInit = false;
		}
	}

	private void locate() {
		// Without a network only the message is shown and no locate request is made.
		if (!NetworkUtils.isNetworkAvailable(this)) {
			updateNotifyBar(NOTIFY_NETWORK_UNAVAILABLE);
		} else {
			// Marks that the next address result comes from a locate request; the address callback
			// reads and resets it, and a failed locate resets it too.
			mIsLocate = true;
			updateNotifyBar(NOTIFY_LOCATING);
			// This activity is registered as the listener, so the result arrives in
			// onLocationChanged.
			MyLocationManager manager = MyLocationManager
					.getInstance(15000L);
			manager.registerListener(Rent.getBMapManager(), this);
		}
	}

	@Override
	public MapPoint getShiftLocation() {
		// The location provided to the map is the last long-press point if set, otherwise the
		// stored location.
		return mLongPressMapPoint != null ? mLongPressMapPoint : RentData
				.getLocation(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		/* 定位 */
		case R.id.route_search_locate:
			// Locating again wipes the previous pick and every overlay, so Next shows the dialog
			// until a new point is set.
			mIsInit = false;
			dataBean.setWorkPlace("");
			dataBean.setLantitude(0);
			dataBean.setLongitude(0);
			mMapView.getOverlays().clear();
			locate();
			MobClickCombiner.onEvent(this, "map", "locate");
			break;
		/* 退出 */
		case R.id.route_search_back:
			finish();
			break;
		/* 下一步 */
		case R.id.route_search_next:
			// Next is refused while an address is still loading.
			if (mIsLoadingAddress) {
				CommonTools.showToast(this, R.string.notify_getting_address, Gravity.CENTER);
			} else {
				// Both coordinates zero means nothing is chosen; a single zero still passes.
				if (dataBean.getLantitude() == 0 && dataBean.getLongitude() == 0) {
					showDialog();
				} else {
					startActivity(new Intent(this, RouteSearchSetActivity.class));
					RentData.restorageRouteSetting(this);
				}
			}
			break;
		/* 搜索 */
		case R.id.route_search_btn:
			hideInputView(mSearchField);
			// The trimmed text becomes the work place before the search, even when it is empty.
			String key = mSearchField.getText().toString().trim();
			dataBean.setWorkPlace(key);
			searchByKeyword(key, false);
			break;
		}
	}

	/**
	 * 根据输入的关键字定位
	 */
	private void searchByKeyword(final String keyword, final boolean isInit) {
		if (!NetworkUtils.isNetworkAvailable(this)) {
			updateNotifyBar(NOTIFY_NETWORK_UNAVAILABLE);
		} else {
			// The keyword is searched within the current city.
			new LocationFromAddress(Rent.getBMapManager(), RentData.getCurrentCity(this),
					keyword, new OnLocationListener() {
						@Override
						public void locationObtained(double lat, double lon, int code) {
							switch (code) {
							/* 查询成功 */
							case 0:
								GeoPoint geoPoint = new GeoPoint((int) (lat * 1E06),
										(int) (lon * 1E06));
								mMapView.getOverlays().clear();
								mMapView.getOverlays().add(mMyGpsLocation);
								// The initial city search prefers a saved setting for dataBean's
								// city; otherwise a sign is drawn only when the city is not new,
								// and the tips are shown.
								if (isInit) {
									RouteSearchBean bean = RentData
											.loadRouteSetting(RouteSearchActivity.this);
									if (bean != null
											&& bean.getCity().equals(dataBean.getCity())) {
										showHistorySign(bean);
									} else {
										if (!mIsNewCity) {
											showShiftLocation(geoPoint);
											mIsNewCity = false;
										} else {
											mMapControl.animateTo(geoPoint);
										}
										updateNotifyBar(NOTIFY_SHOW_TIPS);
									}
								} else {
									// A user search marks the point, shows the keyword as the
									// current position and stores the full-precision result in
									// dataBean.
									showShiftLocation(geoPoint);
									mMapControl.animateTo(geoPoint);
									mNotifyView.setText(getString(R.string.route_search_cur_pos)
											+ keyword);
									dataBean.setLantitude(lat);
									dataBean.setLongitude(lon);
								}
								break;
							case 1:
								// Code 1 means no result and code 2 a busy server.
								updateNotifyBar(NOTIFY_NO_RESULT);
								break;
							case 2:
								updateNotifyBar(NOTIFY_SERVER_BUSY);
								break;
							}
						}
					}).start(15000L);
		}
	}

	/**
	 * Map movement needs no action on this screen.
	 */
	@Override
	public void mapMoved() {
	}

	@Override
	public void hidePopup() {
	}

	@Override
	public void onZoomChanged() {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touching the map while the search field has focus moves focus to the top bar, which
		// hides the search button and keyboard through the focus listener.
		switch (v.getId()) {
		case R.id.route_search_map:
			if (mSearchField.isFocused()) {
				mTopBar.requestFocus();
			}
			break;
		}
		// Returning false leaves the touch unconsumed, so the map still gets it.
		return false;
	}

	public void hideInputView(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// The keyboard is hidden only when the input method is active.
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
		}
	}

	private void showDialog() {
		// The message is the dialog's custom title; the single button has no listener, so it only
		// closes the dialog.
		TextView tv = new TextView(this);
		tv.setPadding(10, 15, 10, 10);
		tv.setTextSize(15.0F);
		tv.setGravity(Gravity.CENTER);
		tv.setText(R.string.route_search_location_not_set);
		Dialog d = new AlertDialog.Builder(this).setCustomTitle(tv).setNegativeButton(
				getString(R.string.confirm), null).create();
		d.show();
	}

}
