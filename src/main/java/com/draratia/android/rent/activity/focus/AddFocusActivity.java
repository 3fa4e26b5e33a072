/*
 * Shows a list of search history for the current city with the adapter's add-attention mode turned
 * on, and closes when the back view is tapped.
 */
package com.draratia.android.rent.activity.focus;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.draratia.android.common.app.AbsActivity;
import com.draratia.android.rent.R;
import com.draratia.android.rent.RentData;
import com.draratia.android.rent.adapter.SearchHistoryAdapter;

public class AddFocusActivity extends AbsActivity {
    // view
    private View mCancel;
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_focus_list_activity);

        mListView = (ListView) findViewById(R.id.attention_body_list);
        mCancel = findViewById(R.id.back);
        mCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        });
        // Runs after mListView is found, because initAttention sets the adapter on it.
        initAttention();

    }

    private void initAttention() {
        // The current city is read from RentData once, when the screen is created.
        SearchHistoryAdapter adapter = new SearchHistoryAdapter(this, RentData.getCurrentCity(this));
        adapter.eableAddAttention(true);
        mListView.setAdapter(adapter);
    }
}
