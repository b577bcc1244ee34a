/*
 * Stand-in for the maker's juno library (not served by any registry): juno.util.Base64,
 * written from the callers in src/main/java. Decoding is lenient (whitespace, URL-safe
 * characters and missing padding are accepted).
 */
package juno.util;

public final class Base64 {

    private Base64() {
    }

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String s) {
        String clean = s.replaceAll("\\s", "").replace('-', '+').replace('_', '/');
        while (clean.length() % 4 != 0) clean += "=";
        return java.util.Base64.getDecoder().decode(clean);
    }
}
