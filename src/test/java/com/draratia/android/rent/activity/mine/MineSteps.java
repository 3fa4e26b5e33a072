package com.draratia.android.rent.activity.mine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.widget.ListView;

import com.draratia.android.rent.R;
import com.draratia.android.rent.activity.GroupManagerActivity;
import com.draratia.android.rent.activity.MainActivity;
import com.draratia.android.rent.host.AppHost;
import com.draratia.android.rent.view.PullToRefreshListView;

import org.robolectric.shadows.ShadowAlertDialog;

/** The user's steps the Mine tab tests share: the nearby list, dialogs, leaving and coming back. */
final class MineSteps {

    private MineSteps() {
    }

    /** On the Search tab: the Nearby row, then the list of houses around the located position. */
    static GroupManagerActivity nearby(MainActivity main) {
        // The Search tab's list belongs to the child activity the tab manager shows at the moment,
        // not to main itself.
        ListView rows = (ListView) main.getLocalActivityManager().getCurrentActivity()
                .findViewById(R.id.search_house_list_view);
        // Row 0 is the Nearby row. getChildAt(0) only works once the list has laid out its rows.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        // Main is paused before the group opens, as happens when a real screen covers it.
        away(main);
        GroupManagerActivity group = AppHost.launchNext(GroupManagerActivity.class);
        // Callers read the results right after this returns, so the nearby search gets three
        // seconds to fill the list.
        AppHost.idle(3000);
        return group;
    }

    /** The house list the nearby search shows. */
    static ListView results(GroupManagerActivity group) {
        // The pull-to-refresh view wraps the real ListView. Its items are HouseSource objects.
        return ((PullToRefreshListView) group.getLocalActivityManager().getCurrentActivity()
                .findViewById(R.id.all_list_listsearch_list)).getAdapterView();
    }

    /** The positive button of the dialog on screen. */
    static void confirm() {
        // This is whichever alert was shown last. If none was shown, it is null and the click
        // throws.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(300);
    }

    /** Another screen covers the activity. */
    static void away(Activity a) {
        new Instrumentation().callActivityOnPause(a);
    }

    /** The screen on top is closed and the activity shows again. */
    static void back(Activity top, Activity a) {
        // The top screen closes before the one beneath resumes, the same order as a real back
        // press.
        top.finish();
        new Instrumentation().callActivityOnResume(a);
        AppHost.idle(300);
    }
}
