/*
 * Callback that turns a parsed request into a response and may throw anything.
 */
package text2barcode.utils.httpserver;

public interface RouteHandle {
    ServerResponse call(ServerRequest request) throws Exception;
}
