/*
 * Holds the horizontal mirror flag; setting it makes ShowState rebuild its image-to-view
 * transformation, which reads the flag.
 */
package ly.img.android.sdk.models.state;

import ly.img.android.sdk.models.state.manager.StateHandler;

/**
 * How the image is turned: whether it is mirrored horizontally.
 */
public class TransformSettings {
    private final StateHandler stateHandler;
    private boolean horizontalFlipped = false;

    public TransformSettings(StateHandler stateHandler) {
        this.stateHandler = stateHandler;
    }

    public boolean isHorizontalFlipped() {
        return horizontalFlipped;
    }

    public void setHorizontalFlipped(boolean horizontalFlipped) {
        this.horizontalFlipped = horizontalFlipped;
        // Else the shown mirroring would lag until the next image rect or view size change.
        stateHandler.getStateModel(ShowState.class).updateTransformation();
    }
}
