package text2barcode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import text2barcode.config.Conf;
import text2barcode.model.T2bTemplate;

/** Shared test helpers: free port, file-printer template, the stand-in server (stubs/server). */
public final class TestSupport {

	private TestSupport() {
	}

	/**
	 * Port 0 lets the OS choose a free port, which is released on return, so another process can
	 * take it before the caller binds it.
	 */
	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** A network printer on 127.0.0.1 (printerType 1 / EthernetPrinter "127.0.0.1:port"): keeps each connection's data. */
	public static final class TcpPrinter implements AutoCloseable {
		public final ServerSocket server;
		public final List<String> received = new CopyOnWriteArrayList<>();

		public TcpPrinter() throws Exception {
			// Bound to loopback only, with a backlog of 50, so no other host can reach this
			// printer.
			server = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
			Thread t = new Thread(() -> {
				// close() makes accept() throw; the exception is ignored and this check then ends
				// the loop.
				while (!server.isClosed()) {
					try (Socket c = server.accept()) {
						// Reads to end of stream, so an entry appears only after the client closes
						// its side. ISO-8859-1 maps each byte to one char, so raw printer bytes
						// come back unchanged.
						received.add(new String(c.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1));
					} catch (Exception ignore) {
					}
				}
			});
			// Daemon, so a test that never calls close() does not keep the JVM running.
			t.setDaemon(true);
			t.start();
		}

		public String address() {
			return "127.0.0.1:" + server.getLocalPort();
		}

		/** Waits up to 5 s for at least n connections to have ended. */
		public List<String> await(int n) throws InterruptedException {
			// 100 polls of 50 ms give the 5 s limit. The live list is returned even when fewer
			// than n arrived, so callers must assert on its contents.
			for (int i = 0; i < 100 && received.size() < n; i++) {
				Thread.sleep(50);
			}
			return received;
		}

		@Override
		public void close() throws Exception {
			server.close();
		}
	}

	/** A fresh empty directory under target/. */
	public static File dir(String name) throws Exception {
		// The nanoTime suffix keeps repeated calls with the same name from sharing a folder.
		File d = new File("target/test-work/" + name + "-" + System.nanoTime()).getAbsoluteFile();
		d.mkdirs();
		return d;
	}

	/** Template printing to a file (printerType 3), watching folder, not saved. */
	public static T2bTemplate fileTemplate(String name, File printerFile, File watch) {
		T2bTemplate t = new T2bTemplate();
		t.name = name;
		t.printerType = 3;
		t.printerPath = printerFile.getAbsolutePath();
		t.path = watch == null ? null : watch.getAbsolutePath();
		return t;
	}

	/** What was printed to a file printer since the last read (file printers append, like a printer's queue). */
	public static String read(File f) throws Exception {
		// A missing file reads as empty, meaning nothing was printed.
		if (!f.exists()) {
			return "";
		}
		String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		// Deleting after reading means the next read sees only output written since.
		f.delete();
		return s;
	}

	/**
	 * Prints in tests go through FreeSocket (no licence) whose count persists in target/home: give the quota room,
	 * as free.json would, so prints don't open the advertising dialog.
	 */
	public static void roomyFreeQuota() {
		// With the limit at Integer.MAX_VALUE, the persisted count can never reach it.
		Conf.setPrintLimitForFreeVersion(Integer.MAX_VALUE);
	}

	/**
	 * Starts stubs/server/StandInServer.java on a free port over dataDir (null = stubs/server/data) and points the
	 * program's URL properties at it; call before any api/* class loads. Destroy the returned process in @AfterAll.
	 */
	public static Process startServer(String dataDir) throws Exception {
		// Port "0" lets the server choose its port and report it on its first output line. Stderr
		// is merged so that a startup error becomes that line.
		Process p = new ProcessBuilder("java", "stubs/server/StandInServer.java", "0",
				dataDir == null ? "stubs/server/data" : dataDir).redirectErrorStream(true).start();
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
		String line = in.readLine();
		// A null line (the process exited) or any other first line means startup failed. The
		// process is destroyed so it does not outlive the test.
		if (line == null || !line.startsWith("listening ")) {
			p.destroy();
			throw new IllegalStateException("stand-in server: " + line);
		}
		String base = line.substring("listening ".length()).trim(); // ends with '/'
		// The base already ends with '/', so no separator is added.
		System.setProperty("text2barcode.paymentsUrl", base + "payments/");
		System.setProperty("text2barcode.portalUrl", base + "portal/");
		System.setProperty("text2barcode.templatesUrl", base + "templates/");
		System.setProperty("text2barcode.freeUrl", base + "free.json");
		// Keeps reading the merged output so the server never blocks on a full pipe.
		Thread drain = new Thread(() -> {
			try {
				while (in.readLine() != null) {
				}
			} catch (Exception ignore) {
			}
		});
		drain.setDaemon(true);
		drain.start();
		return p;
	}
}
