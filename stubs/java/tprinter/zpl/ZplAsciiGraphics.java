/*
 * Stand-in for the maker's tprinter library (not served by any registry): tprinter.zpl.ZplAsciiGraphics,
 * ZPL graphic made 1-bit by a mid-grey threshold (ASCII hex ^GFA), written from the callers in src/main/java.
 */
package tprinter.zpl;

import tprinter.image.PixelImage;

public class ZplAsciiGraphics extends ZplGraphics {

    public ZplAsciiGraphics(PixelImage image) {
        super(image);
    }
}
