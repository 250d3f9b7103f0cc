/*
 * Common fixture for the text layer tests: each test instance builds its own activity, state
 * handler and settings, with a two-line red sticker on yellow, centred. show attaches a TextLayer,
 * runs the main looper, then places the sticker. Placement and most settings changes are followed
 * by waitForCache, because the sticker image is prepared on the worker thread. draw renders the
 * whole view into a bitmap, while screen and pixel map image points to view pixels through
 * ShowState's transformation. event and touch build multi-finger MotionEvents.
 */
package ly.img.android.sdk.layer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;

import ly.img.android.sdk.models.config.TextStickerConfig;
import ly.img.android.sdk.models.state.ShowState;
import ly.img.android.sdk.models.state.layer.TextLayerSettings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.utils.ThreadUtils;

/**
 * A text sticker shown as an Activity's content, joined as the example joins it: a 2000 x 1000 image
 * in a 320 x 414 view, shown 320 x 160 at y 127.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TextLayerTestCase {
    /**
     * The sticker background colour that pixel checks compare against.
     */
    static final int BACKGROUND = Color.YELLOW;
    /**
     * Subclasses may replace it before calling show.
     */
    Rect imageRect = new Rect(0, 0, 2000, 1000);
    /**
     * Field initializers run for each test instance, so no state carries over between tests.
     */
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    StateHandler stateHandler = new StateHandler(activity);
    TextLayerSettings settings = new TextLayerSettings(config("Hello\nText sticker", Paint.Align.CENTER, BACKGROUND));
    TextLayer layer;

    static TextStickerConfig config(String text, Paint.Align align, int backgroundColor) {
        // The text is always red so lines() can find it.
        return new TextStickerConfig(text, Typeface.DEFAULT, align, Color.RED, backgroundColor);
    }

    /**
     * Shows the layer and places its sticker.
     */
    TextLayer show() throws InterruptedException {
        layer = new TextLayer(stateHandler, settings);
        // Attach first, then run the looper, then place: the layer gets the image rect only once
        // it is in a laid-out view.
        activity.setContentView(layer);
        idle();
        place();
        return layer;
    }

    /**
     * Places the sticker of the shown layer in the image rect and waits for its cache.
     */
    void place() throws InterruptedException {
        // Both ShowState and the layer need the rect; see the example.
        stateHandler.getStateModel(ShowState.class).setImageRect(imageRect);
        layer.setImageRect(imageRect);
        waitForCache();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the layer has a cache and the worker has run what was queued.
     */
    void waitForCache() throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 s.
        for (int i = 0; i < 500 && !layer.stickerImageReady(); i++) {
            Thread.sleep(10);
        }
        // Blocks until a no-op queued on the worker under its own group has run, and does this
        // twice so that work queued during the first round is waited for too.
        for (int i = 0; i < 2; i++) {
            CountDownLatch done = new CountDownLatch(1);
            ThreadUtils.getWorker().replaceTaskOnGroup(ThreadUtils.generateGroupId("test"), new ThreadUtils.WorkerThreadRunnable() {
                @Override
                public void run() {
                    done.countDown();
                }
            });
            done.await();
        }
        // Then drains the main looper of anything posted back to it.
        idle();
    }

    TextLayerSettings.ScaleContext context() {
        // Scaled to the current image rect, so values are in image units.
        return settings.generateScaledContext(imageRect);
    }

    Bitmap draw() {
        Bitmap bitmap = Bitmap.createBitmap(layer.getWidth(), layer.getHeight(), Bitmap.Config.ARGB_8888);
        layer.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * @return an image point in view space
     */
    float[] screen(float x, float y) {
        float[] point = {x, y};
        // For example, image 1000, 500 maps to view 160, 207.
        stateHandler.getStateModel(ShowState.class).getTransformation().mapPoints(point);
        return point;
    }

    int pixel(Bitmap bitmap, float x, float y) {
        float[] point = screen(x, y);
        // Rounds to the nearest view pixel.
        return bitmap.getPixel(Math.round(point[0]), Math.round(point[1]));
    }

    static MotionEvent event(int action, float... positions) {
        // positions holds x, y pairs, one pair per finger; an odd trailing value is dropped.
        int count = positions.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids match the pointer indexes.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = positions[i * 2];
            coords[i].y = positions[i * 2 + 1];
        }
        // Both times are 0, precision is 1 and every other field is 0.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Touches the view with fingers at these view positions.
     */
    void touch(int action, float... positions) {
        // Goes through the view's normal dispatch, so its enabled state applies.
        layer.dispatchTouchEvent(event(action, positions));
    }
}
