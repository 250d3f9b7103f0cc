package ly.img.android.sdk.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.TextPaint;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ly.img.android.sdk.models.chunk.MultiRect;
import ly.img.android.sdk.models.constant.RectEdge;

/**
 * Tests how a shown sticker is placed, laid out, drawn and updated: where a new sticker lands and
 * its size, line alignment, the edit frame, new configs and colour filters, changes made before
 * placement, and attaching and detaching. Text is found by scanning the drawing for opaque red
 * ink. Widths are checked against a TextPaint measured at size 1000 and scaled in proportion to
 * the text size.
 */
public class TextLayerTest extends TextLayerTestCase {

    /**
     * @return a paint that measures as the layer's text does: the default typeface at text size 1000
     */
    static TextPaint drawerPaint() {
        TextPaint paint = new TextPaint();
        paint.setTypeface(Typeface.DEFAULT);
        // Measuring at 1000 and scaling down keeps rounding error small.
        paint.setTextSize(1000);
        return paint;
    }

    static float textWidth(String text, float textSize) {
        // Scales linearly: a width of 5000 at size 1000 is 500 at size 100.
        return drawerPaint().measureText(text) * textSize / 1000;
    }

    /**
     * @return the left and right ends of the red ink of each line of text, top down
     */
    List<int[]> lines(Bitmap bitmap) {
        List<int[]> lines = new ArrayList<>();
        int[] line = null;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            // Starting left past the last column and right at -1 means a row without ink ends with
            // right < 0.
            int left = bitmap.getWidth(), right = -1;
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int color = bitmap.getPixel(x, y);
                // Red ink is opaque, with red > 200 and green < 100; this leaves out the yellow
                // background (red and green both 255) and green.
                if (Color.alpha(color) == 255 && Color.red(color) > 200 && Color.green(color) < 100) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
            // A row without ink ends the current line, so the next inked row starts a new one.
            if (right < 0) {
                line = null;
            } else if (line == null) {
                lines.add(line = new int[]{left, right});
            } else {
                // Widens the line to this row's ink; each line's extent is the union of its rows.
                line[0] = Math.min(line[0], left);
                line[1] = Math.max(line[1], right);
            }
        }
        return lines;
    }

    @Test
    public void newStickerLandsInTheMiddleFittedToItsLongestLineAndIsDrawnInLines() throws Exception {
        show();
        assertEquals(1000, context().getStickerX(), 0.01);
        assertEquals(500, context().getStickerY(), 0.01);
        // A new sticker sits at the image centre with text size 100.
        assertEquals(100, context().getStickerTextSize(), 0.01);
        // The sticker's width fits its longest line, "Text sticker", within 1.
        assertEquals(textWidth("Text sticker", 100), context().getStickerWidth(), 1);
        Bitmap bitmap = draw();
        assertEquals(BACKGROUND, pixel(bitmap, 1000, 500));
        List<int[]> centered = lines(bitmap);
        assertEquals(2, centered.size());
        // Centred, the shorter "Hello" line is inset more than 5 pixels on both sides.
        assertTrue(centered.get(0)[0] > centered.get(1)[0] + 5);
        assertTrue(centered.get(0)[1] < centered.get(1)[1] - 5);

        settings.setStickerConfig(config("Hello\nText sticker", Paint.Align.LEFT, BACKGROUND));
        // A new config is laid out on the worker, so the test waits before drawing.
        waitForCache();
        List<int[]> left = lines(draw());
        // Left aligned, both lines start within 2 pixels of each other; right aligned, they end
        // within 2.
        assertEquals(left.get(1)[0], left.get(0)[0], 2);
        settings.setStickerConfig(config("Hello\nText sticker", Paint.Align.RIGHT, BACKGROUND));
        waitForCache();
        List<int[]> right = lines(draw());
        assertEquals(right.get(1)[1], right.get(0)[1], 2);
    }

    @Test
    public void editModeDrawsTheFrameAndItGoesWhenSwitchedOff() throws Exception {
        show();
        settings.setInEditMode(true);
        idle();
        Bitmap bitmap = draw();
        MultiRect box = layer.getStickerDestinationRect(context());
        // The destination rect is relative to the sticker's middle; at angle 0, moving it by 1000,
        // 500 puts it in image space.
        box.offset(1000, 500);
        // The 10 pixel frame margin in image units: the view shows the 2000 wide image 320 wide,
        // so 0.16 view pixels per unit and 10 / 0.16 = 62.5.
        box.addMargin(10 / 0.16f);
        for (RectEdge edge : RectEdge.EDGES_AND_HORIZONTAL_SIDES) {
            float[] position = box.getEdgePos(edge);
            // Each corner and side handle is drawn white; only RGB is compared.
            assertEquals(edge.name(), 0xFFFFFF, pixel(bitmap, position[0], position[1]) & 0xFFFFFF);
        }
        // A border line, of LINE_COLOR's alpha, between the corner marks.
        int line = Color.alpha(pixel(bitmap, 1000, box.top));
        // The top-centre point between the marks is partly transparent, with alpha above 0x40 and
        // at most 0x99.
        assertTrue(line > 0x40 && line <= 0x99);

        settings.setInEditMode(false);
        float[] topLeft = box.getEdgePos(RectEdge.TOP_LEFT);
        // Out of edit mode the corner is transparent again.
        assertEquals(0, pixel(draw(), topLeft[0], topLeft[1]));
    }

    @Test
    public void newConfigIsLaidOutAgainAndShowsItsColours() throws Exception {
        show();
        // The height of the two-line layout, for comparison.
        float height = layer.getStickerDestinationRect(context()).height();
        settings.setStickerConfig(config("A much longer single line", Paint.Align.CENTER, Color.GREEN));
        waitForCache();
        assertEquals(textWidth("A much longer single line", 100), context().getStickerWidth(), 1);
        // One line is less than 0.7 of the two-line height.
        assertTrue(layer.getStickerDestinationRect(context()).height() < height * 0.7f);
        assertEquals(Color.GREEN, pixel(draw(), 1000, 500));
    }

    @Test
    public void positionAndColourFilterSetOnTheSettingsAreDrawn() throws Exception {
        show();
        // Moves the middle to 500, 250 at angle 0, size 100.
        context().setStickerPosition(500, 250, 0, 100);
        Bitmap bitmap = draw();
        assertEquals(BACKGROUND, pixel(bitmap, 500, 250));
        // The old centre is now empty.
        assertEquals(0, pixel(bitmap, 1000, 500));

        // SRC_IN keeps the drawn alpha and replaces its colour with blue.
        settings.setColorFilter(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN));
        waitForCache();
        assertEquals(Color.BLUE, pixel(draw(), 500, 250));
    }

    @Test
    public void eventsBeforeThePlacementAreIgnored() throws Exception {
        // Attached, but no image rect is set yet.
        layer = new TextLayer(stateHandler, settings);
        activity.setContentView(layer);
        idle();
        settings.setStickerConfig(config("Other", Paint.Align.LEFT, Color.GREEN));
        settings.setColorFilter(null);
        settings.setInEditMode(true);
        // The image rect is set only after the config, filter and edit-mode changes.
        place();
        assertEquals(1000, context().getStickerX(), 0.01);
        // The sticker still lands in the middle and draws the config set before placement.
        assertEquals(Color.GREEN, pixel(draw(), 1000, 500));
    }

    @Test
    public void attachingAnimatesAndRegistersDetachingUnregisters() throws Exception {
        // With the choreographer paused, no animation frame runs, so the first values of the
        // attach animation can be read.
        ShadowChoreographer.setPaused(true);
        layer = new TextLayer(stateHandler, settings);
        activity.setContentView(layer);
        assertEquals(0, layer.getAlpha(), 0);
        assertEquals(0, layer.getScaleX(), 0);
        ShadowChoreographer.setPaused(false);
        // One second of looper time lets the attach animation finish at full alpha and scale.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, layer.getAlpha(), 0);
        assertEquals(1, layer.getScaleY(), 0);

        place();
        RectF box = layer.getStickerDestinationRect(context());
        settings.setStickerConfig(config("A much longer single line", Paint.Align.CENTER, Color.GREEN));
        waitForCache();
        // While attached, a new config changes the box.
        assertNotEquals(box, layer.getStickerDestinationRect(context()));
        // Replacing the content view detaches the layer.
        activity.setContentView(new View(activity));
        box = layer.getStickerDestinationRect(context());
        settings.setStickerConfig(config("Hi", Paint.Align.CENTER, Color.GREEN));
        waitForCache();
        // After detaching, a new config no longer changes the box.
        assertEquals(box, layer.getStickerDestinationRect(context()));
    }
}
