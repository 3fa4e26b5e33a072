package com.draratia.android.rent.view;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.draratia.android.rent.Rent;
import com.draratia.android.rent.image.ImageDownload;

/**
 * Bitmap helpers of the image loaders.
 */
public class ImageUtils {

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
		return ImageDownload.getRoundedCornerBitmap(bitmap, roundPx);
	}

	/** A drawable of the bitmap at the app's display density. */
	public static Drawable bitmap2Drawable(Bitmap bitmap) {
		// Passing the resources makes the drawable use the screen density instead of the bitmap's
		// default one.
		return new BitmapDrawable(Rent.getAppContext().getResources(), bitmap);
	}
}
