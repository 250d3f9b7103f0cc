/*
 * Drives the sticker in edit mode with synthetic finger events and checks where it ends up: a
 * one-finger drag stopped at the image edge, a two-finger turn, scale and move, the corner and
 * side handles, hit testing, and no change when disabled or out of edit mode. Positions are view
 * pixels; at 6.25 image units per pixel, a 32 pixel drag moves 200 units. handle adds the frame
 * margin to the sticker's box, turns it with the sticker matrix and maps it to the view.
 */
package ly.img.android.sdk.layer;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT;
import static android.view.MotionEvent.ACTION_POINTER_UP;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;

import ly.img.android.sdk.models.chunk.MultiRect;
import ly.img.android.sdk.models.chunk.Transformation;
import ly.img.android.sdk.models.constant.RectEdge;
import ly.img.android.sdk.models.state.ShowState;
import ly.img.android.sdk.utils.TransformedMotionEvent;

/**
 * The sticker's middle, image 1000, 500, is at view 160, 207; 1 view pixel is 6.25 image units.
 */
public class TextLayerTouchTest extends TextLayerTestCase {

    @Before
    public void showInEditMode() throws Exception {
        show();
        settings.setInEditMode(true);
    }

    /**
     * @return where a handle of the edit frame is, in view space
     */
    float[] handle(RectEdge edge) {
        MultiRect box = layer.getStickerDestinationRect(context());
        // 10 view pixels is 62.5 image units.
        box.addMargin(10 * 6.25f);
        float[] position = box.getEdgePos(edge);
        // Moves the box from sticker space into image space.
        layer.getStickerMatrix().mapPoints(position);
        return screen(position[0], position[1]);
    }

    void assertPlace(float x, float y, float angle, float textSize) {
        assertEquals(x, context().getStickerX(), 0.1);
        assertEquals(y, context().getStickerY(), 0.1);
        assertEquals(angle, context().getStickerAngle(), 0.1);
        assertEquals(textSize, context().getStickerTextSize(), 0.1);
    }

    @Test
    public void oneFingerDragsTheStickerAndItsMiddleStopsAtTheImageEdge() {
        touch(ACTION_DOWN, 160, 207);
        // A move of +32, -6 pixels is +200, -37.5 units, giving 1200, 462.5.
        touch(ACTION_MOVE, 192, 201);
        assertPlace(1200, 462.5f, 0, 100);
        // 200 pixels right would put x at 2250; the middle stops at 2000.
        touch(ACTION_MOVE, 360, 207);
        assertPlace(2000, 500, 0, 100);
        // The drag continues from where the middle stopped: -20 pixels is -125 units, 2000 - 125 =
        // 1875, not 1000 plus the finger's total path.
        touch(ACTION_MOVE, 340, 207);
        assertPlace(1875, 500, 0, 100);
    }

    @Test
    public void twoFingersTurnScaleAndMoveItAndOneGoingUpLeavesTheOtherDragging() {
        touch(ACTION_DOWN, 140, 207);
        // The second finger goes down 40 pixels right of the first; their midpoint is the middle,
        // 160, 207.
        touch(ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, 140, 207, 180, 207);
        // The fingers are now vertical and 80 apart, with their midpoint 16 pixels right: a turn
        // of 90, size 100 x 2 = 200, x 1000 + 100 = 1100.
        touch(ACTION_MOVE, 176, 167, 176, 247);
        assertPlace(1100, 500, 90, 200);
        // With no index shift, pointer 0 goes up and the second finger stays down.
        touch(ACTION_POINTER_UP, 176, 167, 176, 247);
        // The remaining finger moves 16 pixels, or 100 units, to x 1200.
        touch(ACTION_MOVE, 192, 247);
        assertPlace(1200, 500, 90, 200);
    }

    @Test
    public void cornerHandleTurnsAndScalesAboutTheMiddle() {
        float[] corner = handle(RectEdge.TOP_RIGHT);
        touch(ACTION_DOWN, corner);
        // The corner turned by 90 degrees about the middle, twice as far from it.
        touch(ACTION_MOVE, 160 - 2 * (corner[1] - 207), 207 + 2 * (corner[0] - 160));
        assertPlace(1000, 500, 90, 200);
    }

    @Test
    public void sideHandleWidensTheBoxAlongTheTurnedStickerDownToHalfALine() throws Exception {
        context().setStickerPosition(1000, 500, 90, 100);
        float width = context().getStickerWidth();
        float height = layer.getStickerDestinationRect(context()).height();
        float[] right = handle(RectEdge.RIGHT);
        // At 90 degrees, the right side lies below the middle in the view.
        touch(ACTION_DOWN, right);
        // The sticker's x axis points down the view.
        touch(ACTION_MOVE, right[0] + 3, right[1] + 16);
        assertEquals(width + 100, context().getStickerWidth(), 1);
        // The left side stays, so the middle moves down by half the widening.
        assertPlace(1000, 500 + (context().getStickerWidth() - width) / 2, 90, 100);

        // 200 pixels up would make the width negative; it stops at the minimum.
        touch(ACTION_MOVE, right[0], right[1] - 200);
        // Font spacing at 1000 / 20 is half the spacing at text size 100, so half a line.
        float halfLine = TextLayerTest.drawerPaint().getFontSpacing() / 20;
        assertEquals(halfLine, context().getStickerWidth(), 0.01);
        // The opposite side stays; the text is broken into more lines.
        assertEquals(500 - width / 2, context().getStickerY() - halfLine / 2, 0.1);
        waitForCache();
        assertTrue(layer.getStickerDestinationRect(context()).height() > 2 * height);
    }

    @Test
    public void clicksAndHandlesAreFoundWithinReach() {
        float[] corner = handle(RectEdge.TOP_LEFT);
        // 5 pixels off the corner is still in reach.
        assertEquals(RectEdge.TOP_LEFT, layer.getTouchedEdge(new float[]{corner[0] + 5, corner[1] - 5}));
        // The middle is not a handle.
        assertNull(layer.getTouchedEdge(new float[]{160, 207}));
        Transformation transformation = stateHandler.getStateModel(ShowState.class).getTransformation();
        // A view point inside the sticker's box responds to a click; 53 pixels below the middle is
        // outside it.
        assertTrue(layer.doRespondOnClick(new TransformedMotionEvent(event(ACTION_DOWN, 200, 220), transformation)));
        assertFalse(layer.doRespondOnClick(new TransformedMotionEvent(event(ACTION_DOWN, 160, 260), transformation)));
    }

    @Test
    public void touchesChangeNothingOutOfEditModeOrWhileDisabled() {
        ((View) layer.getParent()).setEnabled(false);
        touch(ACTION_DOWN, 160, 207);
        touch(ACTION_MOVE, 192, 207);
        touch(ACTION_UP, 192, 207);
        ((View) layer.getParent()).setEnabled(true);
        // Enabled again but out of edit mode, touches still leave the sticker where it was.
        settings.setInEditMode(false);
        touch(ACTION_DOWN, 160, 207);
        touch(ACTION_MOVE, 192, 207);
        assertPlace(1000, 500, 0, 100);
    }
}
