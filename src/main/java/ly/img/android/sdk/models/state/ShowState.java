package ly.img.android.sdk.models.state;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;

import ly.img.android.sdk.models.chunk.MultiRect;
import ly.img.android.sdk.models.chunk.Transformation;
import ly.img.android.sdk.models.state.manager.StateHandler;

/**
 * What the editor shows: the image rect, which the caller sets, in a view of the size the layers
 * report. The transformation from image to view fits the image whole and centred in the view, and
 * mirrors it while {@link TransformSettings} says the image is flipped.
 */
public class ShowState {
    private final StateHandler stateHandler;
    private final Transformation transformation = new Transformation();
    private final Rect imageRect = new Rect();
    private int viewWidth;
    private int viewHeight;

    public ShowState(StateHandler stateHandler) {
        this.stateHandler = stateHandler;
    }

    /**
     * @return the image to view transformation, kept up to date
     */
    @NonNull
    public Transformation getTransformation() {
        return transformation;
    }

    /**
     * @return the shown image rect, in image space, kept up to date
     */
    @NonNull
    public Rect getImageRect() {
        return imageRect;
    }

    public void setImageRect(@NonNull Rect rect) {
        imageRect.set(rect);
        updateTransformation();
    }

    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        updateTransformation();
    }

    void updateTransformation() {
        transformation.setRectToRect(new RectF(imageRect), new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
        if (stateHandler.getStateModel(TransformSettings.class).isHorizontalFlipped()) {
            transformation.postScale(-1f, 1f, viewWidth / 2f, viewHeight / 2f);
        }
    }

    /**
     * Sets the given rect to the image mapped through the transformation and cut to the view.
     *
     * @return the given rect
     */
    @NonNull
    public MultiRect getVisibleImageRegion(@NonNull Transformation transformation, @NonNull MultiRect region) {
        region.set(imageRect);
        transformation.mapRect(region);
        if (!region.intersect(0, 0, viewWidth, viewHeight)) {
            region.setEmpty();
        }
        return region;
    }
}
