/*
 * Serves HTTP or, when given a CertificateIdentity, HTTPS: the server socket factory is picked
 * from the identity once and cached, and start hands the bound socket to an HttpSocket that runs
 * until stop interrupts it. Each ServerRequest goes through onRequest, which tries the registered
 * routes first, by exact path and case-insensitive method, and otherwise serves files under
 * publicHtml, refusing paths that resolve outside it. A directory yields either its index file or
 * a generated HTML list of links. A raw listener can also be given the client socket and its input
 * stream.
 */
package text2barcode.utils.httpserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ServerSocketFactory;

public class HttpServer {

    // serverSocket HttpSocket
    protected HttpSocket httpSocket;

    // all routes
    public final List<Route> routes = new ArrayList<>();

    public String name = "Http Server";

    // public_html/index.html
    public File publicHtml;

    public final CertificateIdentity identity;

    private ServerSocketFactory serverSocketFactory;

    private OnRequetSocketListener onRequetSocketListener;

    public HttpServer(CertificateIdentity identity){
        this.identity = identity;
    }

    public HttpServer(){
        this(null);
    }

    public ServerSocketFactory newServerSocketFactory() throws IOException {
        if(identity != null){
            return identity.newSSLSocketFactory();
        }
        return new DefaultServerSocketFactory();
    }

    public ServerSocketFactory getServerSocketFactory() throws IOException {
        // Created on first use and reused afterwards; identity is final, so the cached choice
        // between TLS and plain sockets stays valid.
        if(serverSocketFactory == null) serverSocketFactory = newServerSocketFactory();
        return serverSocketFactory;
    }

    public void start(ServerSocket serverSocket) throws IOException {
        // Any running listener is interrupted first, so a server holds at most one HttpSocket.
        stop();
        httpSocket = new HttpSocket(HttpServer.this, serverSocket);
        httpSocket.start();
    }

    public void start(int port) throws IOException {
        ServerSocket serverSocket = getServerSocketFactory().createServerSocket(port);
        start(serverSocket);
    }

    public void start(int port, InetAddress iface) throws IOException {
        // 50 is the backlog of pending connections.
        ServerSocket serverSocket = getServerSocketFactory().createServerSocket(port, 50, iface);
        start(serverSocket);
    }

    public void start(int port, String iface) throws IOException {
        start(port, InetAddress.getByName(iface));
    }

    public void stop() {
        if(httpSocket != null) {
            httpSocket.interrupt();
            httpSocket = null;
        }
    }

    public boolean isAlive(){
        if(httpSocket != null){
            return httpSocket.isAlive();
        }
        return false;
    }

    public Route route(String method, String path, RouteHandle action){
        Route route = Route.of(method, path, action);
        routes.add(route);
        return route;
    }

    public <V> Route route(String method, String path, Class<V> controller, String func) {
        return route(method, path, new RouteController(controller, func));
    }

    public HttpSocket getHttpSocket() {
        return httpSocket;
    }

    public Route getRoute(String method, String path) {
        // Routes are checked in registration order, so the first one registered for a path and
        // method wins; paths must match exactly.
        for (int i = 0; i < routes.size() ; i++) {
            Route route = routes.get(i);
            if (route.path.equals(path)  && route.method.equalsIgnoreCase(method)) {
                return route;
            }
        }
        return null;
    }

    public ServerResponse onRequest(ServerRequest request) throws IOException {
        if (request.method == null || request.path == null) {
            return ServerResponse.notFound();
        }

        try {
            RouteHandle route = getRoute(request.method, request.path);
            if (route != null) {
                return route.call(request);
            }
            // Slashes become the platform separator before decoding, then source places the path
            // under publicHtml.
            String path = request.path.replace('/', File.separatorChar);
            File src = source(new File(URLDecoder.decode(path)));
            // refuse paths that resolve outside the public directory
            if (publicHtml != null) {
                // Canonical paths resolve .. and links; appending the separator keeps a sibling
                // such as /srv/www2 from passing for a root of /srv/www, and /../etc/passwd under
                // /srv/www becomes /srv/etc/passwd and gets a 404.
                String root = publicHtml.getCanonicalPath();
                String target = src.getCanonicalPath();
                if (!target.equals(root) && !target.startsWith(root + File.separator)) {
                    return ServerResponse.notFound();
                }
            }
            return renderFile(src, request.path);
        }catch (Exception e){
            // Exceptions that wrap another one, such as those from reflective route calls, report
            // the inner cause's message in the 500 response.
            Throwable cause = e.getCause();
            if(cause != null){
                cause.printStackTrace();
                return ServerResponse.internalError(cause.getMessage());
            }
            e.printStackTrace();
            return ServerResponse.internalError(e.getMessage());
        }
    }

    public File source(File file){
        File root = publicHtml;
        if(root != null){
            // The request path is taken as relative to publicHtml even though it starts with a
            // separator.
            return new File(root, file.toString());
        }
        // Without publicHtml the decoded request path is used as it stands.
        return file;
    }

    public ServerResponse renderFile(File src, String url) throws Exception {
        if (src.exists() == false) {
            return ServerResponse.notFound(src.toString());
        }
        if (src.isDirectory()) {
            return renderDirectory(src, url);
        }
        String type = URLConnection.guessContentTypeFromName(src.getName());
        try(FileInputStream in = new FileInputStream(src)){
            // The extension is tried first, then the file's leading bytes, and text/html is the
            // final fallback.
            if (type == null) {
                type = URLConnection.guessContentTypeFromStream(in);
                if (type == null) {
                    type = "text/html";
                }
            }
            return new ServerResponse(200).stream(in, type);
        }
    }

    public ServerResponse renderDirectory(File src, String url) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        File[] files = src.listFiles();
        for(File file : files){
            // The first index.* file found ends the listing and is served instead, discarding any
            // links built so far.
            if(file.isFile() && file.getName().startsWith("index.")){
                return renderFile(file, url);
            }
            String name = file.getName() + (file.isDirectory() ? "/" : "");
            String href;
            // For url /docs and file a.txt the link is /docs/a.txt; at the root it is /a.txt,
            // avoiding a double slash.
            if(url.equals("/")){
                href = "/"+file.getName();
            }else{
                href = url + "/" + file.getName();
            }
            sb.append("<p><a href='").append(href).append("'>");
            sb.append(name);
            sb.append("</a></p>");
        }
        sb.append("</html>");
        return new ServerResponse(200).html(sb.toString());
    }

    //*******************
    // Raw
    //*******************

    public interface OnRequetSocketListener {
        void onRequest(Socket client, InputStream in) throws Exception;
    }

    public void setOnRequetSocketListener(OnRequetSocketListener onRequetSocketListener) {
        this.onRequetSocketListener = onRequetSocketListener;
    }

    public void rawRequest(Socket client, InputStream in) throws Exception {
        // Without a listener, raw requests are ignored.
        if(onRequetSocketListener != null){
            onRequetSocketListener.onRequest(client, in);
        }
    }

}
