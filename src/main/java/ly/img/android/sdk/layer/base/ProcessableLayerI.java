package ly.img.android.sdk.layer.base;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.annotation.NonNull;

import ly.img.android.sdk.models.chunk.Transformation;

/**
 * A layer that a caller draws into the result image, slice by slice.
 */
public interface ProcessableLayerI {
    /**
     * Sets the image rect that the layer is placed in.
     */
    void setImageRect(@NonNull Rect rect);

    /**
     * @return the region of the result that the layer draws into
     */
    Rect getResultRect(Rect fullImageRegion, float subSample);

    /**
     * @return whether the layer needs the whole image region
     */
    boolean needFullImageRegion();

    /**
     * Draws the part of the layer in destRegion, given in canvas space, into a canvas that the
     * transformation maps the full image region to.
     */
    void renderResultSlice(Canvas canvas, Rect fullImageRegion, Rect destRegion, Transformation transformation);
}
