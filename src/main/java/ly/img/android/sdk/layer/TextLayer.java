/*
 * Draws a text sticker over the editor image, along with the edit-mode handles, and lets touch
 * gestures move, rotate, scale or widen it. The text is laid out by a TextInBoundsDrawer at a
 * fixed reference text size of 1000. It is recorded into a shared Picture that is drawn two ways:
 * into a screen-sized cache bitmap on a worker thread, and straight into export slices. Scene
 * sizes come from the reference size multiplied by stickerTextSize / 1000. The flags
 * cacheIsLoading and refreshDeferred, plus cachePixelSize, link refresh(), loadBitmapCache() and
 * the worker task. imageContext and textInBoundsDrawer exist only after setImageRect() has run
 * init().
 */
package ly.img.android.sdk.layer;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.AnyThread;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.support.annotation.WorkerThread;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ly.img.android.sdk.layer.base.CanvasLayer;
import ly.img.android.sdk.layer.base.ProcessableLayerI;
import ly.img.android.sdk.models.chunk.MultiRect;
import ly.img.android.sdk.models.chunk.RectRecycler;
import ly.img.android.sdk.models.chunk.Transformation;
import ly.img.android.sdk.models.config.ImageStickerConfig;
import ly.img.android.sdk.models.config.TextStickerConfig;
import ly.img.android.sdk.models.config.interfaces.StickerConfigInterface;
import ly.img.android.sdk.models.constant.RectEdge;
import ly.img.android.sdk.models.state.TransformSettings;
import ly.img.android.sdk.models.state.layer.TextLayerSettings;
import ly.img.android.sdk.models.state.manager.EventListenerInterface;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.text.TextInBoundsDrawer;
import ly.img.android.sdk.utils.ThreadUtils;
import ly.img.android.sdk.utils.Trace;
import ly.img.android.sdk.utils.TransformedMotionEvent;
import ly.img.android.sdk.utils.UnusedBitmapPool;

/**
 * Layer that draws a text sticker from a cached bitmap
 * and draws its control indicators.
 */
@SuppressLint("ViewConstructor")
public class TextLayer extends CanvasLayer implements ProcessableLayerI, EventListenerInterface<TextLayerSettings.Event> {
    /**
     * Group id built from this instance's identity hash. Each cache render is queued under it
     * through replaceTaskOnGroup, and finalize() recycles the id from the same string.
     */
    private int renderTaskID = ThreadUtils.generateGroupId("TextRenderer" + System.identityHashCode(this));

    /**
     * Upper bound, in pixels, for each side of the cache bitmap made in generateBitmap.
     */
    private static final int MAXIMUM_TEXTURE_SIZE = 2048;
    /**
     * The colours and sizes below are public statics shared by every TextLayer. The sizes are
     * multiplied by uiDensity and divided by the view scale when drawn.
     */
    public static int LINE_COLOR = 0x99FFFFFF;
    public static int EDGE_COLOR = 0xFFFFFFFF;
    public static float EDGE_THICKNESS = 2;
    public static float BORDER_THICKNESS = 2;
    public static float EDGE_WIDTH = 14;
    public static float EDGE_HEIGHT = 14;
    /**
     * Offsets the lines on the borders
     */
    public static float LINE_WIDTH_OFFSET = EDGE_WIDTH + 2;
    /**
     * Both offsets are computed once, at class initialisation: 14 + 2 = 16. Later changes to
     * EDGE_WIDTH or EDGE_HEIGHT do not change them.
     */
    public static float LINE_HEIGHT_OFFSET = EDGE_HEIGHT + 2;
    /**
     * Radius around a handle, multiplied by uiDensity and mapped into sticker space, within which
     * a touch selects that handle.
     */
    private static final float TOUCH_OFFSET = 20;

    /**
     * Minimum pixel-count change between the cached bitmap and the wanted size before the cache is
     * rendered again: 128 * 128 = 16384.
     */
    private static final int CACHE_THRESHOLD = 128 * 128;

    /**
     * Reused by getStickerMatrix() and returned to callers. Each call overwrites it, so a caller
     * that keeps the result must copy it.
     */
    private final Transformation stickerMatrix = new Transformation();
    private final Transformation drawStickerMatrix = new Transformation();
    private Paint paint = new Paint();
    private Paint uiPaint;
    private float indicatorAlpha = 1f;
    public static Paint clearPaint;
    /**
     * Factor applied to cachePixelSize in generateBitmap. run() resets it to 1, and a value of 0
     * makes generateBitmap return null.
     */
    private float memoryScaleDown = 1;
    /**
     * Sticker values captured when a gesture starts. Later events in the gesture are applied
     * relative to them.
     */
    private float startX = 0;
    private float startY = 0;
    private float startScale = 1;
    private float startAngle = 0;
    private float startWidth = 0;
    @Nullable
    private volatile Bitmap stickerPictureCache;
    private int screenWidth;
    private int screenHeight;
    /**
     * Pixel budget of the cache being rendered. The value -1 forces loadBitmapCache to start a new
     * render whatever bitmap exists.
     */
    private long cachePixelSize = -1;
    /**
     * Last cap on the pixel budget in loadBitmapCache. With Long.MAX_VALUE it never lowers the
     * budget.
     */
    private long maxCachePixelSize = Long.MAX_VALUE;
    /**
     * This the Rect of the layer (the size of the bitmap)
     */
    @NonNull
    private Rect imageRect = new Rect();
    private DisplayMetrics dm;
    /**
     * Set by refresh() while a render runs. The render's completion then calls refresh() again.
     */
    private volatile boolean refreshDeferred = false;
    private volatile boolean cacheIsLoading = false;
    private boolean boundingBoxDragging = false;
    private boolean startMotionWithFixedCenterPoint = false;
    /**
     * Becomes true in setImageDimensions the first time imageRect has a width. onDrawLayer and
     * onStateChangeEvent do nothing until then.
     */
    private boolean isInitialized = false;

