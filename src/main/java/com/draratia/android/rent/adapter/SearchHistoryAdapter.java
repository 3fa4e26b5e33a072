/*
 * Lists the saved search history from SearchHistoryDBManager and, when follow mode is on, lets a
 * row be followed or unfollowed in place. refresh() fills the rows, and getView binds each one.
 * getView also writes the row position into the follow button's tag, and the button's listener
 * reads it back to call handleAddAttention. That method adds a follow through FollowEntry, reads
 * the new record id from FollowEntryDBManager.INSERT_ID and keeps it in mAddedAttentionIds, a list
 * that runs parallel to the rows, so a later unfollow can delete that record.
 */
package com.draratia.android.rent.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratia.android.common.util.UIUtils;
import com.draratia.android.map.data.MapPoint;
import com.draratia.android.rent.R;
import com.draratia.android.rent.data.FollowEntry;
import com.draratia.android.rent.data.RouteSearchBean;
import com.draratia.android.rent.data.SearchHistoryData;
import com.draratia.android.rent.db.FollowEntryDBManager;
import com.draratia.android.rent.db.SearchHistoryDBManager;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryAdapter extends BaseAdapter {

    /**
     * Indexed directly by SearchHistoryData.getType(), so types 0 to 4 map to these five icons in
     * this order.
     */
    private   static final int iconIdArray[] = {
        R.drawable.note_near, 
        R.drawable.note_time, 
        R.drawable.note_area, 
        R.drawable.note_train, 
        R.drawable.note_note
    };
    
    private Context context;

    private List<SearchHistoryData> list;

    private LayoutInflater inflater;

    /**
     * Read when a row is first inflated and again on every bind; switched by eableAddAttention.
     */
    private boolean addAttentionEnabled = false;
    
    /**
     * Lets refresh() tell its first call apart from later ones.
     */
    private boolean init = false;
    
    /**
     * One follow record id per row, in row order; -1 means no record was created from that row.
     * Null while follow mode is off.
     */
    private List<Integer> mAddedAttentionIds;

    class ViewHolder {
        TextView description;
        TextView filter;
        ImageView icon;
        View addAttention;
    }

    public SearchHistoryAdapter(Context context, String city) {
        this.context = context;
        this.city = city;
        this.inflater = LayoutInflater.from(context);
        this.list = new ArrayList<SearchHistoryData>();
        // init is still false here, so this first load sends no change notification while the
        // adapter is being built.
        refresh();
    }

    /**
     * Enabling builds a fresh id list sized to the rows already loaded, so it must run after the
     * list is filled, and any earlier ids are dropped. For example, 3 rows give [-1, -1, -1].
     * Disabling discards the ids.
     */
    public void eableAddAttention(boolean enable) {
        this.addAttentionEnabled = enable;
        if (enable) {
            mAddedAttentionIds = new ArrayList<Integer>(list.size());
            for (int i = 0; i < list.size(); i++) {
                mAddedAttentionIds.add(-1);
            }
        } else {
            mAddedAttentionIds = null;
        }
    }

    /**
     * Out-of-range or empty cases are ignored. The row's id slot goes with it, so the ids after it
     * still line up with their rows.
     */
    public void remove(int index) {
        if (this.list == null || this.list.isEmpty() || this.list.size() <= index
                || index < 0) {
            return;
        }
        this.list.remove(index);
        if (mAddedAttentionIds != null) {
            mAddedAttentionIds.remove(index);
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces the rows with SearchHistoryDBManager.getAll(); a null result leaves the list empty.
     * mAddedAttentionIds is not resized here.
     */
    public void refresh() {
        if (!this.list.isEmpty()) {
            this.list.clear();
        }

        List<SearchHistoryData> history = SearchHistoryDBManager.getInstance()
                .getAll();
        if (null != history) {
            this.list.addAll(history);
        }

        if (!init) {
            init = true;
        } else {
            notifyDataSetChanged();
        }

    }

    @Override
    public int getCount() {
        return null != this.list ? this.list.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return null != this.list ? this.list.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    protected String city;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        View row = convertView;
        // Whether the follow button is shown and wired is decided only when a row is first
        // inflated; a recycled row keeps the setup it was created with.
        if (null == row) {
            row = this.inflater.inflate(R.layout.search_history_item_view,
                    null);
            holder = new ViewHolder();
            holder.description = (TextView) row
                    .findViewById(R.id.search_history_description);
            holder.icon = (ImageView) row
                    .findViewById(R.id.search_history_left_icon);
            holder.addAttention = row.findViewById(R.id.search_history_add_attention);
            holder.filter = (TextView) row.findViewById(R.id.filter);
            if (this.addAttentionEnabled) {
                // In follow mode only, the description is capped at 200dp, converted to pixels by
                // UIUtils.dip2Px.
                holder.description.setMaxWidth((int) UIUtils.dip2Px(context, 200));
                holder.addAttention.setVisibility(View.VISIBLE);
                // There is one listener per inflated row. It takes its row from the tag, not from
                // a captured position, because the row can later be rebound to another position.
                holder.addAttention.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        boolean add = false;
                        // tag is "<position>;<string resource id>"
                        String[] tagParts = v.getTag().toString().split(";");
                        int itemPosition = Integer.valueOf(tagParts[0]);
                        // A suffix equal to R.string.follow turns the click into a follow, and the
                        // tag gets the other fixed suffix. Any other suffix turns the click into
                        // an unfollow.
                        if (String.valueOf(R.string.follow).equals(tagParts[1])) {
                            v.setTag(String.valueOf(tagParts[0] + ";2131361878"));
                            add = true;
                        } else {
                            v.setTag(String.valueOf(tagParts[0] + ";2131361877"));
                        }
                        // The selected state shows the new follow state before handleAddAttention
                        // does the database work.
                        v.setSelected(add);
                        handleAddAttention(itemPosition, add);
                    }

                });
            } else {
                row.setBackgroundResource(R.drawable.search_history_button);
                holder.addAttention.setVisibility(View.GONE);
            }
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        SearchHistoryData data = (SearchHistoryData) getItem(position);
        if (null != data) {
            holder.description.setText(data.getDisplayAddress());
            holder.filter.setText(data.getFilterString(context, data.getType()));
            // getType() has to stay within 0 to 4, the index range of iconIdArray.
            holder.icon.setImageDrawable(context.getResources().getDrawable(
                    iconIdArray[data.getType()]));
            if (addAttentionEnabled) {
                // The tag's suffix follows isFocus, as the selection does, so the first click
                // after a rebind reverses the shown state.
                holder.addAttention.setTag(String.valueOf(position + (data.isFocus() ? ";2131361878" : ";2131361877")));
                holder.addAttention.setSelected(data.isFocus());
            }
        } else {
            row = null;
        }

        return row;

    }

    /**
     * Applies one follow toggle. It sets the row's focus flag, then either creates a follow entry
     * matching the search type and records its id, or deletes the record whose id was kept for
     * this row. Both branches use mAddedAttentionIds, so follow mode must be on.
     */
    private void handleAddAttention(int itemIndex, boolean add) {
        SearchHistoryData data = (SearchHistoryData) getItem(itemIndex);
        if (data != null) {
            data.setFocus(add);
            list.set(itemIndex, data);
            if (add) {
                // EABLE_TIP is cleared for the FollowEntry call and set again once the new id has
                // been taken.
                FollowEntry.EABLE_TIP = false;
                switch (data.getType()) {
                case 0:
                case 4:
                    // Types 0 and 4 follow a point. Latitude and longitude are stored as integers
                    // scaled by 100000, so a stored 3990000 becomes 39.9.
                    FollowEntry.addNearByFollowWithoutDialog(
                            this.context, data.getAddress(), new MapPoint(data
                                    .getLatitude() * 1.0 / 100000.0, data
                                    .getLongitude() * 1.0 / 100000.0), data.getFilter(context));
                    break;
                case 1:
                    RouteSearchBean bean = new RouteSearchBean();
                    // getCity() holds ;-separated parts, and only the first is used as the city.
                    bean.setCity(data.getCity().split(";")[0]);
                    bean.setLantitude(data.getLatitude() * 1.0
                            / 100000.0);
                    bean.setLongitude(data.getLongitude() * 1.0
                            / 100000.0);
                    // A route address packs four ;-separated parts: the work place, then time,
                    // speed and transport type as integers. For example, "place;30;5;1" gives time
                    // 30, speed 5 and type 1.
                    String[] routeParts = data.getAddress().split(";");
                    bean.setWorkPlace(routeParts[0]);
                    bean.setTime(Integer.valueOf(routeParts[1]));
                    bean.setSpeed(Integer.valueOf(routeParts[2]));
                    bean.setTransportType(Integer.valueOf(routeParts[3]));
                    FollowEntry.addRouteSearchFollowWithoutDialog(this.context,
                            bean, data.getFilter(context));
                    break;
                case 2:
                    // Area and subway addresses carry two ;-separated parts, which are passed to
                    // FollowEntry in order.
                    String[] areaParts = data.getAddress().split(";");
                    FollowEntry.addAreaFollowWithoutDialog(this.context, areaParts[0],
                            areaParts[1], data.getFilter(context));
                    break;
                case 3:
                    String[] subwayParts = data.getAddress().split(";");
                    FollowEntry.addSubwayFollowWithoutDialog(this.context, subwayParts[0],
                            subwayParts[1], data.getFilter(context));
                    break;
                default:
                    break;
                }
                // The id comes from the static FollowEntryDBManager.INSERT_ID that the add left
                // behind. Resetting it to -1 means a later add that sets no id is not given this
                // one.
                int id = (int) FollowEntryDBManager.INSERT_ID;
                if (id >= 0) {
                    mAddedAttentionIds.set(itemIndex, id);
                    FollowEntryDBManager.INSERT_ID = -1;
                }
                FollowEntry.EABLE_TIP = true;
            } else {
                // Only a stored id of 0 or more is deleted. The slot then goes back to -1 either
                // way, so a repeated unfollow deletes nothing.
                int id = mAddedAttentionIds.get(itemIndex);
                if (id >= 0) {
                    FollowEntryDBManager.getInstance().deleteById(id);
                }
                mAddedAttentionIds.set(itemIndex, -1);
            }
        }
    }

}
