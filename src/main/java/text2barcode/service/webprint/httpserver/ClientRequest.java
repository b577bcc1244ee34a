/*
 * Parses one HTTP/1.0 or HTTP/1.1 request from a byte stream into public fields. The request line
 * gives method, path, query parameters and version; header lines follow up to the first empty
 * line; then, if Content-Length is positive, a body of at most that many bytes is read. For POST,
 * PUT and PATCH the body is routed by Content-Type: form data is added to the query parameters,
 * multipart text parts become parameters while other parts go into files, and any other type is
 * kept as a string in data.
 */
package text2barcode.service.webprint.httpserver;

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
import juno.util.Strings;

public class ClientRequest {
    public final String id = UUID.randomUUID().toString();
    public String requestLine;
    public String method;
    public String path;
    public Map<String, String> params = new LinkedHashMap<>();
    public Map<String, Part> files = new LinkedHashMap<>();
    public String version;
    public final Headers headers = new Headers();
    public String data;
    /**
     * Set once a form-urlencoded body has been parsed.
     */
    private boolean formUrlEncoded;

    /**
     * Set once a multipart body has been handled, even if no boundary was found.
     */
    private boolean multipart;

    public ClientRequest() {
    }

    public ClientRequest(InputStream in) throws IOException {
        this();
        if (!parseRequest(in, false)) {
            throw new IOException("The request could not be parsed");
        }
    }

    /**
     * Returns false at end of stream or when the first line does not end in HTTP/1.1 or HTTP/1.0;
     * with returnfirstLine set, such a line is still parsed into the request fields. A missing
     * Content-Length counts as 0, so no body is read.
     */
    public boolean parseRequest(InputStream in, boolean returnfirstLine) throws IOException {
        DataInputStream dis = new DataInputStream(in);
        String firstLine = dis.readLine();
        if(firstLine==null){
            return false;
        }
        if (firstLine.endsWith("HTTP/1.1") == false && firstLine.endsWith("HTTP/1.0") == false) {
            if (returnfirstLine) {
                this.setRequestLine(firstLine);
            }
            return false;
        }
        this.setRequestLine(firstLine);
        this.parseHeaders(dis);
        long contentLength = Convert.toLong(headers.value("Content-Length"), 0L);
        if (contentLength > 0) {
            this.parseInputData(new BoundedInputStream(dis, contentLength));
        }
        return true;
    }

    /**
     * Splits on "&" and then on the first "=" only, decoding both halves with the platform default
     * charset. For example "a=1&b&a=2" leaves a=2 and b="", because a later duplicate name
     * overwrites the earlier value.
     */
    public ClientRequest addParams(String input) {
        String[] nameAndValues = input.split("&");
        for (String nameAndValue : nameAndValues) {
            String[] split = nameAndValue.split("=", 2);
            // a parameter without "=" (e.g. "name") has no second item
            String value = split.length > 1 ? URLDecoder.decode(split[1]) : "";
            params.put(URLDecoder.decode(split[0]), value);
        }
        return this;
    }

    /**
     * Clears all earlier parameters, so a new query string replaces rather than merges.
     */
    public ClientRequest setParams(String input) {
        this.params.clear();
        this.addParams(input);
        return this;
    }

    public ClientRequest setMethod(String line) {
        if (Strings.isEmpty(line)) {
            return this;
        }
        // Upper-casing here lets requiresRequestBody compare against upper-case names only.
        this.method = line.toUpperCase();
        return this;
    }

    public ClientRequest setPath(String line) {
        if (Strings.isEmpty(line)) {
            return this;
        }
        int i = line.indexOf('?');
        // A '?' at index 0 is not treated as a query start, so the whole line stays the path.
        if (i > 0) {
            this.path = line.substring(0, i);
            this.setParams(line.substring(i + 1, line.length()));
        } else {
            this.path = line;
        }
        return this;
    }

    public ClientRequest setRequestLine(String line) {
        if (Strings.isEmpty(line)) {
            return this;
        }
        this.requestLine = line;
        int first = line.indexOf(" ");
        if (first > 0) {
            this.setMethod(line.substring(0, first));
        }
        // For "GET /a?b=c HTTP/1.1": first is 3 and the method is "GET"; last is 10, so the path
        // and query come from "/a?b=c", and the version starts 6 characters past last, giving
        // "1.1".
        int last = line.lastIndexOf(" HTTP/");
        if (last > 0) {
            this.setPath(line.substring(first + 1, last));
            this.version = line.substring(last + 6, line.length());
        }
        return this;

    }

