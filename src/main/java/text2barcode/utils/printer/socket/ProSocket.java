/*
 * Collects everything written to this socket in an in-memory buffer and, on close, sends those
 * bytes to each printer in the list. A printer's failure does not stop the others; all failures
 * are reported together afterwards.
 */
package text2barcode.utils.printer.socket;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import juno.io.IOUtils;
import juno.util.Collect;

import text2barcode.utils.printer.PrintUtils;

import tprinter.connection.OutputStreamSocket;
import tprinter.connection.PrinterSocket;

public class ProSocket extends OutputStreamSocket {

    private final ByteArrayOutputStream bytes;
    public final List<PrinterSocket> printers;

    /**
     * The same buffer is the parent's output stream and is kept here so close can read what was
     * written.
     */
    public ProSocket(List<PrinterSocket> printers, ByteArrayOutputStream bytes) {
        super(bytes);
        this.bytes = bytes;
        this.printers = printers;
    }

    public ProSocket(List<PrinterSocket> printers) {
        this(printers, IOUtils.arrayOutputStream());
    }

    @Override
    public void close() {
        try {
            byte[] data = bytes.toByteArray();
            preClose(data);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            // Runs even when sending or error reporting throws.
            super.close();
        }
    }

    private void preClose(byte[] data) throws Exception {
        List<String> erros = new ArrayList<>();
        for (PrinterSocket printer : printers) {
            try {
                PrintUtils.printByteArray(data, printer);
            } catch (Exception e) {
                // Each entry reads like "ClassName[name] => message".
                erros.add(printer.getClass().getSimpleName() + "[" + printer.name() + "] => " + e.getMessage());
            }
        }
        // An empty printer list or full success throws nothing.
        if (!erros.isEmpty()) {
            throw new Exception(Collect.join(erros));
        }
    }
}
