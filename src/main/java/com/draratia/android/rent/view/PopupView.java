/*
 * Builds a full-width PopupWindow next to an anchor view. Its content depends on the type passed
 * to setViewType: distance radios, a price list, grouped more-filter options, a transport choice,
 * a travel-time seek bar, an attention list, or a two-column district or subway picker.
 * setViewType closes any open popup, reloads the house filter into hf and builds the content view;
 * show measures that view, places the window against the anchor and displays it; dismiss removes
 * both, so the next show rebuilds them. Filter choices go into hf and are persisted by
 * onHouseFilterChanged, transport and time go to RouteSearchActivity.dataBean, and district and
 * subway picks write location state, static search-state fields and a search-history row. The
 * OnDissmissListener hears about each applied choice before the popup closes.
 */
package com.draratia.android.rent.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.draratia.android.rent.R;
import com.draratia.android.rent.RentData;
import com.draratia.android.rent.activity.routesearch.RouteSearchActivity;
import com.draratia.android.rent.activity.search.AllActivity;
import com.draratia.android.rent.activity.search.AllMapActivity;
import com.draratia.android.rent.adapter.FilterPriceAdapter;
import com.draratia.android.rent.adapter.PointSelectChildAdapter;
import com.draratia.android.rent.adapter.PointSelectGroupAdapter;
import com.draratia.android.rent.data.FollowEntry;
import com.draratia.android.rent.data.HouseFilter;
import com.draratia.android.rent.data.PCDZAddress;
import com.draratia.android.rent.data.SearchHistoryData;
import com.draratia.android.rent.data.StationData;
import com.draratia.android.rent.data.SubwayData;
import com.draratia.android.rent.db.PCDZAddressManager;
import com.draratia.android.rent.db.SearchHistoryDBManager;
import com.draratia.android.rent.tools.CommonTools;

import java.util.ArrayList;
import java.util.List;

public class PopupView {

    //view type
    public static final int POPUP_VIEW_TYPE_DISTANCE = 0;
    public static final int POPUP_VIEW_TYPE_PRICE    = 1;
    public static final int POPUP_VIEW_TYPE_MORE     = 2;
    public static final int POPUP_VIEW_TYPE_TRANSPORT= 3;
    public static final int POPUP_VIEW_TYPE_TIME     = 4;
    public static final int POPUP_VIEW_TYPE_ATTENTION= 5;
    /**
     * DISTRACT and SUBWAY share one layout and one builder, initDistractSubwayPopupView, and
     * differ only in whether the groups are districts or subway lines.
     */
    public static final int POPUP_VIEW_TYPE_DISTRACT = 6;
    public static final int POPUP_VIEW_TYPE_SUBWAY   = 7;
    /**
     * Name of the head item inserted at index 0 of every zone list; handleDistrict does not append
     * a zone with this name to the location name.
     */
    public static final String UNLIMIT_AREA = "不限";
    /**
     * Joined with the city name to label the whole-city entry inserted at index 0 of the district
     * groups.
     */
    public static final String ALL_CITY_PREX = "全";

    /**
     * True from a successful show until dismiss; setViewType uses it to ignore a repeat request
     * for the type on screen, and show turns a call made while it is true into a close.
     */
    private boolean          isShow            = false;
    private PopupWindow      mPopupWindow;
    private View             mPopupView;
    private View             anchorView;
    private int              agencyType        = 0;
    private int              rentType          = 0;
    private int              timeType          = 0;
    private int              roomType          = 0;
    private int              transportType     = 0;
    private int              distanceType;
    private int              castTime          = 0;
    private String           lastPrice;
    /**
     * Baseline that a new choice is compared with to decide whether anything changed. Its meaning
     * depends on the popup type: a distance index, a price-list index, an attention entry id, a
     * transport type, the stored cast time, or, in the more-filter popup, the view id of the last
     * clicked option.
     */
    private int              mLastCheckedId    = 0;
    private View[]            agencyArray;
    private View[]            rentTypeArray;
    private View[]            timeArray;
    private View[]            roomArray;
    private RadioButton[]     distanceArray;
    private View[]            transportArray;
    /**
     * Lets the distance listener skip the first checked-change callback after setup, so building
     * the popup does not count as a user choice.
     */
    private boolean          mInited           = false;

    private int type = 0;
    private Context context;
    private WindowManager     mWindowManager;
    private LayoutInflater inflater;
    private OnDissmissListener listener;
    /**
     * Working filter for the current popup, reloaded from RentData on every setViewType; edits are
     * persisted only through onHouseFilterChanged.
     */
    private HouseFilter hf;
    private View.OnKeyListener keyListener;
    private TextView timeView;
    private SeekBar timeSeekBar;
    private ListView attentionList;
    private ListView mPriceList;
    private View confirm;

    //显示分区时用
    private static int mChildPosition  = 0;
    /**
     * These are static, so the last picked group and child survive dismiss and are shared by every
     * PopupView and by both the district and subway pickers; each loader resets them to 0 when the
     * group index no longer fits the list it loaded.
     */
    private static int mGroupPosition  = 0;
    private String mCity;
    private ListView mGroupListView;
    private ListView mChildListView;
    /**
     * For districts, index 0 of mGroupDataEntries is the whole-city head, and mChildDataEntries
     * holds one zone list per group, each starting with the UNLIMIT_AREA head, so adapter
     * positions index straight into both lists.
     */
    private List<PCDZAddress> mGroupDataEntries;
    private List<List<PCDZAddress>> mChildDataEntries;
    private List<SubwayData> mSubwayEntries;
    private PointSelectGroupAdapter<String> mGroupAdapter;
    private PointSelectChildAdapter<String> mChildAdapter;

