/*
 * Builds an HTTP response from a status code, an ordered header list and a string body, then
 * serializes it. The code-only constructor pre-fills server, date, CORS and keep-alive headers.
 * Each content helper (JSON, text, HTML, stream or classpath resource) funnels into setContent,
 * which stores the body and adds Content-Length and Content-Type. writeTo or toString then emits
 * the status line, the headers, a blank line and the body, and static helpers build 404 and 500
 * pages with the message HTML-escaped.
 */
package text2barcode.utils.httpserver;

import httpcli.Headers;
import httpcli.adapter.ObjectAdapter;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

import juno.io.IOUtils;
import juno.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerResponse {

    /**
     * Also picks the status-line reason, which is "OK" for any code other than 404 and 500.
     */
    public final int code;
    public final Headers headers;
    public String result;

    public ServerResponse(int code, Headers headers) {
        this.code = code;
        this.headers = headers;
    }

    public ServerResponse(int code) {
        this(code, new Headers(new String[]{
            "Server: Text2 Barcode",
            "Date: " + new Date(),
            "Access-Control-Allow-Origin: *",
            "Access-Control-Allow-Credentials: true",
            "Connection: keep-alive",
        })
        );
    }

    /**
     * Content-Length counts UTF-8 bytes, not chars: "é" is one char but two bytes, matching what
     * writeTo sends.
     */
    public ServerResponse setContent(String data) {
        result = data;
        header("Content-Length", result.getBytes(StandardCharsets.UTF_8).length);
        return this;
    }

    public ServerResponse setContent(String data, String contentType) {
        setContent(data);
        header("Content-Type", contentType);
        return this;
    }

    /**
     * toString(1) indents each nesting level by one space.
     */
    public ServerResponse json(JSONObject json) throws JSONException {
        return setContent(json.toString(1), "application/json; charset=UTF-8");
    }

    public ServerResponse json(JSONArray json) throws JSONException {
        return setContent(json.toString(1), "application/json; charset=UTF-8");
    }

    /**
     * Turns the object's fields, via its ObjectAdapter, into a JSON object; Headers values become
     * nested name-to-value objects, putOpt drops null values, and any exception yields a 500 page
     * carrying its message instead of being thrown.
     */
    public ServerResponse json(Object obj) {
        try {
            final ObjectAdapter adapter = ObjectAdapter.get(obj.getClass());
            final Map<String, Object> vars = adapter.toMap(obj);
            final JSONObject json = new JSONObject();
            for (Map.Entry<String, Object> entry : vars.entrySet()) {
                final Object value = entry.getValue();
                if (value instanceof Headers) {
                    final JSONObject e = new JSONObject();
                    Headers h = (Headers) value;
                    for (int i = 0; i < h.size(); i++) {
                        e.putOpt(h.name(i), h.value(i));
                    }
                    json.putOpt(entry.getKey(), e);
                } else {
                    json.putOpt(entry.getKey(), value);
                }
            }
            return json(json);
        } catch (Exception e) {
            e.printStackTrace();
            return internalError(e.getMessage());
        }
    }

    public ServerResponse text(String text) {
        return setContent(text, "text/plain; charset=UTF-8");
    }

    public ServerResponse html(String html) {
        return setContent(html, "text/html; charset=UTF-8");
    }

    /**
     * Reads the whole stream into memory before setting it as the body.
     */
    public ServerResponse stream(InputStream res, String type) throws Exception {
        String data = IOUtils.readString(res);
        return setContent(data, type);
    }

    public ServerResponse stream(InputStream res) throws Exception {
        return stream(res, "text/html; charset=UTF-8");
    }

    /**
     * Looks the resource up through the system class loader by its classpath name.
     */
    public ServerResponse resourse(String res, String type) throws Exception {
        URL src = ClassLoader.getSystemResource(res);
        return stream(src.openStream(), type);
    }

    public ServerResponse resourse(String res) throws Exception {
        return resourse(res, "text/html; charset=UTF-8");
    }

    /**
     * Appends a header; value is converted with toString.
     */
    public ServerResponse header(String key, Object value) {
        headers.add(key, value.toString());
        return this;
    }

    /**
     * writeBytes sends only the low byte of each char, so header text is limited to single-byte
     * characters.
     */
    public static void write(DataOutputStream out, String str) throws IOException {
        out.writeBytes(str);
    }

    public static void writeLine(DataOutputStream out, String str) throws IOException {
        out.writeBytes(str);
        out.writeBytes("\n");
    }

    public static void writeLine(DataOutputStream out) throws IOException {
        out.writeBytes("\n");
    }

    /**
     * Lines end with "\n" only. The body goes out as UTF-8 bytes, matching the Content-Length from
     * setContent, and is skipped when null or empty.
     */
    public void writeTo(OutputStream out) throws IOException {
        final DataOutputStream dos = new DataOutputStream(out);
        writeLine(dos, "HTTP/1.1 " + code + " " + reason(code));
        for (int i = 0; i < headers.size(); i++) {
            write(dos, headers.name(i));
            write(dos, ": ");
            write(dos, headers.value(i));
            writeLine(dos);
        }
        out.flush();
        writeLine(dos);
        if (Util.isNotEmpty(result)) {
            dos.write(result.getBytes(StandardCharsets.UTF_8));
        }
        out.flush();
    }

    /**
     * Same layout as writeTo, with the body as text, for logging or debugging.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 " + code + " " + reason(code)).append("\n");
        for (int i = 0; i < headers.size(); i++) {
            sb.append(headers.name(i));
            sb.append(": ");
            sb.append(headers.value(i));
            sb.append("\n");
        }
        sb.append("\n");
        if (Util.isNotEmpty(result)) {
            sb.append(result);
        }
        return sb.toString();
    }

    public static ServerResponse internalError(String str) {
        return new ServerResponse(500).html("<html><p>Server Error: " + escapeHtml(str) + "</p></html>");
    }

    public static ServerResponse notFound(String str) {
        return new ServerResponse(404).html("<html><p>Not Found: " + escapeHtml(str) + "</p></html>");
    }

    private static String reason(int code) {
        return code == 404 ? "Not Found" : code == 500 ? "Internal Server Error" : "OK";
    }

    /**
     * String.valueOf turns null into "null"; "<b>" becomes "&lt;b&gt;".
     */
    private static String escapeHtml(String str) {
        final String s = String.valueOf(str);
        final StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Uses "404" as the message shown on the page.
     */
    public static ServerResponse notFound() {
        return notFound("404");
    }

}
