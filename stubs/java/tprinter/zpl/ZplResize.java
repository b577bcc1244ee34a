/*
 * Stand-in for the maker's tprinter library (not served by any registry): tprinter.zpl.ZplResize,
 * rescales ZPL positions and sizes from one printer resolution to another, written from the callers in src/main/java.
 * Only the numeric parameters of the common position/size commands are scaled; unconfigured it changes nothing.
 */
package tprinter.zpl;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ZplResize {
    /** Command (without ^) -> indexes of its comma-separated parameters that are dots. */
    private static final Map<String, int[]> SCALED = new HashMap<>();
    private static final Pattern NUMBER = Pattern.compile("(\\s*)(\\d+)(\\s*)");

    static {
        int[] p0 = {0}, p01 = {0, 1}, p012 = {0, 1, 2}, p1 = {1}, p2 = {2}, p12 = {1, 2};
        for (String c : new String[]{"FO", "FT", "LH"}) {
            SCALED.put(c, p01);
        }
        for (String c : new String[]{"PW", "LL", "LS", "LT"}) {
            SCALED.put(c, p0);
        }
        for (String c : new String[]{"GB", "GE", "GD"}) {
            SCALED.put(c, p012);
        }
        SCALED.put("GC", p01);
        SCALED.put("BY", new int[]{0, 2});
        SCALED.put("FB", new int[]{0, 2});
        SCALED.put("A", p12);   // ^Afo,h,w: the font letter is part of the command, the orientation is parameter 0
        SCALED.put("CF", p12);
        for (String c : new String[]{"BC", "BE", "BU", "B2", "BA", "B7", "BX", "B8", "B9", "BI", "BJ", "BL", "BP", "BS", "BZ", "B5", "BB"}) {
            SCALED.put(c, p1);
        }
        for (String c : new String[]{"B3", "BK", "BM", "B1", "BQ"}) {
            SCALED.put(c, p2);
        }
    }

    private int sourceDpi;
    private int targetDpi;

    /** Label designed for sourceDpi, printed on a targetDpi printer. */
    public ZplResize setDpi(int sourceDpi, int targetDpi) {
        this.sourceDpi = sourceDpi;
        this.targetDpi = targetDpi;
        return this;
    }

    private boolean isConfigured() {
        return sourceDpi > 0 && targetDpi > 0 && sourceDpi != targetDpi;
    }

    public String scale(String zpl) {
        if (zpl == null || !isConfigured()) {
            return zpl;
        }
        StringBuilder sb = new StringBuilder(zpl.length() + 16);
        int i = 0, n = zpl.length();
        while (i < n) {
            char c = zpl.charAt(i);
            int end = i + 1;
            while (end < n && zpl.charAt(end) != '^' && zpl.charAt(end) != '~') {
                end++;
            }
            String token = zpl.substring(i, end);
            sb.append(c == '^' ? scaleCommand(token) : token);
            i = end;
        }
        return sb.toString();
    }

    private String scaleCommand(String token) {
        if (token.length() < 2) {
            return token;
        }
        String name = Character.toUpperCase(token.charAt(1)) == 'A' ? "A" : token.length() >= 3 ? token.substring(1, 3).toUpperCase() : "";
        int[] indexes = SCALED.get(name);
        if (indexes == null || token.length() <= 3) {
            return token;
        }
        String[] params = token.substring(3).split(",", -1);
        for (int idx : indexes) {
            if (idx < params.length) {
                params[idx] = scaleNumber(params[idx]);
            }
        }
        return token.substring(0, 3) + String.join(",", params);
    }

    private String scaleNumber(String s) {
        Matcher m = NUMBER.matcher(s);
        if (!m.matches()) {
            return s;
        }
        long v = Long.parseLong(m.group(2));
        long r = Math.round(v * (double) targetDpi / sourceDpi);
        return m.group(1) + (v > 0 ? Math.max(1, r) : r) + m.group(3);
    }
}
