package com.draratia.android.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BitmapUtils {

	/**
	 * Decodes an image so that it fits in maxWidth by maxHeight, keeping its aspect ratio; a bound of
	 * 0 or less leaves that side unbounded. Null for null or undecodable data.
	 */
	public static Bitmap decodeBitmap(byte[] data, int maxWidth, int maxHeight) {
		if (data == null) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the size and allocates no pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		int w = opts.outWidth;
		int h = opts.outHeight;
		// Undecodable data leaves the size at 0 or -1.
		if (w <= 0 || h <= 0) {
			return null;
		}
		if (maxWidth <= 0) {
			// MAX_VALUE on an unbounded side means its ratio never limits the sample or the scale.
			maxWidth = Integer.MAX_VALUE;
		}
		if (maxHeight <= 0) {
			maxHeight = Integer.MAX_VALUE;
		}
		// Subsampling by powers of two saves memory while the result stays at least as large as the
		// bounds; the exact fit is scaled afterwards.
		int sample = 1;
		// For example, 4000x3000 into 500x500 gives sample 4 (1000x750), since 8 would give a
		// height of 375, below 500. The scale is then min(0.5, 0.667) = 0.5, giving 500x375.
		while (w / (sample * 2) >= maxWidth && h / (sample * 2) >= maxHeight) {
			sample *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		if (bm == null) {
			return null;
		}
		float scale = Math.min((float) maxWidth / bm.getWidth(), (float) maxHeight / bm.getHeight());
		if (scale < 1f) {
			// At least 1 pixel per side, even for extreme aspect ratios.
			int sw = Math.max(1, (int) (bm.getWidth() * scale));
			int sh = Math.max(1, (int) (bm.getHeight() * scale));
			Bitmap scaled = Bitmap.createScaledBitmap(bm, sw, sh, true);
			// createScaledBitmap may return the same bitmap, so only a replaced one is recycled.
			if (scaled != bm) {
				bm.recycle();
			}
			bm = scaled;
		}
		return bm;
	}

	/**
	 * Decodes an image at its own size; null for null or undecodable data.
	 */
	public static Bitmap decodeOriginBitmap(byte[] data) {
		if (data == null) {
			return null;
		}
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * A cached image file decoded within the bounds, as decodeBitmap does; null when the file is
	 * missing or unreadable (not cached).
	 */
	public static Bitmap getBitmapFromSD(String path, int maxWidth, int maxHeight) {
		byte[] data = readFile(path);
		return data == null ? null : decodeBitmap(data, maxWidth, maxHeight);
	}

	public static Bitmap getBitmapFromSD(String path) {
		// Unlike the bounded overload, this decodes at full size.
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * Writes data to dir/fileName, creating dir as needed; false on any failure.
	 */
	public static boolean saveImageData(byte[] data, String dir, String fileName) {
		if (data == null) {
			return false;
		}
		OutputStream out = openForWrite(dir, fileName);
		if (out == null) {
			return false;
		}
		try {
			out.write(data);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			close(out);
		}
	}

	/**
	 * Writes the bitmap as PNG (keeping transparent corners) to dir/fileName; false on any failure.
	 */
	public static boolean saveBitmapToSD(Bitmap bm, String dir, String fileName) {
		if (bm == null) {
			return false;
		}
		OutputStream out = openForWrite(dir, fileName);
		if (out == null) {
			return false;
		}
		try {
			// PNG is lossless, so the quality value is ignored.
			return bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			close(out);
		}
	}

	private static OutputStream openForWrite(String dir, String fileName) {
		try {
			File d = new File(dir);
			// Returns null when the directory is missing and mkdirs cannot create it.
			if (!d.isDirectory() && !d.mkdirs()) {
				return null;
			}
			// An existing file of that name is overwritten.
			return new FileOutputStream(new File(d, fileName));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static byte[] readFile(String path) {
		if (path == null) {
			return null;
		}
		File f = new File(path);
		if (!f.isFile()) {
			return null;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(f);
			byte[] data = new byte[(int) f.length()];
			int off = 0;
			int n;
			while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
				off += n;
			}
			// A short read, from a file that shrank while being read, counts as unreadable.
			return off == data.length ? data : null;
		} catch (IOException e) {
			return null;
		} finally {
			close(in);
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			// Errors from close are ignored.
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
