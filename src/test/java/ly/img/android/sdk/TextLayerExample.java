/*
 * Builds an activity that shows a text sticker layer, gives it a 2000 x 1000 image rect, and saves
 * the view's drawing as a PNG. The state handler's ShowState and the layer get the same image
 * rect, so ShowState can map image space to the view and the layer can place the sticker in it.
 * The test then draws the view into one bitmap over and over until the sticker's cache is ready.
 */
package ly.img.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import ly.img.android.sdk.layer.TextLayer;
import ly.img.android.sdk.models.config.TextStickerConfig;
import ly.img.android.sdk.models.state.ShowState;
import ly.img.android.sdk.models.state.layer.TextLayerSettings;
import ly.img.android.sdk.models.state.manager.StateHandler;

/**
 * Shows a text sticker as an app does and writes what the view draws to target/text-layer-example.png.
 * Run it with: mvn -B test -Dtest=TextLayerExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextLayerExample {

    @Test
    public void showTextSticker() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StateHandler stateHandler = new StateHandler(activity);
        TextLayerSettings settings = new TextLayerSettings(new TextStickerConfig(
                "Hello,\ntext sticker!", Typeface.DEFAULT, Paint.Align.CENTER, Color.WHITE, Color.rgb(0, 90, 160)));
        TextLayer layer = new TextLayer(stateHandler, settings);
        activity.setContentView(layer);
        // Runs the main looper's queued work, including layout, before the view's width and height
        // are read to size the bitmap.
        shadowOf(Looper.getMainLooper()).idle();

        Rect imageRect = new Rect(0, 0, 2000, 1000);
        // ShowState and the layer must both get the rect; ShowState's transformation maps image
        // points to view pixels.
        stateHandler.getStateModel(ShowState.class).setImageRect(imageRect);
        layer.setImageRect(imageRect);

        // The sticker's cache is drawn on a worker thread; until then the view draws nothing.
        Bitmap bitmap = Bitmap.createBitmap(layer.getWidth(), layer.getHeight(), Bitmap.Config.ARGB_8888);
        // Polls at most 100 times at 50 ms, about 5 s; it stops once the view's centre pixel is no
        // longer fully transparent, because a new sticker lands in the middle of the image.
        for (int i = 0; i < 100 && bitmap.getPixel(layer.getWidth() / 2, layer.getHeight() / 2) == 0; i++) {
            Thread.sleep(50);
            layer.draw(new Canvas(bitmap));
        }
        // The relative path resolves against the working directory, which is the project root
        // under Maven.
        File file = new File("target/text-layer-example.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The view's drawing is in " + file.getAbsolutePath());
    }
}
