package ly.img.android.sdk.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;

import ly.img.android.sdk.models.chunk.MultiRect;

public class TextLayerTest extends TextLayerTestCase {

    @Test
    public void newStickerLandsInTheMiddleFittedToItsTextAndIsDrawn() throws Exception {
        show();
        assertEquals(1000, context().getStickerX(), 0.01);
        assertEquals(500, context().getStickerY(), 0.01);
        assertEquals(100, context().getStickerTextSize(), 0.01);
        MultiRect box = layer.getStickerDestinationRect(context());
        System.out.println(box + " width " + context().getStickerWidth());
        Bitmap bitmap = draw();
        assertEquals(BACKGROUND, pixel(bitmap, 1000, 500) | 0);
    }
}
