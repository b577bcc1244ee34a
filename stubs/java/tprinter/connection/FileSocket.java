/*
 * Stand-in for the maker's tprinter library (not served by any registry): tprinter.connection.FileSocket,
 * writes the data to a file or device path, written from the callers in src/main/java.
 */
package tprinter.connection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public class FileSocket extends PrinterSocket {
    private final File file;
    private OutputStream out;

    public FileSocket(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    /** Creates the file or appends to it: like a printer, the file keeps every job sent to it. */
    @Override
    public void open(int timeout) throws IOException {
        if (out != null) {
            out.close(); // not close(): subclasses (FreeSocket) act on close
        }
        out = new FileOutputStream(file, true);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (out == null) {
            open(0);
        }
        out.write(b, off, len);
    }

    @Override
    public void close() {
        OutputStream o = out;
        out = null;
        if (o != null) {
            try {
                o.close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    @Override
    public String name() {
        return file.getPath();
    }
}
