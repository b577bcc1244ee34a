/*
 * Stand-in for the maker's juno library (not served by any registry): juno.util.Strings,
 * written from the callers in src/main/java.
 */
package juno.util;

import java.util.ArrayList;
import java.util.List;

public final class Strings {

    private Strings() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    /** Text between the first {@code start} and the next {@code end}; null without {@code start}. */
    public static String subStr(String s, String start, String end) {
        if (s == null) return null;
        int begin = s.indexOf(start);
        if (begin == -1) return null;
        begin += start.length();
        int stop = s.indexOf(end, begin);
        return s.substring(begin, stop == -1 ? s.length() : stop);
    }

    /** Splits on a literal delimiter, keeping empty pieces; keepDelimiter leaves it at the end of each piece. */
    public static List<String> splitNonRegex(String text, String delimiter, boolean keepDelimiter) {
        List<String> pieces = new ArrayList<>();
        if (text == null) return pieces;
        if (isEmpty(delimiter)) {
            pieces.add(text);
            return pieces;
        }
        int from = 0;
        int at;
        while ((at = text.indexOf(delimiter, from)) != -1) {
            int next = at + delimiter.length();
            pieces.add(text.substring(from, keepDelimiter ? next : at));
            from = next;
        }
        pieces.add(text.substring(from));
        return pieces;
    }
}
