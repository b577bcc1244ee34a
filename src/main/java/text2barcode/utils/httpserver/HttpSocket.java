/*
 * Runs an HTTP accept loop on its own low-priority thread and hands each connection to an executor
 * shared by all instances. Each handler parses the request; on success HttpServer.onRequest builds
 * the response, which is written back, otherwise the raw bytes go to HttpServer.rawRequest.
 * Stopping requires interrupt, which sets the quit flag and closes the server socket so the
 * blocked accept throws and the loop ends.
 */
package text2barcode.utils.httpserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;

import juno.concurrent.Dispatcher;
import juno.io.IOUtils;

public class HttpSocket extends Thread {

    private static final ExecutorService EXECUTOR_SERVICE =  Dispatcher.get().executorService();

    // Server Context
    public final HttpServer httpServer;

    // java.net.ServerSocket
    public final ServerSocket serverSocket;

    // State
    private volatile boolean quit = false;

    public HttpSocket(HttpServer httpServer, ServerSocket serverSocket) {
        this.httpServer = httpServer;
        this.serverSocket = serverSocket;
        setName(httpServer.name+"_"+serverSocket.toString());
        setPriority(Thread.MIN_PRIORITY);
    }

    public HttpSocket(HttpServer httpServer, int port, String iface) throws IOException {
        // Backlog of 50 pending connections, bound only to the address the interface name resolves
        // to.
        this(httpServer, new ServerSocket(port, 50, InetAddress.getByName(iface)));
    }

    @Override
    public void interrupt() {
        // The flag is set before closing so that when accept fails from the close, the loop sees
        // quit and stops instead of retrying.
        quit = true;
        try {
            serverSocket.close();
        } catch (IOException ignored) { }
    }

    @Override
    public void run() {
        while(quit == false){
            try {
                // IOExceptions here are swallowed and the loop retries while quit is false.
                Socket clientSocket = serverSocket.accept();
                Runnable clientHandler = clientHandler(clientSocket);
                EXECUTOR_SERVICE.submit(clientHandler);
            }catch (IOException e){

            }
        }
    }

    public Runnable clientHandler(final Socket clientSocket){
        return  new Runnable(){
            public void run() {
                InputStream in = null;
                OutputStream out = null;
                try {
                    in  = clientSocket.getInputStream();
                    out = clientSocket.getOutputStream();
                    parseRequest(clientSocket,in, out);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached whether parsing succeeded or threw, so the streams and socket are always
                // closed after handling.
                IOUtils.closeQuietly(in);
                IOUtils.closeQuietly(out);
                IOUtils.closeQuietly(clientSocket);
            }
        };
    }

    public void parseRequest(Socket clientSocket, InputStream in, OutputStream out) throws Exception {

        ServerRequest client = new ServerRequest();

        if (client.parseRequest(in, true)) {

            System.out.println(client.requestLine);

            ServerResponse response = httpServer.onRequest(client);

            // A null response means nothing is written; the handler still closes the socket.
            if(response == null) return;

            // Closed client socket
            if(clientSocket.isClosed()) return;

            System.out.println(response.code +": "+client.method+" "+client.path);
            response.writeTo(out);

        }else{
            // Rebuilds the input for rawRequest: the request line the parser already consumed, a
            // newline, then the remaining bytes, so the receiver sees the stream from its start.
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            if(client.requestLine != null){
                content.write(client.requestLine.getBytes());
                content.write("\n".getBytes());
            }
            content.write(IOUtils.readByteArray(in));
            httpServer.rawRequest(clientSocket, new ByteArrayInputStream(content.toByteArray()));
        }
    }

}