    /**
     * Only stores collaborators; no view exists until setViewType or show runs initPopupView.
     */
    public PopupView(Context context, OnDissmissListener listener){
        this.listener = listener;
        this.context = context;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.inflater = LayoutInflater.from(context);
        // One listener is shared by every content view; returning false leaves the key event
        // unconsumed after handleKeyEvent has had its chance to close the popup.
        this.keyListener = new View.OnKeyListener(){
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                handleKeyEvent(keyCode,event);
                return false;
            }
        };
    }

    /**
     * Call this before show for a given type. Asking for the type already on screen does nothing;
     * any other call closes the current window first and builds a fresh content view, which show
     * then displays.
     */
    public void setViewType(int type) {
        if (isShow) {
            if (type == this.type) {
                return;
            }
        }
        // Closing before rebuilding keeps at most one window per instance; hf is then reloaded
        // from RentData so each popup starts from the stored filter.
        dismiss();
        //使用hf的副本
        hf = HouseFilter.copy(RentData.getHouseFilter(context));
        this.type = type;
        mInited = false;
        // getCityPrice leaves mLastCheckedId at this 0 when hf's price range matches no list
        // entry.
        mLastCheckedId = 0;
        initPopupView();
    }

    /**
     * Dispatches on type to the matching builder, which leaves the inflated view in mPopupView.
     * The district and subway builder instead calls dismiss when its lists cannot be built,
     * leaving mPopupView null. An unknown type builds nothing, and show then returns without a
     * window.
     */
    private void initPopupView(){
        switch (type) {
        case POPUP_VIEW_TYPE_DISTANCE:
            initDistancePopupView();
            break;
        case POPUP_VIEW_TYPE_PRICE:
            initPricePopupView();
            break;
        case POPUP_VIEW_TYPE_MORE:
            initMoreFilterPopupView();
            break;
        case POPUP_VIEW_TYPE_TRANSPORT:
            initTransportPopupView();
            break;
        case POPUP_VIEW_TYPE_TIME:
            initCastTimePopupView();
            break;
        case POPUP_VIEW_TYPE_ATTENTION:
            initAttentionPopupView();
            break;
        case POPUP_VIEW_TYPE_DISTRACT:
        case POPUP_VIEW_TYPE_SUBWAY:
            initDistractSubwayPopupView();
            break;
        default:
            break;
        }
    }

    /**
     * Builds the two-column picker, with groups on the left and the children of the selected group
     * on the right. The loader for the type creates both adapters. When either adapter is left
     * null, no listeners are attached and dismiss clears mPopupView, which show treats as nothing
     * to display.
     */
    private void initDistractSubwayPopupView() {
        mPopupView = inflater.inflate(R.layout.popup_view_distract_subway, null);
        mGroupListView = (ListView) mPopupView.findViewById(R.id.point_select_lv_group);
        mChildListView = (ListView) mPopupView.findViewById(R.id.point_select_lv_child);
        mCity = RentData.getCurrentCity(context);
        // Lists from an earlier popup are emptied before reloading; initDistrictEntries then
        // replaces them and initSubwayEntries sets them to null.
        if(mChildDataEntries != null && !mChildDataEntries.isEmpty()){
            mChildDataEntries.clear();
        }
        if(mGroupDataEntries != null && !mGroupDataEntries.isEmpty()){
            mGroupDataEntries.clear();
        }
        // Nulling the adapters means the check below sees only what the loader just created.
        mGroupAdapter = null;
        mChildAdapter = null;
        switch (type) {
        case POPUP_VIEW_TYPE_DISTRACT:
            initDistrictEntries();
            break;
        case POPUP_VIEW_TYPE_SUBWAY:
            initSubwayEntries();
            break;
        default :
            dismiss();
            break;
        }
        if(mGroupAdapter != null && mChildAdapter != null){
            mGroupAdapter.registerItemClickedListener(new PointSelectGroupAdapter.OnGroupItemClickedListener() {
                @Override
                public void onGroupItemClicked(int position) {
                    // Clicking the selected group does nothing. Clicking another group selects it,
                    // stores its index in the static mGroupPosition, and refills the child column
                    // with that group's station or zone names.
                    if (mGroupPosition != position) {
                        mGroupAdapter.setSelected(position);
                        mGroupPosition = position;
                        mChildAdapter.clear();
                        switch (type) {
                        case POPUP_VIEW_TYPE_SUBWAY:{
                            for(StationData station : mSubwayEntries.get(position).stationList){
                                mChildAdapter.add(station.stationName);
                            }
                        }
                            break;
                        case POPUP_VIEW_TYPE_DISTRACT:{
                            for (PCDZAddress zone : mChildDataEntries.get(position)) {
                                mChildAdapter.add(zone.getName());
                            }
                        }
                            break;
                        default:
                            break;
                        }
                    }
                }
            }, true);

            mChildAdapter.registerChildItemClickListener(new PointSelectChildAdapter.OnChildItemClickedListener() {

                @Override
                public void onChildItemClicked(int position) {
                    // The child index and the static group index together pick the item;
                    // handleDistrict or handleSubway applies it, and then the popup closes.
                    mChildPosition = position;
                    switch (type) {
                    case POPUP_VIEW_TYPE_DISTRACT:{
                        handleDistrict(mGroupPosition, position);
                    }break;
                    case POPUP_VIEW_TYPE_SUBWAY:{
                        handleSubway(mGroupPosition, position);
                    }break;
                    default:
                        break;
                    }
                    dismiss();
                }
            }, true);

            // A click on the popup_boy_top view closes the picker without applying a choice.
            mPopupView.findViewById(R.id.popup_boy_top).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            mPopupView.setOnKeyListener(keyListener);
        }else{
            dismiss();
        }
    }

    /**
     * Applies a district pick. parentIndex selects the group in mGroupDataEntries and childIndex
     * the zone, where 0 is the UNLIMIT_AREA head. It writes the location name and coordinates to
     * RentData, splits address into father and child zone, sets both search-state fields to 8,
     * stores a history row of type 2, and passes the sub-district name to the listener.
     */
    private void handleDistrict(int parentIndex, int childIndex){
        String districtName = mGroupDataEntries.get(parentIndex).getName();
        int lat = 0;
        int lon = 0;
        String address = districtName;
        PCDZAddress zone = null;
        // The head child has no coordinates, so lat and lon stay 0 and address becomes the
        // district plus a semicolon and a space; splitting that on ';' still yields two parts, so
        // zones[1] below is a single space.
        if(childIndex == 0){
            address += "; ";
        }else{
            // Zone coordinates are integers scaled by 100000 and are divided back below; for
            // example, a latitude of 3990000 becomes 39.9.
            zone = mChildDataEntries.get(parentIndex).get(childIndex);
            lat = zone.getLatitude();
            lon = zone.getLongitude();
            String name;
            if(zone != null && zone.getName() != null && !zone.getName().equals(UNLIMIT_AREA)){
                name = zone.getName();
            }else{
                name = " ";
            }
            // address keeps a ';' between district and zone for the split below, while
            // districtName, used as the location name, joins them directly: district A and zone B
            // give "A;B" and "AB".
            address += (";" + name);
            districtName += name;
        }
        RentData.setCurrentCityType(RentData.CURRENT_CITY_TYPE_SEARCH);
        RentData.setCurrentCity(context, mCity);
        RentData.setLocationName(context, districtName);
        RentData.setLocationLat(context, lat/100000.0);
        RentData.setLocationLon(context, lon/100000.0);

        //更新子区域名称
        if(zone != null && zone.getName() != null && !zone.getName().equals(UNLIMIT_AREA)){
            districtName = zone.getName();
        }else{
            if(districtName.startsWith(ALL_CITY_PREX)){
                districtName = districtName.substring(districtName.indexOf(ALL_CITY_PREX), districtName.length());
            }
        }
        // The sub-district name is the zone name when a named zone other than UNLIMIT_AREA was
        // picked; otherwise it is the district-based name built above, which for group 0 is the
        // whole-city label.
        RentData.setSubDistractName(districtName);
        // With address "A;B", this gives father zone "A" and child zone "B".
        String[] zones = address.split(";");
        RentData.setFatherZone(zones[0]);
        RentData.setChildZone(zones[1]);
        //更新为区域搜索状态
        AllActivity.SEARCH_STATE = 8;
        // Both static search-state fields are set to 8 on a district pick; handleSubway sets 6.
        AllMapActivity.SEARCH_STATUS = 8;
        //存入历史记录
        String cityKey = CommonTools.appendKeyWithFilter(context, mCity);
        // The history row keeps the scaled integer coordinates and a city key built by
        // appendKeyWithFilter from mCity.
        SearchHistoryData history = new SearchHistoryData();
        history.setCity(cityKey);
        history.setAddress(address);
        history.setLatitude(lat);
        history.setLongitude(lon);
        history.setType(2);
        SearchHistoryDBManager.getInstance().insert(history);
        //通知监听者
        if(listener != null){
            // PopupData.name carries the sub-district name computed above, not the joined location
            // name.
            PopupData popupData = new PopupData();
            popupData.type = type;
            popupData.name = districtName;
            listener.onDissmiss(popupData);
        }
    }

    /**
     * Applies a subway pick like handleDistrict, but station coordinates are already in degrees.
     * Negative indexes are clamped to 0, and RentData gets the line and station as location,
     * father zone and child zone. Both search-state fields become 6, and a history row of type 3
     * is stored with the coordinates scaled to integers.
     */
    private void handleSubway(int parentIndex, int childIndex){
        if(parentIndex < 0){
            parentIndex = 0;
        }
        if(childIndex < 0){
            childIndex = 0;
        }
        // Nothing is written and the listener is not called when the line or the station entry is
        // null.
        SubwayData parent = mSubwayEntries.get(parentIndex);
        if(parent != null){
            StationData data = mSubwayEntries.get(parentIndex).stationList.get(childIndex);
            if(data != null){
                RentData.setCurrentCityType(RentData.CURRENT_CITY_TYPE_SEARCH);
                RentData.setCurrentCity(context, mCity);
                RentData.setLocationLat(context, data.lat);
                RentData.setLocationLon(context, data.lon);
                RentData.setLocationName(context, parent.subwayName + data.stationName);
                RentData.setSubDistractName(data.stationName);
                AllActivity.SEARCH_STATE = 6;
                AllMapActivity.SEARCH_STATUS = 6;
                //存入历史记录
                SearchHistoryData history = new SearchHistoryData();
                String address = parent.subwayName + ";" + data.stationName;
                String cityKey = CommonTools.appendKeyWithFilter(context, mCity);
                history.setCity(cityKey);
                history.setAddress(address);
                // Multiplying by 100000 and casting truncates toward zero, so 116.5 becomes
                // 11650000 and digits past the fifth decimal are dropped.
                history.setLatitude((int)(data.lat * 100000.0));
                history.setLongitude((int)(data.lon * 100000.0));
                RentData.setFatherZone(parent.subwayName);
                RentData.setChildZone(data.stationName);
                history.setType(3);
                SearchHistoryDBManager.getInstance().insert(history);
                //通知监听者
                if(listener != null){
                    PopupData popupData = new PopupData();
                    popupData.type = type;
                    popupData.name = data.stationName;
                    listener.onDissmiss(popupData);
                }
            }
        }
    }

    /**
     * Payload for OnDissmissListener. type is the popup type that produced the choice; name is set
     * only by the district and subway pickers, while the price, distance and more-filter popups
     * leave it null.
     */
    public class PopupData{
        public String name;
        public int type;
    }
    
    /**
     * Loads the subway lines for mCity and fills both adapters. The district lists are nulled, so
     * the handlers for this type read only mSubwayEntries. If no lines come back, the adapters
     * stay null and the caller closes the popup.
     */
    private void initSubwayEntries() {
        mGroupDataEntries = null;
        mChildDataEntries = null;
        mSubwayEntries = null;
        mSubwayEntries = PCDZAddressManager.getPCDZAddressManager().getSubwayList(mCity);
        if(mSubwayEntries != null && !mSubwayEntries.isEmpty()){
            for(int i = 0; i < mSubwayEntries.size(); i++){
                SubwayData line = mSubwayEntries.get(i);
                if (line != null && line.stationList != null && !line.stationList.isEmpty()) {
                    List<String> childData = new ArrayList<String>(line.stationList.size());
                    for (StationData station : line.stationList) {
                        childData.add(station.stationName);
                    }
                }
            }
            // The positions are shared with the district popup and other cities.
            if (mGroupPosition >= mSubwayEntries.size()) {
                mGroupPosition = 0;
                mChildPosition = 0;
            }
            // The stored positions become the initially selected rows, and the child column starts
            // with the stations of that group.
            mGroupAdapter = new PointSelectGroupAdapter<String>(context, R.layout.point_select_item, R.id.point_select_item_content, mGroupPosition);
            mGroupListView.setAdapter(mGroupAdapter);
            for(SubwayData line : mSubwayEntries){
                mGroupAdapter.add(line.displayName);
            }
            mChildAdapter = new PointSelectChildAdapter<String>(context,  R.layout.point_select_item_child, R.id.point_select_item_child_content, mChildPosition);
            mChildListView.setAdapter(mChildAdapter);
            for(StationData station : mSubwayEntries.get(mGroupPosition).stationList){
                mChildAdapter.add(station.stationName);
            }
        }
    }

    /**
     * Loads the city's districts, puts a whole-city head at index 0 and a UNLIMIT_AREA head at
     * index 0 of every zone list, then fills both adapters. A city id of 0 or less, or an empty
     * district list, leaves the adapters null.
     */
    private void initDistrictEntries() {
        PCDZAddressManager manager = PCDZAddressManager.getPCDZAddressManager();
        int cityId = manager.getCityIdByCityName(mCity);
        if(cityId > 0){
            mGroupDataEntries = manager.getDistrictByCity(cityId);
            if (mGroupDataEntries != null && !mGroupDataEntries.isEmpty()) {
                //插入一个全城数据
                PCDZAddress head = new PCDZAddress();
                // The whole-city head carries only a name; its zone list is fetched in the loop
                // below like any other group's.
                head.setName(ALL_CITY_PREX + mCity);
                mGroupDataEntries.add(0, head);
                mChildDataEntries = new ArrayList<List<PCDZAddress>>(mGroupDataEntries.size());
                for (PCDZAddress district : mGroupDataEntries) {
                    List<PCDZAddress> list = manager.getZoneByDistrict(district.getId());
                    PCDZAddress areaHead = new PCDZAddress();
                    areaHead.setName(UNLIMIT_AREA);
                    list.add(0, areaHead);
                    mChildDataEntries.add(list);
                }
            } else {
                return;     // no districts: the adapters stay null and the popup is closed
            }
            for (List<PCDZAddress> list : mChildDataEntries) {
                List<String> data = new ArrayList<String>();
                for (PCDZAddress zone : list) {
                    data.add(zone.getName());
                }
            }
            // The positions are shared with the subway popup and other cities.
            if (mGroupPosition >= mGroupDataEntries.size()) {
                mGroupPosition = 0;
                mChildPosition = 0;
            }
            // Same adapter setup as initSubwayEntries, with district names on the left and the
            // selected group's zone names on the right, starting with UNLIMIT_AREA.
            mGroupAdapter = new PointSelectGroupAdapter<String>(context, R.layout.point_select_item, R.id.point_select_item_content, mGroupPosition);
            mGroupListView.setAdapter(mGroupAdapter);
            for(PCDZAddress district : mGroupDataEntries){
                mGroupAdapter.add(district.getName());
            }
            mChildAdapter = new PointSelectChildAdapter<String>(context,  R.layout.point_select_item_child, R.id.point_select_item_child_content, mChildPosition);
            mChildListView.setAdapter(mChildAdapter);
            for(PCDZAddress zone : mChildDataEntries.get(mGroupPosition)){
                mChildAdapter.add(zone.getName());
            }
        }
    }

    /**
     * Builds the list of followed entries; the adapter gets null data and the current attention id
     * as the checked item. Picking a different entry stores its id in hf, persists the filter and
     * notifies the listener with null; any pick closes the popup. Building this popup also
     * switches RentData to the search city type.
     */
    private void initAttentionPopupView() {
        RentData.setCurrentCityType(RentData.CURRENT_CITY_TYPE_SEARCH);
        mPopupView = inflater.inflate(R.layout.popup_view_attention, null);
        mLastCheckedId = hf.getAttentionId();
        FilterPriceAdapter attentionAdapter = new FilterPriceAdapter(
                context,
                null,
                mLastCheckedId,
                new FilterPriceAdapter.onItemClickedListener() {

                    @Override
                    public void itemClicked(Object item) {
                        FollowEntry entry = (FollowEntry) item;
                        if (entry != null) {
                            // entry.mId is compared with the starting attention id, so picking the
                            // current entry again only closes the popup.
                            if (mLastCheckedId != entry.mId) {
                                hf.setAttentionId(entry.mId);
                                onHouseFilterChanged();
                                if (listener != null) {
                                    listener.onDissmiss(null);
                                }
                            }
                        }
                        dismiss();
                    }
                    
                });
        attentionAdapter.setViewType(FilterPriceAdapter.FILTER_VIEW_TPYE_ATTENTION);
        attentionList = (ListView) mPopupView.findViewById(R.id.list_popup_view_attention);
        attentionList.setAdapter(attentionAdapter);
        mPopupView.findViewById(R.id.popup_boy_top).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mPopupView.setOnKeyListener(keyListener);
    }

    /**
     * Builds the travel-time popup from RouteSearchActivity.dataBean: the label shows the stored
     * time and the seek bar starts at the matching progress. Moving the bar only updates castTime
     * and the label. The new time is written back, and the listener notified with null, only when
     * popup_boy_top is touched and castTime differs from the starting value.
     */
    private void initCastTimePopupView() {
        mPopupView = inflater.inflate(R.layout.popup_view_casttime, null);
        castTime = RouteSearchActivity.dataBean.getTime();
        mLastCheckedId = castTime;
        timeView = (TextView) mPopupView.findViewById(R.id.popup_cast_time_max);
        String time = CommonTools.formatTime(castTime);
        if(time.contains(context.getString(R.string.whatever))){
            timeView.setText(context.getString(R.string.route_cast_time_prefix) + context.getString(R.string.whatever));
        }else{
            timeView.setText(context.getString(R.string.route_cast_time_prefix) + time);
        }
        // Any touch action commits and closes, so the first ACTION_DOWN on this view ends the
        // popup.
        mPopupView.findViewById(R.id.popup_boy_top).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(castTime != mLastCheckedId){
                    RouteSearchActivity.dataBean.setTime(castTime);
                    if(listener != null){
                        listener.onDissmiss(null);
                    }
                }
                dismiss();
                return true;
            }
        });
        timeSeekBar = (SeekBar) mPopupView.findViewById(R.id.popup_cast_time_seek_bar);
        timeSeekBar.setProgress(CommonTools.timeToSeekbarProgress(castTime));
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        int width = display.getWidth();
        // The horizontal padding is a sixteenth of the display width on each side; on a 1080-pixel
        // display that is 67 pixels.
        timeSeekBar.setPadding(width/16, timeSeekBar.getPaddingTop(), width/16, timeSeekBar.getPaddingBottom());
        timeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                handleDisplayCastTime(progress);
            }
        });
        mPopupView.setOnKeyListener(keyListener);
    }

    /**
     * Converts seek-bar progress into castTime in minutes plus a label. Progress 0 counts as 1,
     * below 60 each step is a minute, and 60 is one hour. From 61 to 90 each step adds four
     * minutes: 70 gives 1 hour 40, castTime 100, and 75 gives 2 hours, castTime 120. Above 90 the
     * label is only the whatever text and castTime keeps the raw progress.
     */
    private void handleDisplayCastTime(int progress) {
        progress = (progress == 0) ? 1 : progress;
        castTime = progress;
        StringBuilder label = new StringBuilder();
        if(progress > 90){
            label.append(context.getString(R.string.whatever));
        }else{
            label.append(context.getString(R.string.route_cast_time_prefix));
            if(progress < 60){
                label.append(String.format(context.getString(R.string.minute), progress));
            }else if(progress == 60){
                label.append(String.format(context.getString(R.string.hour), 1));
            }else{
                int hour = (progress - 60)/15 + 1;
                int minute = ((progress - 60) % 15) * 4;
                castTime = hour * 60 + minute;
                label.append(String.format(context.getString(R.string.hour), hour));
                if(minute > 0){
                    label.append(String.format(context.getString(R.string.minute), minute));
                }
            }
        }
        timeView.setText(label.toString());
    }

    /**
     * Builds three transport options that map to types 0, 1 and 2 by view id, with the stored type
     * selected. A click on a different type writes it to RouteSearchActivity.dataBean and notifies
     * the listener with null. Any click closes the popup, and touching popup_boy_top closes it
     * without a change.
     */
    private void initTransportPopupView() {
        mPopupView = inflater.inflate(R.layout.popup_view_transport, null);
        transportArray = new View[3];
        transportType = RouteSearchActivity.dataBean.getTransportType();
        mLastCheckedId = transportType;
        mPopupView.findViewById(R.id.popup_boy_top).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismiss();
                return true;
            }
        });
        View.OnClickListener transportClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.popup_transport_unlimit:
                    transportType = 0;
                    break;
                case R.id.popup_transport_onfoot:
                    transportType = 1;
                    break;
                case R.id.popup_transport_subway:
                    transportType = 2;
                    break;
                default:
                    break;
                }
                if(mLastCheckedId != transportType){
                    RouteSearchActivity.dataBean.setTransportType(transportType);
                    if(listener != null){
                        listener.onDissmiss(null);
                    }
                }
                dismiss();
            }
        };
        // initView fills transportArray in the order of these ids, so the array index equals the
        // transport type and changeViewStatus can select by it.
        initView(mPopupView, transportArray, 
                new int[]{R.id.popup_transport_unlimit,
                    R.id.popup_transport_onfoot,
                    R.id.popup_transport_subway
                },
                transportClickListener);
        changeViewStatus(transportArray, transportType);
        mPopupView.setOnKeyListener(keyListener);
    }

    /**
     * Builds the price list from getCityPrice and selects the entry that matches hf's price range.
     * A click on a different entry is parsed into hf by handlePrice, the filter is persisted and
     * the listener gets a PopupData; any click closes the popup.
     */
    private void initPricePopupView() {
        if (mPriceList != null) {
            mPriceList = null;
        }
        mPopupView = inflater.inflate(R.layout.popup_view_price, null);
        mPriceList = (ListView) mPopupView.findViewById(R.id.list_popup_view_price);
        mPopupView.findViewById(R.id.popup_boy_top).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismiss();
                return true;
            }
        });
        // Java evaluates arguments left to right, so getCityPrice has already set mLastCheckedId
        // by the time it is passed as the checked position.
        FilterPriceAdapter priceAdapter = new FilterPriceAdapter(
                context,
                getCityPrice(),
                mLastCheckedId,
                new FilterPriceAdapter.onItemClickedListener() {

                    @Override
                    public void itemClicked(Object item) {
                        String price = (String) item;
                        if (price != null) {
                            if (!lastPrice.equals(price)) {
                                handlePrice(price);
                                onHouseFilterChanged();
                                if (listener != null) {
                                    PopupData popupData = new PopupData();
                                    popupData.type = type;
                                    listener.onDissmiss(popupData);
                                }
                            } 
                        }
                        dismiss();
                    } 
                });
        mPriceList.setAdapter(priceAdapter);
        // lastPrice is the text of the starting entry, so comparing entry text tells whether a
        // pick differs from the current filter.
        lastPrice = (String) priceAdapter.getItem(mLastCheckedId);
        mPopupView.setOnKeyListener(keyListener);
        mPriceList.setSelection(mLastCheckedId);
    }

    /**
     * Closes the popup on the down event of the back key, and only while a window is showing; up
     * events and other keys pass through untouched.
     */
    private void handleKeyEvent(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if(mPopupWindow != null && mPopupWindow.isShowing()){
                    dismiss();
                }
            }
        }
    }
    
    /**
     * Parses an entry produced by getCityPrice back into hf. An entry containing the min marker
     * sets only the high price, one containing the max marker sets only the low price, a range
     * sets both, and anything else, such as the no-limit entry, clears both. The number is the
     * text before the first space, so "600 <unit><min>" gives high 600 and low 0.
     */
    private void handlePrice(String price) {
        if (price != null) {
            String min = context.getString(R.string.filter_price_min);
            String max = context.getString(R.string.filter_price_max);
            String separator = context.getString(R.string.filter_price_separator);
            if (price.contains(min)) {
                hf.setHightPrice(Integer.valueOf(price.substring(0, price.indexOf(" ")).trim()));
                hf.setLowPrice(0);
            } else if (price.contains(max)) {
                hf.setLowPrice(Integer.valueOf(price.substring(0, price.indexOf(" ")).trim()));
                hf.setHightPrice(0);
            } else if (price.contains(separator)) {
                // A range entry is "low<sep>high <unit>"; bounds[0] is the low price and bounds[1] the
                // high price.
                String[] bounds = price.substring(0, price.indexOf(" ")).split(separator);
                hf.setHightPrice(Integer.valueOf(bounds[1]));
                hf.setLowPrice(Integer.valueOf(bounds[0]));
            } else {
                hf.setHightPrice(0);
                hf.setLowPrice(0);
            }
        }
    }

    /**
     * Builds four option groups (agency, rent type, time and room) that share one click listener,
     * which only moves the selection and records a pending value. Nothing reaches hf until the
     * confirm view is clicked; touching popup_boy_top discards the pending values.
     */
    protected void initMoreFilterPopupView() {
        mPopupView = inflater.inflate(R.layout.popup_view_more_filter, null);
        agencyArray = new View[3];
        rentTypeArray = new View[3];
        timeArray = new View[4];
        roomArray = new View[5];
        mPopupView.findViewById(R.id.popup_boy_top).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismiss();
                return true;
            }
        });
        mPopupView.setOnKeyListener(keyListener);
        
        View.OnClickListener moreOnClickListener = new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                int id = v.getId();
                // Here mLastCheckedId holds the view id of the last clicked option, starting at 0
                // from setViewType, so clicking the same option twice in a row is ignored.
                if (id != mLastCheckedId) {
                    switch (id) {
                    case R.id.popup_more_angecy_unlimit:
                        agencyType = HouseFilter.AGENCY_TYPE_UNRESTRICTED;
                        changeViewStatus(agencyArray, agencyType);
                        break;
                    case R.id.popup_more_angecy_personal:
                        agencyType = HouseFilter.AGENCY_TYPE_PERSONAL;
                        changeViewStatus(agencyArray, 1);
                        break;
                    case R.id.popup_more_angecy_angecy:
                        agencyType = HouseFilter.AGENCY_TYPE_AGENCY;
                        changeViewStatus(agencyArray, 2);
                        break;
                    case R.id.popup_more_rent_unlimit:
                        rentType = 0;
                        changeViewStatus(rentTypeArray, rentType);
                        break;
                    case R.id.popup_more_rent_all:
                        rentType = 1;
                        changeViewStatus(rentTypeArray, rentType);
                        break;
                    case R.id.popup_more_rent_part:
                        rentType = 2;
                        changeViewStatus(rentTypeArray, rentType);
                        break;
                    case R.id.popup_more_time_unlimit:
                        timeType = HouseFilter.SEARCH_TIME_NO_CONDITION;
                        changeViewStatus(timeArray, timeType);
                        break;
                    case R.id.popup_more_time_1day:
                        timeType = HouseFilter.TIME_WITHNIN_1_DAYS;
                        changeViewStatus(timeArray, timeType);
                        break;
                    case R.id.popup_more_time_3day:
                        timeType = HouseFilter.TIME_WITHIN_3_DAYS;
                        changeViewStatus(timeArray, timeType);
                        break;
                    case R.id.popup_more_time_7day:
                        timeType = HouseFilter.TIME_WITHIN_7_DAYS;
                        changeViewStatus(timeArray, timeType);
                        break;
                    case R.id.popup_more_room_unlimit:
                        roomType = 0;
                        changeViewStatus(roomArray, roomType);
                        break;
                    case R.id.popup_more_room_1:
                        roomType = 1;
                        changeViewStatus(roomArray, roomType);
                        break;
                    case R.id.popup_more_room_2:
                        roomType = 2;
                        changeViewStatus(roomArray, roomType);
                        break;
                    case R.id.popup_more_room_3:
                        roomType = 3;
                        changeViewStatus(roomArray, roomType);
                        break;
                    case R.id.popup_more_room_4:
                        roomType = 4;
                        changeViewStatus(roomArray, roomType);
                        break;
                    default:
                        break;
                    }
                    mLastCheckedId = id;
                }
            }
        };
        // Each array is filled in id order, so an array index is what changeViewStatus selects;
        // rent type, time type and room type are used as indexes directly, while the agency type
        // is mapped to a position below.
        initView(mPopupView, agencyArray, 
                new int[]{R.id.popup_more_angecy_unlimit,
                      R.id.popup_more_angecy_personal,
                      R.id.popup_more_angecy_angecy
                },
                moreOnClickListener);
        initView(mPopupView, rentTypeArray, 
                new int[]{R.id.popup_more_rent_unlimit,
                        R.id.popup_more_rent_all,
                        R.id.popup_more_rent_part
                },
                moreOnClickListener);
        initView(mPopupView, timeArray, 
                new int[]{R.id.popup_more_time_unlimit,
                        R.id.popup_more_time_1day,
                        R.id.popup_more_time_3day,
                        R.id.popup_more_time_7day
                },
                moreOnClickListener);
        initView(mPopupView, roomArray, 
                new int[]{R.id.popup_more_room_unlimit,
                        R.id.popup_more_room_1,
                        R.id.popup_more_room_2,
                        R.id.popup_more_room_3,
                        R.id.popup_more_room_4
                },
                moreOnClickListener);
        // Agency constants are not used as indexes: the agency and personal types map to positions
        // 2 and 1, and any other agency type selects position 0.
        int whichSelected = 0;
        agencyType = hf.getAgencyType();
        if (agencyType == HouseFilter.AGENCY_TYPE_AGENCY) {
            agencyType = HouseFilter.AGENCY_TYPE_AGENCY;
            whichSelected = 2;
        } else if (agencyType == HouseFilter.AGENCY_TYPE_PERSONAL) {
            agencyType = HouseFilter.AGENCY_TYPE_PERSONAL;
            whichSelected = 1;
        } 
        rentType = hf.getRentType();
        timeType = hf.getTime();
        roomType = hf.getRoom();
        // A stored value outside an array's range selects that group's first option through
        // changeViewStatus's fallback.
        changeViewStatus(agencyArray, whichSelected);
        changeViewStatus(rentTypeArray, rentType);
        changeViewStatus(timeArray, timeType);
        changeViewStatus(roomArray, roomType);

        confirm = mPopupView.findViewById(R.id.popup_view_more_ok);
        confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each pending value is compared with hf and written only if it differs; one or
                // more changes persist the filter and notify the listener once.
                boolean isChange = false;
                if (hf.getAgencyType() != agencyType) {
                    hf.setAgencyType(agencyType);
                    isChange = true;
                }
                if (hf.getRentType() != rentType) {
                    hf.setRentType(rentType);
                    isChange = true;
                }
                if (hf.getTime() != timeType) {
                    hf.setTime(timeType);
                    isChange = true;
                }
                if (hf.getRoom() != roomType) {
                    hf.setRoom(roomType);
                    isChange = true;
                }
                if (isChange) {
                    onHouseFilterChanged();
                    if (listener != null) {
                        PopupData popupData = new PopupData();
                        popupData.type = type;
                        listener.onDissmiss(popupData);
                    }
                }
                dismiss();
            }
        });
    }

    /**
     * Binds ids[i] to views[i] and gives each view the shared listener. views must be at least as
     * long as ids, and a null parent or an empty id list leaves the array untouched.
     */
    private void initView(View parent, View[] views, int[] ids, View.OnClickListener listener) {
        if(parent != null && ids != null && ids.length >= 1){
            for(int i = 0; i < ids.length; i++){
                views[i] = parent.findViewById(ids[i]);
                views[i].setOnClickListener(listener);
            }
        }
    }

    /**
     * Marks exactly one view as selected; an index outside the array selects index 0, so a room
     * type of 7 in the five-entry room array selects the first option.
     */
    private void changeViewStatus(View[] view, int index){
        if(view != null && view.length >= 1){
            if(index < 0 || index >= view.length){
                index = 0;
            }
            for(int i = 0; i < view.length; i++){
                if(i == index){
                    view[i].setSelected(true);
                }else{
                    view[i].setSelected(false);
                }
            }
        }
    }

    /**
     * Checks radio[index] and unchecks the rest; unlike changeViewStatus there is no fallback, so
     * an out-of-range index leaves every radio unchecked.
     */
    private void changeRadioStatus(RadioButton[] radio, int index){
        if(radio != null && radio.length >= 1){
            for(int i = 0; i < radio.length; i++){
                if(i == index){
                    radio[i].setChecked(true);
                }else{
                    radio[i].setChecked(false);
                }
            }
        }
    }

    /**
     * Builds five distance radios whose array index is the distance value stored in hf. After
     * setup, checking a different radio stores its index, persists the filter, notifies the
     * listener and closes; checking the current one only closes.
     */
    protected void initDistancePopupView() {
        mPopupView = inflater.inflate(R.layout.popup_view_distance, null);
        
        distanceArray = new RadioButton[5];
        distanceArray[0] = (RadioButton) mPopupView.findViewById(R.id.radio_distance_500m);
        distanceArray[1] = (RadioButton) mPopupView.findViewById(R.id.radio_distance_1km);
        distanceArray[2] = (RadioButton) mPopupView.findViewById(R.id.radio_distance_2km);
        distanceArray[3] = (RadioButton) mPopupView.findViewById(R.id.radio_distance_3km);
        distanceArray[4] = (RadioButton) mPopupView.findViewById(R.id.radio_distance_5km);
        mPopupView.findViewById(R.id.popup_boy_top).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismiss();
                return true;
            }
        });
        mPopupView.setOnKeyListener(keyListener);
        CompoundButton.OnCheckedChangeListener distanceCheckedListener = new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                // The first callback after setup only sets mInited; changeRadioStatus at the end
                // of this builder checks the stored radio and can produce that callback. Unchecked
                // events are ignored, so only the newly checked radio acts.
                if(mInited){
                    if (isChecked) {
                        switch (buttonView.getId()) {
                        case R.id.radio_distance_500m:
                            distanceType = 0;
                            break;
                        case R.id.radio_distance_1km:
                            distanceType = 1;
                            break;
                        case R.id.radio_distance_2km:
                            distanceType = 2;
                            break;
                        case R.id.radio_distance_3km:
                            distanceType = 3;
                            break;
                        case R.id.radio_distance_5km:
                            distanceType = 4;
                            break;
                        default:
                            dismiss();
                            break;
                        }
                        if (mLastCheckedId != distanceType) {
                            hf.setDistance(distanceType);
                            changeRadioStatus(distanceArray, distanceType);
                            onHouseFilterChanged();
                            if (listener != null) {
                                PopupData popupData = new PopupData();
                                popupData.type = type;
                                listener.onDissmiss(popupData);
                            }
                        }
                        dismiss();
                    }
                }else{
                    mInited = true;
                }
            }
            
        };
        distanceArray[0].setOnCheckedChangeListener(distanceCheckedListener);
        distanceArray[1].setOnCheckedChangeListener(distanceCheckedListener);
        distanceArray[2].setOnCheckedChangeListener(distanceCheckedListener);
        distanceArray[3].setOnCheckedChangeListener(distanceCheckedListener);
        distanceArray[4].setOnCheckedChangeListener(distanceCheckedListener);
        distanceType = hf.getDistance();
        mLastCheckedId = distanceType;
        // mInited is reset just before the programmatic check, so the callback from that check is
        // the one that gets skipped.
        mInited = false;
        changeRadioStatus(distanceArray, distanceType);
    }

    /**
     * Works when nothing is shown: it clears isShow, deselects the anchor, closes the window and
     * drops the content view, so the next show rebuilds the view for the current type through
     * initPopupView.
     */
    public void dismiss() {
        isShow = false;
        
        if(anchorView != null){
            anchorView.setSelected(false);
        }
        
        if(mPopupWindow != null){
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
        mPopupView = null;
    }

    /**
     * Builds the price entries: the no-limit entry, an entry with the min marker for the first
     * bound, one range per neighbouring pair of bounds, and an entry with the max marker for the
     * last bound. It also sets mLastCheckedId to the entry that matches hf. Bounds come from the
     * database for the current, located or default city, or from a built-in list when the lookup
     * throws or returns null.
     */
    public String[] getCityPrice() {
        String rawStr;
        try {
            String cityName = RentData.getCurrentCity(context);
            // 当前城市无效时依次使用定位城市和默认城市
            if (cityName == null || cityName.length() < 1) {
                cityName = RentData.getLocatedCity();
                if (cityName == null || cityName.length() < 1) {
                    cityName = context.getString(R.string.defalut_city);
                }
            }
            PCDZAddressManager addressManager = PCDZAddressManager.getPCDZAddressManager();
            int cityId = addressManager.getCityIdByCityName(cityName);
            rawStr = addressManager.getPriceByCity(cityId);
            addressManager.closeDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            rawStr = "600,1100,1800,2600,3500,5000,9000";
        }
        if(rawStr == null){
            rawStr = "600,1100,1800,2600,3500,5000,9000";
        }
        String separator = context.getString(R.string.filter_price_separator);
        String min = context.getString(R.string.filter_price_min);
        String max = context.getString(R.string.filter_price_max);
        String unit = " " + context.getString(R.string.unit_yuan);
        // Prefixing the no-limit text makes index 0 of price the no-limit entry and shifts every
        // bound up by one index.
        rawStr = context.getString(R.string.filter_no_limit_text) + "," + rawStr;

        String[] price = rawStr.split(",");
        int length = price.length;
        // For example, bounds "600,1100,1800" give price = [no-limit, 600, 1100, 1800], length 4,
        // and five entries: no-limit, "600 <unit><min>", "600<sep>1100 <unit>", "1100<sep>1800
        // <unit>" and "1800 <unit><max>".
        String[] priceArray = new String[length + 1];
        for (int i = 0; i < length; i++) {
            if (i == 0) {
                priceArray[i] = price[i];
            } else if (i == 1) {
                priceArray[i] = price[i] + unit + min;
            } else {
                priceArray[i] = price[i - 1] + separator + price[i] + unit;
            }
        }
        priceArray[length] = price[length - 1] + unit + max;
        // Matching mirrors handlePrice: both prices 0 selects index 0, a low price alone selects
        // the last entry, a high price alone selects index 1, and both select the range whose
        // bounds equal them exactly; a pair that matches no range leaves mLastCheckedId unchanged.
        if (hf.getHightPrice() == 0 && hf.getLowPrice() == 0) {
            mLastCheckedId = 0;
        } else if (hf.getHightPrice() == 0 && hf.getLowPrice() != 0) {
            mLastCheckedId = priceArray.length - 1;
        } else if (hf.getHightPrice() != 0 && hf.getLowPrice() == 0) {
            mLastCheckedId = 1;
        } else{
            // In the example above, i runs from 2 to 3 and compares the high and low pairs (1100,
            // 600) and (1800, 1100).
            for (int i = 2; i < priceArray.length - 1; i++) {
                int high = Integer.valueOf(price[i]);
                int low = Integer.valueOf(price[i - 1]);
                if (hf.getHightPrice() == high && hf.getLowPrice() == low) {
                    mLastCheckedId = i;
                    break;
                }
            }
        }
        return priceArray;
    }

    /**
     * Makes hf the current filter in RentData and saves it.
     */
    private void onHouseFilterChanged() {
        RentData.setHouseFilter(context, hf);
        RentData.saveHouseFilter(context);
    }

    /**
     * A second call while showing, or a null anchor, closes the popup instead; so does a popup
     * whose lists could not be built.
     */
    public void show(View anchor) {
        if (anchor != null && !isShow) {
            int offsetY = 12;
            anchorView = anchor;
            anchorView.setSelected(true);

            // A view is built here only when none exists, which is the case after any dismiss; a
            // view left by setViewType is reused.
            if(mPopupView == null){
                initPopupView();
            }
            // The lists could not be built, so initPopupView has closed the popup already.
            if(mPopupView == null){
                return;
            }
            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), 
                    location[1] + anchor.getHeight());
            mPopupView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mPopupView.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            int rootHeight = mPopupView.getMeasuredHeight();
            int rootWidth = mPopupView.getMeasuredWidth();
            int screenWidth = mWindowManager.getDefaultDisplay().getWidth();
            int screenHeight = mWindowManager.getDefaultDisplay().getHeight();
            int xPos = 0;
            int yPos = 0;
            // Horizontal placement: a popup that would pass the right edge is right-aligned with
            // the anchor and clamped at 0, one narrower than the anchor is centred on it, and
            // otherwise it starts at the anchor's left. For example, a screen width of 1080, an
            // anchor at left 800 with width 200 and a popup width of 400 give 800 - (400 - 200) =
            // 600.
            if(anchorRect.left + rootWidth > screenWidth){
                xPos = anchorRect.left - (rootWidth - anchor.getWidth());
                xPos = xPos < 0 ? 0 : xPos;
            }else{
                 if(anchor.getWidth() > rootWidth){
                     xPos = anchorRect.centerX() - rootWidth/2;
                 }else{
                     xPos = anchorRect.left;
                 }
            }
            int dyTop = anchorRect.top;
            int dyBottom = screenHeight - anchorRect.bottom;
            // The popup goes above when there is more room above the anchor than below; if it is
            // taller than that room, yPos becomes 15, otherwise its bottom meets the anchor's top.
            // Below, yPos is the anchor's bottom.
            boolean onTop = dyTop > dyBottom;
            if(onTop){
                if(rootHeight > dyTop){
                    yPos = 15;
                }else{
                    yPos = anchorRect.top - rootHeight;
                }
            }else{
                yPos = anchorRect.bottom;
            }

            // Height runs from yPos to the screen bottom plus offsetY, because showAsDropDown
            // below shifts the window up by offsetY so it overlaps the anchor by that many
            // pixels.
            mPopupWindow = new PopupWindow(mPopupView, ViewGroup.LayoutParams.MATCH_PARENT, screenHeight - yPos + offsetY);
            int[] position = new int[2];
            anchorView.getLocationOnScreen(position);
            mPopupWindow.update();
            // xPos is passed as the horizontal offset and -offsetY as the vertical one, while yPos
            // only sizes the window: a screen height of 1920 and an anchor bottom at 300 give a
            // height of 1920 - 300 + 12 = 1632.
            mPopupWindow.showAsDropDown(anchorView, xPos, -offsetY);
            isShow = true;
        } else { 
            dismiss();
        }
    }
    
    public boolean isShow(){
        return isShow;
    }

    /**
     * Receives a choice just before the popup closes. The filter, transport and time popups call
     * it only when the value changed, while the district and subway pickers call it on every pick.
     */
    public interface OnDissmissListener{
        /**
         * @param data null for {@link PopupView#POPUP_VIEW_TYPE_ATTENTION},
         * {@link PopupView#POPUP_VIEW_TYPE_TRANSPORT} and
         * {@link PopupView#POPUP_VIEW_TYPE_TIME}; otherwise a {@link PopupData}
         */
        public void onDissmiss(Object data);
    }
}
