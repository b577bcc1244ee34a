package text2barcode.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

public final class Utils {

    private Utils() {
    }

    /**
     * Output of a process: its stdout lines, then its stderr lines.
     */
    public static String readLines(Process process) throws IOException {
        StringBuilder sb = new StringBuilder();
        readLines(process.getInputStream(), sb);
        readLines(process.getErrorStream(), sb);
        return sb.toString();
    }

    private static void readLines(InputStream in, StringBuilder sb) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (sb.length() > 0) {
                    sb.append(System.lineSeparator());
                }
                sb.append(line);
            }
        }
    }

    public static void writeLine(OutputStream out, String line) throws IOException {
        out.write((line + "\n").getBytes());
        out.flush();
    }

    /**
     * Public method found by the class names of its parameters (for classes
     * that may be missing at compile time).
     */
    public static Method getMethod(Class<?> classOf, String name, String... parameterClassNames)
            throws ClassNotFoundException, NoSuchMethodException {
        Class<?>[] types = new Class<?>[parameterClassNames.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = Class.forName(parameterClassNames[i]);
        }
        return classOf.getMethod(name, types);
    }

    /**
     * Instance of the interface named className whose calls go to handler.
     */
    public static Object newInstance(String className, InvocationHandler handler) throws ClassNotFoundException {
        Class<?> type = Class.forName(className);
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }

    /**
     * URL with a scheme: "example.com" becomes "https://example.com".
     */
    public static String urlOf(String url) {
        if (url == null) {
            return "";
        }
        url = url.trim();
        if (url.isEmpty() || url.contains("://") || url.startsWith("mailto:") || url.startsWith("tel:")) {
            return url;
        }
        return "https://" + url;
    }

    /**
     * Only the digits of a phone number (and its leading '+').
     */
    public static String clearNumberPhone(String phone) {
        if (phone == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : phone.trim().toCharArray()) {
            if (Character.isDigit(c) || (c == '+' && sb.length() == 0)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Selected file, with the first extension of the chooser's filter added
     * when the name has none of them.
     */
    public static File getSelectedFileWithExtension(JFileChooser chooser) {
        File file = chooser.getSelectedFile();
        FileFilter filter = chooser.getFileFilter();
        if (file == null || !(filter instanceof FileNameExtensionFilter)) {
            return file;
        }
        String[] extensions = ((FileNameExtensionFilter) filter).getExtensions();
        String name = file.getName().toLowerCase();
        for (String ext : extensions) {
            if (name.endsWith("." + ext.toLowerCase())) {
                return file;
            }
        }
        return new File(file.getParentFile(), file.getName() + "." + extensions[0]);
    }

    /**
     * In the first line containing search, the text between start and end
     * (or the end of the line). E.g. in the `lpstat -v` line
     * "device for Zebra: usb://Zebra/ZD420?serial=D4J1&x=1", search "Zebra: usb://",
     * start "?serial=", end "&" give "D4J1".
     *
     * @return the text, or null when not found
     */
    public static String extractStrFromLines(String lines, String search, String start, String end) {
        if (lines == null) {
            return null;
        }
        for (String line : lines.split("\\R")) {
            int i = line.indexOf(search);
            if (i == -1) {
                continue;
            }
            int from = line.indexOf(start, i);
            if (from == -1) {
                return null;
            }
            from += start.length();
            int to = line.indexOf(end, from);
            return line.substring(from, to == -1 ? line.length() : to).trim();
        }
        return null;
    }

}
