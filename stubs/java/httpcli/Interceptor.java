/*
 * Stand-in for the maker's httpcli library (not served by any registry): the interceptor type taken by
 * HttpCli.setInterceptor and HttpCall.setInterceptor (the project never names it).
 * Written from the callers in src/main/java.
 */
package httpcli;

public interface Interceptor {

    /** The rest of the chain: the next interceptors, then the network. */
    interface Chain {

        ResponseBody proceed(HttpRequest request) throws Exception;
    }

    ResponseBody intercept(HttpRequest request, Chain next) throws Exception;
}
