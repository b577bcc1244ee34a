/*
 * Stand-in for the maker's httpcli library (not served by any registry): httpcli.FormBody.
 * Written from the callers in src/main/java. An application/x-www-form-urlencoded body (UTF-8).
 */
package httpcli;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class FormBody extends RequestBody {

    private final StringBuilder encoded = new StringBuilder();

    public FormBody add(String name, Object value) {
        if (encoded.length() > 0) encoded.append('&');
        encoded.append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=')
                .append(URLEncoder.encode(value == null ? "" : value.toString(), StandardCharsets.UTF_8));
        return this;
    }

    @Override
    public String contentType() {
        return "application/x-www-form-urlencoded";
    }

    @Override
    public byte[] bytes() {
        return encoded.toString().getBytes(StandardCharsets.US_ASCII);
    }

    @Override
    public String toString() {
        return encoded.toString();
    }
}
