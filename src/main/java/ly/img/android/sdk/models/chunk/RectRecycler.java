/*
 * Keeps a shared pool of Rect objects: obtain polls one or makes a new one, and recycle adds it
 * back.
 */
package ly.img.android.sdk.models.chunk;

import android.graphics.Rect;
import android.support.annotation.NonNull;

import java.util.ArrayDeque;

/**
 * A pool of {@link Rect}s, usable from any thread.
 */
public class RectRecycler {
    private static final ArrayDeque<Rect> pool = new ArrayDeque<>();

    @NonNull
    public static Rect obtain() {
        synchronized (pool) {
            Rect rect = pool.poll();
            // A pooled rect is not cleared, so it keeps its last values.
            return rect != null ? rect : new Rect();
        }
    }

    public static void recycle(@NonNull Rect rect) {
        synchronized (pool) {
            pool.add(rect);
        }
    }
}
