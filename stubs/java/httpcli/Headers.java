/*
 * Stand-in for the maker's httpcli library (not served by any registry): httpcli.Headers.
 * Written from the callers in src/main/java. An ordered list of HTTP headers; duplicates are kept,
 * lookup by name ignores case.
 */
package httpcli;

import java.util.ArrayList;
import java.util.List;

public class Headers {

    private final List<String> names = new ArrayList<>();
    private final List<String> values = new ArrayList<>();

    /** Each argument is a "Name: value" line. */
    public Headers(String... lines) {
        for (String line : lines) {
            if (!line.trim().isEmpty()) add(line);
        }
    }

    /** Alternating name, value, name, value... */
    public static Headers of(String... namesAndValues) {
        Headers h = new Headers();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            h.add(namesAndValues[i], namesAndValues[i + 1]);
        }
        return h;
    }

    public Headers add(String name, String value) {
        names.add(name.trim());
        values.add(value == null ? "" : value.trim());
        return this;
    }

    /** Parses a "Name: value" line. */
    public Headers add(String line) {
        int i = line.indexOf(':');
        return i < 0 ? add(line, "") : add(line.substring(0, i), line.substring(i + 1));
    }

    /** Replaces every header of that name by a single one. */
    public Headers set(String name, String value) {
        for (int i = names.size() - 1; i >= 0; i--) {
            if (names.get(i).equalsIgnoreCase(name)) {
                names.remove(i);
                values.remove(i);
            }
        }
        return add(name, value);
    }

    public String value(String name) {
        return value(name, null);
    }

    public String value(String name, String def) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) return values.get(i);
        }
        return def;
    }

    public int size() {
        return names.size();
    }

    public String name(int i) {
        return names.get(i);
    }

    public String value(int i) {
        return values.get(i);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            sb.append(names.get(i)).append(": ").append(values.get(i)).append('\n');
        }
        return sb.toString();
    }
}
