/*
 * Stand-in for the maker's tprinter library (not served by any registry): tprinter.zpl.ZplGraphics,
 * turns a 1-bit PixelImage into a ZPL ^GFA graphic field, written from the callers in src/main/java.
 */
package tprinter.zpl;

import tprinter.image.PixelImage;

public abstract class ZplGraphics {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** The black and white image that is encoded (dark pixels print). */
    public PixelImage pixels;
    private int x, y;

    protected ZplGraphics(PixelImage pixels) {
        this.pixels = pixels;
    }

    /** Field origin (^FO) in dots. */
    public ZplGraphics setPoint(int x, int y) {
        this.x = x;
        this.y = y;
        return this;
    }

    /**
     * @param fieldOnly false: a complete label ^XA ... ^XZ; true: only the ^FO ... ^FS field, to embed in a label
     */
    public String getZplCode(boolean fieldOnly) {
        int w = pixels.getWidth(), h = pixels.getHeight(), rowBytes = (w + 7) / 8, total = rowBytes * h;
        StringBuilder sb = new StringBuilder(total * 2 + 64);
        if (!fieldOnly) {
            sb.append("^XA");
        }
        sb.append("^FO").append(x).append(',').append(y);
        sb.append("^GFA,").append(total).append(',').append(total).append(',').append(rowBytes).append(',');
        for (int py = 0; py < h; py++) {
            for (int b = 0; b < rowBytes; b++) {
                int v = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int px = b * 8 + bit;
                    if (px < w && pixels.isBlack(px, py)) {
                        v |= 0x80 >> bit;
                    }
                }
                sb.append(HEX[v >> 4]).append(HEX[v & 15]);
            }
        }
        sb.append("^FS");
        if (!fieldOnly) {
            sb.append("^XZ");
        }
        return sb.toString();
    }
}
