/*
 * Builds a de-duplicated, date-grouped view of the saved search history. refresh() walks
 * SearchHistoryDBManager.getAll() in order and parses the date, week and stored filter packed into
 * each entry's city string. It drops repeats and writes the header flag, date text and filter text
 * onto the entries themselves. getView only copies those precomputed values into the row, so
 * changes to the rows need refresh() to produce headers and filter names.
 */
package com.draratia.android.rent.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draratia.android.rent.R;
import com.draratia.android.rent.data.HouseFilter;
import com.draratia.android.rent.data.SearchHistoryData;
import com.draratia.android.rent.db.SearchHistoryDBManager;
import com.draratia.android.rent.tools.CommonTools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SearchHistoryMAdapter extends BaseAdapter {

    private static final int iconIdArray[] = { R.drawable.note_near, R.drawable.note_time, R.drawable.note_area,
            R.drawable.note_train, R.drawable.note_note };
    private Context context;

    /**
     * Created here so every constructor has a list. The list-taking constructor replaces it with
     * the caller's own object, which refresh() would then clear and refill.
     */
    private List<SearchHistoryData> list = new ArrayList<SearchHistoryData>();

    private LayoutInflater inflater;

    class ViewHolder {
        TextView description;
        ImageView icon;
        RelativeLayout titleTime;
        TextView text_time_current;
        TextView text_time_week;
        TextView search_history_filter;
        View addAttention;
    }

    public SearchHistoryMAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        
        refresh();
    }
    /**
     * Leaves the list empty until refresh() is called.
     */
    public SearchHistoryMAdapter(Context context, String city) {
        this.context = context;
        this.city = city;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Uses the caller's list object directly, without running refresh().
     */
    public SearchHistoryMAdapter(Context context, List<SearchHistoryData> list) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.list = list;
    }

    /**
     * After the in-memory removal, refresh() rebuilds the whole list from the database, so the
     * rows shown afterwards follow what SearchHistoryDBManager returns.
     */
    public void remove(int index) {
        if (this.list == null || this.list.isEmpty() || this.list.size() <= index || index < 0) {
            return;
        }
        this.list.remove(index);
        refresh();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public void refresh() {
        this.list.clear();
        List<SearchHistoryData> history = SearchHistoryDBManager.getInstance().getAll();
        if (null != history) {
            List<String> tempList = new ArrayList<String>();
            Iterator<SearchHistoryData> itr = history.iterator();
            String tempTime = "";
            String tempWeek = "";

            // Stops once 31 entries are kept: another pass is allowed while the size is 30 or
            // less.
            while (itr.hasNext() && this.list.size() <= 30) {
                boolean duplicate = false;
                SearchHistoryData item = itr.next();
                // The second ;-part must hold date, week and stored filter, separated by commas.
                // With fewer than two parts, CommonTools.appendKeyWithFilter rebuilds the string
                // before it is split again.
                String[] filters = item.getCity().split(";");
                String title = item.getDisplayAddress();
                if (filters.length < 2)
                    filters = CommonTools.appendKeyWithFilter(context, item.getCity()).split(";");
                String[] dateWeekFilter = filters[1].split(",");
                HouseFilter hfilter = HouseFilter.fromDB(dateWeekFilter[2]);
                String filterName = HouseFilter.getFilterWithSeperato(context, ",", hfilter, item.getType());

                // Two entries are duplicates when display address plus filter text match; the
                // first one met is kept.
                for (int i = 0; i < tempList.size(); i++) {
                    String tempStr = title + filterName;
                    if (tempStr.equals(tempList.get(i))) {
                        duplicate = true;
                        break;
                    }
                }
                if (!duplicate) {
                    tempList.add(title + filterName);
                    // The header shows only when date or week differs from the previously kept
                    // entry. For example, dates A, A, B give show true, false, true.
                    if (dateWeekFilter[0].equals(tempTime) && dateWeekFilter[1].equals(tempWeek)) {
                        item.setShow(false);
                    } else {
                        item.setShow(true);
                    }
                    // The raw date and week are remembered before the today prefix is added below,
                    // so the next comparison is not thrown off by that prefix.
                    tempTime = dateWeekFilter[0];
                    tempWeek = dateWeekFilter[1];

                    // Entries for the current date and weekday get the sreachhis_today string in
                    // front of the week text.
                    if (dateWeekFilter[0].equals(CommonTools.getDateWithYMD()) && dateWeekFilter[1].equals(CommonTools.getWeekOfDate())) {
                        dateWeekFilter[1] = context.getString(R.string.sreachhis_today) + dateWeekFilter[1];
                    }
                    item.setTempTime(dateWeekFilter[0]);
                    item.setTempWeek(dateWeekFilter[1]);

                    item.setFilterName(filterName);
                    this.list.add(item);
                }
            }
        }
        notifyDataSetChanged();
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
        if (null == row) {
            row = this.inflater.inflate(R.layout.search_historym_item_view, null);
            holder = new ViewHolder();
            holder.description = (TextView) row.findViewById(R.id.search_history_description);
            holder.titleTime = (RelativeLayout) row.findViewById(R.id.text_title_time);
            holder.text_time_current = (TextView) row.findViewById(R.id.text_time);
            holder.text_time_week = (TextView) row.findViewById(R.id.text_week);
            holder.search_history_filter = (TextView) row.findViewById(R.id.search_history_filter);
            holder.icon = (ImageView) row.findViewById(R.id.search_history_left_icon);
            row.setBackgroundResource(R.drawable.search_history_button);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        SearchHistoryData data = (SearchHistoryData) getItem(position);
        if (null != data) {
            holder.description.setText(data.getDisplayAddress());
            holder.icon.setImageDrawable(context.getResources().getDrawable(iconIdArray[data.getType()]));

            holder.text_time_current.setText(data.getTempTime());
            holder.text_time_week.setText(data.getTempWeek());
            // GONE removes the header's space for entries that continue the same date group.
            if (data.isShow()) {
                holder.titleTime.setVisibility(View.VISIBLE);
            } else {
                holder.titleTime.setVisibility(View.GONE);
            }
            holder.search_history_filter.setText(data.getFilterName());
        } else {
            row = null;
        }

        return row;

    }
}
