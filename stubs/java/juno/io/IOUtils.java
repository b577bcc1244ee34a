/*
 * Stand-in for the maker's juno library (not served by any registry): juno.io.IOUtils,
 * written from the callers in src/main/java. The read methods never close the stream
 * (the HTTP server still answers on the same socket).
 */
package juno.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class IOUtils {

    private IOUtils() {
    }

    public static byte[] readByteArray(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    public static String readString(InputStream in) throws IOException {
        return new String(readByteArray(in), StandardCharsets.UTF_8);
    }

    public static String readString(InputStream in, String charset) throws IOException {
        return new String(readByteArray(in), charset);
    }

    public static void closeQuietly(AutoCloseable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }

    public static ByteArrayOutputStream arrayOutputStream() {
        return new ByteArrayOutputStream();
    }
}