    private RectEdge touchedEdge;
    private TextLayerSettings settings;
    private TextInBoundsDrawer textInBoundsDrawer;

    /**
     * The layer draws edit handles and paints over the area outside the visible image, so both
     * features are switched on here.
     */
    public TextLayer(Context context, TextLayerSettings settings) {
        super(context);
        this.settings = settings;
        setWillDrawUi(true);
        setWillClearEmptyRegion(true);
    }

    /**
     * Set the color of the area outside the visible image region,
     * drawn as a striped pattern.
     *
     * @param color  Use ex: Color.TRANSPARENT or Color.BLACK
     */
    public static void setHiddenAreaColor(int color) {
        // Repeating gradient along the diagonal from (0,32) to (32,0): colour up to 0.4375 of each
        // period, transparent to 0.5625, then colour again, which gives diagonal stripes. SRC_IN
        // keeps only the parts over pixels already drawn on the canvas. The paint is static, so
        // the call affects every TextLayer.
        clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        clearPaint.setStyle(Paint.Style.FILL);
        clearPaint.setShader(new LinearGradient(
                0, 32, 32, 0,
                new int[]{color, color, 0x00000000, 0x00000000, color, color},
                new float[]{0f, 0.4375f, 0.4375f, 0.5625f, 0.5625f, 1},
                Shader.TileMode.REPEAT)
        );
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases the id taken when renderTaskID was initialised, using the same name.
        ThreadUtils.recycleGroupId("TextRenderer" + System.identityHashCode(this));
        super.finalize();
    }

    /**
     * Builds a new drawer at reference size 1000, so all text metrics are in reference units until
     * multiplied by stickerTextSize / 1000. setImageDimensions runs first because it may place the
     * sticker and set its text size. The width step then either re-wraps the text to the stored
     * width or sets the width to fit the text. refresh() then queues the first cache render.
     */
    private void init() {
        dm = getResources().getDisplayMetrics();
        TextStickerConfig textStickerConfig = (TextStickerConfig) settings.getStickerConfig();
        textInBoundsDrawer = new TextInBoundsDrawer();
        TextPaint textPaint = textInBoundsDrawer.getPaint();
        textPaint.setTypeface(textStickerConfig.getTypeface());
        textPaint.setTextSize(1000);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(textStickerConfig.getAlign());
        textPaint.setSubpixelText(true);
        textPaint.setHinting(Paint.HINTING_ON);
        textInBoundsDrawer.setText(textStickerConfig.getText(), false, textPaint);

        uiPaint = new Paint();
        uiPaint.setAlpha(255);
        uiPaint.setFilterBitmap(true);
        uiPaint.setAntiAlias(true);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        setImageDimensions();
        if (settings.getStickerWidth() > 0)
            updateDrawerWidth();
        else
            setFitSize();
        refresh();
    }

    /**
     * Starts the caching process if the cache is not loading
     * and the image rect is not empty.
     */
    @AnyThread
    protected void loadBitmapCache() {
        // Uses the area of the sticker's destination rectangle in image coordinates as the pixel
        // budget. For example, a 200 x 50 box asks for 10000 pixels.
        if (!cacheIsLoading && imageRect.width() > 0 && imageRect.height() > 0) {
            MultiRect size = getStickerDestinationRect();
            // Math.round of a float area yields an int here before being widened to long.
            loadBitmapCache(Math.round(size.width() * size.height()));
            size.recycle();
        }
    }

    /**
     * Returns the current image size at the current context
     */
    @NonNull
    @AnyThread
    private MultiRect getStickerDestinationRect() {
        return getStickerDestinationRect(imageContext);
    }

    private LoadPictureCacheTask loadPictureCacheTask = new LoadPictureCacheTask();

    @AnyThread
    protected void loadBitmapCache(long pixelSize) {
        // Clamps the budget to at least 16384 pixels, at most the display's pixel count, and at
        // most maxCachePixelSize. A 10000-pixel request becomes 16384.
        if (pixelSize < 128 * 128) {
            pixelSize = 128 * 128;
        }
        if (pixelSize > screenHeight * screenWidth) {
            pixelSize = screenHeight * screenWidth;

        }
        if (pixelSize > maxCachePixelSize) {
            pixelSize = maxCachePixelSize;
        }

        if (cacheIsLoading) {
            // Do nothing if we already load a cache
            return;
        } else {
            // Pixel difference from growing the current bitmap by one pixel on every side,
            // (w+2)(h+2) - wh = 2w + 2h + 4. It is raised to at least CACHE_THRESHOLD. For a 400 x
            // 100 bitmap that gives 1004, so 16384 is used.
            int cacheThreshold =
                    stickerPictureCache == null ? 0 :
                            (stickerPictureCache.getWidth() + 2) * (stickerPictureCache.getHeight() + 2)
                                    - (stickerPictureCache.getWidth() * stickerPictureCache.getHeight());
            if (cacheThreshold < CACHE_THRESHOLD) {
                cacheThreshold = CACHE_THRESHOLD;
            }

            // Re-renders only when there is no usable bitmap, a refresh reset cachePixelSize, or
            // the wanted size differs from the current bitmap area by at least the threshold.
            // Small zoom changes therefore reuse the existing cache.
            if (stickerPictureCache == null
                    || stickerPictureCache.isRecycled()
                    || cachePixelSize < 0
                    || Math.abs(pixelSize - (stickerPictureCache.getWidth() * stickerPictureCache.getHeight())) >= cacheThreshold
            ) {
                cacheIsLoading = true;
                cachePixelSize = pixelSize;
                // The same task instance is always queued. It reads cachePixelSize when it runs,
                // so the value is set just before.
                ThreadUtils.getWorker().replaceTaskOnGroup(renderTaskID, loadPictureCacheTask);
            }
        }


    }

