/*
 * showAlert builds a Dialog with the sheet theme and inflates the menu layout. It fills the list
 * through AlertAdapter, then stretches the window to full width at the bottom, shows it and
 * returns it. AlertAdapter lists the items first and one cancel row last. A click on any row
 * dismisses the dialog, and only item rows reach the callback.
 */
package com.draratia.android.rent.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.draratia.android.rent.R;

/**
 * A menu sheet at the bottom of the screen: one row per item and a cancel row under them.
 */
public class MMAlert {

	public interface OnAlertSelectId {
		/** whichButton is the 0-based index of the chosen item; cancel calls nothing. */
		void onClick(int whichButton);
	}

	private MMAlert() {
	}

	public static Dialog showAlert(final Context context, final String[] items, String title,
			final OnAlertSelectId alertDo) {
		final Dialog dlg = new Dialog(context, R.style.MMTheme_DataSheet);
		View layout = LayoutInflater.from(context).inflate(R.layout.alert_dialog_menu_layout, null);

		TextView titleView = (TextView) layout.findViewById(R.id.title);
		// The title row is made visible only for a non-empty title.
		if (title != null && title.length() > 0) {
			titleView.setText(title);
			titleView.setVisibility(View.VISIBLE);
		}

		ListView list = (ListView) layout.findViewById(R.id.content_list);
		list.setAdapter(new AlertAdapter(context, items));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dlg.dismiss();
				// Position items.length is the cancel row, so it only dismisses. A null alertDo
				// also only dismisses.
				if (position < items.length && alertDo != null) {
					alertDo.onClick(position);
				}
			}
		});

		// Touching outside the sheet closes it with no callback, just like cancel.
		dlg.setCanceledOnTouchOutside(true);
		dlg.setContentView(layout);
		Window window = dlg.getWindow();
		// Full width with height wrapping the list, so the sheet covers only the bottom of the
		// screen.
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.BOTTOM);
		dlg.show();
		return dlg;
	}

	/** The items, then one cancel row. */
	private static class AlertAdapter extends BaseAdapter {
		private static final int TYPE_ITEM = 0;
		private static final int TYPE_CANCEL = 1;

		private String[] items;
		private String cancel;
		private LayoutInflater inflater;

		AlertAdapter(Context context, String[] items) {
			this.items = items;
			this.cancel = context.getString(R.string.cancel);
			this.inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// The extra row is cancel, so an empty items array still shows a cancel row.
			return items.length + 1;
		}

		public Object getItem(int position) {
			return position < items.length ? items[position] : cancel;
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// There are two view types so that recycled rows keep their layout. ListView passes a
			// convertView only of the same type, so an item layout is never reused for the cancel
			// row.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return position < items.length ? TYPE_ITEM : TYPE_CANCEL;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated only when none is recycled. The text is reset every time, because
			// a reused row still holds its old label.
			if (convertView == null) {
				convertView = inflater.inflate(getItemViewType(position) == TYPE_ITEM
						? R.layout.alert_dialog_menu_list_layout
						: R.layout.alert_dialog_menu_list_layout_cancel, parent, false);
			}
			((TextView) convertView.findViewById(R.id.popup_text)).setText((String) getItem(position));
			return convertView;
		}
	}
}
