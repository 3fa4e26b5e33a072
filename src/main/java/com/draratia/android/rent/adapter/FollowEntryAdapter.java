/*
 * Lists saved follow entries, each row showing its alias, a summary of its filter, and edit and
 * delete buttons. The list given to the constructor is held by reference and changed in place by
 * edits and deletes, which also update FollowEntryDBManager, so the caller's list stays in step
 * with the database. Editing opens a CustomDialog to rename the alias, and deleting asks for
 * confirmation first. refresh redraws only when RentData reports a focus change time different
 * from the last one seen.
 */
package com.draratia.android.rent.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.draratia.android.common.util.StringUtils;
import com.draratia.android.rent.R;
import com.draratia.android.rent.RentData;
import com.draratia.android.rent.data.FollowEntry;
import com.draratia.android.rent.data.HouseFilter;
import com.draratia.android.rent.db.FollowEntryDBManager;
import com.draratia.android.rent.tools.CommonTools;
import com.draratia.android.rent.view.CustomDialog;

import java.util.List;

public class FollowEntryAdapter extends BaseAdapter {
    /**
     * Last focus change time seen by refresh; starting at 0 makes the first refresh with any
     * nonzero time redraw.
     */
    private long mSyncTime = 0;

    class ViewHolder {
        TextView title;
        TextView filter;
        Button edit;
        Button delete;
    }

    private List<FollowEntry> mEntries;
    private LayoutInflater mInflater;
    private Context mContext;

    public FollowEntryAdapter(Context context, List<FollowEntry> entries) {
        mInflater = LayoutInflater.from(context);
        mEntries = entries;
        mContext = context;

    }

    @Override
    public int getCount() {
        return mEntries.size();
    }

    @Override
    public Object getItem(int position) {
        // A position past the end falls back to the first entry, and to null only when the list is
        // empty.
        return position < mEntries.size() ? mEntries.get(position) : (mEntries.size() > 0 ? mEntries
                .get(0) : null);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.follow_entry_item, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.filter = (TextView) convertView.findViewById(R.id.filter);
            holder.edit = (Button) convertView.findViewById(R.id.edit);
            holder.delete = (Button) convertView.findViewById(R.id.delete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Listeners are set on every bind because each captures the final position, which changes
        // when the view is recycled.
        holder.edit.setTag(position);
        holder.edit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The entry comes from the captured position and the dialog's position from the
                // button tag; both are set in the same bind, so they match.
                FollowEntry entry = mEntries.get(position);
                int tagPosition = Integer.parseInt(v.getTag().toString());
                createDialog(mContext, entry, tagPosition);
                // The dialog does not block, so this redraw runs before the user confirms; the
                // confirm handler redraws again after saving.
                notifyDataSetChanged();
            }
        });

        holder.delete.setTag(position);
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDeleteAction(position);
            }
        });

        FollowEntry entry = mEntries.get(position);
        // A missing alias is filled with the entry name on the shared entry object itself, so
        // later reads of mAlias also see it.
        if(StringUtils.isEmpty(entry.mAlias)){
            entry.mAlias = entry.mEntryName;
        }
        // update view's UI
        holder.title.setText(entry.mAlias);
        holder.filter.setText(HouseFilter.getFocusFilterWithSeperato(mContext, ",",
                entry.mFilter, entry.mType));
        return convertView;
    }

    public void refresh() {
        long changeTime = RentData.getFocusChangeTime();
        if (changeTime != mSyncTime) {
            mSyncTime = changeTime;
            notifyDataSetChanged();
        }
    }

    public int getId(int i) {
        // Returns -1 for an index past the end or for a null list.
        return (mEntries != null && mEntries.size() > i) ? mEntries.get(i).mId : -1;
    }

    private void handleDeleteAction(final int index) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.tip).setMessage(R.string.delete_the_entry)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The entry leaves the list before its row is deleted from the database by
                        // id; the index is the one captured when the row was bound.
                        final FollowEntry entry = mEntries.remove(index);
                        final FollowEntryDBManager entryDBM = FollowEntryDBManager.getInstance();
                        entryDBM.deleteById(entry.mId);
                        notifyDataSetChanged();
                    }
                });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    private void createDialog(final Context context, FollowEntry entry, final int position) {
        final CustomDialog.Builder customBuilder = new CustomDialog.Builder(context);
        customBuilder
                .setTitle(context.getString(R.string.add_focus_dialog_tip))
                .setAddress(entry.mAlias)
                .setMessage(
                        HouseFilter.getFocusFilterWithSeperato(context, ",", entry.mFilter,
                                entry.mType))
                .setNegativeButton(context.getString(R.string.cancel),
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(context.getString(R.string.confirm),
                        new android.content.DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // An empty name is refused, as in FollowEntry.showDialog.
                                if (StringUtils.isEmpty(customBuilder.getAddress())) {
                                    CommonTools.showToast(context, R.string.add_focus_null);
                                    return;
                                }
                                // Removing and re-inserting at the same position keeps the list
                                // order after the database update.
                                FollowEntry edited= mEntries.remove(position);
                                edited.mAlias = customBuilder.getAddress();
                                FollowEntryDBManager.getInstance().update(edited);
                                mEntries.add(position, edited);
                                notifyDataSetChanged();
                                dialog.dismiss();
                            }
                        });

        Dialog dialog = customBuilder.create();
        dialog.show();
    }
}
