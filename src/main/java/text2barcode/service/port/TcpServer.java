/*
 * Listens on one port in its own thread: it opens a ServerSocket, then accepts connections while
 * isRun holds and wraps each one in a TcpClient passed to clientProcessingInPool. Open failures
 * and the start of listening are reported as "Log" events.
 */
package text2barcode.service.port;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import text2barcode.utils.Log;
import text2barcode.utils.thread.EventManager;
import text2barcode.utils.thread.ThreadCore;

public class TcpServer extends ThreadCore {
	
	public final TcpPort target;
	public final int port;
	private volatile ServerSocket serverSocket;
	
	private final EventManager sender = EventManager.get("MyHandler");
	
	public TcpServer(TcpPort target, int port) {
		this.target = target;
		this.port = port;
	}
	
	@Override
    protected void interrupt() {
        if(serverSocket == null)
            return;
        try {
            serverSocket.close();
        } catch(IOException e) {}
    }
	
	@Override
	public String getName() {
		return "TcpServer";
	}
	
	@Override
	public void run() {
		try {
			serverSocket = new ServerSocket(port);
		} catch (IOException e) {
			sender.send("Log", "ERROR: Could not open socket on port " + port);
			return;
		}
		sender.send("Log", "Listening " + port);
		while(isRun) {
			try {
				Socket clientSocket = serverSocket.accept();
				clientProcessingInPool(new TcpClient(target, this, clientSocket));
			} catch(IOException e) {
				// An accept or client setup failure is only logged, and the loop keeps accepting
				// while isRun is set.
				Log.e("ListenPort.ServerTask# %s => %s", 
						"Unable to process client request", e);
			}
		}
	}

}