    public ClientRequest parseHeaders(DataInputStream reader) throws IOException {
        getHeaders(reader, headers);
        return this;
    }

    public boolean requiresRequestBody() {
        if (Strings.isEmpty(method)) {
            return false;
        }
        return method.equals("POST") || method.equals("PUT") || method.equals("PATCH");
    }

    /**
     * A body sent with any other method, or without Content-Type, is skipped and left unread.
     */
    public void parseInputData(InputStream content) throws IOException {
        if (!requiresRequestBody()) {
            return;
        }
        String contentType = headers.value("Content-Type");
        if (Strings.isEmpty(contentType)) {
            return;
        }
        // For "text/plain; charset=UTF-8" this gives "UTF-8"; it is null when no charset is given,
        // and the readers then use their default.
        String charset = subStr(contentType, "charset=", ";");

        if (contentType.startsWith("application/x-www-form-urlencoded")) {
            parseFormUrlencoded(content, charset);
        } else if (contentType.startsWith("multipart/form-data")) {
            parseMultipart(content, contentType, charset);
        } else {
            parseRawData(content, charset);
        }
    }


    public ClientRequest parseRawData(InputStream content, String charset) throws IOException {
        if (charset != null) {
            this.data = IOUtils.readString(content, charset);
        } else {
            this.data = IOUtils.readString(content);
        }
        return this;
    }

    public void parseFormUrlencoded(InputStream content, String charset) throws IOException {
        // Content-Type: application/x-www-form-urlencoded
        if (charset != null) {
            // Body parameters are added after the query ones, so a body value replaces a query
            // value with the same name.
            this.addParams(IOUtils.readString(content, charset));
        } else {
            this.addParams(IOUtils.readString(content));
        }
        this.formUrlEncoded = true;
    }

    public void parseMultipart(InputStream content, String contentType, String charset) throws IOException {
        // Content-Type: multipart/form-data; boundary=--------------------------590155669405180156515640
        String boundary = subStr(contentType, "boundary=", ";");
        if (boundary != null) {
            List<Part> list = Part.parseParts(content, boundary);
            for (Part part : list) {
                String disposition = part.headers.value("Content-Disposition");
                String type = part.headers.value("Content-Type", "text/plain");
                String name = subStr(disposition, "name=\"", "\"");
                // A part with no Content-Type counts as text/plain; any type containing "text/" is
                // stored as a string parameter, and every other part is kept whole in files under
                // its form field name.
                if (type.contains("text/")) {
                    if (charset != null) {
                        this.params.put(name, part.contentAsString(charset));
                    } else {
                        this.params.put(name, part.contentAsString());
                    }
                } else {
                    this.files.put(name, part);
                }
            }
        }
        this.multipart = true;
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
        // Null fields print as "null".
        sb.append(method).append(" ").append(path).append("\n");
        sb.append("Params: ").append(params).append("\n");
        sb.append("Files: ").append(files).append("\n");
        sb.append("Data: ").append(data).append("\n");
        sb.append(headers);
        sb.append("");
        return sb.toString();
    }

    /**
     * Returns the text between the first start marker and the next end marker, or to the end of
     * str when no end follows; null when start is absent. For example subStr("x; boundary=ab; y",
     * "boundary=", ";") gives "ab".
     */
    public static String subStr(String str, String start, String end) {
        int beginIndex = str.indexOf(start);
        if (beginIndex == -1) {
            return null;
        }
        beginIndex += start.length();
        int endIndex = str.indexOf(end, beginIndex);
        if (endIndex == -1) {
            endIndex = str.length();
        }
        return str.substring(beginIndex, endIndex);
    }

    /**
     * Reads header lines until an empty line or end of stream. Each line is split at the first
     * colon and the whitespace after it, so "Host: a:80" gives key "Host" and value "a:80"; a line
     * with no colon throws IOException.
     */
    public static void getHeaders(DataInputStream input, Headers headers) throws IOException {
        String line = input.readLine();
        while (line != null && !line.isEmpty()) {
            String[] items = line.split(":\\s*", 2);
            if (items.length == 1) {
                throw new IOException("No key value pair in \n\t" + line);
            } else {
                String value = items[1];
                for (int i = 2; i < items.length; i++) {
                    value += ": " + items[i];
                }
                headers.add(items[0], value);
            }
            line = input.readLine();
        }
    }
}
