/*
 * Turns a picture into ZPL graphic content placed at a point on the label. resize scales a
 * BufferedImage to fit a maximum box while keeping its aspect ratio, centers it through the x and
 * y offsets, and wraps it in dithered or ASCII ZPL graphics; writeTo then sends the resulting ZPL
 * text to a printer socket.
 */
package text2barcode.utils.printer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import text2barcode.utils.Log;

import tprinter.connection.PrinterSocket;
import tprinter.image.PixelImage;
import tprinter.image.PixelImageSwing;
import tprinter.zpl.ZplAsciiGraphics;
import tprinter.zpl.ZplDitheredGraphics;
import tprinter.zpl.ZplGraphics;

public class PrintImageZpl implements PrintContent {
    public final ZplGraphics graphics;

    public PrintImageZpl(ZplGraphics graphics) {
        this.graphics = graphics;
    }

    @Override
    public void writeTo(PrinterSocket printer) throws Exception {
        printer.writeString(graphics.getZplCode(false));
    }
    
    public int getWidth() {
        return graphics.pixels.getWidth();
    }
    
    public int getHeight() {
        return graphics.pixels.getHeight();
    }

    public static PrintImageZpl create(int x, int y, ZplGraphics graphics) throws Exception {
        Log.d("PrintImageZpl.create x="+x+" y="+y);
        // Moves the passed graphics object itself; the wrapper then holds that same instance.
        graphics.setPoint(x, y);
        return new PrintImageZpl(graphics);
    }

    public static PrintImageZpl create(int x, int y, PixelImage pixelImage, boolean dithering) throws Exception {
        return create(x, y, dithering
            ? new ZplDitheredGraphics(pixelImage) 
            : new ZplAsciiGraphics(pixelImage));
    }

    /** Ajustar por ancho y alto maximo, cuando toca height nos de igual el width */
    public static PrintImageZpl resize(int maxWidth, int maxHeight, BufferedImage image, boolean dithering) throws Exception {
        Log.d("PrintImageZpl.resize max_w="+maxWidth+" max_h="+maxHeight+" w="+image.getWidth()+" h="+image.getHeight());
        int actualWidth = image.getWidth();
        int actualHeight = image.getHeight();
        // Width and height use the same helper with the arguments swapped. E.g. box 400x200 and
        // image 800x600: the width ratio 0.75 makes 400 give 300 > 200, so width becomes 266; the
        // height ratio 1.33 makes 200 give 266 ≤ 400, so height stays 200; the offsets are then 67
        // and 0.
        int desiredWidth = getResizedDimension(maxWidth, maxHeight, actualWidth, actualHeight);
        int desiredHeight = getResizedDimension(maxHeight, maxWidth, actualHeight, actualWidth);
        int xOffset = (maxWidth - desiredWidth) / 2;
        int yOffset = (maxHeight - desiredHeight) / 2;
        BufferedImage resize = createScaledBI(image, desiredWidth, desiredHeight);
        PixelImage pixelImage = new PixelImageSwing(resize);
        return create(xOffset, yOffset, pixelImage, dithering);
    }

    public static BufferedImage createScaledBI(BufferedImage image, int w, int h) {
        // The ARGB target needs positive w and h, or the BufferedImage constructor throws;
        // drawImage stretches the source to exactly w by h without keeping its aspect ratio.
        BufferedImage dbi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = dbi.createGraphics();
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        return dbi;
    }
    
    /**
     * Por la logica de {@link #resize}, resolver dimension (width|height) y su dimension causa (column|row) mediante el mismo algoritmo
     * @param maxPrimary Max width | max height 
     * @param maxSecondary Max height | max width 
     * @param actualPrimary Real width | real height 
     * @param actualSecondary Real height | real width
     */
    private static int getResizedDimension(int maxPrimary, int maxSecondary, int actualPrimary, int actualSecondary) {
        // A zero maximum means no limit on that side: both zero keep the original size, a missing
        // primary limit scales by the secondary limit, and a missing secondary limit takes the
        // primary maximum as is.
        if (maxPrimary == 0 && maxSecondary == 0) {
            return actualPrimary;
        }
        if (maxPrimary == 0) {
            double ratio = (double)maxSecondary / (double)actualSecondary;
            return (int)(actualPrimary * ratio);
        }
        if (maxSecondary == 0) {
            return maxPrimary;
        }
        // Otherwise the primary side starts at its maximum and shrinks only when the matching
        // secondary side, at the image's aspect ratio, would pass its own maximum.
        double ratio = (double)actualSecondary / (double)actualPrimary;
        int resized = maxPrimary;
        if (resized * ratio > maxSecondary) {
            resized = (int)(maxSecondary / ratio);
        }
        return resized;
    }
}
