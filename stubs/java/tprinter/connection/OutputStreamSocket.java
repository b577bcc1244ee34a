/*
 * Stand-in for the maker's tprinter library (not served by any registry): tprinter.connection.OutputStreamSocket,
 * writes straight through to a stream (no open() needed), written from the callers in src/main/java.
 */
package tprinter.connection;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public class OutputStreamSocket extends PrinterSocket {
    private final OutputStream out;

    public OutputStreamSocket(OutputStream out) {
        this.out = out;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public void close() {
        try {
            out.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
