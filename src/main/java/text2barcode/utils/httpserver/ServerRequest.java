/*
 * Parses an HTTP/1.0 or HTTP/1.1 request from a stream into public fields: the request line gives
 * method, path, query params and version, then headers are read up to the blank line, then a body
 * of Content-Length bytes is read. The body is parsed only for POST, PUT or PATCH, and the
 * Content-Type decides its form: url-encoded pairs go into params, multipart text parts into
 * params and other parts into files, and anything else into data as one string. Query and form
 * params share one map, and setPath clears it, so the request line must be set before the body is
 * parsed, as parseRequest does.
 */
package text2barcode.utils.httpserver;

import httpcli.Headers;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import juno.io.IOUtils;
import juno.util.Convert;
import juno.util.Util;

/**
 *
 * A not safe Http request parser.
 *
 */
public class ServerRequest {

    /**
     * A fresh random UUID per instance, so each parsed request object can be told apart.
     */
    public final String id = UUID.randomUUID().toString();

    public String requestLine;
    public String method;
    public String path;
    /**
     * Keeps insertion order; a repeated name overwrites the earlier value.
     */
    public Map<String, String> params = new LinkedHashMap<>();
    public Map<String, Part> files = new LinkedHashMap<>();
    public String version;
    public final Headers headers = new Headers();
    public String data;

    private boolean formUrlEncoded;
    private boolean multipart;

    public ServerRequest() {

    }

    /**
     * Throws when the stream is already at its end or the first line does not end with an HTTP/1.0
     * or HTTP/1.1 version.
     */
    public ServerRequest(InputStream in) throws IOException {
        this();
        if (!parseRequest(in, false)) {
            throw new IOException("The request could not be parsed");
        }
    }

    /**
     * Returns false at end of stream or on a non-HTTP first line; with returnfirstLine true such a
     * line is still stored so the caller can inspect it.
     */
    public boolean parseRequest(InputStream in, boolean returnfirstLine) throws IOException {

        DataInputStream dis = new DataInputStream(in);
        final String firstLine = dis.readLine();
        if (firstLine == null) {
            return false;
        }
        // "GET /a HTTP/1.1" passes this check, but "GET /a HTTP/2" does not.
        if (!(firstLine.endsWith("HTTP/1.1") || firstLine.endsWith("HTTP/1.0"))) {
            if (returnfirstLine) {
                this.setRequestLine(firstLine);
            }
            return false;
        }
        this.setRequestLine(firstLine);
        this.parseHeaders(dis);
        // A missing Content-Length falls back to the 0 passed here, so no body is read.
        long contentLength = Convert.toLong(headers.value("Content-Length"), 0);
        if (contentLength > 0) {
            parseInputData(new BoundedInputStream(dis, contentLength));
        }
        return true;
    }

    /**
     * Each pair splits on its first '=', so "a=b=c" gives a -> "b=c" and "flag" gives flag -> "";
     * empty names, as from "&&", are skipped, and the single-argument URLDecoder.decode uses the
     * platform default charset.
     */
    public ServerRequest addParams(String input) {
        final String[] nameAndValues = input.split("&");
        for (String nameAndValue : nameAndValues) {
            final String[] split = nameAndValue.split("=", 2);
            if (split[0].isEmpty()) {
                continue;
            }
            params.put(URLDecoder.decode(split[0]), split.length > 1 ? URLDecoder.decode(split[1]) : "");
        }
        return this;
    }

    /**
     * Replaces all params, including any query params set earlier.
     */
    public ServerRequest setParams(String input) {
        params.clear();
        addParams(input);
        return this;
    }

    public ServerRequest setMethod(String line) {
        if (Util.isEmpty(line)) {
            return this;
        }
        // Upper-casing lets requiresRequestBody match "post" as well as "POST".
        method = line.toUpperCase();
        return this;
    }

    public ServerRequest setPath(String line) {
        if (Util.isEmpty(line)) {
            return this;
        }

        // The query starts after the first '?'; i > 0 means a path that begins with '?' is kept
        // whole with no params. "/scan?code=12&x" gives path "/scan" and params {code=12, x=""}.
        int i = line.indexOf('?');
        if (i > 0) {
            path = line.substring(0, i);
            setParams(line.substring(i + 1, line.length()));
        } else {
            path = line;
        }
        return this;
    }

    /**
     * For "GET /a?b=1 HTTP/1.1": first = 3 gives method "GET", last = 10 gives path "/a?b=1", and
     * last + 6 skips " HTTP/" so version = "1.1". With no space, first is -1 and the path starts
     * at index 0.
     */
    public ServerRequest setRequestLine(String line) {
        if (Util.isEmpty(line)) {
            return this;
        }
        requestLine = line;
        final int first = line.indexOf(" ");
        if (first > 0) {
            setMethod(line.substring(0, first));
        }
        final int last = line.lastIndexOf(" HTTP/");
        if (last > 0) {
            setPath(line.substring(first + 1, last));
            version = line.substring(last + 6, line.length());
        }
        return this;
    }

