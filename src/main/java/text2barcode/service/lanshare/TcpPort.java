/*
 * Keeps one TcpServer per listening port, in a map keyed by port number, and passes each
 * connection's input to the subclass's onRequest. startPorts stops every server, then opens a port
 * for each template with LAN sharing on. Two templates with the same port share one listener,
 * because startPort returns the existing server.
 */
package text2barcode.service.lanshare;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import text2barcode.model.T2bTemplate;

public abstract class TcpPort {
    private final Map<Integer, TcpServer> ports = new HashMap<>();

    public void startPorts(Collection<T2bTemplate> templates) {
        stop();
        for (T2bTemplate template : templates) {
            if (!template.isLanShare) {
                continue;
            }
            startPort(template.listenPort);
        }
    }


    public synchronized TcpServer startPort(int port) {
        TcpServer server = ports.get(port);
        if (server == null) {
            server = new TcpServer(this, port);
            ports.put(port, server);
            server.start();
        }
        return server;
    }

    public synchronized void stop() {
        for (Map.Entry<Integer, TcpServer> entry : ports.entrySet()) {
            TcpServer server = entry.getValue();
            server.stop();
        }
        // Clearing after stopping lets a later startPort on the same port create and start a fresh
        // server.
        ports.clear();
    }

    public synchronized void stopPort(int port) {
        TcpServer server = ports.get(port);
        if (server != null) {
            server.stop();
            ports.remove(port);
        }
    }

    public abstract void onRequest(TcpClient client, InputStream in) throws Exception;
}
