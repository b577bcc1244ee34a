/*
 * Stand-in for the maker's httpcli library (not served by any registry): httpcli.HttpCall.
 * Written from the callers in src/main/java. A lazy request: nothing is sent before await() or then(),
 * so interceptors may still be added after HttpCli.async(...) returns. Per-call interceptors run outside
 * (before) the client's one, so a cache hit needs no token.
 */
package httpcli;

import java.util.ArrayList;
import java.util.List;

import juno.concurrent.AsyncTask;

public class HttpCall<T> extends AsyncTask<T> {

    private final HttpCli cli;
    private final HttpRequest request;
    private final ResponseBodyConverter<T> converter;
    private final List<Interceptor> interceptors = new ArrayList<>();

    HttpCall(HttpCli cli, HttpRequest request, ResponseBodyConverter<T> converter) {
        this.cli = cli;
        this.request = request;
        this.converter = converter;
        setTask(this::call);
    }

    /** Adds an interceptor for this call only, in addition to the client's one. */
    public synchronized HttpCall<T> setInterceptor(Interceptor interceptor) {
        interceptors.add(interceptor);
        return this;
    }

    private T call() throws Exception {
        List<Interceptor> chain;
        synchronized (this) {
            chain = new ArrayList<>(interceptors);
        }
        if (cli.interceptor != null) chain.add(cli.interceptor);
        try (ResponseBody res = cli.execute(request, chain)) {
            return converter.convert(request, res);
        }
    }
}
