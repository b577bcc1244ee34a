/*
 * Pairs an HTTP method and path with the handler that answers them. Calling the route forwards the
 * request to that handler, so a Route can stand wherever a RouteHandle is expected.
 */
package text2barcode.service.webprint.httpserver;

/**
 * A handler bound to an HTTP method and path.
 */
public class Route implements RouteHandle {
    public final String method;
    public final String path;
    public final RouteHandle handle;

    public Route(String method, String path, RouteHandle handle) {
        this.method = method;
        this.path = path;
        this.handle = handle;
    }

    public static Route of(String method, String path, RouteHandle handle) {
        return new Route(method, path, handle);
    }

    @Override
    public ServerResponse call(ClientRequest request) throws Exception {
        return handle.call(request);
    }
}
