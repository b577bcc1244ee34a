/*
 * Stand-in for the maker's pdflabelcut library (not served by any registry): pdflabelcut.components.PDPanelView,
 * written from the callers in src/main/java. Holds the PDF pages with the label regions that
 * PdfTemplate.crearPaguinas laid over them; never shown, so a plain class.
 */
package pdflabelcut.components;

import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class PDPanelView {

    private final List<Page> pages = new ArrayList<>();

    public List<Page> pages() {
        return pages;
    }

    public static class Page {
        public final PDPage page;
        public final List<Cut> cuts = new ArrayList<>();

        public Page(PDPage page) {
            this.page = page;
        }
    }

    /** A label region in the page's own PDF coordinates. */
    public static class Cut {
        public final PDRectangle box;
        public final int rotation;

        public Cut(PDRectangle box, int rotation) {
            this.box = box;
            this.rotation = rotation;
        }
    }
}
