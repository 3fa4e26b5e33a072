package com.draratia.android.rent.tools;

import android.content.Context;
import android.widget.Toast;

import com.draratia.android.rent.R;
import com.draratia.android.rent.Rent;
import com.draratia.android.rent.RentData;
import com.draratia.android.rent.data.HouseFilter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Toasts and the formatting helpers of the lists, the route time slider and the search history.
 */
public class CommonTools {

	public static void showToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Toasts have two lengths only: more than 2000 ms gives the long one.
	 */
	public static void showToast(Context context, String text, int durationMs) {
		Toast.makeText(context, text, durationMs > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context context, int resId, int gravity) {
		Toast toast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
		toast.setGravity(gravity, 0, 0);
		toast.show();
	}

	/**
	 * One decimal with a "." whatever the locale, e.g. 2.5 (km) or 39.9 (degrees).
	 */
	public static String formatDouble(double value) {
		// Locale.US symbols keep "." as the separator on any device locale. DecimalFormat rounds
		// half-even by default, so 0.25 gives "0.2" and 0.35 gives "0.4".
		return new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US)).format(value);
	}

	/**
	 * The city column of a search-history row: city + ";" + "date,week,filter", the date and week
	 * of today and the current house filter in HouseFilter.toDB form.
	 */
	public static String appendKeyWithFilter(Context context, String city) {
		// After the single ";" come date, week and filter, comma-separated and in this order.
		return city + ";" + getDateWithYMD() + "," + getWeekOfDate() + ","
				+ HouseFilter.toDB(RentData.getHouseFilter(context));
	}

	/** Today as yyyy-MM-dd. */
	public static String getDateWithYMD() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
	}

	/** Today's day of the week, e.g. 星期一. */
	public static String getWeekOfDate() {
		// Locale.CHINA gives the Chinese weekday name whatever the device locale.
		return new SimpleDateFormat("EEEE", Locale.CHINA).format(new Date());
	}

	/**
	 * Whether a route time is the slider's "whatever" value. Past 90 the slider keeps its raw
	 * progress (91..100) as the time, while its minute values past 60 are 60 plus multiples of 4,
	 * so the raw values that are not such a multiple mean "whatever".
	 */
	private static boolean isWhatever(int minutes) {
		// For example, 91 gives 31 % 4 = 3, which is "whatever". 92, 96 and 100 are real times of
		// 92, 96 and 100 minutes.
		return minutes > 90 && minutes <= 100 && (minutes - 60) % 4 != 0;
	}

	/**
	 * Route time label: R.string.whatever for the slider's "whatever" value, otherwise hours and
	 * minutes from R.string.hour and R.string.minute (e.g. 50 minutes, 1 hour, 1 hour 8 minutes).
	 */
	public static String formatTime(int minutes) {
		Context context = Rent.getAppContext();
		if (isWhatever(minutes)) {
			return context.getString(R.string.whatever);
		}
		if (minutes < 60) {
			return String.format(context.getString(R.string.minute), minutes);
		}
		// For example, 68 gives 1 hour plus 8 minutes. Whole hours such as 120 skip the minute
		// part.
		String text = String.format(context.getString(R.string.hour), minutes / 60);
		if (minutes % 60 > 0) {
			text += String.format(context.getString(R.string.minute), minutes % 60);
		}
		return text;
	}

	/**
	 * Slider progress for a route time, the inverse of the slider's mapping: up to 60 the progress
	 * is the minutes, 61..90 are 4-minute steps up to 3 hours, and the "whatever" value is its own
	 * raw progress. Longer times give 90.
	 */
	public static int timeToSeekbarProgress(int minutes) {
		// This check comes first because 91..100 would otherwise map to 67..70.
		if (isWhatever(minutes)) {
			return minutes;
		}
		if (minutes <= 60) {
			return minutes;
		}
		// 180 is the top step, since 60 + (180 - 60) / 4 = 90.
		if (minutes >= 180) {
			return 90;
		}
		// Integer division rounds down, so 70 gives 62 and 92 gives 68.
		return 60 + (minutes - 60) / 4;
	}

	/** The whole raw resource as UTF-8 text. */
	public static String readRaw(Context context, int id) throws IOException {
		InputStream in = context.getResources().openRawResource(id);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			// The stream is closed in finally, so it is closed even when reading throws.
			in.close();
		}
	}
}
