/*
 * Stand-in for the maker's pdflabelcut library (not served by any registry): pdflabelcut.utils.pdf.PdfFileDoc,
 * written from the callers in src/main/java. Crops every label region of every page into its own page of a
 * new PDF, "<source>-labels.pdf", saved in the template's outputDir or else in a "labels" folder beside the
 * source (not beside it directly, so a watched folder does not pick the result up again).
 */
package pdflabelcut.utils.pdf;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import pdflabelcut.components.PDPanelView;
import pdflabelcut.model.PdfTemplate;

public class PdfFileDoc {

    public boolean validVersionPrueba;
    private final PdfTemplate template;

    public PdfFileDoc(PdfTemplate template) {
        this.template = template;
    }

    public File outputFile() {
        File src = template.pdf();
        if (src == null) {
            throw new IllegalStateException("No PDF open");
        }
        File dir = template.outputDir != null && !template.outputDir.trim().isEmpty()
                ? new File(template.outputDir)
                : new File(src.getAbsoluteFile().getParentFile(), "labels");
        String base = src.getName().replaceFirst("(?i)\\.pdf$", "");
        return new File(dir, base + "-labels.pdf");
    }

    /** Returns true when at least one label was cut and saved. */
    public boolean cutPagesAndSave(List<PDPanelView.Page> pages) throws IOException {
        try (PDDocument out = new PDDocument()) {
            for (PDPanelView.Page p : pages) {
                for (PDPanelView.Cut cut : p.cuts) {
                    PDPage label = out.importPage(p.page);
                    label.getCOSObject().removeItem(COSName.ANNOTS);
                    label.setMediaBox(cut.box);
                    label.setCropBox(cut.box);
                    label.setRotation(((p.page.getRotation() + cut.rotation) % 360 + 360) % 360);
                    if (validVersionPrueba) {
                        mark(out, label, cut);
                    }
                }
            }
            if (out.getNumberOfPages() == 0) {
                return false;
            }
            File file = outputFile();
            file.getParentFile().mkdirs();
            out.save(file);
            return true;
        }
    }

    private static void mark(PDDocument out, PDPage label, PDPanelView.Cut cut) throws IOException {
        try (PDPageContentStream cs = new PDPageContentStream(out, label, PDPageContentStream.AppendMode.APPEND, true, true)) {
            cs.setNonStrokingColor(0.5f, 0.5f, 0.5f);
            cs.beginText();
            cs.setFont(PDType1Font.HELVETICA_BOLD, 7);
            cs.newLineAtOffset(cut.box.getLowerLeftX() + 2, cut.box.getLowerLeftY() + 2);
            cs.showText("Text2 Barcode FREE");
            cs.endText();
        }
    }
}
