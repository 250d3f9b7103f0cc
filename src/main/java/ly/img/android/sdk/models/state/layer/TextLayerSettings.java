package ly.img.android.sdk.models.state.layer;

import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.CopyOnWriteArrayList;

import ly.img.android.sdk.models.config.TextStickerConfig;
import ly.img.android.sdk.models.config.interfaces.StickerConfigInterface;
import ly.img.android.sdk.models.state.manager.EventListenerInterface;

/**
 * The state of one text sticker. Its position and angle, text size, box width and mirroring are kept
 * relative to the image: x to its width, y to its height, the text size to its width and the box width
 * to the text size. A {@link ScaleContext} gives them in the space of one image rect. Each change is
 * sent to the callbacks as an {@link Event}.
 */
public class TextLayerSettings {

    public enum Event {
        CONFIG, EDIT_MODE, PLACEMENT_INVALID, POSITION, COLOR_FILTER, BOUNDING_BOX, STATE_REVERTED
    }

    private final CopyOnWriteArrayList<EventListenerInterface<Event>> callbacks = new CopyOnWriteArrayList<>();
    private StickerConfigInterface stickerConfig;
    private boolean inEditMode = false;
    @Nullable
    private ColorFilter colorFilter;
    private boolean hasInitialPosition = false;
    private boolean horizontalMirrored = false;
    private float stickerX;
    private float stickerY;
    private float stickerAngle;
    private float stickerTextSize;
    /**
     * The box width in text sizes; below 0 the box fits the text.
     */
    private float stickerWidth = -1;

    public TextLayerSettings(@NonNull TextStickerConfig stickerConfig) {
        this.stickerConfig = stickerConfig;
    }

    public void addCallback(EventListenerInterface<Event> callback) {
        callbacks.add(callback);
    }

    public void removeCallback(EventListenerInterface<Event> callback) {
        callbacks.remove(callback);
    }

    private void dispatchEvent(Event event) {
        for (EventListenerInterface<Event> callback : callbacks) {
            callback.onStateChangeEvent(event);
        }
    }

    public StickerConfigInterface getStickerConfig() {
        return stickerConfig;
    }

    public void setStickerConfig(@NonNull TextStickerConfig stickerConfig) {
        this.stickerConfig = stickerConfig;
        dispatchEvent(Event.CONFIG);
    }

    public boolean isInEditMode() {
        return inEditMode;
    }

    public void setInEditMode(boolean inEditMode) {
        this.inEditMode = inEditMode;
        dispatchEvent(Event.EDIT_MODE);
    }

    @Nullable
    public ColorFilter getColorFilter() {
        return colorFilter;
    }

    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
        dispatchEvent(Event.COLOR_FILTER);
    }

    public boolean hasInitialPosition() {
        return hasInitialPosition;
    }

    /**
     * @return the box width in text sizes; below 0 the box fits the text
     */
    public float getStickerWidth() {
        return stickerWidth;
    }

    /**
     * Mirrors the sticker about its vertical axis.
     */
    public void flipVertical() {
        horizontalMirrored = !horizontalMirrored;
        dispatchEvent(Event.POSITION);
    }

    @NonNull
    public ScaleContext generateScaledContext(@NonNull Rect imageRect) {
        return new ScaleContext(imageRect);
    }

    /**
     * The sticker's values in the space of one image rect.
     */
    public class ScaleContext {
        private final Rect imageRect;

        ScaleContext(Rect imageRect) {
            this.imageRect = new Rect(imageRect);
        }

        public float getStickerX() {
            return imageRect.left + stickerX * imageRect.width();
        }

        public float getStickerY() {
            return imageRect.top + stickerY * imageRect.height();
        }

        public float getStickerAngle() {
            return stickerAngle;
        }

        public float getStickerTextSize() {
            return stickerTextSize * imageRect.width();
        }

        public float getStickerWidth() {
            return stickerWidth * getStickerTextSize();
        }

        public boolean isHorizontalMirrored() {
            return horizontalMirrored;
        }

        /**
         * Places the sticker. The box width goes with the text size, so the text keeps its line breaks.
         */
        public void setStickerPosition(float x, float y, float angle, float textSize) {
            stickerX = (x - imageRect.left) / imageRect.width();
            stickerY = (y - imageRect.top) / imageRect.height();
            stickerAngle = angle;
            stickerTextSize = textSize / imageRect.width();
            hasInitialPosition = true;
            dispatchEvent(Event.POSITION);
        }

        public void setStickerPosition(float x, float y, float angle, float textSize, float width) {
            setStickerPosition(x, y, angle, textSize);
            setWidth(width);
        }

        public void setWidth(float width) {
            float newWidth = width / getStickerTextSize();
            if (newWidth != stickerWidth) {
                stickerWidth = newWidth;
                dispatchEvent(Event.BOUNDING_BOX);
            }
        }
    }
}
