/*
 * Stand-in for the maker's tprinter library (not served by any registry): tprinter.image.PixelImageSwing,
 * a PixelImage read from a java.awt BufferedImage or an image stream, written from the callers in src/main/java.
 * Transparent areas become white.
 */
package tprinter.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class PixelImageSwing extends PixelImage {

    public PixelImageSwing(BufferedImage image) {
        super(image.getWidth(), image.getHeight(), pixels(image));
    }

    public PixelImageSwing(InputStream in) throws IOException {
        this(read(in));
    }

    private static BufferedImage read(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) {
            throw new IOException("Unsupported image format");
        }
        return img;
    }

    private static int[] pixels(BufferedImage image) {
        int w = image.getWidth(), h = image.getHeight();
        BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return rgb.getRGB(0, 0, w, h, null, 0, w);
    }
}
