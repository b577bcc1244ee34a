/*
 * Stand-in for the maker's tprinter library (not served by any registry): tprinter.image.GrayScale,
 * grayscale filters for PixelImage.filter, written from the callers in src/main/java.
 */
package tprinter.image;

public enum GrayScale {
    /** Grayscale with the mid tones darkened (gamma 2), so thin light strokes survive dithering. */
    DARK_GRAY;

    int apply(int rgb) {
        int l = PixelImage.luminance(rgb);
        l = l * l / 255;
        return l << 16 | l << 8 | l;
    }
}
