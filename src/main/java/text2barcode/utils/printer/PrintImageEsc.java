/*
 * Wraps a pixel image and prints it as ESC/POS commands over a printer socket. The static scale
 * method fits a BufferedImage within the given width and height, and can also turn it gray and
 * dither it, before wrapping it. writeTo then sets up the printer and sends the stored image.
 */
package text2barcode.utils.printer;

import java.awt.image.BufferedImage;

import text2barcode.utils.Log;

import tprinter.connection.PrinterSocket;
import tprinter.escpos.ESCPos;
import tprinter.image.Dither;
import tprinter.image.GrayScale;
import tprinter.image.PixelImage;
import tprinter.image.PixelImageSwing;

public class PrintImageEsc implements PrintContent {
    public final PixelImage pixelImage;

    public PrintImageEsc(PixelImage pixelImage) throws Exception {
        this.pixelImage = pixelImage;
    }

    public static PrintImageEsc scale(int w, int h, BufferedImage image, boolean dithering) throws Exception {
        Log.d("PrintImageEsc.scale max_w=" + w + " max_h=" + h + " w=" + image.getWidth() + " h=" + image.getHeight());

        PixelImage pixelImage = new PixelImageSwing(image).scale(w, h);
        if (dithering) {
            pixelImage.filter(GrayScale.DARK_GRAY);
            // The gray filter works on the image in place, but transform returns a new image, so
            // its result has to be assigned back.
            pixelImage = pixelImage.transform(new Dither());
        }
        return new PrintImageEsc(pixelImage);
    }

    public int getWidth() {
        return pixelImage.getWidth();
    }

    public int getHeight() {
        return pixelImage.getHeight();
    }

    @Override
    public void writeTo(PrinterSocket printer) throws Exception {
        ESCPos esc = new ESCPos(printer);
        // Init is sent on each write, before the image.
        esc.init();
        esc.printImage(pixelImage);
    }

}
