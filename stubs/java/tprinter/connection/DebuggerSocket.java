/*
 * Stand-in for the maker's tprinter library (not served by any registry): tprinter.connection.DebuggerSocket,
 * prints the data in printable form to stdout instead of a printer, written from the callers in src/main/java.
 */
package tprinter.connection;

import java.nio.charset.StandardCharsets;

import tprinter.escpos.ESCPos;

public class DebuggerSocket extends PrinterSocket {

    @Override
    public void write(byte[] b, int off, int len) {
        System.out.println(ESCPos.toPrintableString(new String(b, off, len, StandardCharsets.ISO_8859_1)));
    }

    @Override
    public String name() {
        return "stdout";
    }
}
