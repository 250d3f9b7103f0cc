package ly.img.android.sdk.layer.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;

import ly.img.android.sdk.models.chunk.Transformation;
import ly.img.android.sdk.models.state.ShowState;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.utils.TransformedMotionEvent;

/**
 * A view that draws a layer of the editor over the shown image. It is made with the editor's
 * {@link StateHandler} as its Context.
 */
public abstract class CanvasLayer extends View {
    /**
     * Image to view: the shown image fitted whole and centred in the view.
     */
    protected final Transformation transformation;
    /**
     * The shown image rect, in image space.
     */
    protected final Rect stage;
    protected final ShowState showState;
    protected final float uiDensity;
    private boolean willDrawUi = false;
    private boolean willClearEmptyRegion = false;

    public CanvasLayer(Context context) {
        super(context);
        showState = getStateHandler().getStateModel(ShowState.class);
        transformation = showState.getTransformation();
        stage = showState.getImageRect();
        uiDensity = getResources().getDisplayMetrics().density;
    }

    public StateHandler getStateHandler() {
        return (StateHandler) getContext();
    }

    public void setWillDrawUi(boolean willDrawUi) {
        this.willDrawUi = willDrawUi;
    }

    public void setWillClearEmptyRegion(boolean willClearEmptyRegion) {
        this.willClearEmptyRegion = willClearEmptyRegion;
    }

    @AnyThread
    public void render() {
        postInvalidate();
    }

    public abstract void onDrawLayer(Canvas canvas);

    public abstract void onDrawUI(Canvas canvas);

    /**
     * Clears the drawn layer where it should not show.
     */
    protected void clearEmptyRegion(Canvas canvas) {
    }

    public abstract void onMotionEvent(@NonNull TransformedMotionEvent event);

    /**
     * @return whether a touch lands on what the layer shows
     */
    public abstract boolean doRespondOnClick(@NonNull TransformedMotionEvent event);

    protected void onAttachedToUI(StateHandler stateHandler) {
    }

    protected void onDetachedFromUI(StateHandler stateHandler) {
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        showState.setViewSize(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The layer is drawn offscreen, so that clearEmptyRegion works on its pixels alone.
        int saveCount = canvas.saveLayer(null, null);
        onDrawLayer(canvas);
        if (willClearEmptyRegion) {
            clearEmptyRegion(canvas);
        }
        canvas.restoreToCount(saveCount);
        if (willDrawUi) {
            onDrawUI(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        onMotionEvent(new TransformedMotionEvent(event, transformation));
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        onAttachedToUI(getStateHandler());
    }

    @Override
    protected void onDetachedFromWindow() {
        onDetachedFromUI(getStateHandler());
        super.onDetachedFromWindow();
    }
}