    /**
     * Returns the current image size at this context
     *
     * @param scaleContext the context the imagesize is depending on
     */
    @NonNull
    @AnyThread
    public MultiRect getStickerDestinationRect(TextLayerSettings.ScaleContext scaleContext) {
        // Takes the text bounds at reference size and shifts them by half their right and bottom
        // edges, which centres them on the origin when they start at zero. The sticker matrix then
        // translates that origin to the sticker position. The padding is added at reference size
        // before the scale factor is applied. The rect comes from a pool, so callers must recycle
        // it.
        MultiRect rect = MultiRect.obtain();
        textInBoundsDrawer.getRealBounds(rect);

        // Ratio from reference units to scene units. A text size of 50 gives 0.05, so a
        // 2000-unit-wide layout becomes 100 units wide.
        float scaleFactor = scaleContext.getStickerTextSize() / 1000;

        rect.offset(-rect.getRight() / 2, -rect.getBottom() / 2);
        rect.addMargin(getTextPadding());
        rect.scaleSize(scaleFactor);

        return rect;
    }

    /**
     * @return true if the bitmap is ready to use
     */
    protected boolean stickerImageReady() {
        // Only checks that a bitmap was ever set. onDrawLayer still checks whether it is recycled.
        return stickerPictureCache != null;
    }

    @Override
    public void onDrawUI(Canvas canvas) {
        // Handles fade with indicatorAlpha and are skipped outside edit mode. The margin is 10 dp
        // on screen mapped into image units. The minimum size, 3.1 handle heights divided by the
        // view scale, keeps the handles of a tiny sticker apart.
        if (settings.isInEditMode() && indicatorAlpha > 0) {
            MultiRect destinationRect = getStickerDestinationRect();

            destinationRect.addMargin(transformation.getInverted().mapRadius(dm.density * 10));
            float scale = transformation.getScale();
            destinationRect.setMinSize(uiDensity * EDGE_HEIGHT * 3.1f / scale);

            // Sticker-to-image matrix followed by the image-to-screen transformation, so the path
            // points below end up in screen coordinates.
            drawStickerMatrix.set(getStickerMatrix(imageContext));
            drawStickerMatrix.postConcat(transformation);

            drawEdge(canvas, destinationRect, drawStickerMatrix, RectEdge.TOP_LEFT);
            drawEdge(canvas, destinationRect, drawStickerMatrix, RectEdge.TOP_RIGHT);
            drawEdge(canvas, destinationRect, drawStickerMatrix, RectEdge.BOTTOM_RIGHT);
            drawEdge(canvas, destinationRect, drawStickerMatrix, RectEdge.BOTTOM_LEFT);

            drawEdge(canvas, destinationRect, drawStickerMatrix, RectEdge.LEFT);
            drawEdge(canvas, destinationRect, drawStickerMatrix, RectEdge.RIGHT);
            drawBorderLines(canvas, destinationRect, drawStickerMatrix);

            destinationRect.recycle();
        }
    }

    private Path path = new Path();

    /**
     * Not allocate in Draw Method.
     */
    private void drawEdge(Canvas canvas, MultiRect rect, Transformation transformation, @NonNull RectEdge edge) {
        uiPaint.setColor(EDGE_COLOR);
        uiPaint.setStyle(Paint.Style.STROKE);
        uiPaint.setStrokeWidth(uiDensity * EDGE_THICKNESS);

        float scale = transformation.getScale();

        path.reset();

        switch (edge) {
            case TOP_LEFT: {
                path.moveTo(0, uiDensity * EDGE_HEIGHT / scale);
                path.lineTo(0, 0);
                path.lineTo(uiDensity * EDGE_WIDTH / scale, 0);
                break;
            }
            case TOP_RIGHT: {
                path.moveTo(0, uiDensity * EDGE_HEIGHT / scale);
                path.lineTo(0, 0);
                path.lineTo(uiDensity * -EDGE_WIDTH / scale, 0);
                break;
            }
            case BOTTOM_RIGHT: {
                path.moveTo(0, uiDensity * -EDGE_HEIGHT / scale);
                path.lineTo(0, 0);
                path.lineTo(uiDensity * -EDGE_WIDTH / scale, 0);
                break;
            }
            case BOTTOM_LEFT: {
                path.moveTo(0, uiDensity * -EDGE_HEIGHT / scale);
                path.lineTo(0, 0);
                path.lineTo(uiDensity * EDGE_WIDTH / scale, 0);
                break;
            }
            case LEFT:
            case RIGHT: {
                uiPaint.setStrokeWidth(uiDensity * EDGE_THICKNESS * 2);

                path.moveTo(0, uiDensity * -EDGE_HEIGHT / scale);
                path.lineTo(0, uiDensity * EDGE_HEIGHT / scale);
                break;
            }
            default:
                throw new RuntimeException("EDGE unknown");
        }

        // Moves the handle to the matching corner or side midpoint of the padded rectangle in
        // sticker space, then maps it to screen.
        float[] pos = rect.getEdgePos(edge);

        path.offset(pos[0], pos[1]);
        path.transform(transformation);

        uiPaint.setAlpha(Math.round(indicatorAlpha * 255));
        canvas.drawPath(path, uiPaint);
    }

