package ly.img.android.sdk.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import org.junit.Test;

import java.nio.ByteBuffer;

import ly.img.android.sdk.models.chunk.Transformation;
import ly.img.android.sdk.models.state.layer.TextLayerSettings;
import ly.img.android.sdk.models.state.TransformSettings;

/**
 * Checks how the sticker is exported: drawn into result slices at full image size, striped where
 * it reaches past the image, and left unmirrored on a horizontally flipped image. export cuts the
 * 2000 x 1000 result into equal slices and renders each one with a translation that moves its part
 * of the image to the slice origin. It then copies each slice back into place. assertAlike
 * compares the raw bytes with a tolerance, so a sliced export can be checked against a whole one.
 */
public class TextLayerExportTest extends TextLayerTestCase {
    /**
     * The export size; each slice render gets it as the full image rect.
     */
    final Rect fullImage = new Rect(0, 0, 2000, 1000);

    /**
     * Draws the result, columns x rows slices, each into its own canvas.
     */
    Bitmap export(int columns, int rows) {
        Bitmap result = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888);
        // Integer division: 2000 / 2 gives two slices 1000 wide that tile exactly, and the tests
        // only use 1 or 2.
        int width = 2000 / columns;
        int height = 1000 / rows;
        for (int column = 0; column < columns; column++) {
            for (int row = 0; row < rows; row++) {
                Bitmap slice = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Transformation transformation = new Transformation();
                // The slice origin moves to 0, 0; for column 1 of 2, image x 1000 lands at slice x
                // 0.
                transformation.setTranslate(-column * width, -row * height);
                // The third argument is the slice's own bounds.
                layer.renderResultSlice(new Canvas(slice), fullImage, new Rect(0, 0, width, height), transformation);
                new Canvas(result).drawBitmap(slice, column * width, row * height, null);
            }
        }
        return result;
    }

    /**
     * Asserts that no premultiplied channel differs by more than a quarter, as where an edge is
     * rasterized a fraction of a pixel off after another translation.
     */
    static void assertAlike(Bitmap expected, Bitmap actual) {
        // The byte buffers are compared index by index, so both bitmaps must have the same size
        // and config.
        ByteBuffer expectedBytes = ByteBuffer.allocate(expected.getByteCount());
        ByteBuffer actualBytes = ByteBuffer.allocate(actual.getByteCount());
        expected.copyPixelsToBuffer(expectedBytes);
        actual.copyPixelsToBuffer(actualBytes);
        int largest = 0;
        for (int i = 0; i < expectedBytes.capacity(); i++) {
            // Masking with 0xFF reads each byte unsigned (0 to 255) before subtracting.
            largest = Math.max(largest, Math.abs((expectedBytes.get(i) & 0xFF) - (actualBytes.get(i) & 0xFF)));
        }
        // 64 of 255 is the quarter the Javadoc allows.
        assertTrue("largest difference " + largest, largest <= 64);
    }

    @Test
    public void resultSlicesDrawTheStickerWhereThePreviewShowsIt() throws Exception {
        // The preview is a quarter of the full image.
        imageRect = new Rect(0, 0, 1000, 500);
        // With a 1000 x 500 preview, each preview unit becomes 2 image units in the export.
        show();
        // In preview units: middle at 250, 125, turned 30 degrees, text size 50; at full size that
        // is 500, 250 and size 100.
        context().setStickerPosition(250, 125, 30, 50);
        // At scale 1 the result rect is the whole image.
        assertEquals(fullImage, layer.getResultRect(fullImage, 1));
        assertTrue(layer.needFullImageRegion());

        Bitmap result = export(1, 1);
        RectF box = layer.getStickerDestinationRect(settings.generateScaledContext(fullImage));
        // Doubling the image doubles the box height, within 0.1.
        assertEquals(2, box.height() / layer.getStickerDestinationRect(context()).height(), 0.1);
        // Turns the box with the sticker matrix to get its bounding box in result pixels.
        layer.getStickerMatrix(settings.generateScaledContext(fullImage)).mapRect(box);
        assertEquals(BACKGROUND, result.getPixel(500, 250) | 0);
        // Two pixels outside the turned box, left and below, nothing is drawn.
        assertEquals(0, result.getPixel(Math.round(box.left) - 2, 250));
        assertEquals(0, result.getPixel(500, Math.round(box.bottom) + 2));
        // Exports in 2 x 1 and 2 x 2 slices must match the whole export.
        assertAlike(result, export(2, 1));
        assertAlike(result, export(2, 2));
    }

    @Test
    public void stickerPartsOutsideTheImageShowStripes() throws Exception {
        show();
        // Middle at x 1000 on the top edge, angle 0, size 100, so the top half of the sticker lies
        // above the image.
        context().setStickerPosition(1000, 0, 0, 100);
        Bitmap bitmap = draw();
        // Image point 730, 60 is inside both the sticker and the image, so it shows the
        // background.
        assertEquals(BACKGROUND, pixel(bitmap, 730, 60));
        int stripes = 0;
        // View x 150 to 169 at view y 120, 7 pixels above the image, which starts at view y 127:
        // no red text, and more than 5 pixels of the stripe colour 0xFF222222.
        for (int x = 150; x < 170; x++) {
            int color = bitmap.getPixel(x, 120);
            assertTrue(Color.red(color) < 0x40);
            stripes += color == 0xFF222222 ? 1 : 0;
        }
        assertTrue(stripes > 5);
        // View 160, 60 lies beyond the sticker's top, where nothing is drawn.
        assertEquals(0, bitmap.getPixel(160, 60));
    }

    @Test
    public void onAFlippedImageTheStickerIsPlacedUnmirrored() throws Exception {
        // A second, unflipped fixture with its own activity and state handler, used only as the
        // reference drawing; JUnit does not run it.
        TextLayerExportTest unflipped = new TextLayerExportTest();
        // Left alignment makes a mirrored drawing show.
        unflipped.settings = new TextLayerSettings(config("Hello\nText sticker", Paint.Align.LEFT, BACKGROUND));
        unflipped.show();
        assertFalse(unflipped.context().isHorizontalMirrored());

        settings = new TextLayerSettings(config("Hello\nText sticker", Paint.Align.LEFT, BACKGROUND));
        // The flip is set before show, so it is there when the sticker is placed.
        stateHandler.getStateModel(TransformSettings.class).setHorizontalFlipped(true);
        show();
        // Flipped, image x 0 maps to view x 320, the view's right edge.
        assertEquals(320, screen(0, 0)[0], 0.01);
        assertTrue(context().isHorizontalMirrored());
        assertEquals(0, context().getStickerAngle(), 0.01);
        // The flipped drawing matches the unflipped one, so the text is not mirrored.
        assertAlike(unflipped.draw(), draw());
    }
}
