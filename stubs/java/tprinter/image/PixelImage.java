/*
 * Stand-in for the maker's tprinter library (not served by any registry): tprinter.image.PixelImage,
 * an opaque RGB pixel buffer for printing, written from the callers in src/main/java.
 */
package tprinter.image;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public class PixelImage {
    protected final int width;
    protected final int height;
    /** 0xRRGGBB per pixel, row by row. */
    protected final int[] rgb;

    public PixelImage(int width, int height, int[] rgb) {
        this.width = width;
        this.height = height;
        this.rgb = rgb;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getLuminance(int x, int y) {
        return luminance(rgb[y * width + x]);
    }

    static int luminance(int rgb) {
        return (299 * (rgb >> 16 & 0xFF) + 587 * (rgb >> 8 & 0xFF) + 114 * (rgb & 0xFF)) / 1000;
    }

    /** Darker than mid grey. */
    public boolean isBlack(int x, int y) {
        return getLuminance(x, y) < 128;
    }

    private BufferedImage toBufferedImage() {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, width, height, rgb, 0, width);
        return img;
    }

    /** A copy resampled to exactly w x h. */
    public PixelImage scale(int w, int h) {
        BufferedImage dst = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(toBufferedImage(), 0, 0, dst.getWidth(), dst.getHeight(), null);
        g.dispose();
        return new PixelImageSwing(dst);
    }

    /** Applies the filter to this image, in place. */
    public PixelImage filter(GrayScale filter) {
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = filter.apply(rgb[i]);
        }
        return this;
    }

    /** A new image produced by the transformation. */
    public PixelImage transform(Dither dither) {
        return dither.apply(this);
    }
}
