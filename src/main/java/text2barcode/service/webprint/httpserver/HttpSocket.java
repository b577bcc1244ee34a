/*
 * Runs the accept loop for one HttpServer on its own minimum-priority thread and passes each
 * accepted socket to a ClientHandler on a two-thread pool shared by all instances. interrupt is
 * overridden to set a quit flag and close the server socket, which unblocks accept and lets run
 * end.
 */
package text2barcode.service.webprint.httpserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpSocket extends Thread {
    private static final ExecutorService EXECUTOR_SERVICE = Executors.newFixedThreadPool(2);
    public final HttpServer httpServer;
    public final ServerSocket serverSocket;
    /**
     * Volatile so the loop sees the value written by interrupt from another thread.
     */
    private volatile boolean quit = false;

    public HttpSocket(HttpServer httpServer, ServerSocket serverSocket) {
        this.httpServer = httpServer;
        this.serverSocket = serverSocket;
        this.setName(httpServer.name + "_" + serverSocket.toString());
        this.setPriority(Thread.MIN_PRIORITY);
    }

    public HttpSocket(HttpServer httpServer, int port, String iface) throws IOException {
        this(httpServer, new ServerSocket(port, 50, InetAddress.getByName(iface)));
    }

    @Override
    public void interrupt() {
        this.quit = true;
        try {
            serverSocket.close();
        } catch (IOException e) {
        }
    }

    @Override
    public void run() {
        // Accept failures, including the one raised when interrupt closes the socket, are ignored
        // and the loop rechecks quit.
        while (!quit) {
            try {
                Socket clientSocket = serverSocket.accept();
                EXECUTOR_SERVICE.submit(new ClientHandler(httpServer, clientSocket));
            } catch (IOException e) {
            }
        }
    }
}