    /**
     * Draws the four sides as separate segments. Each segment is shortened by the offsets at both
     * ends, so it stops short of the corner handles.
     */
    private void drawBorderLines(Canvas canvas, RectF rect, Transformation transformation) {
        uiPaint.setColor(LINE_COLOR);
        uiPaint.setStyle(Paint.Style.STROKE);
        uiPaint.setStrokeWidth(uiDensity * BORDER_THICKNESS);

        float scale = transformation.getScale();
        float offsetX = uiDensity * LINE_WIDTH_OFFSET / scale;
        float offsetY = uiDensity * LINE_HEIGHT_OFFSET / scale;
        float[] lines = new float[]{
                rect.left + offsetX, rect.top, rect.right - offsetX, rect.top,
                rect.left, rect.top + offsetY, rect.left, rect.bottom - offsetY,
                rect.right, rect.top + offsetY, rect.right, rect.bottom - offsetY,
                rect.left + offsetX, rect.bottom, rect.right - offsetX, rect.bottom,
        };
        // Maps the segment end points into screen coordinates in place, so the array is ready for
        // drawLines.
        transformation.mapPoints(lines);

        // Multiplies the alpha of LINE_COLOR by indicatorAlpha, so the lines fade together with
        // the handles.
        uiPaint.setAlpha(Math.round(indicatorAlpha * Color.alpha(LINE_COLOR)));
        canvas.drawLines(lines, uiPaint);
    }

    @NonNull
    @AnyThread
    public Transformation getStickerMatrix(TextLayerSettings.ScaleContext scaleContext) {
        // Order matters: the translation puts the text centre at the sticker position, then
        // mirroring and rotation pivot around that same point. Swapping the steps would move the
        // sticker away from its position.
        stickerMatrix.reset();

        stickerMatrix.postTranslate(scaleContext.getStickerX(), scaleContext.getStickerY());

        if (scaleContext.isHorizontalMirrored())
            stickerMatrix.postScale(-1f, 1f, scaleContext.getStickerX(), scaleContext.getStickerY());

        stickerMatrix.postRotate(scaleContext.getStickerAngle(), scaleContext.getStickerX(), scaleContext.getStickerY());

        return stickerMatrix;
    }

    /**
     * Only allocation once.
     */
    private MultiRect visibleRegionRectAllocation = MultiRect.permanent();

    @Override
    @MainThread
    protected void clearEmptyRegion(Canvas canvas) {
        super.clearEmptyRegion(canvas);
        super.clearEmptyRegion(canvas);
        // Visible image region in canvas coordinates. The four strips cover everything outside it
        // with the striped clearPaint. When the region has no width nothing is painted.
        RectF visibleArea = showState.getVisibleImageRegion(transformation, visibleRegionRectAllocation);

        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();

        if (visibleArea.width() > 0) {
            // top
            canvas.drawRect(0, 0, canvasWidth, visibleArea.top, clearPaint);
            // left
            canvas.drawRect(0, 0, visibleArea.left, canvasHeight, clearPaint);
            // bottom
            canvas.drawRect(0, visibleArea.bottom, canvasWidth, canvasHeight, clearPaint);
            // right
            canvas.drawRect(visibleArea.right, 0, canvasWidth, canvasHeight, clearPaint);
        }
    }

    /**
     * Return the Edge of the bounding box,
     * the user touching
     */
    @MainThread
    public RectEdge getTouchedEdge(float[] pos) {
        // Returns the nearest of RectEdge.EDGES_AND_HORIZONTAL_SIDES lying within TOUCH_OFFSET of
        // the touch, or null if none does. The starting distance acts as the threshold and shrinks
        // as closer handles are found. The passed pos array is overwritten with the point mapped
        // into sticker space.
        RectEdge touchedEdge = null;

        MultiRect stickerRect = getStickerDestinationRect();

        stickerRect.addMargin(transformation.getInverted().mapRadius(dm.density * 10));

        // A fresh Transformation is used because getStickerMatrix returns the shared instance.
        Transformation stickerTransform = new Transformation();

        stickerTransform.set(getStickerMatrix());
        stickerTransform.postConcat(transformation);

        stickerTransform.getInverted().mapPoints(pos);

        float distance = stickerTransform.getInverted().mapRadius(TOUCH_OFFSET * uiDensity);

        for (RectEdge edge : RectEdge.EDGES_AND_HORIZONTAL_SIDES) {
            float[] edgePos = stickerRect.getEdgePos(edge);
            float newDistance = distance(pos, edgePos);
            if (newDistance < distance) {
                distance = newDistance;
                touchedEdge = edge;
            }
        }

        stickerRect.recycle();
        return touchedEdge;
    }

