package ly.img.android.sdk.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Size;
import android.view.MotionEvent;

import java.util.ArrayDeque;

import ly.img.android.sdk.models.chunk.Transformation;

/**
 * A touch in image space, made from an Android {@link MotionEvent} in view space and the image to view
 * transformation. A finger that goes down or up starts a new gesture step, a checkpoint: the
 * differences are measured from the fingers' view positions there. Touches come one gesture at a
 * time, so the last checkpoint is kept for all events.
 */
public class TransformedMotionEvent {
    private static final float[] checkpoint = new float[4];
    private static int checkpointPointerCount = 0;

    private final MotionEvent event;
    private final Transformation inverted;
    private float[] fixedCenterPoint;

    public TransformedMotionEvent(@NonNull MotionEvent event, @NonNull Transformation transformation) {
        this.event = event;
        this.inverted = transformation.getInverted();
        if (isCheckpoint()) {
            int upIndex = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
            checkpointPointerCount = 0;
            for (int i = 0; i < event.getPointerCount() && checkpointPointerCount < 2 && !isRelease(); i++) {
                if (i != upIndex) {
                    checkpoint[checkpointPointerCount * 2] = event.getX(i);
                    checkpoint[checkpointPointerCount * 2 + 1] = event.getY(i);
                    checkpointPointerCount++;
                }
            }
        }
    }

    /**
     * @return the same touch in view space
     */
    @NonNull
    public TransformedMotionEvent getScreenEvent() {
        return new TransformedMotionEvent(event, new Transformation());
    }

    /**
     * @return the position of a pointer in image space
     */
    @NonNull
    @Size(2)
    public float[] getPosition(int index) {
        float[] position = {event.getX(index), event.getY(index)};
        inverted.mapPoints(position);
        return position;
    }

    public boolean isCheckpoint() {
        int action = event.getActionMasked();
        return action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN
                || action == MotionEvent.ACTION_POINTER_UP || isRelease();
    }

    public boolean isRelease() {
        int action = event.getActionMasked();
        return action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
    }

    /**
     * Measures turn and scale of the first finger about this point, in image space, and no move.
     */
    public void setFixedCenterPoint(float x, float y) {
        fixedCenterPoint = new float[]{x, y};
    }

    /**
     * @return the change since the last checkpoint, in image space
     */
    @NonNull
    public TransformDiff getTransformDifference() {
        TransformDiff diff = TransformDiff.obtain();
        float[] start = checkpoint.clone();
        inverted.mapPoints(start);
        float[] now = getPosition(0);
        if (fixedCenterPoint != null) {
            diff.set(0, 0, start[0] - fixedCenterPoint[0], start[1] - fixedCenterPoint[1],
                    now[0] - fixedCenterPoint[0], now[1] - fixedCenterPoint[1]);
        } else if (checkpointPointerCount > 1 && event.getPointerCount() > 1) {
            float[] second = getPosition(1);
            diff.set((now[0] + second[0] - start[0] - start[2]) / 2f, (now[1] + second[1] - start[1] - start[3]) / 2f,
                    start[2] - start[0], start[3] - start[1], second[0] - now[0], second[1] - now[1]);
        } else {
            diff.set(now[0] - start[0], now[1] - start[1], 1, 0, 1, 0);
        }
        return diff;
    }

    public static class TransformDiff {
        private static final ArrayDeque<TransformDiff> pool = new ArrayDeque<>();
        public float xDiff;
        public float yDiff;
        /**
         * In degrees.
         */
        public float angleDiff;
        public float scale;

        static TransformDiff obtain() {
            synchronized (pool) {
                TransformDiff diff = pool.poll();
                return diff != null ? diff : new TransformDiff();
            }
        }

        /**
         * Sets the move, and the turn and scale from a start vector to an end vector.
         */
        void set(float xDiff, float yDiff, float startX, float startY, float endX, float endY) {
            this.xDiff = xDiff;
            this.yDiff = yDiff;
            angleDiff = (float) Math.toDegrees(Math.atan2(endY, endX) - Math.atan2(startY, startX));
            scale = (float) (Math.hypot(endX, endY) / Math.hypot(startX, startY));
        }

        public void recycle() {
            synchronized (pool) {
                pool.add(this);
            }
        }
    }
}
