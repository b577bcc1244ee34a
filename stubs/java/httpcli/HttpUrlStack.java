/*
 * Stand-in for the maker's httpcli library (not served by any registry): httpcli.HttpUrlStack.
 * Written from the callers in src/main/java. The transport: runs one request over java.net.HttpURLConnection
 * and reads the whole answer; a non-2xx status is returned, not thrown.
 */
package httpcli;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUrlStack {

    public ResponseBody execute(HttpRequest request) throws IOException {
        boolean debug = request.isDebug();
        if (debug) System.out.println("--> " + request + "\n" + request.headers());
        HttpURLConnection con = (HttpURLConnection) new URL(request.url().replace(" ", "%20")).openConnection();
        con.setConnectTimeout(20000);
        con.setReadTimeout(60000);
        con.setRequestMethod(request.method());
        Headers h = request.headers();
        for (int i = 0; i < h.size(); i++) con.addRequestProperty(h.name(i), h.value(i));
        RequestBody body = request.body();
        if (body != null) {
            byte[] data = body.bytes();
            if (h.value("Content-Type") == null) con.setRequestProperty("Content-Type", body.contentType());
            if (debug) System.out.println(new String(data, "UTF-8"));
            con.setDoOutput(true);
            con.setFixedLengthStreamingMode(data.length);
            try (OutputStream out = con.getOutputStream()) {
                out.write(data);
            }
        }
        int code = con.getResponseCode();
        Headers headers = new Headers();
        for (int i = 0; con.getHeaderField(i) != null; i++) {
            if (con.getHeaderFieldKey(i) != null) headers.add(con.getHeaderFieldKey(i), con.getHeaderField(i));
        }
        byte[] data = new byte[0];
        try (InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream()) {
            if (in != null) data = in.readAllBytes();
        }
        ResponseBody res = new ResponseBody(code, headers, data);
        if (debug) System.out.println("<-- " + code + " " + request + "\n" + headers + res.string());
        return res;
    }
}
