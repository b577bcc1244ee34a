/*
 * Stand-in for the maker's juno library (not served by any registry): juno.util.Util,
 * the older twin of Strings, written from the callers in src/main/java.
 */
package juno.util;

public final class Util {

    private Util() {
    }

    public static boolean isEmpty(String s) {
        return Strings.isEmpty(s);
    }

    public static boolean isNotEmpty(String s) {
        return Strings.isNotEmpty(s);
    }

    public static boolean isBlank(String s) {
        return Strings.isBlank(s);
    }

    public static String trim(String s) {
        return Strings.trim(s);
    }

    public static String concat(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) sb.append(part);
        return sb.toString();
    }
}
