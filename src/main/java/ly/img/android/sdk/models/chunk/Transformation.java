package ly.img.android.sdk.models.chunk;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.support.annotation.NonNull;

/**
 * A {@link Matrix} of moves, turns, uniform scales and mirroring.
 */
public class Transformation extends Matrix {

    public Transformation() {
        super();
    }

    public Transformation(Matrix matrix) {
        super(matrix);
    }

    @NonNull
    public Transformation getInverted() {
        Transformation inverted = new Transformation();
        invert(inverted);
        return inverted;
    }

    public float getScale() {
        return mapRadius(1f);
    }

    /**
     * @return the turn in degrees once a mirroring is taken out
     */
    public float getRotationPostFlip() {
        float[] values = new float[9];
        getValues(values);
        float flip = values[MSCALE_X] * values[MSCALE_Y] - values[MSKEW_X] * values[MSKEW_Y] < 0 ? -1 : 1;
        return (float) Math.toDegrees(Math.atan2(flip * values[MSKEW_Y], flip * values[MSCALE_X]));
    }

    /**
     * Maps the rect and sets it to the largest upright rect of its mapped aspect ratio (keepAspect)
     * that lies inside the mapped shape, about the same centre; without keepAspect, to the mapped bounds.
     */
    public void mapRectInside(@NonNull RectF rect, boolean keepAspect) {
        float[] center = {rect.centerX(), rect.centerY()};
        mapPoints(center);
        float width = mapRadius(rect.width());
        float height = mapRadius(rect.height());
        mapRect(rect);
        if (keepAspect) {
            double angle = Math.toRadians(getRotationPostFlip());
            float cos = (float) Math.abs(Math.cos(angle));
            float sin = (float) Math.abs(Math.sin(angle));
            float scale = Math.min(width / (width * cos + height * sin), height / (width * sin + height * cos));
            rect.set(center[0] - width * scale / 2f, center[1] - height * scale / 2f,
                    center[0] + width * scale / 2f, center[1] + height * scale / 2f);
        }
    }
}
