/*
 * Holds the route table and the accept thread for a small HTTP server. start builds a server
 * socket from a factory, TLS when a certificate identity is given and plain otherwise, stops any
 * running HttpSocket and starts a new one; that thread gives each connection to a ClientHandler,
 * which calls back into onRequest or rawRequest. onRequest tries a registered route first; without
 * one it serves a file or a directory listing for the path, rooted at publicHtml when that is set.
 * Exceptions during handling become internal-error responses.
 */
package text2barcode.service.webprint.httpserver;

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
    protected HttpSocket httpSocket;
    public final List<Route> routes = new ArrayList<>();
    public String name = "Http Server";
    public File publicHtml;
    /**
     * When null, newServerSocketFactory gives plain sockets; otherwise it asks this identity for
     * an SSL factory.
     */
    public final CertificateIdentity identity;
    private ServerSocketFactory serverSocketFactory;
    private OnRequetSocketListener onRequetSocketListener;

    public HttpServer(CertificateIdentity identity) {
        this.identity = identity;
    }

    public HttpServer() {
        this(null);
    }

    public ServerSocketFactory newServerSocketFactory() throws IOException {
        if (identity != null) {
            return identity.newSSLSocketFactory();
        } else {
            return new DefaultServerSocketFactory();
        }
    }

    /**
     * The factory is created on first use and reused by every later start call.
     */
    public ServerSocketFactory getServerSocketFactory() throws IOException {
        if (serverSocketFactory == null) {
            serverSocketFactory = newServerSocketFactory();
        }
        return serverSocketFactory;
    }

    /**
     * Any earlier listener is stopped first, so starting again replaces the accept thread rather
     * than adding a second one.
     */
    public void start(ServerSocket serverSocket) throws IOException {
        this.stop();
        this.httpSocket = new HttpSocket(this, serverSocket);
        this.httpSocket.start();
    }

    public void start(int port) throws IOException {
        start(getServerSocketFactory().createServerSocket(port));
    }

    public void start(int port, InetAddress iface) throws IOException {
        // 50 is the backlog of pending connections passed to the factory.
        start(getServerSocketFactory().createServerSocket(port, 50, iface));
    }

    public void start(int port, String iface) throws IOException {
        start(port, InetAddress.getByName(iface));
    }

    /**
     * HttpSocket.interrupt closes its server socket, which ends the accept loop; clearing the
     * field makes isAlive report false at once.
     */
    public void stop() {
        if (this.httpSocket != null) {
            this.httpSocket.interrupt();
            this.httpSocket = null;
        }
    }

    public boolean isAlive() {
        if (this.httpSocket != null) {
            return this.httpSocket.isAlive();
        }
        return false;
    }

    /**
     * Routes are appended in order and getRoute returns the first match, so a later duplicate of
     * the same method and path is never reached.
     */
    public Route route(String method, String path, RouteHandle handle) {
        Route route = Route.of(method, path, handle);
        this.routes.add(route);
        return route;
    }

    /**
     * The controller needs a no-argument constructor and a public method named func that takes a
     * ClientRequest.
     */
    public <V> Route route(String method, String path, Class<V> controller, String func) {
        return route(method, path, new RouteController(controller, func));
    }

    public HttpSocket getHttpSocket() {
        return httpSocket;
    }

    /**
     * Paths must match exactly while methods ignore case, e.g. a route for GET /print matches get
     * /print but not GET /print/.
     */
    public Route getRoute(String method, String path) {
        for (int i = 0; i < routes.size(); i++) {
            Route route = routes.get(i);
            if (route.path.equals(path) && route.method.equalsIgnoreCase(method)) {
                return route;
            }
        }
        return null;
    }

    public ServerResponse onRequest(ClientRequest request) throws IOException {
        // A request whose method or path did not parse gets a 404 instead of reaching the route
        // lookup.
        if (request.method == null || request.path == null) {
            return ServerResponse.notFound();
        }
        try {
            RouteHandle route = getRoute(request.method, request.path);
            if (route != null) {
                return route.call(request);
            } else {
                // e.g. /img/a%20b.png becomes \img\a b.png on Windows once decoded; source then
                // places it under publicHtml.
                String path = request.path.replace('/', File.separatorChar);
                File src = source(new File(URLDecoder.decode(path)));
                // refuse paths that resolve outside the public directory
                if (publicHtml != null) {
                    String root = publicHtml.getCanonicalPath();
                    String target = src.getCanonicalPath();
                    if (!target.equals(root) && !target.startsWith(root + File.separator)) {
                        return ServerResponse.notFound();
                    }
                }
                return renderFile(src, request.path);
            }
        } catch (Exception e) {
            // Reflective calls from RouteController wrap a handler's exception, so the cause, when
            // present, carries the handler's own message.
            Throwable cause = e.getCause();
            if (cause != null) {
                cause.printStackTrace();
                return ServerResponse.internalError(cause.getMessage());
            } else {
                e.printStackTrace();
                return ServerResponse.internalError(e.getMessage());
            }
        }
    }

    /**
     * With publicHtml set, the File(parent, child) constructor treats a child that looks absolute,
     * such as \a.txt, as relative to the directory.
     */
    public File source(File file) {
        File ph = publicHtml;
        if (ph != null) {
            return new File(ph, file.toString());
        }
        return file;
    }

    /**
     * The type comes from the file name first, then from the stream, and falls back to text/html
     * when neither gives one.
     */
    public ServerResponse renderFile(File src, String url) throws Exception {
        if (!src.exists()) {
            return ServerResponse.notFound(src.toString());
        }
        if (src.isDirectory()) {
            return renderDirectory(src, url);
        }
        String type = URLConnection.guessContentTypeFromName(src.getName());
        try (FileInputStream in = new FileInputStream(src)) {
            if (type == null) {
                type = URLConnection.guessContentTypeFromStream(in);
                if (type == null) {
                    type = "text/html";
                }
            }
            return new ServerResponse(200).stream(in, type);
        }
    }

    /**
     * Entries are scanned in listFiles order, and the first regular file whose name starts with
     * index. is served in place of the listing.
     */
    public ServerResponse renderDirectory(File src, String url) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        for (File it : src.listFiles()) {
            if (it.isFile() && it.getName().startsWith("index.")) {
                return renderFile(it, url);
            }
            String name = it.getName() + (it.isDirectory() ? "/" : "");
            String href;
            // Avoids a doubled slash: url / with entry a.txt gives /a.txt, while url /docs gives
            // /docs/a.txt.
            if (url.equals("/")) {
                href = "/" + it.getName();
            } else {
                href = url + "/" + it.getName();
            }
            sb.append("<p><a href='").append(href).append("'>");
            sb.append(name);
            sb.append("</a></p>");
        }
        sb.append("</html>");
        return new ServerResponse(200).html(sb.toString());
    }

    /**
     * Receives connections that ClientHandler could not parse as an HTTP request, with the
     * already-read request line restored in front.
     */
    public static interface OnRequetSocketListener {
        void onRequest(Socket client, InputStream in) throws Exception;

    }

    public void setOnRequetSocketListener(OnRequetSocketListener onRequetSocketListener) {
        this.onRequetSocketListener = onRequetSocketListener;
    }

    /**
     * Without a listener, the unparsed input is dropped.
     */
    public void rawRequest(Socket client, InputStream in) throws Exception {
        if (onRequetSocketListener != null) {
            onRequetSocketListener.onRequest(client, in);
        }
    }

}
