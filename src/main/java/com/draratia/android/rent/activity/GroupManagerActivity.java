package com.draratia.android.rent.activity;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.draratia.android.common.app.AbsActivityGroup;
import com.draratia.android.rent.R;
import com.draratia.android.rent.RentData;
import com.draratia.android.rent.activity.routesearch.RouteSearchListActivity;
import com.draratia.android.rent.activity.search.AllActivity;
import com.draratia.android.rent.activity.search.AllMapActivity;
import com.draratia.android.rent.view.PopupView;

import java.util.ArrayList;

/**
 * Hosts the result list (AllActivity, id 11) and the result map (AllMapActivity, id 110) of one
 * search, or for flag 1 the commute results (RouteSearchListActivity). The starter's extras
 * "flag" (search type) and "flag_add" are handed on to each child, which reads them from its own
 * intent.
 */
public class GroupManagerActivity extends AbsActivityGroup {

    /**
     * Window ids look like "group_activity_11".
     */
    private static final String PREX_ACTIVITY_ID = "group_activity_";
    /**
     * Popups registered by the children; the back key first closes any that is open. Cleared when
     * a new group is created, before its children register theirs.
     */
    private static final ArrayList<PopupView> sPopupViews = new ArrayList<PopupView>();

    private LinearLayout mContainer;

    public static void setPopupView(PopupView popupView) {
        // Ignores duplicates, so a child that registers again is listed once.
        if (popupView != null && !sPopupViews.contains(popupView)) {
            sPopupViews.add(popupView);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_manager_activity);
        mContainer = (LinearLayout) findViewById(R.id.activity_container);
        // Cleared before switchActivity starts the children that register popups.
        sPopupViews.clear();

        int flag = getIntent().getIntExtra("flag", 0);
        // A nearby search runs from the located position; the search tab leaves the type at 3,
        // under which AllActivity would not locate.
        if (flag == 0) {
            RentData.setCurrentCityType(RentData.CURRENT_CITY_TYPE_LOCATED);
        }
        // a commute entry of the search history (flag 1): the route results of the
        // RouteSearchActivity.dataBean that SearchHistoryActivity has filled in
        switchActivity(flag == 1 ? RouteSearchListActivity.class : AllActivity.class,
                AllActivity.ALL_LIST_ACTIVITY);
    }

    /**
     * Shows the child of the given class, starting it with this group's extras the first time.
     */
    public void switchActivity(Class<?> activity, int id) {
        if (activity != null) {
            Intent intent = new Intent(this, activity);
            // The starter's extras are copied, so each child reads "flag" and "flag_add" from its
            // own intent.
            if (getIntent().getExtras() != null) {
                intent.putExtras(getIntent().getExtras());
            }
            showActivity(this, mContainer, PREX_ACTIVITY_ID + id, intent);
        }
    }

    /**
     * Starts (or brings back) the embedded activity under windowId and shows only its view in the
     * container; the view is added the first time, so each child appears there once.
     */
    static void showActivity(ActivityGroup group, ViewGroup container, String windowId, Intent intent) {
        // An existing child under windowId is brought back instead of being started again.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Window window = group.getLocalActivityManager().startActivity(windowId, intent);
        View view = window.getDecorView();
        if (view != null) {
            boolean added = false;
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                if (child == view) {
                    added = true;
                    child.setVisibility(View.VISIBLE);
                } else {
                    child.setVisibility(View.GONE);
                }
            }
            if (!added) {
                // Added only the first time; later calls just toggle visibility.
                container.addView(view, LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.FILL_PARENT);
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            for (PopupView popup : sPopupViews) {
                if (popup.isShow()) {
                    // Dismissed on key up, but down and up are both consumed so the group does not
                    // also handle back.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        popup.dismiss();
                    }
                    // Only the first open popup is closed per press.
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
