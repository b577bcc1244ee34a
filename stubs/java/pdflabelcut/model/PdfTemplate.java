/*
 * Stand-in for the maker's pdflabelcut library (not served by any registry): pdflabelcut.model.PdfTemplate,
 * written from the callers in src/main/java. A named set of label regions on a PDF page, stored as JSON
 * (Jackson 1.9, public fields; `.pdl` files are JSON arrays of it). Region x/y are PDF points from the
 * top-left corner of the page's crop box (y downwards); width/height in points; rotation 0/90/180/270.
 */
package pdflabelcut.model;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import pdflabelcut.components.PDPanelView;

public class PdfTemplate {

    public static final PdfTemplateDao dao = new PdfTemplateDao();

    public String uid;
    public String name;
    public List<Region> regions = new ArrayList<>();
    /** Where the cut labels go; empty: a "labels" folder beside the source PDF. */
    public String outputDir;

    private PDDocument doc;
    private File pdf;

    public static class Region {
        public float x, y, width, height;
        public int rotation;

        public Region() {
        }

        public Region(float x, float y, float width, float height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    public void leerPdf(File file) throws IOException {
        cerrarPdf();
        doc = PDDocument.load(file);
        pdf = file;
    }

    /** The PDF opened by leerPdf. */
    public File pdf() {
        return pdf;
    }

    public void crearPaguinas(PDPanelView panel) {
        if (doc == null) {
            throw new IllegalStateException("No PDF open");
        }
        panel.pages().clear();
        for (PDPage page : doc.getPages()) {
            PDRectangle crop = page.getCropBox();
            PDPanelView.Page p = new PDPanelView.Page(page);
            for (Region r : regions) {
                if (r.width <= 0 || r.height <= 0) {
                    continue;
                }
                float llx = crop.getLowerLeftX() + r.x;
                float lly = crop.getUpperRightY() - r.y - r.height;
                if (llx >= crop.getUpperRightX() || lly >= crop.getUpperRightY()
                        || llx + r.width <= crop.getLowerLeftX() || lly + r.height <= crop.getLowerLeftY()) {
                    continue; // outside the page
                }
                p.cuts.add(new PDPanelView.Cut(new PDRectangle(llx, lly, r.width, r.height), r.rotation));
            }
            panel.pages().add(p);
        }
    }

    public void cerrarPdf() throws IOException {
        if (doc != null) {
            try {
                doc.close();
            } finally {
                doc = null;
            }
        }
    }

    @Override
    public String toString() {
        return name + " : " + uid;
    }
}
