package ly.img.android.sdk.utils;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

/**
 * Where bitmaps are taken from. Nothing hands bitmaps back to it yet, so each one is new.
 */
public class UnusedBitmapPool {
    private static final UnusedBitmapPool instance = new UnusedBitmapPool();

    @NonNull
    public static UnusedBitmapPool get() {
        return instance;
    }

    @NonNull
    public Bitmap createBitmap(int width, int height, @NonNull Bitmap.Config config) {
        return Bitmap.createBitmap(width, height, config);
    }
}
