package ly.img.android.sdk.models.config.interfaces;

/**
 * What a sticker shows.
 */
public interface StickerConfigInterface {
}
