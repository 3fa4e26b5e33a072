/*
 * An ArrayAdapter for a child list that marks one row as selected through the view's selected
 * state and can report row clicks by position. The selected index is fixed at construction: the
 * constructor that takes it sets it, and the others leave it at 0, so row 0 shows as selected.
 * Clicks reach the listener only for rows built after registerChildItemClickListener was called
 * with enabled set to true.
 */
package com.draratia.android.rent.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class PointSelectChildAdapter<T> extends ArrayAdapter<T> {
    protected Context mContext;
    private int mSelectIndex;

    private OnChildItemClickedListener listener;
    private boolean clickEnabled = false;

    public PointSelectChildAdapter(Context context, int resource, int textViewResourceId,
            List<T> objects) {
        super(context, resource, textViewResourceId, objects);
        this.mContext = context;
    }

    /**
     * Rows already built keep whatever click listener they had, and a recycled row passed back as
     * convertView keeps its old listener when clicks are disabled.
     */
    public void registerChildItemClickListener(OnChildItemClickedListener listener, boolean enabled) {
        this.listener = listener;
        this.clickEnabled = enabled;
    }

    public PointSelectChildAdapter(Context context, int resource, int textViewResourceId,
            int selectIndex) {
        this(context, resource, textViewResourceId, new ArrayList<T>());
        this.mSelectIndex = selectIndex;
    }

    public PointSelectChildAdapter(Context context, int resource, int textViewResourceId) {
        this(context, resource, textViewResourceId, new ArrayList<T>());
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        if (clickEnabled) {
            row.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The null check at click time means enabling clicks with a null listener
                    // makes rows clickable but silent.
                    if (listener != null) {
                        listener.onChildItemClicked(position);
                    }
                }
            });
        }

        // Selection is reset on every bind, because recycled rows may carry the selected state of
        // another position.
        if (position == mSelectIndex) {
            row.setSelected(true);
        } else {
            row.setSelected(false);
        }

        return row;
    }

    public interface OnChildItemClickedListener {
        public void onChildItemClicked(int position);
    }
}
