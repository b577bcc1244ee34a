/*
 * Stand-in for the maker's httpcli library (not served by any registry): httpcli.ResponseBody.
 * Written from the callers in src/main/java. A finished response: status code, headers and the whole body,
 * read into memory (so closing it never fails and it can be read more than once).
 */
package httpcli;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class ResponseBody implements Closeable {

    public final int code;
    public final Headers headers;
    private final byte[] data;

    public ResponseBody(int code, Headers headers, byte[] data) {
        this.code = code;
        this.headers = headers;
        this.data = data;
    }

    public byte[] bytes() {
        return data;
    }

    /** The body decoded with the Content-Type charset, UTF-8 by default. */
    public String string() {
        Charset cs = StandardCharsets.UTF_8;
        String type = headers.value("Content-Type");
        int i = type == null ? -1 : type.toLowerCase().indexOf("charset=");
        if (i >= 0) {
            try {
                cs = Charset.forName(type.substring(i + 8).split(";")[0].replace("\"", "").trim());
            } catch (RuntimeException e) {
                // unknown charset: keep UTF-8
            }
        }
        return new String(data, cs);
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    /** Throws an IOException carrying the code and the body when the status is not 2xx. */
    public void ensureSuccess() throws IOException {
        if (!isSuccessful()) {
            String body = string().trim();
            if (body.length() > 1000) body = body.substring(0, 1000) + "...";
            throw new IOException("Server error " + code + (body.isEmpty() ? "" : "\n" + body));
        }
    }

    @Override
    public void close() {
    }
}
