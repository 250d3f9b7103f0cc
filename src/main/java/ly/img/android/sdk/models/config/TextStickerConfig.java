/*
 * Holds the look of a text sticker: its text, typeface, alignment, text colour and background
 * colour, set once in the constructor and after that only read through the getters.
 */
package ly.img.android.sdk.models.config;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;

import ly.img.android.sdk.models.config.interfaces.StickerConfigInterface;

/**
 * A sticker that shows a text: its typeface, alignment and colours.
 */
public class TextStickerConfig implements StickerConfigInterface {
    private final String text;
    private final Typeface typeface;
    private final Paint.Align align;
    private final int color;
    private final int backgroundColor;

    public TextStickerConfig(@NonNull String text, @NonNull Typeface typeface, @NonNull Paint.Align align, @ColorInt int color, @ColorInt int backgroundColor) {
        this.text = text;
        this.typeface = typeface;
        this.align = align;
        this.color = color;
        this.backgroundColor = backgroundColor;
    }

    @NonNull
    public String getText() {
        return text;
    }

    @NonNull
    public Typeface getTypeface() {
        return typeface;
    }

    @NonNull
    public Paint.Align getAlign() {
        return align;
    }

    @ColorInt
    public int getColor() {
        return color;
    }

    @ColorInt
    public int getBackgroundColor() {
        return backgroundColor;
    }
}
