/*
 * Renders the pages of a PDF file to images through PDFBox, fitting the ItImage page-count and
 * per-page contract. The constructor loads the document and keeps it open, so getImage and
 * getPageCount work only until close releases it. The main method is a demo that renders all pages
 * and saves each as a PNG next to the source file.
 */
package text2barcode.utils.graphics;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

public class PdfImage extends ItImage {

    public final File pdf;
    public final PDDocument document;
    public final PDFRenderer pdfRenderer;

    public PdfImage(File pdf) throws IOException {
        this.pdf = pdf;
        this.document = PDDocument.load(pdf);
        pdfRenderer = new PDFRenderer(document);
    }

    public PdfImage(String pdf) throws IOException {
        this(new File(pdf));
    }

    @Override
    public BufferedImage getImage(int pageIndex) throws IOException {
        // Scale 4 renders at four times the PDF's 72 points per inch, about 288 DPI; a 612 by 792
        // point letter page becomes 2448 by 3168 pixels.
        return pdfRenderer.renderImage(pageIndex, 4);
    }

    @Override
    public int getPageCount() {
        return document.getNumberOfPages();
    }

    @Override
    public void close() throws IOException {
        document.close();
    }

    public static void main(String[] args) {
        // Try-with-resources closes the PDF even when rendering or writing fails.
        try (PdfImage pdfImage = new PdfImage("C:\\Users\\demo\\Downloads\\imges\\F00468-5.pdf")) {
            List<BufferedImage> images = pdfImage.list();
            for (int i = 0; i < images.size(); i++) {
                BufferedImage img = images.get(i);
                // Output files are named by zero-based page index, so the first page becomes 0.png
                // in the PDF's directory.
                File output = new File(pdfImage.pdf.getParent(), "\\" + i + ".png");
                ImageIO.write(img, "png", output);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
