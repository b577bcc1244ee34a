/*
 * Builds and sends print jobs for one template, either as text commands or as rendered image
 * pages. printRaw joins ZPL label setup, prefix, replaced content and suffix into one body and
 * hands it to every target printer; printImages opens one temporary socket and writes each page
 * with its own setup, prefix and suffix. The request-level printers, replacements and zplResize
 * are shared by every call on the same object, while each call adds the template printer and any
 * printers found in the text to its own copy of the list. printerMode 1 adds ZPL label setup, and
 * mode 2 ends image jobs with a feed and cut.
 */
package text2barcode.utils.printer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import juno.util.Strings;

import text2barcode.model.T2bReplacement;
import text2barcode.model.T2bTemplate;
import text2barcode.utils.Archivo;
import text2barcode.utils.Log;
import text2barcode.utils.graphics.ItImage;
import text2barcode.utils.graphics.PdfImage;
import text2barcode.utils.graphics.SingleImage;

import tprinter.connection.PrinterSocket;
import tprinter.escpos.ESCPos;
import tprinter.zpl.ZplResize;

public class PrintRequest {

    public final T2bTemplate template;
    public List<PrinterSocket> printers = new ArrayList<>();
    public List<T2bReplacement> replacements = new ArrayList<>();
    /**
     * Kept across printRaw calls on this request; extract may change it, and scale applies it to
     * the content only.
     */
    public ZplResize zplResize = new ZplResize();

    public PrintRequest(T2bTemplate template) {
        this.template = template;
    }

    /**
     * Label Setup ZPL: ancho (^PW), largo (^LL), tipo de media (^MN) y orientacion (^PO)
     */
    public String labelSetup(int w_pixel, int h_pixel, boolean invert) throws Exception {
        Log.d("PrintRequest.labelSetup w_pixel:"+w_pixel+" h_pixel:"+h_pixel);
        StringBuilder out = new StringBuilder();
        // E.g. 812 by 406 px with no gap and no invert gives ^XA, ^PW812, ^LL406, ^MNN, ^PON and
        // ^XZ on separate lines; a width or height of zero or less leaves its command out.
        out.append("^XA\n");
        if (w_pixel > 0) {
            out.append("^PW").append(w_pixel).append("\n");
        }
        if (h_pixel > 0) {
            out.append("^LL").append(h_pixel).append("\n");
        }
        out.append("^MN");
        if (template.is_gap()) { 
            // With a gap the media type is Y, and the gap in millimetres is converted to dots for
            // the template's dpi.
            out.append("Y,").append(PrintUtils.mmToPx(template.gap, template.printerDpi)); 
        }
        else { 
            out.append("N"); 
        }
        out.append("\n");
        
        out.append("^PO").append(invert?'I':'N').append("\n");
        
        out.append("^XZ\n\n");
        return out.toString();
    }

    public String replaceAll(String content) throws Exception {
        Log.d("PrintRequest.replaceAll");
        // Order: size commands only in mode 1, then ESC/POS markers, then the template's
        // replacements together with this request's own.
        if (template.printerMode == 1) {
            content = T2bReplacement.replaceSizeCommands(content);            
        }
        content = XEscPos.replaceEscPos(content);
        return T2bReplacement.replaceAll(content, template.replacements, replacements);
    }

    public void printRaw(String content) throws Exception {
        Log.d("PrintRequest.printRaw %s", content.length());
        if (content.contains("xDivider")) {
            // Each piece becomes a separate job with its own setup, prefix and suffix; split drops
            // trailing empty pieces, but a leading one, as in "xDividerA", still goes out as an
            // empty job.
            String[] split = content.split("xDivider");
            for (String it : split) {
                printRaw(it);
            }
            return;
        }
        List<PrinterSocket> printers = new ArrayList<>(this.printers); // per call, so a 2nd call does not add the printers again
        StringBuilder body = new StringBuilder();
        if (template.printerMode == 1) {
            int w_px = PrintUtils.mmToPx(template.w, template.printerDpi);
            int h_px = PrintUtils.mmToPx(template.h, template.printerDpi);
            body.append(labelSetup(w_px, h_px, false));
        }
        // The template's own printer goes after any request printers.
        if (Strings.isNotEmpty(template.printername())) { 
            printers.add(PrintUtils.newSocket(template)); 
        }
        if (Strings.isNotEmpty(template.prefix)) {
            // Extracting from the prefix can add printers and change zplResize before the content
            // is handled.
            String newPrefix = T2bReplacement.extract(template.prefix, printers, zplResize);
            body.append(newPrefix);
        }
        // Replacements run before extract, so printer and resize markers that arrive through
        // replaced values are still found.
        content = replaceAll(content);
        content = T2bReplacement.extract(content, printers, zplResize);
        body.append(zplResize.scale(content));
        // The suffix is appended as is, with no replacement or scaling.
        if (Strings.isNotEmpty(template.suffix)) { 
            body.append(template.suffix); 
        }
        PrintUtils.exec(printers, body);
    }