    public ServerRequest parseHeaders(DataInputStream reader) throws IOException {
        getHeaders(reader, headers);
        return this;
    }

    public boolean requiresRequestBody() {
        if (Util.isEmpty(method)) {
            return false;
        }
        return method.equals("POST") || method.equals("PUT") || method.equals("PATCH");
    }

    /**
     * Charset comes from a "charset=" parameter, e.g. "text/plain; charset=UTF-8" gives "UTF-8";
     * when it is absent the readers use their default.
     */
    public void parseInputData(InputStream content) throws IOException {
        if (!requiresRequestBody()) {
            return;
        }
        String contentType = headers.value("Content-Type");
        if (Util.isEmpty(contentType)) {
            return;
        }

        String charset = subStr(contentType, "charset=", ";");

        // startsWith lets parameters follow the media type.
        if (contentType.startsWith("application/x-www-form-urlencoded")) {
            parseFormUrlencoded(content, charset);
        } else if (contentType.startsWith("multipart/form-data")) {
            parseMultipart(content, contentType, charset);
        } else {
            parseRawData(content, charset);
        }

    }

    public ServerRequest parseRawData(InputStream content, String charset) throws IOException {
        if (charset != null) {
            data = IOUtils.readString(content, charset);
        } else {
            data = IOUtils.readString(content);
        }
        return this;
    }

    public void parseFormUrlencoded(InputStream content, String charset) throws IOException {
        if (charset != null) {
            addParams(IOUtils.readString(content, charset));
        } else {
            addParams(IOUtils.readString(content));
        }
        formUrlEncoded = true;
    }

    /**
     * The boundary is taken from e.g. "multipart/form-data; boundary=XYZ" as "XYZ"; each part's
     * field name comes from name="..." in its Content-Disposition.
     */
    public void parseMultipart(InputStream content, String contentType, String charset) throws IOException {

        String boundary = subStr(contentType, "boundary=", ";");
        if (boundary != null) {
            List<Part> list = Part.parseParts(content, boundary);
            for (Part part : list) {
                final String disposition = part.headers.value("Content-Disposition");
                final String type = part.headers.value("Content-Type", "text/plain");
                final String name = subStr(disposition, "name=\"", "\"");
                // A part without Content-Type counts as text/plain; any type containing "text/"
                // becomes a string param, and all other parts are kept as files.
                if (type.contains("text/")) {
                    if (charset != null) {
                        params.put(name, part.contentAsString(charset));
                    } else {
                        params.put(name, part.contentAsString());
                    }
                } else {
                    files.put(name, part);
                }
            }
        }
        // The flag is set even when no boundary was found and no parts were read.
        multipart = true;
    }

    public boolean isMultipart() {
        return multipart;
    }

    public boolean isFormUrlEncoded() {
        return formUrlEncoded;
    }

    public String data() {
        return data;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(method).append(" ").append(path).append("\n");
        sb.append("Params: ").append(params).append("\n");
        sb.append("Files: ").append(files).append("\n");
        sb.append("Data: ").append(data).append("\n");
        sb.append(headers);
        sb.append("");
        return sb.toString();
    }

    /**
     * Returns the text between the first start and the next end after it, or to the end of str
     * when end is absent, and null when start is absent: subStr("a; charset=UTF-8", "charset=",
     * ";") gives "UTF-8".
     */
    public static String subStr(String str, String start, String end) {
        final int beginIndex = str.indexOf(start);
        if (beginIndex == -1) {
            return null;
        }
        final int offset = beginIndex + start.length();
        int endIndex = str.indexOf(end, offset);
        if (endIndex == -1) {
            endIndex = str.length();
        }
        return str.substring(offset, endIndex);
    }

    /**
     * Reads lines until a blank line or end of stream. The limit of 2 splits at the first colon
     * and the whitespace after it, so "Host: localhost:8080" yields "Host" and "localhost:8080"; a
     * line with no colon throws.
     */
    public static void getHeaders(DataInputStream input, Headers headers) throws IOException {

        String line = input.readLine();

        while (line != null && !line.isEmpty()) {
            String[] items = line.split(":\\s*", 2);
            if (items.length == 1) {
                throw new IOException("No key value pair in \n\t" + line);
            }
            String value = items[1];
            for (int i = 2; i < items.length; i++) {
                value += ": " + items[i];
            }

            headers.add(items[0], value);
            line = input.readLine();

        }
    }
}
