/*
 * Serves one accepted connection: run takes the socket's streams, lets a ClientRequest parse them,
 * and either writes the server's routed response or, when parsing fails, hands the raw input to
 * the server's socket listener. Exceptions are only printed.
 */
package text2barcode.service.webprint.httpserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import juno.io.IOUtils;

public class ClientHandler implements Runnable {
    final HttpServer httpServer;
    final Socket clientSocket;
    public ClientHandler(HttpServer httpServer, Socket clientSocket) {
        this.httpServer = httpServer;
        this.clientSocket = clientSocket;
    }
    @Override
    public void run() {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = clientSocket.getInputStream();
            out = clientSocket.getOutputStream();
            parseRequest(clientSocket, in, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Closing sits outside the try, so the streams and socket are released whether handling
        // returned or threw.
        IOUtils.closeQuietly(in);
        IOUtils.closeQuietly(out);
        IOUtils.closeQuietly(clientSocket);
    }
    public void parseRequest(Socket clientSocket, InputStream in, OutputStream out) throws Exception {
        ClientRequest client = new ClientRequest();
        // A false result sends the input to rawRequest instead of onRequest.
        if (client.parseRequest(in, true)) {
            System.out.println(client.requestLine);
            ServerResponse response = httpServer.onRequest(client);
            // Nothing is written for a null response or when the handler has already closed the
            // socket itself.
            if (response != null && !clientSocket.isClosed()) {
                System.out.println(response.code + ": " + client.method + " " + client.path);
                response.writeTo(out);
            }
        } else {
            // The request line, if one was read, goes back in front with a newline, then the rest
            // of the stream is read to its end, so the listener sees one contiguous input.
            ByteArrayOutputStream content = new ByteArrayOutputStream();

            if (client.requestLine != null) {
                content.write(client.requestLine.getBytes());
                content.write("\n".getBytes());

            }
            content.write(IOUtils.readByteArray(in));
            httpServer.rawRequest(clientSocket, new ByteArrayInputStream(content.toByteArray()));
        }
    }
}
