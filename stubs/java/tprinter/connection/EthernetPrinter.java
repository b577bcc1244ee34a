/*
 * Stand-in for the maker's tprinter library (not served by any registry): tprinter.connection.EthernetPrinter,
 * raw TCP printing (port 9100 unless "host:port" is given), written from the callers in src/main/java.
 */
package tprinter.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public class EthernetPrinter extends PrinterSocket {
    private static final int DEFAULT_PORT = 9100;

    private final String ip;
    private final String host;
    private final int port;
    private Socket socket;
    private OutputStream out;

    public EthernetPrinter(String ip) {
        this.ip = ip.trim();
        int i = this.ip.lastIndexOf(':');
        if (i > 0 && this.ip.indexOf(':') == i) {
            host = this.ip.substring(0, i);
            port = Integer.parseInt(this.ip.substring(i + 1).trim());
        } else {
            host = this.ip;
            port = DEFAULT_PORT;
        }
    }

    @Override
    public void open(int timeout) throws IOException {
        close();
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), timeout);
            out = s.getOutputStream();
            socket = s;
        } catch (IOException e) {
            s.close();
            throw e;
        }
    }

    @Override
    public boolean isConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (out == null) {
            throw new IOException("Not connected: " + ip);
        }
        out.write(b, off, len);
    }

    @Override
    public byte[] read() throws IOException {
        if (socket == null) {
            throw new IOException("Not connected: " + ip);
        }
        byte[] buf = new byte[1024];
        int n = socket.getInputStream().read(buf);
        return n <= 0 ? new byte[0] : Arrays.copyOf(buf, n);
    }

    /** Half-closes, then waits up to timeout ms for the printer to take the data and hang up. */
    @Override
    public void close(int timeout) throws IOException {
        if (socket != null && !socket.isClosed()) {
            try {
                out.flush();
                socket.shutdownOutput();
                socket.setSoTimeout(Math.max(1, timeout));
                InputStream in = socket.getInputStream();
                byte[] buf = new byte[512];
                while (in.read(buf) >= 0) {
                    // discard status bytes
                }
            } catch (SocketTimeoutException ignore) {
                // printer keeps the connection open
            }
        }
        close();
    }

    @Override
    public void close() throws IOException {
        Socket s = socket;
        socket = null;
        out = null;
        if (s != null) {
            s.close();
        }
    }

    @Override
    public String name() {
        return ip;
    }
}
