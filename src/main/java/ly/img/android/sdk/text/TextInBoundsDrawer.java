package ly.img.android.sdk.text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import ly.img.android.sdk.models.chunk.MultiRect;

/**
 * Lays out a text in a box of a given width: the text is broken into lines at the box width, and each
 * line is aligned in the box as the paint's text align says. All measures are in the units of the
 * paint's text size.
 */
public class TextInBoundsDrawer {
    private TextPaint paint = new TextPaint();
    private final TextPaint layoutPaint = new TextPaint();
    private String text = "";
    private int width = 0;
    private StaticLayout layout;

    @NonNull
    public TextPaint getPaint() {
        return paint;
    }

    public void setText(@NonNull String text, boolean fitBounds, @NonNull TextPaint paint) {
        this.paint = paint;
        setText(text, fitBounds);
    }

    /**
     * @param fitBounds whether the box is fitted to the new text at once
     */
    public void setText(@NonNull String text, boolean fitBounds) {
        this.text = text;
        invalidate(fitBounds);
    }

    @NonNull
    public String getText() {
        return text;
    }

    /**
     * Drops the layout, for a change of the text or the paint.
     *
     * @param fitBounds whether the box is fitted to the text at once
     */
    public synchronized void invalidate(boolean fitBounds) {
        layout = null;
        if (fitBounds) {
            resetBoundsToFitSize();
        }
    }

    public int getWidth() {
        return width;
    }

    public synchronized void setWidth(int width) {
        this.width = width;
        layout = null;
    }

    /**
     * Fits the box to the longest line.
     *
     * @return the new box width
     */
    public synchronized int resetBoundsToFitSize() {
        float longest = 0;
        for (String line : text.split("\n")) {
            longest = Math.max(longest, paint.measureText(line));
        }
        setWidth((int) Math.ceil(longest));
        return width;
    }

    public float getLineHeight() {
        return paint.getFontSpacing();
    }

    /**
     * Sets the rect to the box: 0, 0, box width, text height.
     */
    public void getRealBounds(@NonNull MultiRect bounds) {
        bounds.set(0, 0, width, getLayout().getHeight());
    }

    public synchronized void draw(@NonNull Canvas canvas) {
        getLayout().draw(canvas);
    }

    private synchronized StaticLayout getLayout() {
        // The layout aligns each line itself, so it draws with a left-aligned copy of the paint.
        layoutPaint.set(paint);
        layoutPaint.setTextAlign(Paint.Align.LEFT);
        if (layout == null) {
            Layout.Alignment alignment = paint.getTextAlign() == Paint.Align.CENTER ? Layout.Alignment.ALIGN_CENTER
                    : paint.getTextAlign() == Paint.Align.RIGHT ? Layout.Alignment.ALIGN_OPPOSITE
                    : Layout.Alignment.ALIGN_NORMAL;
            layout = StaticLayout.Builder.obtain(text, 0, text.length(), layoutPaint, width)
                    .setAlignment(alignment)
                    .setIncludePad(false)
                    .build();
        }
        return layout;
    }
}
