/*
 * Stand-in for the maker's tprinter library (not served by any registry): tprinter.connection.desktop.DriverPrinter,
 * raw printing through an installed printer driver (javax.print), written from the callers in src/main/java.
 * Written bytes are buffered and sent as one raw job by doPrint() after each whole write and on close().
 */
package tprinter.connection.desktop;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.standard.PrinterMakeAndModel;
import javax.print.attribute.standard.PrinterResolution;
import javax.swing.JComboBox;

import tprinter.connection.PrinterSocket;

public class DriverPrinter extends PrinterSocket {
    /** Name of the print service (or the requested name when no such service is installed). */
    public final String printerId;
    protected final PrintService service;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    /** @param printer a printer name or a PrintService */
    public DriverPrinter(Object printer) {
        service = printer instanceof PrintService ? (PrintService) printer
                : printer == null ? null : findPrintService(printer.toString());
        printerId = service != null ? service.getName() : printer == null ? null : printer.toString();
    }

    public DriverPrinter(PrintService service) {
        this((Object) service);
    }

    private static PrintService[] services() {
        return PrintServiceLookup.lookupPrintServices(null, null);
    }

    public static DriverPrinter[] printers() {
        PrintService[] services = services();
        DriverPrinter[] r = new DriverPrinter[services.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = new DriverPrinter(services[i]);
        }
        return r;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void fill(JComboBox combo) {
        for (PrintService s : services()) {
            combo.addItem(s.getName());
        }
    }

    public static PrintService findPrintService(String name) {
        if (name == null) {
            return null;
        }
        for (PrintService s : services()) {
            if (name.equals(s.getName())) {
                return s;
            }
        }
        return null;
    }

    public String getPrinterName() {
        return service == null ? null : service.getName();
    }

    /** Make and model when the driver reports it, otherwise the printer name; null only without a print service. */
    public String getPrinterManufacturer() {
        if (service == null) {
            return null;
        }
        PrinterMakeAndModel mm = service.getAttribute(PrinterMakeAndModel.class);
        return mm != null && !mm.getValue().isEmpty() ? mm.getValue() : service.getName();
    }

    public PrinterResolution getPrinterResolution() {
        return service == null ? null : (PrinterResolution) service.getDefaultAttributeValue(PrinterResolution.class);
    }

    /** Sends data as one raw job. */
    public void doPrint(DocPrintJob job, byte[] data) throws IOException {
        if (job == null) {
            throw new IOException("Printer not found: " + printerId);
        }
        try {
            job.print(new SimpleDoc(data, DocFlavor.BYTE_ARRAY.AUTOSENSE, null), null);
        } catch (PrintException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private void flush() throws IOException {
        if (pending.size() > 0) {
            byte[] data = pending.toByteArray();
            pending.reset();
            doPrint(service == null ? null : service.createPrintJob(), data);
        }
    }

    @Override
    public void open(int timeout) {
        pending.reset();
    }

    @Override
    public void write(byte[] b, int off, int len) {
        pending.write(b, off, len);
    }

    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
        flush();
    }

    @Override
    public void close() throws IOException {
        flush();
    }

    @Override
    public String name() {
        return printerId;
    }

    @Override
    public String toString() {
        return printerId + " (" + getPrinterManufacturer() + ")";
    }
}
