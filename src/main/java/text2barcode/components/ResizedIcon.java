/*
 * Builds icons from images scaled down, never up, to fit a maximum box while keeping the
 * width-to-height ratio. Images whose size is not known yet, or that already fit, are wrapped
 * unchanged.
 */
package text2barcode.components;

import java.awt.Image;

import javax.swing.ImageIcon;

/**
 * Icon of an image scaled down to fit a box, keeping its proportions.
 */
public class ResizedIcon extends ImageIcon {

    public ResizedIcon(Image image) {
        super(image);
    }

    public static ResizedIcon rescaleImage(Image image, int maxWidth, int maxHeight) {
        int w = image.getWidth(null);
        int h = image.getHeight(null);
        if (w <= 0 || h <= 0) {
            return new ResizedIcon(image);
        }
        // The scale is capped at 1.0 so small images are not enlarged; e.g. 1600x900 in an 880x540
        // box gives min(0.55, 0.6) = 0.55, so the icon is 880x495.
        double scale = Math.min(1.0, Math.min((double) maxWidth / w, (double) maxHeight / h));
        int nw = Math.max(1, (int) Math.round(w * scale));
        int nh = Math.max(1, (int) Math.round(h * scale));
        if (nw == w && nh == h) {
            return new ResizedIcon(image);
        }
        return new ResizedIcon(image.getScaledInstance(nw, nh, Image.SCALE_SMOOTH));
    }

}
