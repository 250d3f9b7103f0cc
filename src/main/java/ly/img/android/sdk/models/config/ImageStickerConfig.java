package ly.img.android.sdk.models.config;

import ly.img.android.sdk.models.config.interfaces.StickerConfigInterface;

/**
 * A sticker that shows an image.
 */
public class ImageStickerConfig implements StickerConfigInterface {
}
