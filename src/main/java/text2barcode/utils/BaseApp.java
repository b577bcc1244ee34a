/*
 * Parses command-line style arguments into a map from flag to values, runs the subclass `start`
 * hook, then queues this `Runnable` on the Swing event thread. A JVM shutdown hook calls `stop`.
 * Callers invoke `init(args)` or `init()` once, then read flags through `containsKey`, `args` and
 * `arg`.
 */
package text2barcode.utils;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

public abstract class BaseApp implements Runnable {

  /**
   * Keyed by the trimmed flag text with its leading dashes, such as "--file"; each value is one
   * trimmed token.
   */
  private final Map<String, List<Any>> arguments = new HashMap<>();

  public BaseApp() {
    // Registered in the constructor, so `stop` runs at JVM exit for every instance, even one whose
    // `init` was never called.
    Runtime.getRuntime().addShutdownHook(new Thread() {
      @Override
      public void run() {
        BaseApp.this.stop();
      }
    });
  }

  public boolean containsKey(String key) {
    return arguments.containsKey(key);
  }

  /* trae los valores de un argumento */
  public List<Any> args(String key) {
    final List<Any> values = arguments.get(key);
    // Unknown keys yield an empty list, so callers never get null.
    return values == null ? Collections.EMPTY_LIST : values;
  }

  /* trae el valor de un argumento */
  public Any arg(String key) {
    final List<Any> values = args(key);
    // An absent flag and a flag given with no values both give `Any.of("")`.
    return values.isEmpty() ? Any.of("") : values.get(0);
  }

  public final void init(Object... args) {
    List<Any> values = null;
    // Tokens before the first "--" flag are dropped, and a repeated flag replaces its earlier
    // list; ["x","--in","a"," b ","--v"] gives "--in" -> [a, b] and "--v" -> [], and "x" is
    // ignored.
    for (int i = 0; i < args.length; i++) {
      final String arg = args[i].toString();
      if (arg.startsWith("--")) {
        values = new ArrayList<>();
        this.arguments.put(arg.trim(), values);
      } else if (values != null) {
        final Any any = Any.of(arg.trim());
        values.add(any);
      }
    }
    this.init();
  }

  public final void init() {
    // If `start` throws, `run` is never queued and the message is shown in a dialog instead.
    try {
      start();
      EventQueue.invokeLater(this);
    } catch (Exception e) {
      JOptionPane.showMessageDialog(null, e.getMessage());
    }
  }

  protected abstract void start() throws Exception;

  protected void stop() {

  }

}
