/**
 * Runs every test in this package with Robolectric's native graphics, so bitmaps hold real pixels.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package ly.img.android.sdk.layer;

import org.robolectric.annotation.GraphicsMode;
