/*
 * Gives a source of page images one abstract model: subclasses report a page count and render a
 * page by index, and this class supplies iteration and bulk listing on top. The object is its own
 * Iterator, so every for-each over it shares one cursor that is never reset; once exhausted, later
 * loops yield nothing.
 */
package text2barcode.utils.graphics;

import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ItImage implements Iterable<BufferedImage>, Iterator<BufferedImage>, Closeable {

    public Iterable<BufferedImage> iterable(){
        return this;
    }

    @Override
    public Iterator<BufferedImage> iterator(){
        return this;
    }

    private int currentIndex;

    @Override
    public boolean hasNext() {
        // The page count is asked again on every call, not cached.
        return currentIndex < getPageCount();
    }

    @Override
    public BufferedImage next() {
        try {
            BufferedImage image = getImage(currentIndex);
            currentIndex++;
            return image;
        } catch (Exception e) {
            // Iterator.next cannot throw checked exceptions, so an IOException from rendering is
            // rethrown unchecked and the cursor stays on the failed page.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public abstract int getPageCount();

    public abstract BufferedImage getImage(int pageIndex) throws IOException;

    public List<BufferedImage> list() throws IOException {
        List<BufferedImage> images = new ArrayList<BufferedImage>();
        // Ignores and does not move the iteration cursor, rendering every page eagerly into
        // memory.
        for(int i=0; i < getPageCount(); i++){
            images.add(getImage(i));
        }
        return images;
    }

}
