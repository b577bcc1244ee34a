/*
 * Stand-in for the maker's httpcli library (not served by any registry): httpcli.HttpRequest.
 * Written from the callers in src/main/java. A request (method, url, headers, body); execute(...) runs it
 * at once over HttpURLConnection, without interceptors.
 */
package httpcli;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpRequest {

    private final String method;
    private final String url;
    private final RequestBody body;
    private Headers headers = new Headers();
    private boolean debug;

    public HttpRequest(String method, String url) {
        this(method, url, null);
    }

    public HttpRequest(String method, String url, RequestBody body) {
        this.method = method.toUpperCase();
        this.url = url;
        this.body = body;
    }

    public String method() {
        return method;
    }

    public String url() {
        return url;
    }

    public RequestBody body() {
        return body;
    }

    public Headers headers() {
        return headers;
    }

    public boolean isDebug() {
        return debug;
    }

    /** When true the request and the response are printed to stdout. */
    public HttpRequest setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public HttpRequest setHeaders(Headers headers) {
        this.headers = headers == null ? new Headers() : headers;
        return this;
    }

    public HttpRequest addHeader(String name, String value) {
        headers.add(name, value);
        return this;
    }

    /** Runs the request; the response is returned whatever its status code. */
    public ResponseBody execute() throws Exception {
        return new HttpUrlStack().execute(this);
    }

    /** Runs the request and parses the body; throws an IOException on a non-2xx status. */
    public <T> T execute(Class<T> type) throws Exception {
        return execute(converter(type));
    }

    public <T> T execute(ResponseBodyConverter<T> converter) throws Exception {
        try (ResponseBody res = execute()) {
            return converter.convert(this, res);
        }
    }

    /** A lazy call of this request. */
    public <T> HttpCall<T> newCall(Class<T> type) {
        return new HttpCli().async(this, type);
    }

    static <T> ResponseBodyConverter<T> converter(Class<T> type) {
        return (request, res) -> {
            res.ensureSuccess();
            String s = res.string();
            if (type == JSONObject.class) return type.cast(new JSONObject(s));
            if (type == JSONArray.class) return type.cast(new JSONArray(s));
            if (type == String.class) return type.cast(s);
            throw new IllegalArgumentException("Unsupported response type: " + type.getName());
        };
    }

    @Override
    public String toString() {
        return method + " " + url;
    }
}
