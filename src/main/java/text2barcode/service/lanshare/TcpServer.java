/*
 * Listens on one port on its own daemon thread and wraps each accepted socket in a TcpClient.
 * Every TcpClient runs on one static pool of two threads, so at most two connections are served at
 * once across all servers. Stopping closes the server socket, which ends a blocked accept().
 */
package text2barcode.service.lanshare;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import juno.concurrent.EventManager;

import text2barcode.service.internal.ThreadCore;
import text2barcode.utils.Log;

public class TcpServer extends ThreadCore {
    private static final ExecutorService EXECUTOR_SERVICE = Executors.newFixedThreadPool(2);
    public final TcpPort target;
    public final int port;
    private volatile ServerSocket serverSocket;
    private final EventManager sender;

    public TcpServer(TcpPort target, int port) {
        this.sender = EventManager.get("MyHandler");
        this.target = target;
        this.port = port;
    }

    @Override
    protected void interrupt() {
        // Null until run() opens the socket; closing it makes a blocked accept() throw, so the
        // loop can see that isRun is false.
        if (serverSocket == null) {
            return;
        }
        try {
            serverSocket.close();
        } catch (IOException e) {
        }
    }

    @Override
    public String getName() {
        return TcpServer.class.getSimpleName();
    }

    @Override
    public void run() {
        try {
            serverSocket = new ServerSocket(port);
        } catch (IOException e) {
            // If the port cannot be opened, for example because it is already bound, the thread
            // ends here, but the server stays in TcpPort's map.
            sender.send("Log", "ERROR: Could not open socket on port " + port);
            return;
        }

        sender.send("Log", "Listening " + port);
        while (isRun) {
            try {
                Socket clientSocket = serverSocket.accept();
                EXECUTOR_SERVICE.submit(new TcpClient(target, this, clientSocket));
            } catch (IOException ioe) {
                Log.e("ListenPort.ServerTask# %s => %s", "Unable to process client request", ioe);
            }
        }
        // Closes the socket when the loop ends because isRun turned false.
        interrupt();
    }
}
