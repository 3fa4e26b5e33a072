/*
 * Second step of the route search: the user picks a maximum travel time on a slider and a travel
 * speed with three icons. Tapping OK or Next writes both choices into the shared
 * RouteSearchActivity.dataBean. It then opens RouteSearchListActivity, saves the search to history
 * and closes both route setup screens.
 */
package com.draratia.android.rent.activity.routesearch;

import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.draratia.android.common.app.AbsActivity;
import com.draratia.android.rent.R;
import com.draratia.android.rent.RentData;
import com.draratia.android.rent.data.SearchHistoryData;
import com.draratia.android.rent.db.SearchHistoryDBManager;
import com.draratia.android.rent.tools.CommonTools;

public class RouteSearchSetActivity extends AbsActivity implements View.OnClickListener{

    private Button mBackBtn;
    
    private Button mNextBtn;

    private ImageButton mOKBtn;
    
    private TextView mTimeView, mSpeedView;
    
    private SeekBar mTimeSeek;
    
    private ImageButton[] mSpeedIcons;
    
    /**
     * Travel time in minutes, kept in step with the slider by onProgressChanged.
     */
    private int mTime = 50;
    
    /**
     * Speed index from 0 to 2, the position of the selected icon.
     */
    private int mSpeed = 2;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.route_search_set);
        initViews();
    }
    
    private void initViews(){
        mBackBtn = (Button)findViewById(R.id.route_set_back);
        mOKBtn = (ImageButton)findViewById(R.id.route_set_ok);
        mNextBtn = (Button)findViewById(R.id.route_set_next);
        mTimeView = (TextView)findViewById(R.id.route_set_time);
        mTimeSeek = (SeekBar)findViewById(R.id.route_set_seekbar);
        mSpeedView = (TextView)findViewById(R.id.route_set_speed);
        mSpeedIcons = new ImageButton[3];
        mSpeedIcons[0]= (ImageButton)findViewById(R.id.route_set_speed_icon0);
        mSpeedIcons[1]= (ImageButton)findViewById(R.id.route_set_speed_icon1);
        mSpeedIcons[2]= (ImageButton)findViewById(R.id.route_set_speed_icon2);
        checkSpeedIcons(1);
        for (int i = 0; i < 3; i++) {
            mSpeedIcons[i].setOnClickListener(this);
        }
        mBackBtn.setOnClickListener(this);
        mOKBtn.setOnClickListener(this);
        mNextBtn.setOnClickListener(this);
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        // Side padding of one sixteenth of the screen width, for example 45 px on a 720 px wide
        // screen.
        mTimeSeek.setPadding(width/16, mTimeSeek.getPaddingTop(), width/16, mTimeSeek.getPaddingBottom());
        mTimeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                mTime = progress;
                String timeText;
                // Progress below 60 counts minutes and 60 is one hour. From 61 to 90 each step
                // past the hour adds 4 minutes. Above 90 the label shows no limit and mTime keeps
                // the raw progress.
                if (progress < 60) {
                    timeText = String.format(getString(R.string.minute), progress);
                } else if (progress == 60){
                    timeText = String.format(getString(R.string.hour), 1);
                } else if (progress > 90){
                    timeText = getString(R.string.whatever);
                } else {
                    // 超过一小时后每格对应4分钟
                    int hour = (progress - 60) / 15 + 1;
                    // For example, progress 64 gives hour 4/15 + 1 = 1 and minute (4 % 15) * 4 =
                    // 16, so mTime is 76. Progress 75 gives 2 hours and 0 minutes, mTime 120, with
                    // the minute part left off the label. Progress 90 gives 3 hours.
                    int minute = ((progress - 60) % 15) * 4;
                    mTime = hour * 60 + minute;
                    timeText = String.format(getString(R.string.hour), hour)
                            + (minute != 0 ? String.format(getString(R.string.minute), minute) : "");
                }
                mTimeView.setText(timeText);
            }
        });
        // Set after the listener, so the label and mTime follow the stored time.
        mTimeSeek.setProgress(CommonTools.timeToSeekbarProgress(RouteSearchActivity.dataBean.getTime()));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.route_set_back:
            finish();
            break;
        case R.id.route_set_ok:
        case R.id.route_set_next:
            // The shared dataBean is updated before the list screen starts, so its first search
            // uses the new speed and time.
            RouteSearchActivity.dataBean.setSpeed(mSpeed);
            RouteSearchActivity.dataBean.setTime(mTime);
            this.startActivity(new Intent(RouteSearchSetActivity.this, RouteSearchListActivity.class));
            recordSearchHistory();
            // Closes the first route screen as well, so going back from the list skips both setup
            // steps.
            RouteSearchActivity.instance.finish();
            finish();
            break;
        case R.id.route_set_speed_icon0:
            checkSpeedIcons(0);
            break;
        case R.id.route_set_speed_icon1:
            checkSpeedIcons(1);
            break;
        case R.id.route_set_speed_icon2:
            checkSpeedIcons(2);
            break;
        default:
            break;
        }
    }
    
    /**
     * Clamps the index to 0..2, stores it as mSpeed, shows its label from the speed text array and
     * selects only the matching icon.
     */
    private void checkSpeedIcons(int index) {
        if (index < 0)
            index = 0;
        if (index > 2)
            index = 2;
        mSpeed = index;
        mSpeedView.setText(getResources().getStringArray(R.array.route_search_speed_txt)[index]);
        for (int i = 0; i < 3; i++) {
            if (i == index) {
                mSpeedIcons[i].setSelected(true);
            } else {
                mSpeedIcons[i].setSelected(false);
            }
        }
    }
    
    /**
     * 记录搜索历史
     */
    private void recordSearchHistory() {

        // The history key is the trimmed current city passed through appendKeyWithFilter.
        String cityKey =  CommonTools.appendKeyWithFilter(this, RentData
                .getCurrentCity(this).trim());

        // 记录在搜索历史
        SearchHistoryData hd = new SearchHistoryData();
        hd.setCity(cityKey);
        hd.setAddress(RouteSearchActivity.dataBean.toString().trim());
        // Coordinates are stored as integers in units of 1e-5 degree and truncated, so 39.123456
        // becomes 3912345.
        hd.setLatitude((int) (RouteSearchActivity.dataBean.getLantitude() * 100000.0));
        hd.setLongitude((int) (RouteSearchActivity.dataBean.getLongitude() * 100000.0));
        hd.setType(1);
        SearchHistoryDBManager.getInstance().insert(hd);
    }
}
