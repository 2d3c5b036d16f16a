package utils;

import android.graphics.Bitmap;

/**
 * Frees the memory of bitmaps that are no longer shown.
 */
public class MemInfo {

    public static void bitmapRecycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
