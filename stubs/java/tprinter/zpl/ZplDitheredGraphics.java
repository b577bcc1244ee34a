/*
 * Stand-in for the maker's tprinter library (not served by any registry): tprinter.zpl.ZplDitheredGraphics,
 * ZPL graphic made 1-bit by Floyd-Steinberg dithering, written from the callers in src/main/java.
 */
package tprinter.zpl;

import tprinter.image.Dither;
import tprinter.image.PixelImage;

public class ZplDitheredGraphics extends ZplGraphics {

    public ZplDitheredGraphics(PixelImage image) {
        super(image.transform(new Dither()));
    }
}
