package ly.img.android.sdk.models.constant;

/**
 * The corners and sides of a sticker's box that carry a handle.
 */
public enum RectEdge {
    TOP_LEFT, TOP_RIGHT, BOTTOM_RIGHT, BOTTOM_LEFT, LEFT, RIGHT;

    /**
     * The four corners and the left and right sides.
     */
    public static final RectEdge[] EDGES_AND_HORIZONTAL_SIDES = {TOP_LEFT, TOP_RIGHT, BOTTOM_RIGHT, BOTTOM_LEFT, LEFT, RIGHT};
}
