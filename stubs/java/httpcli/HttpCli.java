/*
 * Stand-in for the maker's httpcli library (not served by any registry): httpcli.HttpCli.
 * Written from the callers in src/main/java. A client with one client-wide interceptor; async(...) makes
 * lazy calls that run through the interceptors, then HttpUrlStack.
 */
package httpcli;

import java.util.List;

public class HttpCli {

    private final HttpUrlStack stack = new HttpUrlStack();
    Interceptor interceptor;
    private boolean debug;

    public HttpCli setInterceptor(Interceptor interceptor) {
        this.interceptor = interceptor;
        return this;
    }

    public HttpCli setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    /** A lazy call whose body is parsed as {@code type} (JSONObject, JSONArray or String). */
    public <T> HttpCall<T> async(HttpRequest request, Class<T> type) {
        return new HttpCall<>(this, request, HttpRequest.converter(type));
    }

    public <T> HttpCall<T> async(HttpRequest request, ResponseBodyConverter<T> converter) {
        return new HttpCall<>(this, request, converter);
    }

    ResponseBody execute(HttpRequest request, List<Interceptor> interceptors) throws Exception {
        if (debug) request.setDebug(true);
        return proceed(request, interceptors, 0);
    }

    private ResponseBody proceed(HttpRequest request, List<Interceptor> interceptors, int i) throws Exception {
        if (i == interceptors.size()) return stack.execute(request);
        return interceptors.get(i).intercept(request, r -> proceed(r, interceptors, i + 1));
    }
}
