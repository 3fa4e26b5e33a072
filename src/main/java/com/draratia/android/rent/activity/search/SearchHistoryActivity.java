/*
 * Lists saved searches and replays one when it is tapped. The entry's stored filter, city,
 * location and zone or route values are written into RentData or into RouteSearchActivity's shared
 * data bean. GroupManagerActivity is then started with the entry type as its "flag" extra. A long
 * click asks for confirmation, then deletes the entry from SearchHistoryDBManager and from the
 * adapter.
 */
package com.draratia.android.rent.activity.search;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.draratia.android.common.app.AbsActivity;
import com.draratia.android.rent.R;
import com.draratia.android.rent.RentData;
import com.draratia.android.rent.activity.GroupManagerActivity;
import com.draratia.android.rent.activity.routesearch.RouteSearchActivity;
import com.draratia.android.rent.adapter.SearchHistoryMAdapter;
import com.draratia.android.rent.data.HouseFilter;
import com.draratia.android.rent.data.SearchHistoryData;
import com.draratia.android.rent.db.SearchHistoryDBManager;
import com.draratia.android.rent.tools.CommonTools;

public class SearchHistoryActivity extends AbsActivity {
    private View backView;
    private ListView listView;
    /**
     * Long clicks are handled, and the delete dialog offered, only while this is true; when it is
     * false the listener returns false and the event is left unhandled.
     */
    private boolean editable = true;
    private SearchHistoryMAdapter adapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search_history_activity);
        initView();
    }
    
    private void initView(){
        backView = findViewById(R.id.search_history_back);
        listView = (ListView)findViewById(R.id.search_history_list);
        initAdapter();
        listView.setEmptyView(findViewById(R.id.search_history_empty_view));
        backView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Positions outside the adapter's range are ignored before getItemAtPosition is
                // asked for an item.
                if(position < parent.getCount() && position >= 0){
                    SearchHistoryData history = (SearchHistoryData) parent.getItemAtPosition(position);
                    if(history != null){
                        // The city field is read as "city;filter", where the filter part is comma
                        // separated and its third value is HouseFilter's database form; with fewer
                        // than two parts CommonTools builds the filter part from the city. For
                        // "A;x,y,z", filters[1] is "x,y,z" and fromDB gets "z".
                        String[] filters = history.getCity().split(";");
                        if (filters.length<2) {
                            filters = CommonTools.appendKeyWithFilter(SearchHistoryActivity.this,
                                    history.getCity()).split(";");
                        }
                        HouseFilter hfilter = HouseFilter.fromDB(filters[1].split(",")[2]);
                        // The filter is set and persisted before the next screen is started, so
                        // RentData already holds it then.
                        RentData.setHouseFilter(SearchHistoryActivity.this, hfilter);
                        RentData.saveHouseFilter(SearchHistoryActivity.this);
                        Intent intent = new Intent();
                        intent.setClass(SearchHistoryActivity.this, GroupManagerActivity.class);
                        intent.putExtra("flag", history.getType());
                        int type = history.getType();
                        // Type 1 is a route search; every other type restores a place search into
                        // RentData.
                        if(type!=1){
                            RentData.setCurrentCityType(RentData.CURRENT_CITY_TYPE_SEARCH);
                            RentData.setCurrentCity(SearchHistoryActivity.this, history.getCity().split(";")[0]);
                            // Coordinates are stored scaled by 100000, so a stored 3990000 becomes
                            // 39.9 degrees.
                            RentData.setLocationLat(SearchHistoryActivity.this, history.getLatitude()/100000.0);
                            RentData.setLocationLon(SearchHistoryActivity.this, history.getLongitude()/100000.0);
                            RentData.setLocationName(SearchHistoryActivity.this, history.getNotifyAddress());
                            if ((type == 2) || (type == 3)) {
                                // For types 2 and 3 the address must hold "parentZone;childZone",
                                // since both parts are read.
                                String[] zones = history.getAddress().split(";");
                                RentData.setFatherZone(zones[0]);
                                RentData.setChildZone(zones[1]);
                            }
                            String filterAddress = history.getFilterAddress();
                            if(filterAddress != null){
                                RentData.setSubDistractName(history.getFilterAddress());
                            }
                        }else{
                            // Route entries keep "workPlace;time;speed;transportType" in the
                            // address. Only an exact four-part split is copied into the shared
                            // RouteSearchActivity.dataBean, and the last three parts must parse as
                            // integers or Integer.valueOf throws NumberFormatException.
                            String[] routeArray = history.getAddress().split(";");
                            if (null != routeArray && 4 == routeArray.length) {
                                RouteSearchActivity.dataBean.setCity(history.getCity().split(";")[0]);
                                RouteSearchActivity.dataBean.setWorkPlace(routeArray[0]);
                                RouteSearchActivity.dataBean.setTime(Integer.valueOf(routeArray[1]));
                                RouteSearchActivity.dataBean.setSpeed(Integer.valueOf(routeArray[2]));
                                RouteSearchActivity.dataBean.setTransportType(Integer.valueOf(routeArray[3]));
                                RouteSearchActivity.dataBean.setLantitude(history.getLatitude()/100000.0);
                                RouteSearchActivity.dataBean.setLongitude(history.getLongitude()/100000.0);
                            }
                        }
                        // The activity starts in both branches, even when a route entry had no
                        // four parts and the bean kept its earlier values.
                        startActivity(intent);
                    }
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                if (editable) {
                    if(position < parent.getCount() && position >= 0){
                        SearchHistoryData history = (SearchHistoryData) parent.getItemAtPosition(position);
                        if(history != null){
                            handleHistoryItemLongClick(history.getDisplayAddress(), history.getId(), position);
                        }
                    }
                    // Returning true marks the long click as handled even when the position or
                    // item was rejected, so the click is not passed on as an item click.
                    return true;
                } else {
                    return false;
                }

            }
        });
    }
    
    private void initAdapter(){
        adapter = new SearchHistoryMAdapter(this);
        listView.setAdapter(adapter);
    }
    
    /**
     * Deletion only happens on confirm: the row is removed from the database by id and from the
     * adapter by position, which keeps both in step. Cancel just closes the dialog.
     */
    private void handleHistoryItemLongClick(String title, final int id, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.tip).setMessage(R.string.whether_delete_history)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SearchHistoryDBManager.getInstance().delete(id);
                        adapter.remove(position);
                    }
                });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

}
