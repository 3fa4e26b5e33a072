/*
 * Splash screen that opens the search history database, starts a location lookup and, after
 * mSplashTime ms, opens MainActivity with the notify extras it received. A successful fix stores
 * lat/lon in RentData and starts a reverse-geocode. A successful address stores the city and a
 * district-street-number name under the located city type, then restores the previous type. The
 * base init hook is disabled, and init runs once from the first onResume. mTask is posted on mView
 * and removed in onDestroy, and mActive stops a task that still runs afterwards from starting
 * MainActivity.
 */
package com.draratia.android.rent.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mobclick.android.MobclickAgent;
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
import com.draratia.android.rent.db.SearchHistoryDBManager;

public class SplashActivity extends AbsActivity {
    private View mView;

    private Runnable mTask;
    /**
     * Cleared in onDestroy and checked by goMainActivity before it navigates.
     */
    private volatile boolean mActive = true;
    /**
     * Delay in milliseconds before the jump to MainActivity.
     */
    private int mSplashTime = 1500;

    private boolean mInited = false;
    /**
     * -1 is the same default that init uses when the notify_number extra is missing.
     */
    private int mNotifyNumber = -1;
    private String mNotifyContent = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.enableMobClick(true);
        this.enableInitHook(false); // and I will call init() by hand.
        super.onCreate(savedInstanceState);
        MobclickAgent.updateOnlineConfig(this);
        mInited = false;

        setContentView(R.layout.splash_activity);
        mView = findViewById(R.id.splash_view);
        
        SearchHistoryDBManager.getInstance().init(this);
        
        // Reset before locating, so only an address found during this launch sets it true.
        SearchActivity.locatedCityAvaliabel = false;
        toLocate();
    }
    
    private void toLocate() {
        MyLocationManager manager = MyLocationManager.getInstance(15000L);
        manager.registerListener(Rent.getBMapManager(), new MyLocationListener() {
            @Override
            public void onLocationChanged(double lat, double lon,int state) {
                if (state == MyLocationManager.CODE_SUCCEED) {
                    RentData.setMyLocation(lat, lon);
                    RentData.setLocated(true);
                    MapPoint center = new MapPoint(lat, lon);
                    new AddressFromLocation(Rent.getBMapManager(),
                            center, new OnAddressListener() {
                                @Override
                                public void addressObtained(AddressInfo address, int code) {
                                    switch (code) {
                                        case MyLocationManager.CODE_SUCCEED:
                                            SearchActivity.locatedCityAvaliabel = true;
                                            // Present parts are joined with no separator and null
                                            // parts are skipped. District "A", street "B" and
                                            // number "12" give "AB12".
                                            StringBuilder locationName = new StringBuilder();
                                            if (address.district != null) {
                                                locationName.append(address.district);
                                            }
                                            if (address.street != null) {
                                                locationName.append(address.street);
                                            }
                                            if (address.streetNum != null) {
                                                locationName.append(address.streetNum);
                                            }
                                            // The active type is saved, set to located for the two
                                            // writes below, and restored afterwards. The located
                                            // city and name are stored without changing the type
                                            // in use.
                                            int cityType = RentData.getCurrentCityType();
                                            RentData.setCurrentCityType(RentData.CURRENT_CITY_TYPE_LOCATED);
                                            RentData.setCurrentCity(SplashActivity.this, address.city);
                                            RentData.setLocationName(SplashActivity.this, locationName.toString());
                                            RentData.setCurrentCityType(cityType); // 恢复
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }).start(15000L);
                } else {
                    // Only the located flag is cleared. The stored city and name stay as they
                    // were.
                    RentData.setLocated(false);
                }
            }
        });
    }
    
    /**
     * Clears mTask so onDestroy does not remove an already finished callback. Navigation is
     * skipped once the activity is destroyed.
     */
    private void goMainActivity() {
        this.mTask = null;
        if(this.mActive) {
            Intent i = new Intent(this, MainActivity.class);
            i.putExtra("notify_number", this.mNotifyNumber);
            i.putExtra("notify_content", this.mNotifyContent);
            this.startActivity(i);
            this.finish();
        }
    }

    private void init() {
        MobClickCombiner.onError(this);
        MobClickCombiner.setAppName("rent", Rent.getVersionName(this), this);

        Intent intent = getIntent();
        // getStringExtra may return null, and that null is passed on to MainActivity unchanged.
        this.mNotifyNumber = intent.getIntExtra("notify_number", -1);
        this.mNotifyContent = intent.getStringExtra("notify_content");

        this.mTask = new Runnable() {
            @Override
            public void run() {
                SplashActivity.this.goMainActivity();
            }
        };
        // Runs the task on the UI thread after the delay. onDestroy removes it if the activity
        // goes away first.
        this.mView.postDelayed(this.mTask, this.mSplashTime);

        RentData.tryInit(this);
    }

    @Override
    public void onDestroy() {
        if (this.mTask != null) {
            this.mView.removeCallbacks(this.mTask);
        }
        this.mActive = false;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs on every return to this screen. The flag keeps init, and so the delayed
        // task, from being set up more than once.
        if (!this.mInited) {
            mInited = true;
            this.init();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        MobClickCombiner.onStop();
    }
}
