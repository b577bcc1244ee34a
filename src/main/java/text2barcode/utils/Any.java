/*
 * Wraps one possibly-null value and converts it on demand through juno's Convert. Each conversion
 * uses either a caller's default or a fixed one: null, false or 0.
 */
package text2barcode.utils;

import juno.util.Convert;

public class Any {
  
  private final static Any EMPTY = new Any(null);

  final Object val;

  private Any(Object val) {
    this.val = val;
  }

  public static Any of(Object value) {
    return new Any(value);
  }

  public static Any ofNullable(Object value) {
    // Every null shares the single EMPTY instance, while of(null) creates a new one; both report
    // isNull().
    return value == null ? EMPTY : of(value);
  }

  public boolean isNull() {
    return val == null;
  }

  public Object get() {
    return val;
  }

  public String to_s(String defVal) {
    return Convert.toString(val, defVal);
  }

  public String to_s() {
    return Convert.toString(val, null);
  }

  public boolean to_b(boolean defVal) {
    // Booleans are converted from the value's string form, not from the object itself.
    return Convert.toBool(to_s(null), defVal);
  }

  public boolean to_b() {
    return Convert.toBool(to_s(null), false);
  }

  public int to_i(int defVal) {
    return Convert.toInt(val, defVal);
  }

  public int to_i() {
    return Convert.toInt(val, 0);
  }

  public float to_f(float defVal) {
    return Convert.toFloat(val, defVal);
  }

  public float to_f() {
    return Convert.toFloat(val, 0.0f);
  }

  public double to_d(double defVal) {
    return Convert.toDouble(val, defVal);
  }

  public double to_d() {
    return Convert.toDouble(val, 0.0d);
  }

  @Override
  public String toString() {
    // This can return null when the wrapped value is null or cannot be converted.
    return to_s();
  }
}