    /**
     * Plain Euclidean distance between two 2-element points.
     */
    private float distance(@Size(2) float[] pos1, @Size(2) float[] pos2) {
        float dx = pos1[0] - pos2[0];
        float dy = pos1[1] - pos2[1];
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Reused to rotate gesture deltas into the sticker's own axes while dragging a side handle.
     */
    Transformation rotatedMotionTransformation = new Transformation();
    private TextLayerSettings.ScaleContext imageContext;

    @Override
    @MainThread
    public void onMotionEvent(@NonNull TransformedMotionEvent event){
        // On a checkpoint event the touched handle is found, but only when handles are visible
        // enough (indicatorAlpha above 0.2), and the start values are stored. LEFT or RIGHT starts
        // width dragging. A corner makes rotation and scaling pivot on the sticker centre. No
        // handle gives a free move, rotate and scale. Other events apply the difference since the
        // checkpoint to those start values.
        if (settings.isInEditMode() && textInBoundsDrawer != null) {
            if (event.isCheckpoint()) {
                touchedEdge = indicatorAlpha > 0.2 ? getTouchedEdge(event.getScreenEvent().getPosition(0)) : null;
                boundingBoxDragging = touchedEdge == RectEdge.LEFT || touchedEdge == RectEdge.RIGHT;

                if (boundingBoxDragging) {
                    startX = imageContext.getStickerX();
                    startY = imageContext.getStickerY();
                    startAngle = imageContext.getStickerAngle();
                    // Width dragging starts from the drawer's laid-out width in scene units rather
                    // than the stored sticker width.
                    startWidth = getDrawerWidth();
                    startMotionWithFixedCenterPoint = false;
                } else {
                    startX = imageContext.getStickerX();
                    startY = imageContext.getStickerY();
                    startAngle = imageContext.getStickerAngle();
                    startWidth = imageContext.getStickerWidth();
                    startScale = imageContext.getStickerTextSize();

                    startMotionWithFixedCenterPoint = touchedEdge != null;
                }

                if (startMotionWithFixedCenterPoint) {
                    // set the center of rotation and scale to the position of the sticker
                    event.setFixedCenterPoint(startX, startY);
                }

            } else {
                // The pivot is set again on every event, because the event may be replayed from
                // its history without it.
                if (startMotionWithFixedCenterPoint) {
                    // rotation center have to be re-assigned because event could stored in the event history
                    event.setFixedCenterPoint(startX, startY);
                }

                if (boundingBoxDragging) {
                    TransformedMotionEvent.TransformDiff diff = event.getTransformDifference();
                    // The start centre is taken into sticker space, shifted horizontally by half
                    // the width change, and mapped back, so the edge opposite the dragged one
                    // stays in place. For example, a right-edge drag of +40 with a start width of
                    // 200 gives a width of 240 and moves the centre by +20.
                    float[] newPosition = new float[]{startX, startY};
                    Transformation stickerMatrix = getStickerMatrix();
                    stickerMatrix.getInverted().mapPoints(newPosition);
                    float[] rotatedDiff = new float[]{diff.xDiff, diff.yDiff};
                    diff.recycle();

                    rotatedMotionTransformation.reset();
                    // Undoing the start angle, and the mirror when present, turns the screen delta
                    // into the sticker's local x axis.
                    rotatedMotionTransformation.setRotate(-startAngle);
                    if (imageContext.isHorizontalMirrored())
                        rotatedMotionTransformation.postScale(-1f, 1f);

                    rotatedMotionTransformation.mapPoints(rotatedDiff);

                    float newWidth;
                    if (touchedEdge == RectEdge.LEFT) {
                        // The width is rounded and never drops below half a line height in scene
                        // units.
                        newWidth = Math.max(getDrawerLineHeight() / 2f, Math.round(startWidth - rotatedDiff[0]));
                        newPosition[0] += (startWidth - newWidth) / 2f;
                    } else {
                        newWidth = Math.max(getDrawerLineHeight() / 2f, Math.round(startWidth + rotatedDiff[0]));
                        newPosition[0] -= (startWidth - newWidth) / 2f;
                    }
                    stickerMatrix.mapPoints(newPosition);

                    imageContext.setStickerPosition(
                            newPosition[0],
                            newPosition[1],
                            imageContext.getStickerAngle(),
                            imageContext.getStickerTextSize(),
                            newWidth
                    );

                    refresh();

                } else {
                    TransformedMotionEvent.TransformDiff diff = event.getTransformDifference();

                    float stickerX = startX + diff.xDiff;
                    float stickerY = startY + diff.yDiff;
                    float stickerAngle = startAngle + diff.angleDiff;
                    float stickerScale = startScale * diff.scale;

                    diff.recycle();

                    // Keeps the centre inside the stage. The overshoot is added to startX or
                    // startY, so a finger that went past the edge must come back before the
                    // sticker moves inward again.
                    if (stage.left > stickerX) {
                        startX += stage.left - stickerX;
                        stickerX = stage.left;
                    }
                    if (stage.right < stickerX) {
                        startX += stage.right - stickerX;
                        stickerX = stage.right;
                    }
                    if (stage.top > stickerY) {
                        startY += stage.top - stickerY;
                        stickerY = stage.top;
                    }
                    if (stage.bottom < stickerY) {
                        startY += stage.bottom - stickerY;
                        stickerY = stage.bottom;
                    }

                    imageContext.setStickerPosition(stickerX, stickerY, stickerAngle, stickerScale);
                }
            }
            if (event.isRelease()) {
                boundingBoxDragging = false;
            }
            render();
        }
    }

    /**
     * Both helpers convert drawer metrics from reference units to scene units by multiplying by
     * stickerTextSize / 1000.
     */
    private float getDrawerLineHeight() {
        return textInBoundsDrawer.getLineHeight() * imageContext.getStickerTextSize() / 1000f;
    }

    private float getDrawerWidth() {
        return textInBoundsDrawer.getWidth() * imageContext.getStickerTextSize() / 1000f;
    }

    /**
     * The reverse conversion, rounded up. A scene width of 300 at text size 60 gives a drawer
     * width of 5000.
     */
    private void updateDrawerWidth() {
        textInBoundsDrawer.setWidth((int) Math.ceil(
                imageContext.getStickerWidth() * 1000 / imageContext.getStickerTextSize()
        ));
    }

    /**
     * Lets the drawer choose the width that fits the text, then stores it in scene units. For
     * example, 4000 at text size 50 gives 200.
     */
    private void setFitSize() {
        imageContext.setWidth(
                textInBoundsDrawer.resetBoundsToFitSize()
                        * imageContext.getStickerTextSize() / 1000
        );
    }

    @Override
    public void setImageRect(@NonNull Rect rect) {
        imageRect = rect;
        imageContext = settings.generateScaledContext(imageRect);
        init();
    }

    @Override
    public Rect getResultRect(Rect fullImageRegion, float subSample) {
        return fullImageRegion;
    }

    @Override
    public boolean needFullImageRegion() {
        return true;
    }

    @Override
    public boolean doRespondOnClick(@NonNull TransformedMotionEvent event) {
        return isInBitmap(event);
    }

    /**
     * @return true if user touch on the sticker
     */
    protected boolean isInBitmap(@NonNull TransformedMotionEvent event) {
        MultiRect desRect = getStickerDestinationRect();
        desRect.addMargin(dm.density * 10);

        Matrix matrix = new Matrix();
        getStickerMatrix().invert(matrix);

        float[] point = event.getPosition(0);

        matrix.mapPoints(point);

        boolean contains = desRect.contains(point[0], point[1]);
        desRect.recycle();

        return contains;
    }

    /**
     * Returns current sticker matrix
     */
    @NonNull
    public Transformation getStickerMatrix() {
        return getStickerMatrix(imageContext);
    }

    /**
     * Single picture shared by the cache task and export slices. Its lock is held from recording
     * until the caller has finished drawing it.
     */
    private final LockablePicture picture = new LockablePicture();

    /**
     * Generate the Sticker drawing with given config
     */
    @NonNull
    protected synchronized LockablePicture drawTextToLockedPicture(@NonNull TextStickerConfig config) {
        Paint bgPaint = new Paint();

        TextPaint paint = textInBoundsDrawer.getPaint();
        paint.setColor(config.getColor());
        bgPaint.setColor(config.getBackgroundColor());

        MultiRect rect = MultiRect.obtain();
        textInBoundsDrawer.getRealBounds(rect);

        rect.addMargin(getTextPadding());

        picture.lock();
        Canvas canvas = picture.beginRecording(Math.round(rect.width()), Math.round(rect.height()));
        canvas.save();
        canvas.translate(-rect.getLeft(), -rect.getTop());

        canvas.drawRect(rect, bgPaint);

        rect.recycle();

        textInBoundsDrawer.draw(canvas);
        canvas.restore();
        picture.endRecording();

        return picture;
    }

    @AnyThread
    private float getTextPadding() {
        // Padding in reference units, one fifth of a line height. A 1200-unit line height gives
        // 240.
        return textInBoundsDrawer.getLineHeight() / 5;
    }

    /**
     * Set the current sticker cache bitmap
     * And render it to the UI
     *
     * @param picture a new sticker cache bitmap
     */
    protected void setStickerPictureCache(@Nullable Bitmap picture) {
        cacheIsLoading = false;
        if (picture != null) {
            Bitmap oldBitmap = stickerPictureCache;
            this.stickerPictureCache = picture;

            if (oldBitmap != null) {
                oldBitmap.recycle();
            }
            render();
        }
        if (refreshDeferred) {
            refresh();
        }
    }

    protected void setImageDimensions() {
        // Runs its setup only once, and only after imageRect has a width.
        if (imageRect.width() != 0 && !isInitialized) {
            isInitialized = true;

            // Without a stored position, the sticker is centred in the visible image region mapped
            // into image coordinates. It is rotated opposite to the view rotation so that it
            // appears upright. Its text size is 10% of the region's shorter side, so 1000 x 800
            // gives 80.
            if (!this.settings.hasInitialPosition()) {
                MultiRect visibleArea = MultiRect.obtain();
                showState.getVisibleImageRegion(transformation, visibleArea);
                transformation.getInverted().mapRectInside(visibleArea, true);
                Trace.out("bla", -transformation.getRotationPostFlip());
                imageContext.setStickerPosition(
                        visibleArea.centerX(),
                        visibleArea.centerY(),
                        - transformation.getRotationPostFlip(),
                        Math.min(visibleArea.width(), visibleArea.height()) * 0.10f
                );
                visibleArea.recycle();
                if (getStateHandler().getStateModel(TransformSettings.class).isHorizontalFlipped()) {
                    this.settings.flipVertical();
                }
            }
        }
        // render() is called whether or not setup ran.
        render();
    }

    @Override
    public void render() {
        super.render();
    }

    @Override
    public boolean isEnabled() {
        // The layer counts as enabled only while it has a parent view that is itself enabled.
        View parent = (View) getParent();
        return parent != null &&
                parent.isEnabled() &&
                super.isEnabled();
    }

    /**
     * Only declare one time.
     */
    MultiRect drawDummyRect = MultiRect.obtain();

    static {
        // Sets the default stripe colour when the class is loaded, so clearPaint is never null
        // before drawing.
        setHiddenAreaColor(0xFF222222);
    }

    /**
     * Renders the UI on the UI-Thread to the canvas
     */
    @Override
    public void onDrawLayer(Canvas canvas) {

        // Draws the cached bitmap into the sticker box in sticker space. When the aspect ratios
        // match within 0.001, the whole bitmap fills the box. When the bitmap is wider, a centred
        // rect built from both sizes and moved to (0,0) is used as the source region. Otherwise a
        // centred rect placed at the box's top-left is used as the destination. The final
        // loadBitmapCache call re-renders once zoom changes the wanted size enough.
        if (stickerImageReady()) { // Only draw if the bitmap is ready
            if (!isInitialized) {
                return;
            }
            MultiRect destinationRect = getStickerDestinationRect();


            if (stickerPictureCache == null || stickerPictureCache.isRecycled()) {
                return;
            }

            Matrix matrix = getStickerMatrix(imageContext);

            drawStickerMatrix.set(matrix);
            drawStickerMatrix.postConcat(transformation);

            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);

            canvas.save();
            canvas.concat(drawStickerMatrix);

            float stickerAspect = (float) stickerPictureCache.getWidth() / (float) stickerPictureCache.getHeight();
            float destinationAspect = destinationRect.width() / destinationRect.height();

            if (Math.abs(stickerAspect - destinationAspect) < 0.001) {
                canvas.drawBitmap(stickerPictureCache, null, destinationRect, paint);
            } else if (stickerAspect > destinationAspect) {
                MultiRect.generateCenteredRect(drawDummyRect,
                        destinationRect.width(),
                        destinationRect.height(),
                        stickerPictureCache.getWidth(),
                        stickerPictureCache.getHeight(),
                        true);

                drawDummyRect.offsetTo(0, 0);
                Rect rounded = drawDummyRect.getRounded();
                canvas.drawBitmap(stickerPictureCache, rounded, destinationRect, paint);
                RectRecycler.recycle(rounded);
            } else {
                MultiRect.generateCenteredRect(drawDummyRect,
                        stickerPictureCache.getWidth(),
                        stickerPictureCache.getHeight(),
                        destinationRect.width(),
                        destinationRect.height(),
                        true);

                drawDummyRect.offsetTo(destinationRect.getLeft(), destinationRect.getTop());
                canvas.drawBitmap(stickerPictureCache, null, drawDummyRect, paint);
            }
            canvas.restore();

            destinationRect.recycle();
            loadBitmapCache(); // check should a new bitmap be created
        }
    }

