/*
 * Serves one accepted connection. run() wraps the socket's streams and passes the input stream to
 * the owning TcpPort's onRequest. Any exception is sent as a ThreadError event through the
 * "MyHandler" event manager. Both streams and the socket are then closed.
 */
package text2barcode.service.lanshare;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import juno.concurrent.EventManager;
import juno.io.IOUtils;

import text2barcode.service.internal.ThreadError;

public class TcpClient implements Runnable {
    public final TcpPort target;
    public final TcpServer server;
    public final Socket clientSocket;
    private final EventManager sender;

    public TcpClient(TcpPort target, TcpServer server, Socket clientSocket) throws IOException {
        this.sender = EventManager.get("MyHandler");
        this.target = target;
        this.server = server;
        this.clientSocket = clientSocket;
    }

    public String getRemoteAddr() {
        InetSocketAddress sockaddr = (InetSocketAddress) clientSocket.getRemoteSocketAddress();
        String addr = sockaddr.getAddress().getHostAddress();
        return addr + ":" + server.port;
    }

    @Override
    public void run() {
        DataInputStream in = null;
        DataOutputStream out = null;
        try {
            in = new DataInputStream(clientSocket.getInputStream());
            out = new DataOutputStream(clientSocket.getOutputStream());
            request(in, out);
        } catch (Exception e) {
            sender.send("ThreadError", new ThreadError(e));
        }
        // These closes sit after the catch, so the socket is released whether the request
        // succeeded or threw.
        IOUtils.closeQuietly(in);
        IOUtils.closeQuietly(out);
        IOUtils.closeQuietly(clientSocket);
    }

    public void request(DataInputStream in, DataOutputStream out) throws Exception {
        target.onRequest(this, in);
    }
}
