/*
 * Stand-in for the maker's juno library (not served by any registry): juno.util.Collect,
 * written from the callers in src/main/java.
 */
package juno.util;

import java.util.Arrays;
import java.util.List;

public final class Collect {

    private Collect() {
    }

    public static String join(Iterable<?> items, String separator) {
        StringBuilder sb = new StringBuilder();
        if (items == null) return "";
        for (Object item : items) {
            if (sb.length() > 0) sb.append(separator);
            sb.append(item);
        }
        return sb.toString();
    }

    public static String join(Iterable<?> items) {
        return join(items, ", ");
    }

    public static String join(Object[] items) {
        return items == null ? "" : join(Arrays.asList(items), " ");
    }

    public static <T> T last(List<T> list) {
        return list == null || list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** Element at index, or null when out of range. */
    public static <T> T get(T[] array, int index) {
        return array == null || index < 0 || index >= array.length ? null : array[index];
    }

    public static String[] toArrayString(Object[] items) {
        String[] result = new String[items.length];
        for (int i = 0; i < items.length; i++) result[i] = String.valueOf(items[i]);
        return result;
    }
}
