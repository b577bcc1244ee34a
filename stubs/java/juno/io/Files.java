/*
 * Stand-in for the maker's juno library (not served by any registry): juno.io.Files,
 * whole-file text helpers, written from the callers in src/main/java.
 */
package juno.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardCopyOption;

public final class Files {

    private Files() {
    }

    public static String readString(File f) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    public static String readString(File f, String charset) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(f.toPath()), charset);
    }

    public static void write(File f, String content) throws IOException {
        write(f, content, false, "UTF-8");
    }

    public static void write(File f, String content, boolean append, String charset) throws IOException {
        try (OutputStream out = new FileOutputStream(f, append)) {
            out.write(content.getBytes(charset));
        }
    }

    public static void copy(File src, File dst) throws IOException {
        java.nio.file.Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
