/*
 * Stand-in for the maker's tprinter library (not served by any registry): tprinter.image.Dither,
 * Floyd-Steinberg error diffusion to pure black and white, written from the callers in src/main/java.
 */
package tprinter.image;

public class Dither {

    public PixelImage apply(PixelImage src) {
        int w = src.getWidth(), h = src.getHeight();
        int[] lum = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                lum[y * w + x] = src.getLuminance(x, y);
            }
        }
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                int old = lum[i];
                int v = old < 128 ? 0 : 255;
                out[i] = v == 0 ? 0 : 0xFFFFFF;
                int err = old - v;
                if (x + 1 < w) {
                    lum[i + 1] += err * 7 / 16;
                }
                if (y + 1 < h) {
                    if (x > 0) {
                        lum[i + w - 1] += err * 3 / 16;
                    }
                    lum[i + w] += err * 5 / 16;
                    if (x + 1 < w) {
                        lum[i + w + 1] += err / 16;
                    }
                }
            }
        }
        return new PixelImage(w, h, out);
    }
}
