/*
 * Creates an unbound server socket, turns on address reuse, and only then binds it. This lets a
 * restarted server take its port back while connections from the earlier run are still closing.
 */
package text2barcode.service.webprint.httpserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import javax.net.ServerSocketFactory;

/**
 * Plain (non-TLS) server sockets; the address can be bound again right after
 * a restart of the server.
 */
public class DefaultServerSocketFactory extends ServerSocketFactory {

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        // 50 is the backlog the plain ServerSocket constructors use, and a null address binds
        // every local interface.
        return createServerSocket(port, 50, null);
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
        return createServerSocket(port, backlog, null);
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog, InetAddress ifAddress) throws IOException {
        ServerSocket socket = new ServerSocket();
        try {
            // Address reuse must be set before bind, or it has no effect.
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(ifAddress, port), backlog);
        } catch (IOException e) {
            // A failed bind leaves the socket open, so it is closed before the error is rethrown.
            socket.close();
            throw e;
        }
        return socket;
    }
}
