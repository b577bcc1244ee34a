/*
 * Stand-in for the maker's juno library (not served by any registry): juno.util.Convert,
 * lenient conversions with defaults, written from the callers in src/main/java.
 */
package juno.util;

public final class Convert {

    private Convert() {
    }

    public static String toString(Object o) {
        return toString(o, null);
    }

    public static String toString(Object o, String def) {
        return o == null ? def : o.toString();
    }

    public static boolean toBool(String s, boolean def) {
        if (s == null) return def;
        s = s.trim();
        if (s.equalsIgnoreCase("true") || s.equals("1")) return true;
        if (s.equalsIgnoreCase("false") || s.equals("0")) return false;
        return def;
    }

    public static int toInt(Object o, int def) {
        if (o instanceof Number) return ((Number) o).intValue();
        try {
            return o == null ? def : Integer.parseInt(o.toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static long toLong(Object o, long def) {
        if (o instanceof Number) return ((Number) o).longValue();
        try {
            return o == null ? def : Long.parseLong(o.toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static float toFloat(Object o, float def) {
        if (o instanceof Number) return ((Number) o).floatValue();
        try {
            return o == null ? def : Float.parseFloat(o.toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static double toDouble(Object o, double def) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        try {
            return o == null ? def : Double.parseDouble(o.toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
