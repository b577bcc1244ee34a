/*
 * Defines content that can write itself to a printer socket connection.
 */
package text2barcode.utils.printer;

import tprinter.connection.PrinterSocket;

public interface PrintContent {
    void writeTo(PrinterSocket printer) throws Exception;
}
