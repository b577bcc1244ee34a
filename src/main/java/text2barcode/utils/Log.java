/*
 * Appends timestamped, type-tagged lines to a per-day log file and echoes them to the console
 * while debug is on. The static initializer prunes old logs and fixes today's file before the
 * first message, so any first call into the class runs that setup. Every public entry point
 * funnels into write(Type, ...), which builds the line with format and appends it through
 * write(CharSequence).
 */
package text2barcode.utils;

import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import juno.util.Dates;

import org.apache.commons.io.FileUtils;

import text2barcode.config.Conf;

public final class Log {

  /**
   * The letter is what appears in brackets at the start of each line, e.g. '[D]'.
   */
  static enum Type {
    INFO("I"),
    DEBUG("D"),
    ERROR("E");
    public final String letra;

    private Type(String letra) {
      this.letra = letra;
    }

    @Override
    public String toString() {
      return letra;
    }

  }

  private static final File path = Archivo.dir(Conf.PATH_LOG_DEBUG);
  private static final File file;

  static {
    // Runs before today's file name is chosen, so an existing file for today counts toward the
    // five that are kept.
    deleteOldestLogs(path, 5);
    file = Archivo.file(path, Dates.format("yyyy-MM-dd") + ".log");
    Log.d("Log.init file:'%s' debug:%s", file, isDebug());
  }

  private Log() {
  }

  public static boolean isDebug() {
    // Always true, so console echoing and d output are never suppressed.
    return true;
  }

  public static File path() {
    return path;
  }

  public static File file() {
    return file;
  }

  public static String ftime() {
    return Dates.format("HH:mm:ss.SSS");
  }

  /**
   * Yields lines like '[D] [HH:mm:ss.SSS]  text', with two spaces before the text.
   */
  private static StringBuilder format(Type type, CharSequence message) {
    return new StringBuilder()
            .append("[").append(type).append("] ")
            .append("[").append(ftime()).append("] ")
            .append(" ").append(message);
  }

  /**
   * Keeps the first count files in the order Archivo.orderByDate gives for DESC and deletes the
   * rest; e.g. 7 matches with count 5 deletes the last 2, and count 0 deletes all. Any name
   * containing '.log' matches.
   */
  public static void deleteOldestLogs(File path, int count) {
    final List<File> files = Archivo.findByNameContaining(path, ".log");
    Archivo.orderByDate(files, "DESC");
    final List<File> list = new ArrayList<>(files.size());
    final int len = Math.min(files.size(), count);
    for (int i = 0; i < len; i++) {
      list.add(files.get(i));
    }
    files.removeAll(list);
    Archivo.borrar(files);
  }

  public static void write(CharSequence str) {
    try {
      // Appends in UTF-8; failures are swallowed so logging does not throw into the caller.
      FileUtils.write(file(), str, "UTF-8", true);
    } catch (Exception e) {
    }
  }

  public static void write(Type type, CharSequence message) {
    final StringBuilder cs = format(type, message);
    if (isDebug()) {
      System.out.println(cs);
    }
    write(cs.append("\n"));
  }

  public static void write(Type type, Throwable message) {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The stack trace is rendered to memory and logged as one ERROR message to stderr and the
    // file.
    message.printStackTrace(new PrintStream(bytes));
    final StringBuilder cs = format(type, bytes.toString());
    if (isDebug()) {
      System.err.println(cs);
    }
    write(cs.append("\n"));
  }

  public static void d(String format, Object... vars) {
    if (Log.isDebug()) {
      // String.format runs only when debug is on.
      d(String.format(format, vars));
    }
  }

  public static void d(String message) {
    if (Log.isDebug()) {
      write(Type.DEBUG, message);
    }
  }

  public static void d(String str, Icon icon) {
    // The label is concatenated into the format string, so a '%' inside str is read as a format
    // specifier.
    d(str + " : w=%s, h=%s", icon.getIconWidth(), icon.getIconHeight());
  }

  public static void d(String str, Rectangle2D rect) {
    d(str + " : x=%s, y=%s, w=%s, h=%s", rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
  }

  public static void i(String format, Object... vars) {
    i(String.format(format, vars));
  }

  public static void i(String message) {
    write(Type.INFO, message);
  }

  public static void e(String message) {
    write(Type.ERROR, message);
  }

  public static void e(Exception message) {
    write(Type.ERROR, message);
  }

  public static void e(String format, Object... vars) {
    e(String.format(format, vars));
  }

}
