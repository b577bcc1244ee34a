/*
 * Static helpers for the application's file handling: building paths, creating folders, reading
 * and writing text, deleting, sorting, comparing files and extracting zip archives. The path
 * helpers fPath, dir and file are the base the others build on, and they create parent folders as
 * a side effect. Extraction runs through unzip, which checks each entry with requireInside and
 * picks a free name with rename. The OS-specific folders appData and userData feed the static
 * directory fields, which are computed once when the class loads.
 */
package text2barcode.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import juno.io.Files;
import juno.io.IOUtils;
import juno.util.Util;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.SystemUtils;

import text2barcode.config.Conf;

public class Archivo {


    public static final String USER_DIR = System.getProperty("user.dir");
    public static final String USER_HOME = System.getProperty("user.home");
    public static final String TMPDIR = System.getProperty("java.io.tmpdir");

    // mac: /usr/local/var/App
    // window: C:\ProgramData\App
    // linux: /var/App
    public static final String appDir = USER_DIR;
    /**
     * These constants are evaluated in declaration order at class load, so TMPDIR must stay
     * declared above userTmpDir or fPath would receive null and produce a path starting with
     * "null".
     */
    public static final String appDataDir = fPath(Archivo.appData(), "Text2 Barcode");
    public static final String userDataDir = fPath(Archivo.userData(), "Text2 Barcode");
    public static final String userTmpDir = fPath(Archivo.TMPDIR, "Text2 Barcode");

    /**
     * Returns dir/Programs/Common/<fixed name>/<APP_ID> and creates it. When the fixed-name folder
     * is absent, it first creates ten sibling folders under root, each with a random UUID name and
     * a numeric child named 10 through 19.
     */
    public static File secretDir(final String dir) {
        String root = fPath(dir, "Programs", "Common");
        File path = new File(root, "06da072c-8f5f-11ec-b909-0242ac120002");
        if (!path.exists()) {
            for (int i = 0; i < 10; i++) {
                Archivo.dir(root, UUID.randomUUID(), 10 + i);
            }
        }
        return Archivo.dir(path, Conf.APP_ID);
    }

    /**
     * Every dir overload funnels here, so the returned folder has already been passed to
     * Sys.mkdirs; callers can use it at once.
     */
    public static File dir(final File path) {
        Sys.mkdirs(path);
        return path;
    }

    public static File dir(final String path) {
        return dir(new File(path));
    }

    public static File dir(final Object ... paths) {
        return dir(Archivo.fPath(paths));
    }

    /**
     * Only the parent folder is created, never the file itself, so the caller still has to write
     * it.
     */
    public static File file(final File file) {
        Archivo.dir(file.getParentFile());
        return file;
    }

    public static File file(final String filename) {
        return Archivo.file(new File(filename));
    }

    public static File file(final Object ... args) {
        return Archivo.file(Archivo.fPath(args));
    }

