/*
 * Extracts ZIP archives into a destination folder, lists their entry names, or reads the first
 * text entry, using either the JDK ZipInputStream or the Commons Compress ZipArchiveInputStream.
 * Both extractors resolve each entry against the destination and pass it through isInside before
 * writing, so an entry name such as "../x" aborts the whole extraction with an IOException.
 * Overloads without a charset decode entry names as Cp437, the ZIP format's default name encoding.
 */
package text2barcode.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.io.IOUtils;

public final class ZipUtil {
    private ZipUtil(){}

    /**
     * Both paths are made canonical, which resolves ".." segments and symbolic links, before
     * comparing. The trailing separator keeps siblings apart: with base "/tmp/out", the path
     * "/tmp/out2/a" fails while "/tmp/out/a" passes.
     */
    private static boolean isInside(File dir, File f) throws IOException {
        String base = dir.getAbsoluteFile().getCanonicalPath();
        String path = f.getAbsoluteFile().getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    public static void unzipApache(File zip, File destDir) throws IOException {
        Log.d("Archivo.unzipApache zip:'%s' destDir:'%s'", zip, destDir);

        String destDirectory = destDir.getAbsolutePath();
        // The stream decodes names as UTF-8, ignores Unicode extra fields and accepts stored
        // entries that use a data descriptor.
        try (ArchiveInputStream i = new ZipArchiveInputStream(new FileInputStream(zip), "UTF-8", false, true)) {
            ArchiveEntry entry = null;
            while ((entry = i.getNextEntry()) != null) {
                // Entries whose data the stream cannot read, for example because of encryption or
                // an unsupported method, are reported and skipped rather than failing the archive.
                if (!i.canReadEntryData(entry)) {
                    System.out.println("Can't read entry: " + entry);
                    continue;
                }
                String name = destDirectory + File.separator + entry.getName();
                File f = new File(name);
                if (!isInside(destDir, f)) {
                    throw new IOException("entry is outside of the target dir: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    if (!f.isDirectory() && !f.mkdirs()) {
                        throw new IOException("failed to create directory " + f);
                    }
                } else {
                    File parent = f.getParentFile();
                    if (!parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("failed to create directory " + parent);
                    }
                    try (OutputStream o = Files.newOutputStream(f.toPath())) {
                        // The archive stream reports end of data at the end of the current entry,
                        // so the copy writes only this entry's bytes.
                        IOUtils.copy(i, o);
                    }
                }
            }
        }
    }

    public static List<String> unzipNames(File zip, Charset charset) throws IOException {
        Log.d("ZipUtil.unzipNames: '%s'", zip);

        List<String> result = new ArrayList<>();

        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zip), charset)) {
            ZipEntry salida;
            // Names are returned in archive order, duplicates included; closeEntry skips each
            // entry's data without reading it.
            while ((salida = zis.getNextEntry()) != null) {
                String name = salida.getName();
                zis.closeEntry();
                result.add(name);
            }
        }
        return result;
    }

    public static List<String> unzipNames(File zip) throws IOException {
        return unzipNames(zip, Charset.forName("Cp437"));
    }

    public static List<File> unzip(File zip, File destDir, Charset charset) throws IOException {
        Log.d("Archivo.unzip zip:'%s' destPath:'%s'", zip, destDir);

        ArrayList<File> result = new ArrayList<>();

        byte[] buffer = new byte[4096];
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zip), charset)) {
            ZipEntry salida;
            while ((salida = zis.getNextEntry()) != null) {
                // Directory entries resolve directly under destDir, while file entries take
                // whatever path Archivo.rename returns, and that resolved path is what gets
                // checked and listed.
                File fichero = salida.isDirectory() ? new File(destDir, salida.getName()) : Archivo.rename(destDir.toString(), salida.getName());
                if (!isInside(destDir, fichero)) {
                    throw new IOException("entry is outside of the target dir: " + salida.getName());
                }
                if (salida.isDirectory()) {

                    if (Log.isDebug()) {
                        Log.d("   Creando carpeta: " + salida.getName());
                    }

                    // The mkdirs result is not checked, so a directory that cannot be created does
                    // not stop extraction.
                    fichero.mkdirs();
                } else if (fichero.getParentFile().exists() || fichero.getParentFile().mkdirs()) {//solo se extrae si existe o se crea la carpeta padre

                    if (Log.isDebug()) {
                        Log.d("   Extrayendo: " + salida.getName());
                    }

                    int leer;
                    try (FileOutputStream fos = new FileOutputStream(fichero)) {
                        // read returns -1 at the end of the current entry, which ends the copy
                        // loop.
                        while (0 < (leer = zis.read(buffer))) {
                            fos.write(buffer, 0, leer);
                        }
                    }
                }

                zis.closeEntry();
                // Each entry is added, including a file whose parent folder could not be created
                // and so was not written.
                result.add(fichero);
            }
        }

        return result;
    }

    public static List<File> unzip(File zip, File destPath) throws IOException {
        return unzip(zip, destPath, Charset.forName("Cp437"));
    }

    /**
     * Returns the contents of the first entry whose lowercased name ends in ".txt", decoded as
     * UTF-8, or null when no such entry exists. The one-argument constructor also decodes entry
     * names as UTF-8.
     */
    public String leerTxtDeZip(File zip) throws IOException {
        Log.d("Archivo.leerTxtDeZip: '%s'", zip);
        String txt = null;
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry salida;
            while ((salida = zis.getNextEntry()) != null) {
                String name = salida.getName().toLowerCase();
                if (name.endsWith(".txt")) {
                    byte[] buffer = new byte[4096];
                    int leer;
                    ByteArrayOutputStream result = new ByteArrayOutputStream();
                    while (0 < (leer = zis.read(buffer))) {
                        result.write(buffer, 0, leer);
                    }
                    zis.closeEntry();
                    txt = new String(result.toByteArray(), "UTF-8");
                    break;
                }
                zis.closeEntry();
            }
        }
        return txt;
    }

    /**
     * Extracts into the "extractor" folder under Archivo.userTmpDir, after passing that folder's
     * existing files to Archivo.borrar. It returns the first extracted file whose name ends in
     * ".txt", in archive order, or null if there is none.
     */
    public static File descomprimeYObtenTxt(File zip) throws IOException {
        File dest = Archivo.dir(Archivo.userTmpDir, "extractor");
        Archivo.borrar(dest.listFiles());
        List<File> files = unzip(zip, dest);
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (name.endsWith(".txt")) {
                return file;
            }
        }
        return null;
    }
}
