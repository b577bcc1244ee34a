/*
 * Contract for turning a parsed ClientRequest into a ServerResponse.
 */
package text2barcode.service.webprint.httpserver;

public interface RouteHandle {
    ServerResponse call(ClientRequest request) throws Exception;
}
