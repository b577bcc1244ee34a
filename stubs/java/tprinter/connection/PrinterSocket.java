/*
 * Stand-in for the maker's tprinter library (not served by any registry): tprinter.connection.PrinterSocket,
 * the base of every printer connection, written from the callers in src/main/java.
 * write(byte[],int,int) is the one primitive; every other write goes through it.
 */
package tprinter.connection;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public abstract class PrinterSocket implements Closeable {
    private static final int DEFAULT_TIMEOUT = 5000;

    public PrinterSocket() {
    }

    public void open() throws IOException {
        open(DEFAULT_TIMEOUT);
    }

    public void open(int timeout) throws IOException {
    }

    @Override
    public void close() throws IOException {
    }

    /** Lets the device take the data for up to timeout ms (where that means something), then closes. */
    public void close(int timeout) throws IOException {
        close();
    }

    public String name() {
        return getClass().getSimpleName();
    }

    public boolean isConnected() throws IOException {
        return true;
    }

    public byte[] read() throws IOException {
        throw new IOException(getClass().getSimpleName() + " cannot read");
    }

    public abstract void write(byte[] b, int off, int len) throws IOException;

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public void writeByte(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    public void writeString(String s) throws IOException {
        write(s.getBytes(StandardCharsets.UTF_8));
    }

    /** One byte per char. */
    public void writeAscii(CharSequence s) throws IOException {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) s.charAt(i);
        }
        write(b);
    }

    public void writeFile(File f) throws IOException {
        write(Files.readAllBytes(f.toPath()));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name() + "]";
    }
}
