/*
 * Shows one community or house on a Baidu map and can draw a route to it from the user's located
 * position. onCreate reads the flag, coordinates, name and city from the intent extras, builds the
 * map in initView, then places a single pin through initCommunityView or initHouseView. Tapping
 * the route button starts an asynchronous walking search when both ends are in the same city, and
 * a driving search otherwise. The listener registered in initView replaces every overlay with the
 * first returned route and calls zoomMapView to frame both ends. The map engine is started in
 * onCreate and onResume and stopped in onPause.
 */
package com.draratia.android.rent.activity.housedetail;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPlanNode;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.OverlayItem;
import com.baidu.mapapi.RouteOverlay;
import com.baidu.mapapi.TransitOverlay;
import com.draratia.android.map.data.MapPoint;
import com.draratia.android.rent.R;
import com.draratia.android.rent.Rent;
import com.draratia.android.rent.RentData;
import com.draratia.android.rent.activity.search.AbsMapActivity;
import com.draratia.android.rent.data.Community;
import com.draratia.android.rent.view.RentItemizedOverlay;
import com.draratia.android.rent.view.RentMapView;

import java.util.List;

public class MapNavigationActivity extends AbsMapActivity {

    /**
     * Value of the "flag" extra that selects the community pin; any other value, including 0 from
     * a missing extra, gets the house pin.
     */
    public static int FLAG_COMMUNITY = 1;
    public static int FLAG_HOUSE = 2;

    private MKSearch mSearch = null;

    private MapController mMapControl;
    private RentMapView mMapView;

    /**
     * The same list object the map view draws from, so adding to it puts an overlay on the map.
     */
    private List<Overlay> mOverlays;
    private View mPopupView;

    private int mFlag;
    private int mHouseNumber;
    private int mPrice;
    /**
     * Destination in degrees; it is multiplied by 1E6 into integer microdegrees wherever a
     * GeoPoint is built.
     */
    private double mLat;
    private double mLon;
    private String mCommunityName;
    private String mCity;

