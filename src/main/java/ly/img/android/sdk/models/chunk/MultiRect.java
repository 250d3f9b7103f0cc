package ly.img.android.sdk.models.chunk;

import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Size;

import java.util.ArrayDeque;

import ly.img.android.sdk.models.constant.RectEdge;

/**
 * A {@link RectF} from a pool that any thread may use: obtain one, and recycle it when done.
 */
public class MultiRect extends RectF {
    private static final ArrayDeque<MultiRect> pool = new ArrayDeque<>();
    private boolean permanent = false;

    protected MultiRect() {
    }

    @NonNull
    public static MultiRect obtain() {
        synchronized (pool) {
            MultiRect rect = pool.poll();
            if (rect == null) {
                return new MultiRect();
            }
            rect.setEmpty();
            return rect;
        }
    }

    @NonNull
    public static MultiRect obtain(@NonNull Rect rect) {
        MultiRect multiRect = obtain();
        multiRect.set(rect);
        return multiRect;
    }

    @NonNull
    public static MultiRect obtain(@NonNull RectF rect) {
        MultiRect multiRect = obtain();
        multiRect.set(rect);
        return multiRect;
    }

    /**
     * @return a rect that is never pooled
     */
    @NonNull
    public static MultiRect permanent() {
        MultiRect rect = new MultiRect();
        rect.permanent = true;
        return rect;
    }

    public void recycle() {
        if (!permanent) {
            synchronized (pool) {
                pool.add(this);
            }
        }
    }

    /**
     * Sets the given rect to one of the ratio width : height, fitted whole (fitInside) or filling
     * (not fitInside) a fitWidth x fitHeight area and centred in it.
     */
    public static void generateCenteredRect(@NonNull RectF rect, float width, float height, float fitWidth, float fitHeight, boolean fitInside) {
        float scale = fitInside
                ? Math.min(fitWidth / width, fitHeight / height)
                : Math.max(fitWidth / width, fitHeight / height);
        float left = (fitWidth - width * scale) / 2f;
        float top = (fitHeight - height * scale) / 2f;
        rect.set(left, top, left + width * scale, top + height * scale);
    }

    public float getLeft() {
        return left;
    }

    public float getTop() {
        return top;
    }

    public float getRight() {
        return right;
    }

    public float getBottom() {
        return bottom;
    }

    /**
     * Grows every side by the margin.
     */
    public void addMargin(float margin) {
        inset(-margin, -margin);
    }

    /**
     * Scales width and height about the centre.
     */
    public void scaleSize(float scale) {
        float halfWidth = width() * scale / 2f;
        float halfHeight = height() * scale / 2f;
        float centerX = centerX();
        float centerY = centerY();
        set(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight);
    }

    /**
     * Keeps width and height at least minSize, about the centre.
     */
    public void setMinSize(float minSize) {
        if (width() < minSize) {
            inset((width() - minSize) / 2f, 0);
        }
        if (height() < minSize) {
            inset(0, (height() - minSize) / 2f);
        }
    }

    /**
     * @return the position of a corner or of the middle of a side
     */
    @NonNull
    @Size(2)
    public float[] getEdgePos(@NonNull RectEdge edge) {
        switch (edge) {
            case TOP_LEFT:
                return new float[]{left, top};
            case TOP_RIGHT:
                return new float[]{right, top};
            case BOTTOM_RIGHT:
                return new float[]{right, bottom};
            case BOTTOM_LEFT:
                return new float[]{left, bottom};
            case LEFT:
                return new float[]{left, centerY()};
            default:
                return new float[]{right, centerY()};
        }
    }

    /**
     * @return a rounded copy from {@link RectRecycler}; recycle it there
     */
    @NonNull
    public Rect getRounded() {
        Rect rect = RectRecycler.obtain();
        round(rect);
        return rect;
    }
}
