/*
 * An ArrayAdapter for a group list that highlights one row by swapping its background drawable and
 * can report row clicks by position. Unlike the child adapter, the highlighted position can change
 * after construction through setSelected, which redraws the list. The selected id defaults to 0
 * unless the constructor that takes it is used. Clicks reach the listener only for rows built
 * after registerItemClickedListener was called with enabled set to true.
 */
package com.draratia.android.rent.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.draratia.android.rent.R;

import java.util.ArrayList;
import java.util.List;

public class PointSelectGroupAdapter<T> extends ArrayAdapter<T> {
    protected Context mContext;
    private int mSelectId;
    private OnGroupItemClickedListener listener;
    private boolean clickEnabled = false;

    public PointSelectGroupAdapter(Context context, int resource, int textViewResourceId,
            List<T> objects) {
        super(context, resource, textViewResourceId, objects);
        this.mContext = context;
    }

    /**
     * Rows already built keep their current click listener, and a recycled row keeps its old one
     * if clicks are disabled.
     */
    public void registerItemClickedListener(OnGroupItemClickedListener listener, boolean enabled) {
        this.listener = listener;
        this.clickEnabled = enabled;
    }

    public PointSelectGroupAdapter(Context context, int resource, int textViewResourceId,
            int selectId) {
        this(context, resource, textViewResourceId, new ArrayList<T>());
        this.mSelectId = selectId;
    }

    public PointSelectGroupAdapter(Context context, int resource, int textViewResourceId) {
        this(context, resource, textViewResourceId, new ArrayList<T>());
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        if (clickEnabled) {
            row.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A null listener is checked at click time, so enabled rows with no listener
                    // ignore clicks.
                    if (listener != null) {
                        listener.onGroupItemClicked(position);
                    }
                }
            });
        }

        // Both branches set a background, because a recycled row may still carry the highlight of
        // a different position.
        if (position == mSelectId) {
            row.setBackgroundResource(R.drawable.point_select_group_list_item_click_bg);
        } else {
            row.setBackgroundResource(R.drawable.point_select_group_list_item_bg);
        }

        return row;
    }

    public interface OnGroupItemClickedListener {
        public void onGroupItemClicked(int position);
    }

    /**
     * The notify call is what makes the new highlight appear; changing mSelectId alone would not
     * redraw visible rows.
     */
    public void setSelected(int position) {
        mSelectId = position;
        this.notifyDataSetChanged();
    }
}