    private TextView mBack;
    private View mRouteNav;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	    enableMobClick(true);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.map_navigation_activity);

        // Started before initMapActivity is given the manager; onPause stops the engine and
        // onResume starts it again.
        Rent.startMapEngine();
        super.initMapActivity(Rent.getBMapManager());
        Bundle bundle = getIntent().getExtras();
        mFlag = bundle.getInt("flag");
        mLat = bundle.getDouble("latitude");
        mLon = bundle.getDouble("longitude");
        
        mCommunityName = bundle.getString("name");
        mCity = bundle.getString("city");
        
        mSearch = new MKSearch();
        // initView has to run before the pin is placed, because it assigns mMapView, mOverlays and
        // mMapControl, which initCommunityView and initHouseView use.
        initView();
        if(mFlag == FLAG_COMMUNITY){
            // Price and house count come only from a community intent; for a house they stay 0 and
            // are not used.
            mPrice = bundle.getInt("price");
            mHouseNumber = bundle.getInt("sourcecoount");
        }
        // The cast truncates toward zero, so 39.9151234 degrees becomes 39915123.
        int lat = (int) (mLat * 1E6);
        int lon = (int) (mLon * 1E6);
        
        if (mFlag == FLAG_COMMUNITY) {
            initCommunityView(lat, lon);
        } else {
            initHouseView(lat, lon);
        }
    }
    
    /**
     * Centers on the midpoint between the stored location and the destination and zooms to the
     * span between them. With latitudes 31.25 and 31.75, the center is 31500000 and the latitude
     * span is 500000 microdegrees; equal points give a zero span.
     */
    protected void zoomMapView(){
    	MapPoint start = RentData.getLocation(this);
    	double spanLat  = Math.abs(mLat - start.lat);
    	double spanLon  = Math.abs(mLon - start.lon);
    	int centerLat  = (int)(((mLat + start.lat)/2) * 1E6);
    	int centerLon  = (int)(((mLon + start.lon)/2) * 1E6);
    	GeoPoint center = new GeoPoint(centerLat, centerLon);
    	mMapControl.setCenter(center);
    	mMapControl.animateTo(center);
    	mMapControl.zoomToSpan((int)(spanLat * 1E6),(int)(spanLon * 1E6));
    }
    
    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    protected void onPause() {
        Rent.stopMapEngine();
        super.onPause();
    };

    protected void onResume() {
        Rent.startMapEngine();
        super.onResume();
    };

    private void initView() {
        mMapView = (RentMapView) findViewById(R.id.show_on_map);
        // Built-in zoom buttons follow a stored setting; the starting zoom level is 17 whichever
        // pin is shown.
        boolean showZoom = RentData.getShowZoom(this);
        mMapView.setBuiltInZoomControls(showZoom);
        mOverlays = mMapView.getOverlays();
        mMapControl = mMapView.getController();
        mMapView.setDrawOverlayWhenZooming(true);
        mMapControl.setZoom(17);
        mBack= (TextView) findViewById(R.id.back);
        mBack.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        
        mRouteNav = findViewById(R.id.route_nav);
        mRouteNav.setOnClickListener(new View.OnClickListener() {
	
            @Override
            public void onClick(View v) {
            	try{
	            	String startCity = RentData.getLocatedCity();//获取起始点城市信息  
	        		String endCity = mCity;//获取结束点城市信息
	        		// Without both city names no search starts and the tap does nothing; any
	        		// exception raised while planning is printed and swallowed.
	        		if(endCity!=null && startCity!=null){
	        			//起始地点  
			        	int cityType = RentData.getCurrentCityType();
			        	// The current city type is switched to the located type only while the
			        	// start name is read, and it is restored from cityType before the end node
			        	// is built.
			        	RentData.setCurrentCityType(RentData.CURRENT_CITY_TYPE_LOCATED);
			        	final String startAddress = RentData.getLocationName(MapNavigationActivity.this);
			        	final MKPlanNode startNode = new MKPlanNode();
			        	startNode.name = startAddress;
			        	startNode.pt = new GeoPoint((int)(RentData.getLocationLat(MapNavigationActivity.this)*1E6),(int)(RentData.getLocationLon(MapNavigationActivity.this)*1E6));
			        	
			        	//结束地点
			        	RentData.setCurrentCityType(cityType);
			        	String endAddress = mCommunityName;
			        	final MKPlanNode endNode = new MKPlanNode();
			        	endNode.name = endAddress;
			        	endNode.pt = new GeoPoint((int)(mLat*1E6),(int)(mLon*1E6));
	            	
			        	// The route type depends only on the city strings: equal names give a
			        	// walking search and different names a driving search.
			        	if(endCity.equals(startCity )){
	            			mSearch.walkingSearch(startCity,startNode, endCity, endNode);
	            		}else{
	            			mSearch.drivingSearch(startCity,startNode, endCity, endNode);//不同的地区使用drivingSearch
	            		}
	        		}
            	}
            	catch(Exception e){
            		e.printStackTrace();
            	}
            }
        });
        // 初始化搜索模块，注册事件监听
		mSearch.init(Rent.getBMapManager(), new MKSearchListener() {
			public void onGetPoiDetailSearchResult(int type, int error) {
			}

			public void onGetAddrResult(MKAddrInfo res, int error) {
			};

			public void onGetBusDetailResult(MKBusLineResult result, int iError) {
			}

			public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {
				// 驾乘路线搜索结果
				if (error != 0 || res == null) {
					tip("navigation","resoult is not useable and error code = "+ error);
					return;
				}
				
				// Only the first route of the first plan is drawn; clearing the overlay list also
				// removes the destination pin, so only the route remains when zoomMapView frames
				// both ends.
				RouteOverlay routeOverlay = new RouteOverlay(MapNavigationActivity.this, mMapView);
				//设置路线数据
				routeOverlay.setData(res.getPlan(0).getRoute(0));
				//清除其他图层
				mMapView.getOverlays().clear();
				//添加路线图层
				mMapView.getOverlays().add(routeOverlay);
				//刷新地图
				mMapView.invalidate();
				zoomMapView();
			}

			public void onGetPoiResult(MKPoiResult res, int arg1, int error) {
				
			}

			public void onGetTransitRouteResult(MKTransitRouteResult res, int error) {
				if (error != 0 || res == null) {
					tip("navigation","resoult is not useable and error code = "+ error);
					return;
				}

				TransitOverlay routeOverlay = new TransitOverlay(MapNavigationActivity.this, mMapView);
				// 此处仅展示一个方案作为示例
				routeOverlay.setData(res.getPlan(0));
				mMapView.getOverlays().clear();
				mMapView.getOverlays().add(routeOverlay);
				mMapView.invalidate();
				zoomMapView();
			}

			public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error) 
			{
				// 步行路线搜索结果
				if (error != 0 || res == null) {
					tip("navigation","resoult is not useable and error code = "+ error);
					return;
				}

				RouteOverlay routeOverlay = new RouteOverlay(MapNavigationActivity.this, mMapView);
				// 此处仅展示一个方案作为示例
				routeOverlay.setData(res.getPlan(0).getRoute(0));
				mMapView.getOverlays().clear();
				mMapView.getOverlays().add(routeOverlay);
				mMapView.invalidate();
				zoomMapView();
			}

			public void onGetSuggestionResult(MKSuggestionResult res, int arg1) 
			{
			}

			public void onGetRGCShareUrlResult(String arg0, int arg1) {
			}
		});
    }

    /**
     * Shows msg as a short toast; tag is not displayed.
     */
    private void tip(String tag,String msg) {
		Toast.makeText(MapNavigationActivity.this, msg, Toast.LENGTH_SHORT).show();
	}

    /**
     * The popup starts hidden and is attached to the map view; the overlay uses the map_pin
     * marker, is not clickable, has flag 1 and holds a single Community with name, price and house
     * count.
     */
    private void initCommunityView(int lat, int lon) {
        mPopupView = LayoutInflater.from(this).inflate(R.layout.popup_community, null);
        mPopupView.setVisibility(View.GONE);
        mMapView.addView(mPopupView);
        Drawable mark = getResources().getDrawable(R.drawable.map_pin);
        RentItemizedOverlay rentItemizedOverlay = new RentItemizedOverlay(this, mMapView, mPopupView, mark);
        rentItemizedOverlay.setClickable(false);
        rentItemizedOverlay.setFlag(1);
       
        OverlayItem overlayItem = new OverlayItem(new GeoPoint(lat, lon), null, null);
        
        Community community = new Community();
        community.mFlag = 100;
        community.mLat = lat;
        community.mLon = lon;
        community.mName = mCommunityName;
        community.mPrice = mPrice;
        community.mSourceCount = mHouseNumber;
        rentItemizedOverlay.addItem(overlayItem, community);
        mOverlays.add(rentItemizedOverlay);
        // Centers on the pin without animation; the zoom stays at 17 from initView.
        mMapControl.setCenter(new GeoPoint(lat, lon));
        mMapView.invalidate();
    }

    /**
     * Works like initCommunityView but uses the house_pos marker and flag 2, sets no price, and
     * stores -1 instead of a house count.
     */
    private void initHouseView(int lat, int lon) {
        mPopupView = LayoutInflater.from(this).inflate(R.layout.popup_house, null);
        mPopupView.setVisibility(View.GONE);
        mMapView.addView(mPopupView);
        Drawable mark = getResources().getDrawable(R.drawable.house_pos);
        RentItemizedOverlay rentItemizedOverlay = new RentItemizedOverlay(this, mMapView, mPopupView, mark);
        OverlayItem overlayItem = new OverlayItem(new GeoPoint(lat, lon), null, null);
        rentItemizedOverlay.setClickable(false);
        rentItemizedOverlay.setFlag(2);
        Community community = new Community();
        community.mFlag = 100;
        community.mLat = lat;
        community.mLon = lon;
        community.mName = mCommunityName;
        community.mSourceCount = -1;
        rentItemizedOverlay.addItem(overlayItem, community);
        mOverlays.add(rentItemizedOverlay);
        mMapControl.setCenter(new GeoPoint(lat, lon));
        mMapView.invalidate(); 
    }

}
