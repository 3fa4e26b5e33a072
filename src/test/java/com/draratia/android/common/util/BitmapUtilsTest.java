/*
 * Checks that bitmap decoding scales a 400x300 PNG into given bounds while keeping its aspect,
 * returns it full size when both bounds are zero, and returns null for bytes that are not an
 * image.
 */
package com.draratia.android.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapUtilsTest {

    @Test
    public void decodeBitmapFitsTheBoundsKeepingAspectAndZeroMeansUnbounded() {
        Bitmap src = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        src.compress(Bitmap.CompressFormat.PNG, 100, out);
        byte[] png = out.toByteArray();

        Bitmap thumb = BitmapUtils.decodeBitmap(png, 60, 50);
        assertEquals(60, thumb.getWidth());
        // Fitting 400x300 into 60x50: scale 60/400 = 0.15 gives 60x45, while 50/300 would give
        // 67x50 and overflow the width, so the smaller scale is used.
        assertEquals(45, thumb.getHeight());
        Bitmap full = BitmapUtils.decodeBitmap(png, 0, 0);
        assertEquals(400, full.getWidth());
        assertEquals(300, full.getHeight());
        assertNull(BitmapUtils.decodeBitmap(new byte[] {1, 2, 3}, 60, 50));
    }
}
