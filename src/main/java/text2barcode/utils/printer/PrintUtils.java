/*
 * Converts between millimetres and printer dots, builds a printer connection from a template, and
 * sends files, raw bytes or ASCII text through a PrinterSocket. printFile and printByteArray open
 * with an 8000 timeout, write, then attempt close with 750 in a finally block. Both exec overloads
 * lock the class, so only one exec runs at a time.
 */
package text2barcode.utils.printer;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import text2barcode.model.T2bTemplate;
import text2barcode.utils.KeyGen;
import text2barcode.utils.Log;
import text2barcode.utils.printer.socket.FreeSocket;
import text2barcode.utils.printer.socket.MDriverPrinter;
import text2barcode.utils.printer.socket.ProSocket;

import tprinter.connection.EthernetPrinter;
import tprinter.connection.FileSocket;
import tprinter.connection.PrinterSocket;

public final class PrintUtils {

    private PrintUtils() {// not instantiable
    }

    public static int mmToPx(float mm, int printerDpi) {
        // The cast truncates, so 10 mm at 203 dpi gives 79.92, which becomes 79.
        return (int) (printerDpi * (mm / 25.4f));
    }

    public static float pxToMm(int px, int printerDpi) {
        return (px * 25.4f / printerDpi);
    }

    public static PrinterSocket newSocket(T2bTemplate template) throws Exception {
        // Type 0 is a driver printer and 1 is Ethernet; any other value falls through to a file
        // path.
        if (template.printerType == 0)
            return new MDriverPrinter(template.printerName).noCups(template.isHardwareAcceleration);
        if (template.printerType == 1)
            return new EthernetPrinter(template.printerUid);
        return new FileSocket(new File(template.printerPath));
    }

    public static PrinterSocket newTmpSocket(List<PrinterSocket> printers) throws Exception {
        KeyGen keyGen = KeyGen.get();

        // Either socket receives the same printer list.
        if (keyGen.canTry()) {
            Log.d("PrintUtils.newTmpSocket ProSocket");
            return new ProSocket(printers);
        }

        Log.d("PrintUtils.newTmpSocket FreeSocket");
        return new FreeSocket(printers);
    }

    public static void printFile(File prn, PrinterSocket printer) throws Exception {
        Log.d("PrintUtils.printFile '%s' => '%s'", prn, printer.name());
        try {
            printer.open(8000);
            printer.writeFile(prn);
            Log.d(":)");
        } finally {
            try {
                // Close failures are swallowed so they cannot replace an exception from open or
                // write.
                printer.close(750);
            } catch (Exception ignore) {
            }
        }
    }

    public static void printByteArray(byte[] content, PrinterSocket printer) throws Exception {
        Log.d("PrintUtils.printByteArray bytes => '%s':'%s'", printer.getClass().getSimpleName(), printer.name());

        try {
            printer.open(8000);
            printer.write(content);
            Log.d(":)");
        } finally {
            try {
                printer.close(750);
            } catch (Exception ex) {
                // Unlike printFile, close failures are printed here, though still not rethrown.
                ex.printStackTrace();
            }
        }
    }

    public static synchronized void exec(List<PrinterSocket> printers, CharSequence body) throws Exception {
        // Try-with-resources closes the temporary socket even when writing fails.
        try (PrinterSocket printer = newTmpSocket(printers)) {
            printer.open();
            printer.writeAscii(body);
        }
    }

    public static synchronized void exec(PrinterSocket printer, CharSequence body) throws Exception {
        // The lock is reentrant, so calling the list overload while holding it does not deadlock.
        exec(Arrays.asList(printer), body);
    }
}
