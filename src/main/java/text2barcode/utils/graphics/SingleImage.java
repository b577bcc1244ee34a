/*
 * Wraps one in-memory image as a one-page ItImage so it can use the same iteration and listing
 * code.
 */
package text2barcode.utils.graphics;

import java.awt.image.BufferedImage;
import java.io.IOException;

public class SingleImage extends ItImage {

    public final BufferedImage image;

    public SingleImage(BufferedImage image){
        this.image = image;
    }

    @Override
    public int getPageCount() {
        return 1;
    }

    @Override
    public BufferedImage getImage(int currentIndex) {
        // The index is ignored; any index returns the same image.
        return image;
    }

    @Override
    public void close() throws IOException {

    }
}
