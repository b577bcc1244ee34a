/*
 * Pairs a page width and height with content to print; writing only passes the call to the
 * content, so the sizes are not used here.
 */
package text2barcode.utils.printer;

import tprinter.connection.PrinterSocket;

public class PrintPage {
    public final int page_w, page_h;
    public final PrintContent content;

    public PrintPage(int page_w, int page_h, PrintContent content) {
        this.page_w = page_w;
        this.page_h = page_h;
        this.content = content;
    }

    public void writeTo(PrinterSocket printer) throws Exception {
        content.writeTo(printer);
    }
}
