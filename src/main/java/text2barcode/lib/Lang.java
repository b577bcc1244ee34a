package text2barcode.lib;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the bundle "text2barcode/lang/string"; the arguments fill the
 * String.format placeholders (%s) of the text.
 */
public final class Lang {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("text2barcode/lang/string");

    private Lang() {
    }

    public static String get(String key, Object... args) {
        String text;
        try {
            text = BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            text = key;
        }
        return args.length == 0 ? text : String.format(text, args);
    }

}