    public void printImages(ItImage img) throws Exception {
        Log.d("PrintRequest.printImages %s", img.getPageCount());
        List<PrinterSocket> printers = new ArrayList<>(this.printers); // per call, so a 2nd call does not add the printers again
        if (Strings.isNotEmpty(template.printername())) {
            printers.add(PrintUtils.newSocket(template));
        }
        String newPrefix = template.prefix;
        if (Strings.isNotEmpty(newPrefix)) {
            // A fresh ZplResize keeps resize markers in the prefix from changing this request's
            // zplResize; the images are not scaled by it.
            newPrefix = T2bReplacement.extract(template.prefix, printers, new ZplResize());
        }
        
        // One socket carries all pages; the image source closes before the socket, and both close
        // even on failure.
        try (PrinterSocket printer = PrintUtils.newTmpSocket(printers)) {
            printer.open();
            try (ItImage images=img) {
                for (int i = 0; i < images.getPageCount(); i++) {
                    PrintPage p = getPrintPage(images.getImage(i));
                    if (template.printerMode == 1) {
                        // Setup is written per page with that page's size, inverted for images.
                        printer.writeString(labelSetup(p.page_w, p.page_h, true));
                    }
                    if (Strings.isNotEmpty(newPrefix)) {
                        printer.writeAscii(newPrefix);
                    }
                    p.writeTo(printer);
                    if (Strings.isNotEmpty(template.suffix)) {
                        printer.writeString(template.suffix);
                    }
                }
                if (template.printerMode == 2) {
                    // The feed and cut happen once after the last page, not per page.
                    ESCPos cPos = new ESCPos(printer);
                    cPos.feed(5).cut();
                }
            }
        }
    }

    public void printInputAsRaw(InputStream is) throws Exception {
        try (InputStream in=is) {
            // An empty encoding falls back to Archivo.read without a charset.
            String data = (Strings.isEmpty(template.encoding))
                ? Archivo.read(in) 
                : Archivo.read(in, template.encoding);
            printRaw(data);
        }
    }

    public void printInputAsImg(InputStream is) throws Exception {
        try {
            ItImage itImage = new SingleImage(ImageIO.read(is));
            printImages(itImage);
        } finally {
            // The stream is closed even when reading or printing fails.
            is.close();
        }        
    }
    
    public void printFile(File file, String ext) throws Exception {
        // Only exact lower-case extensions match; anything else, such as "PDF", is printed by
        // printInputAsRaw, and a null ext makes the switch throw NullPointerException.
        switch (ext) {
            case "pdf": 
                printImages(new PdfImage(file));
                return;
            case "jpg": case "jpeg": case "png": case "bmp": case "gif": 
                printInputAsImg(new FileInputStream(file));
                return;
            default:
                break;
        }
        printInputAsRaw(new FileInputStream(file));
    }
    
    public PrintPage getPrintPageZpl(BufferedImage img) throws Exception {
        int lbl_w = template.w == 0f ? img.getWidth() : PrintUtils.mmToPx(template.w, template.printerDpi);
        // A zero width takes the image width, and a zero height follows the label width at the
        // image's aspect with integer division; e.g. a 1000x500 image at 812 px wide gives
        // 500*812/1000 = 406.
        int lbl_h = template.h == 0f ? img.getHeight() * lbl_w / img.getWidth() : PrintUtils.mmToPx(template.h, template.printerDpi);
        if (template.is_continuous()) {
            PrintContent content = PrintImageZpl.resize(lbl_w, lbl_h, img, template.ditheringOpt == 1);
            return new PrintPage(lbl_w, lbl_h, content);
        } else {
            PrintContent content = PrintImageZpl.resize(lbl_w, lbl_h, img, template.ditheringOpt == 1);
            return new PrintPage(lbl_w, lbl_h, content);
        }
    }
    
    public PrintPage getPrintPageEscPos(BufferedImage img) throws Exception {
        int receipt_w = template.w == 0f ? img.getWidth() : PrintUtils.mmToPx(template.w, template.printerDpi);
        // Height keeps the image aspect, e.g. a 600x900 image at 384 px gives 900*384/600 = 576,
        // while the page itself is given height 0.
        int receipt_h = (img.getHeight() * receipt_w) / img.getWidth();
        PrintContent content = PrintImageEsc.scale(receipt_w, receipt_h, img, template.ditheringOpt == 1);
        return new PrintPage(receipt_w, 0, content);
    }
    
    public PrintPage getPrintPage(BufferedImage img) throws Exception {
        switch (template.printerMode) {
            case 1: {
                return getPrintPageZpl(img);
            }
            case 2: {
                return getPrintPageEscPos(img);
            }
            default: {
                // rollo 51mm x 25 mm
                int lbl_w = PrintUtils.mmToPx(51f, template.printerDpi);
                int lbl_h = PrintUtils.mmToPx(25f, template.printerDpi);
                // The image is fitted and centered inside that fixed size.
                PrintContent content = PrintImageZpl.resize(lbl_w, lbl_h, img, template.ditheringOpt == 1);
                return new PrintPage(lbl_w, lbl_h, content);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        PrintRequest printRequest = new PrintRequest(new T2bTemplate());
        printRequest.printRaw("hek");
    }
}
