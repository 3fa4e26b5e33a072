/*
 * Builds the dialog in two phases. The Builder's chained setters store texts and listeners.
 * create() then inflates R.layout.dialog, fills or hides each view, wires the buttons and makes
 * the layout the content of a new CustomDialog themed R.style.Dialog. The dialog is returned
 * unshown. Setters called after create() do not change a dialog already built.
 */
package com.draratia.android.rent.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.draratia.android.rent.R;

/**
 * Confirm dialog with a title, an editable alias (address) and a message. The buttons do not close
 * the dialog themselves: their listeners decide (a negative button without a listener just closes).
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String address;
		private String message;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;
		/**
		 * Stays null until create() runs, and getAddress falls back to the stored text while it is
		 * null. Each create() call replaces it with the newest dialog's field.
		 */
		private EditText addressView;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setAddress(String address) {
			this.address = address;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = text;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = text;
			this.negativeButtonClickListener = listener;
			return this;
		}

		/** The alias as the user has edited it (the text given to setAddress before create()). */
		public String getAddress() {
			if (addressView == null) {
				return address;
			}
			// Trims the edited text, so "  Home " gives "Home".
			return addressView.getText().toString().trim();
		}

		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(context, R.style.Dialog);
			View layout = LayoutInflater.from(context).inflate(R.layout.dialog, null);

			TextView titleView = (TextView) layout.findViewById(R.id.title);
			// A null title hides the title row, so no blank space is left above the alias.
			if (title != null) {
				titleView.setText(title);
			} else {
				titleView.setVisibility(View.GONE);
			}

			addressView = (EditText) layout.findViewById(R.id.address);
			// With a null address the field keeps whatever the layout gives it and still shows.
			if (address != null) {
				addressView.setText(address);
				// Puts the cursor after the last character so typing appends to the alias. An
				// empty address gives position 0.
				addressView.setSelection(address.length());
			}

			TextView messageView = (TextView) layout.findViewById(R.id.message);
			if (message != null) {
				messageView.setText(message);
			} else {
				messageView.setVisibility(View.GONE);
			}

			Button positive = (Button) layout.findViewById(R.id.positiveButton);
			// A null button text hides the button, so a listener set together with it is never
			// called.
			if (positiveButtonText != null) {
				positive.setText(positiveButtonText);
				positive.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// With no positive listener a click does nothing and the dialog stays
						// open.
						if (positiveButtonClickListener != null) {
							// The listener receives the dialog itself, so it can read getAddress()
							// and then dismiss it.
							positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
						}
					}
				});
			} else {
				positive.setVisibility(View.GONE);
			}

			Button negative = (Button) layout.findViewById(R.id.negativeButton);
			if (negativeButtonText != null) {
				negative.setText(negativeButtonText);
				negative.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (negativeButtonClickListener != null) {
							negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
						} else {
							dialog.dismiss();
						}
					}
				});
			} else {
				negative.setVisibility(View.GONE);
			}

			// This runs after every view is configured. The caller still has to call show().
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
