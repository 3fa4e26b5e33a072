/*
 * Lists the cities of one province, chosen by the id in the EXTRA_PROVINCE_ID extra, and saves the
 * tapped city through SearchActivity.setCity. It then returns RESULT_OK, which also makes
 * SelectCityActivity finish. A missing or non-positive province id leaves the list empty.
 */
package com.draratia.android.rent.activity.city;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.draratia.android.common.app.AbsActivity;
import com.draratia.android.rent.R;
import com.draratia.android.rent.RentData;
import com.draratia.android.rent.activity.SearchActivity;
import com.draratia.android.rent.adapter.SelectPcdzAdapter;
import com.draratia.android.rent.data.PCDZAddress;
import com.draratia.android.rent.db.PCDZAddressManager;

import java.util.ArrayList;

public class SelectCitySecondActivity extends AbsActivity {

    private ArrayList<PCDZAddress> mPcdzList;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        enableMobClick(true);
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.select_pcdz_activity);

        Button goBack = (Button) findViewById(R.id.back_button);
        goBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Finishes without setResult, so the caller gets RESULT_CANCELED and its province
                // list stays open.
                finish();
            }
        });

        TextView title = (TextView) findViewById(R.id.activity_title);
        title.setText(R.string.choice_city);

        ListView list = (ListView)findViewById(R.id.pcdz_list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                // This list has no header, so pos indexes mPcdzList directly.
                PCDZAddress selectedCity = mPcdzList.get(pos);

                RentData.setCurrentCityType(RentData.CURRENT_CITY_TYPE_SEARCH);
                //选好城市后，保存选择的城市
                SearchActivity.setCity(selectedCity.getName(), SelectCitySecondActivity.this);

                // RESULT_OK makes SelectCityActivity finish as well, returning the user past both
                // screens.
                setResult(RESULT_OK);
                finish();
            }
        });

        SelectPcdzAdapter adapter = new SelectPcdzAdapter(this, false);

        Intent intent = getIntent();

        // -1 is kept when the intent or the extra is missing, and any id of 0 or less leads to an
        // empty list.
        int provinceId = -1;

        if (intent != null) {
            provinceId = intent.getIntExtra(SelectCityActivity.EXTRA_PROVINCE_ID, -1);
        }

        if (provinceId > 0) {
            PCDZAddressManager manager = PCDZAddressManager.getPCDZAddressManager();
            mPcdzList = manager.getCityByProvince(provinceId);
            manager.closeDatabase();
            if (mPcdzList == null) {
                mPcdzList = new ArrayList<PCDZAddress>();
            }

            // Grouping is skipped for a list of zero or one city.
            if (mPcdzList.size() > 1) {
                manager.groupByPinyin(mPcdzList);
            }

        } else {
            mPcdzList = new ArrayList<PCDZAddress>();
        }

        adapter.setData(mPcdzList);
        list.setAdapter(adapter);
    }

}