    /**
     * Joins the args with the separator, adding one only when the text so far does not already end
     * with it. For example, with '/' both {"a/", "b"} and {"a", "b"} give "a/b". Each arg is
     * turned into text by StringBuilder.append, so UUIDs and numbers are accepted.
     */
    public static String fPath(final char separator, final Object[] args) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            if (i > 0 && sb.charAt(sb.length() - 1) != separator) {
                sb.append(separator);
            }
            sb.append(args[i]);
        }
        return sb.toString();
    }

    public static String fPath(final Object ... args) {
        return Archivo.fPath(File.separatorChar, args);
    }

    /**
     * A missing file yields null rather than an exception, so callers must check for null; other
     * I/O failures still throw.
     */
    public static String read(final File file, final String encoding) throws IOException {
        if (!file.exists()) {
            return null;
        }
        return Files.readString(file, encoding);
    }

    public static String read(final File file) throws IOException {
        if (!file.exists()) {
            return null;
        }
        return Files.readString(file);
    }

    public static String read(final InputStream src, final String encoding) throws IOException {
        return IOUtils.readString(src, encoding);
    }

    public static String read(final InputStream src) throws IOException {
        return IOUtils.readString(src);
    }

    /**
     * The false flag together with the UTF-8 encoding is handed to Files.write; the content is
     * always encoded as UTF-8, whatever the platform default.
     */
    public static void write(final File file, final String contents) throws IOException {
        Files.write(file, contents, false, "UTF-8");
    }

    /**
     * Looks only at direct children and matches the substring case-sensitively; an empty substring
     * matches every entry. A missing path or a plain file gives an empty list.
     */
    public static List<File> findByNameContaining(final File path, final String substring) {
        List<File> result = new ArrayList<>();
        if (path.exists() && path.isDirectory()) {
            String[] files = path.list();
            for (String fileName : files) {
                if (fileName.contains(substring)) {
                    result.add(new File(path, fileName));
                }
            }
        }
        return result;
    }

    public static String ext(final File file) {
        return Archivo.ext(file.toString());
    }

    public static String ext(final String file) {
        return FilenameUtils.getExtension(file);
    }

    public static String basename(final File file) {
        return Archivo.basename(file.toString());
    }

    public static String basename(final String file) {
        return FilenameUtils.getBaseName(file);
    }

    /**
     * Lists entry names without extracting anything; closeEntry skips each entry's data so the
     * next header can be read.
     */
    public static List<String> unzipNames(final File zip, final Charset charset) throws IOException {
        if (Log.isDebug()) {
            Log.d("Archivo.unzipNames: '%s'", zip);
        }
        List<String> result = new ArrayList<>();
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zip), charset)) {
            ZipEntry salida;
            while ((salida = zis.getNextEntry()) != null) {
                String name = salida.getName();
                zis.closeEntry();
                result.add(name);
            }
        }
        return result;
    }

    public static List<String> unzipNames(final File zip) throws IOException {
        // Cp437 is the default name encoding in the zip format, so names from archives that do not
        // flag UTF-8 decode correctly.
        return Archivo.unzipNames(zip, Charset.forName("Cp437"));
    }

    /**
     * Entries are written in archive order into destPath. File entries go through rename, so an
     * existing "a.txt" makes the entry land as "a.txt 2"-style free names such as "a 2.txt"
     * instead of overwriting. Every entry, written or not, is added to the returned list.
     */
    public static List<File> unzip(final File zip, final File destPath, final Charset charset) throws IOException {
        if (Log.isDebug()) {
            Log.d("Archivo.unzip zip:'%s' destPath:'%s'", zip, destPath);
        }
        List<File> result = new ArrayList<>();
        byte[] buffer = new byte[4096];
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zip), charset)) {
            ZipEntry salida;
            while ((salida = zis.getNextEntry()) != null) {
                File fichero = salida.isDirectory() ? (new File(destPath, salida.getName()))
                        : Archivo.rename(destPath.toString(), salida.getName());
                // The check runs before anything is created, so an entry named "../x" throws
                // before a folder or file appears outside destPath.
                Archivo.requireInside(destPath, fichero, salida.getName());
                if (salida.isDirectory()) {
                    if (Log.isDebug()) {
                        Log.d("   Creando carpeta: " + salida.getName());
                    }
                    fichero.mkdirs();
                }
                else if (fichero.getParentFile().exists() || fichero.getParentFile().mkdirs()) {
                    if (Log.isDebug()) {
                        Log.d("   Extrayendo: " + salida.getName());
                    }
                    try (FileOutputStream fos = new FileOutputStream(fichero)) {
                        int leer;
                        while (0 < (leer = zis.read(buffer))) {
                            fos.write(buffer, 0, leer);
                        }
                    }
                }
                // Closing the entry moves the stream to the next header even if the data loop
                // stopped early.
                zis.closeEntry();
                result.add(fichero);
            }
        }
        return result;
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved first. The separator is
     * appended to the prefix so that a base of /tmp/dest does not accept /tmp/dest2/f.
     */
    private static void requireInside(final File base, final File file, final String name) throws IOException {
        String basePath = base.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        String filePath = file.getCanonicalPath();
        if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
            throw new IOException("Zip entry is outside the target directory: " + name);
        }
    }

    public static List<File> unzip(final File zip, final File destPath) throws IOException {
        return Archivo.unzip(zip, destPath, Charset.forName("Cp437"));
    }

    /**
     * Unlike its neighbours, this is an instance method and uses the stream's default UTF-8 name
     * decoding. It returns the content of the first entry whose lower-cased name ends in ".txt",
     * decoded as UTF-8, or null when none does.
     */
    public String leerTxtDeZip(final File zip) throws IOException {
        if (Log.isDebug()) {
            Log.d("Archivo.leerTxtDeZip: '%s'", zip);
        }
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry salida;
            while ((salida = zis.getNextEntry()) != null) {
                String name = salida.getName().toLowerCase();
                if (name.endsWith(".txt")) {
                    int leer;
                    byte[] buffer = new byte[4096];
                    ByteArrayOutputStream result = new ByteArrayOutputStream();
                    while (0 < (leer = zis.read(buffer))) {
                        result.write(buffer, 0, leer);
                    }
                    zis.closeEntry();
                    return new String(result.toByteArray(), "UTF-8");
                } else {
                    zis.closeEntry();
                }
            }
        }
        return null;
    }

    /**
     * The extractor folder is emptied first so that leftovers from an earlier run neither get
     * returned nor force rename to pick numbered names. The first ".txt" file in archive order is
     * returned, or null.
     */
    public static File descomprimeYObtenTxt(final File zip) throws IOException {
        File dest = Archivo.dir(Archivo.userTmpDir, "extractor");
        Archivo.borrar(dest.listFiles());
        List<File> files = Archivo.unzip(zip, dest);
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (name.endsWith(".txt")) {
                return file;
            }
        }
        return null;
    }

    /**
     * Renombra en caso de que el fichero exista. Devuelve un File que no
     * existe.
     *
     * @return File
     */
    public static File rename(final String dir, final String basename, final String ext) {
        File ret = new File(dir, String.format("%s.%s", basename, ext));
        if (!ret.exists()) {
            return ret;
        }
        // Tries "name 2.ext", "name 3.ext" and so on, returning the first that does not exist;
        // e.g. with report.txt and "report 2.txt" present it returns "report 3.txt".
        for (int i = 2; i < Integer.MAX_VALUE; i++) {
            ret = new File(dir, String.format("%s %d.%s", basename, i, ext));
            if (!ret.exists()) {
                return ret;
            }
        }
        throw new IllegalStateException("What the...");
    }

    public static File rename(final String dir, final String name) {
        File ret = new File(dir, name);
        if (!ret.exists()) {
            return ret;
        }
        // A name whose base name or extension is empty, such as "README", skips the extension form
        // and gets numbered as "README 2", "README 3".
        String basename = Archivo.basename(name);
        String ext = Archivo.ext(name);
        if (Util.isNotEmpty(basename) && Util.isNotEmpty(ext)) {
            return Archivo.rename(dir, basename, ext);
        }
        for (int i = 2; i < Integer.MAX_VALUE; i++) {
            ret = new File(dir, String.format("%s %d", name, i));
            if (!ret.exists()) {
                return ret;
            }
        }
        throw new IllegalStateException("What the...");
    }

    /**
     * Deletes depth-first, because File.delete cannot remove a folder that still has children.
     * Failures are not reported.
     */
    public static void borrar(final File file) {
        if (file.isDirectory()) {
            Archivo.borrar(file.listFiles());
        }
        if (Log.isDebug()) {
            Log.d("Archivo.borrar: '%s'", file);
        }
        file.delete();
    }

    public static void borrar(final File ...files) {
        // listFiles returns null for a non-folder or an unreadable one, so a null array is treated
        // as nothing to delete.
        if (files == null) {
            return;
        }
        for (File file : files) {
            borrar(file);
        }
    }

    public static void borrar(final List<File> files) {
        borrar(files.toArray(new File[0]));
    }

    public static boolean moveToTrash(final File file) {
        return Sys.moveToTrash(file);
    }

    /**
     * The mode is matched case-insensitively; anything other than "ASC" or "DESC" also sorts
     * oldest first. The list is sorted in place.
     */
    public static void orderByDate(final List<File> files, final String asc) {
        final boolean isAsc = asc.toUpperCase().equals("ASC");
        final boolean isDesc = asc.toUpperCase().equals("DESC");
        Collections.sort(files, new Comparator<File>() {

            @Override
            public int compare(final File o1, final File o2) {
                if (isAsc) {
                    return Long.compare(o1.lastModified(), o2.lastModified());
                } else if (isDesc) {
                    return Long.compare(o2.lastModified(), o1.lastModified());
                }
                return Long.compare(o1.lastModified(), o2.lastModified());
            }

        });
    }

    /**
     * Rebases a missing path that belongs to another user onto the current user's home. With home
     * "/Users/me", user name "me" and path "/Users/olduser/Docs/x", the users prefix is "/Users/"
     * (length 7), the next separator is at index 14, the child is "/Docs/x", and the result is
     * /Users/me/Docs/x. An existing path is returned unchanged.
     */
    public static File refactorUserPath(final File path, final boolean mkdir) {
        Log.d("Archivo.refactorUserPath path:'%s' mkdir:%s)", path, mkdir);
        if (path.exists()) {
            return path;
        }

        String path_str = path.toString();

        // On "/" systems a Windows-style path under C:\Users is first rewritten so the index
        // search below works on forward slashes.
        if (File.separator.equals("/")) {
            path_str = path_str.replace("C:\\Users\\", "/Users/").replace("\\", "/");
        }

        String path_user_home = System.getProperty("user.home");
        String user_name = System.getProperty("user.name");

        String path_users = path_user_home.replace(user_name, "");

        int n = path_str.indexOf(File.separator, path_users.length());

        // No separator after the users prefix means there is no child part to move, so the
        // original path is returned.
        if (n == -1) {
            return path;
        }

        String path_child = path_str.substring(n);
        File r = new File(path_user_home, path_child);

        return mkdir ? Archivo.dir(r) : r;
    }

    public static File refactorUserPath(final String path, final boolean mkdir) {
        return refactorUserPath(new File(path), mkdir);
    }

    /**
     * Returns the 1-based position of the first differing byte, or -1 when both files are
     * identical. "abc" against "abd" gives 3; "ab" against "abc" also gives 3, since the shorter
     * file ends there.
     */
    public static long compareByByte(final File f1, final File f2) throws IOException {
        try (BufferedInputStream fis1 = new BufferedInputStream(new FileInputStream(f1))) {
            try (BufferedInputStream fis2 = new BufferedInputStream(new FileInputStream(f2))) {
                int ch = 0;
                long pos = 1;
                while ((ch = fis1.read()) != -1) {
                    if (ch != fis2.read()) {
                        return pos;
                    }
                    pos++;
                }
                if (fis2.read() == -1) {
                    return -1;
                } else {
                    return pos;
                }
            }
        }
    }

    /**
     * Fixed system-wide data roots per OS; on an unrecognised OS the relative "var" is returned,
     * which resolves against the working folder.
     */
    public static String appData() {
        if (SystemUtils.IS_OS_WINDOWS) {
            return "C:\\ProgramData";
        } else if (SystemUtils.IS_OS_LINUX) {
            return "/var";
        } else if (SystemUtils.IS_OS_MAC) {
            return "/usr/local/var";
        }
        return "var";
    }

    public static String userData(final String user_home) {
        if (SystemUtils.IS_OS_WINDOWS) {
            // Windows: ~\AppData\Local
            return fPath(user_home, "AppData", "Local");
        } else if (SystemUtils.IS_OS_LINUX) {
            // Linux: ~/.config/
            return fPath(user_home, ".config");
        } else if (SystemUtils.IS_OS_MAC) {
            // MAC: ~/Library/Application Support
            return fPath(user_home, "Library", "Application Support");
        }
        // Unrecognised OS: a relative path built from the user name, resolved against the working
        // folder.
        return "var" + File.separator + System.getProperty("user.name");
    }

    public static String userData() {
        return Archivo.userData(userHome());
    }

    public static String userHome() {
        return System.getProperty("user.home");
    }

}