    @Override
    @WorkerThread
    public void renderResultSlice(Canvas canvas, Rect fullImageRegion, Rect destRegion, Transformation transformation) {
        // Computes positions in full-resolution image coordinates rather than the preview. The
        // sticker matrix is copied because getStickerMatrix returns a shared instance.
        TextLayerSettings.ScaleContext fullImageContext = settings.generateScaledContext(fullImageRegion);

        Transformation matrix = new Transformation(getStickerMatrix(fullImageContext));
        matrix.postConcat(transformation);

        MultiRect chunkRect = MultiRect.obtain(destRegion);
        MultiRect originRect = getStickerDestinationRect(fullImageContext);
        MultiRect destinationRect = MultiRect.obtain(originRect);
        matrix.mapRect(destinationRect);

        // Skips chunks that the sticker's mapped bounds do not touch. Otherwise the overlap is
        // mapped back into sticker space and passed on.
        if (RectF.intersects(chunkRect, destinationRect)) {
            chunkRect.intersect(destinationRect);
            matrix.getInverted().mapRect(chunkRect);

            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);

            canvas.save();
            canvas.concat(matrix);
            drawStickerSlice(canvas, chunkRect, originRect);
            canvas.restore();
        }

        chunkRect.recycle();
        originRect.recycle();
        destinationRect.recycle();
    }

    /**
     * Picture paired with a ReentrantLock, so that one thread's drawing of the recording cannot
     * overlap another thread's re-recording.
     */
    private class LockablePicture extends Picture {
        private Lock lock = new ReentrantLock();

        public void lock() {
            lock.lock();
        }

        public void unlock() {
            lock.unlock();
        }
    }

    @WorkerThread
    public void drawStickerSlice(Canvas canvas, RectF region, RectF fullRange) {
        // The region only decides whether to draw at all: below 1 unit in either direction nothing
        // is drawn. Otherwise the whole picture is drawn into fullRange.
        if (region.width() < 1 || region.height() < 1) {
            return;
        }
        StickerConfigInterface stickerConfig = settings.getStickerConfig();

        LockablePicture textPicture = drawTextToLockedPicture((TextStickerConfig) stickerConfig);
        try {
            // Picture units per scene unit. A 2480-wide picture drawn into a 124-wide range gives
            // 20, so the canvas is scaled by 1/20.
            float sampleScale = textPicture.getWidth() / fullRange.width();

            canvas.save();
            canvas.translate(fullRange.left, fullRange.top);
            Matrix matrix = new Matrix();
            matrix.setScale(1 / sampleScale, 1 / sampleScale);
            canvas.concat(matrix);

            textPicture.draw(canvas);
        } finally {
            textPicture.unlock();
        }
        canvas.restore();
    }

    @Override
    protected void onAttachedToUI(StateHandler stateHandler) {
        super.onAttachedToUI(stateHandler);
        // Fades and scales the layer in from zero when it is attached, then subscribes to settings
        // events until it is detached.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(this, "alpha", 0, 1),
                ObjectAnimator.ofFloat(this, "scaleX", 0, 1),
                ObjectAnimator.ofFloat(this, "scaleY", 0, 1));
        animatorSet.start();

        settings.addCallback(this);
    }

    @Override
    protected void onDetachedFromUI(StateHandler stateHandler) {
        super.onDetachedFromUI(stateHandler);
        if (settings != null) {
            settings.removeCallback(this);
        }
    }

    @Override
    public void onStateChangeEvent(TextLayerSettings.Event event) {
        // Events are ignored until setImageDimensions has set up the layer.
        if (!isInitialized)
            return;

        switch (event) {
            case CONFIG:
                refresh();
                break;
            case EDIT_MODE:
            case PLACEMENT_INVALID:
            case POSITION:
                render();
                break;
            case COLOR_FILTER:
                refresh();
                break;
            // BOUNDING_BOX has no break, so it also runs the STATE_REVERTED steps.
            case BOUNDING_BOX:
                refresh();
            case STATE_REVERTED:
                refresh();
                render();
                break;
            default:
                break;
        }
    }

    private TextStickerConfig getConfig() {
        return (TextStickerConfig) settings.getStickerConfig();
    }

    protected void refresh() {
        // While a render runs, the refresh is only marked. The render's completion calls refresh()
        // again, so the running task never sees a half-updated drawer.
        if (cacheIsLoading) {
            refreshDeferred = true;
            return;
        } else {
            refreshDeferred = false;
        }
        // Resetting the budget makes the loadBitmapCache call at the end queue a render even if
        // the bitmap size would still fit.
        cachePixelSize = -1;
        paint.setColorFilter(settings.getColorFilter());
        TextPaint textPaint = textInBoundsDrawer.getPaint();
        textPaint.setTextAlign(getConfig().getAlign());
        // With the same typeface and text, only the wrapping width is updated: a negative stored
        // width means fit to the text. A new typeface or text invalidates the layout, sets them,
        // and fits the width again.
        if (textPaint.getTypeface().equals(getConfig().getTypeface()) && textInBoundsDrawer.getText().equals(getConfig().getText())) {
            if(settings.getStickerWidth() < 0){
                setFitSize();
            }else{
              updateDrawerWidth();
            }
        } else {
            textInBoundsDrawer.invalidate(true);

            textPaint.setTypeface(getConfig().getTypeface());
            textPaint.setTextAlign(getConfig().getAlign());
            textInBoundsDrawer.setText(getConfig().getText(), true);
            setFitSize();
        }
        loadBitmapCache();
    }

    /**
     * Renders the text sticker into the cache bitmap on a worker thread.
     */
    private class LoadPictureCacheTask extends ThreadUtils.WorkerThreadRunnable {
        private Lock lock = new ReentrantLock();
        @Nullable
        TextStickerConfig textConfig;
        @Nullable
        ImageStickerConfig imageConfig;

        LoadPictureCacheTask() {
        }

        @Override
        public synchronized void run() {
            lock.lock();
            try { // Try to catch a Bitmap to big exception
                StickerConfigInterface config = settings.getStickerConfig();

                memoryScaleDown = 1f;

                textConfig = (TextStickerConfig) config;
                imageConfig = null;

                onPostExecute(generateBitmap());

            } catch (Exception e) {
                onPostExecute(null);
            }

            lock.unlock();
        }

        /**
         * A null result keeps the old bitmap but still ends the loading state and replays a
         * deferred refresh.
         */
        void onPostExecute(@Nullable Bitmap result) {
            if (result != null) {
                setStickerPictureCache(result);
            } else {
                cacheIsLoading = false;
                if (refreshDeferred) {
                    refresh();
                }
            }
        }

        /**
         * Generate the Bitmap and return it as result
         */
        private Bitmap generateBitmap() {
            // Splits the pixel budget by aspect ratio: width = sqrt(N * a) and height = sqrt(N /
            // a), so width * height is about N and width / height is about a. For N = 40000 and a
            // = 4 this gives 400 x 100. Either side above 2048 is capped, and the other side
            // follows the aspect. For N = 1000000 and a = 16, 4000 becomes 2048 x 128.
            Bitmap result = null;
            if (memoryScaleDown == 0) {
                result = null;
            } else {
                double loadMaxSize = Math.round(cachePixelSize * memoryScaleDown);

                assert textConfig != null;
                LockablePicture textPicture = drawTextToLockedPicture(textConfig);
                try {
                    double aspect = (double) textPicture.getWidth() / (double) textPicture.getHeight();
                    int width = Math.max((int) Math.sqrt(loadMaxSize * aspect), 1);
                    int height = Math.max((int) Math.sqrt(loadMaxSize / aspect), 1);

                    if (width > MAXIMUM_TEXTURE_SIZE) {
                        width = MAXIMUM_TEXTURE_SIZE;
                        height = (int) Math.round(width / aspect);
                    }
                    if (height > MAXIMUM_TEXTURE_SIZE) {
                        height = MAXIMUM_TEXTURE_SIZE;
                        width = (int) Math.round(height * aspect);
                    }

                    if (width < 1 || height < 1) {
                        return null;
                    }

                    Bitmap canvasBitmap = UnusedBitmapPool.get().createBitmap(width, height, Bitmap.Config.ARGB_8888);

                    Canvas canvas = new Canvas(canvasBitmap);
                    Matrix matrix = new Matrix();
                    // Scales the reference-size picture to fill the bitmap exactly, separately on
                    // each axis.
                    matrix.setScale((float) width / (float) textPicture.getWidth(), (float) height / (float) textPicture.getHeight());
                    canvas.setMatrix(matrix);
                    textPicture.draw(canvas);
                    canvas.setBitmap(null);

                    // If the bitmap has more than 1% more pixels than the budget, a scaled copy at
                    // width x height replaces it and the first bitmap is recycled.
                    if (canvasBitmap.getWidth() * canvasBitmap.getHeight() > loadMaxSize * 1.01f &&
                            width > 0 && height > 0) {
                        result = Bitmap.createScaledBitmap(canvasBitmap, width, height, true);
                        canvasBitmap.recycle();
                    } else {
                        result = canvasBitmap;
                    }
                } finally {
                    textPicture.unlock();
                }
            }

            return result;
        }
    }
}
