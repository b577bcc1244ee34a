/*
 * Starts the web print server once for the whole class on a free loopback port and checks its HTTP
 * routes and its raw socket input. Before the server starts, setup saves one file-backed template
 * so that it is offered as a printer, and sets the port and the auto-run and template flags in
 * AppPref. The static fields are shared by every test: port feeds the http helper, dir holds the
 * .prn files the templates write, and ttb is the printer the write and convert tests target. The
 * http helper sends one request, asserts its status and returns the body as UTF-8 text, and write
 * builds on it for the JSON /write route.
 */
package text2barcode.service.webprint;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import text2barcode.TestSupport;
import text2barcode.config.Conf;
import text2barcode.model.T2bTemplate;
import text2barcode.storage.AppPref;

class WebPrintServerTest {

	static int port;
	static File dir;
	static T2bTemplate ttb;

	@BeforeAll
	static void start() throws Exception {
		TestSupport.roomyFreeQuota();
		// Turning keep-alive off makes HttpURLConnection open a new connection for each request
		// rather than reuse a pooled one, so every call reaches the server as its own connection.
		System.setProperty("http.keepAlive", "false");
		dir = TestSupport.dir("web");
		// Whatever this template prints lands in ttb.prn, which the write and convert tests read
		// back.
		ttb = TestSupport.fileTemplate("web ttb", new File(dir, "ttb.prn"), null);
		T2bTemplate.dao.save(ttb);
		port = TestSupport.freePort();
		AppPref.get().webPrintPort = port;
		AppPref.get().webAutoRun = true;
		AppPref.get().webEnabledTemplates = true;
		WebPrintServer.getInstance().startIfNecessary();
	}

	@AfterAll
	static void stop() throws Exception {
		WebPrintServer.getInstance().stop();
		T2bTemplate.dao.delete(ttb.uuid);
	}

	private static String http(String method, String path, String type, byte[] body, int code) throws Exception {
		// Each call opens its own connection to the loopback address on the shared port; path must
		// start with a slash.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setRequestMethod(method);
		// A body is sent only when one is given; GET calls pass null for both the type and the
		// body.
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", type);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
		}
		// getResponseCode sends the request and reads the status; a mismatch fails with the method
		// and path as its message.
		assertEquals(code, c.getResponseCode(), method + " " + path);
		// HttpURLConnection throws from getInputStream on a 4xx or 5xx status, so the error stream
		// is read for codes of 400 and up; getErrorStream can return null when there is no body,
		// which gives an empty string.
		try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
			return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static JSONObject write(String connection, String uid, String data) throws Exception {
		// The request holds the data to print plus a device object naming the connection kind and
		// the printer uid; 200 is expected even when printing fails, because failures come back as
		// result false.
		JSONObject req = new JSONObject().put("data", data)
				.put("device", new JSONObject().put("connection", connection).put("uid", uid));
		return new JSONObject(http("POST", "/write", "application/json", req.toString().getBytes(StandardCharsets.UTF_8), 200));
	}

	@Test
	void getRoutesAnswerZebraBrowserPrintJson() throws Exception {
		// The root route echoes the requested path.
		assertEquals("/", new JSONObject(http("GET", "/", null, null, 200)).getString("path"));

		JSONObject app = new JSONObject(http("GET", "/config", null, null, 200)).getJSONObject("application");
		assertEquals(Conf.APP_VERSION, app.getString("version"));
		assertTrue(app.getJSONObject("supportedConversions").has("png"));

		JSONArray printers = new JSONObject(http("GET", "/available", null, null, 200)).getJSONArray("printer");
		boolean listed = false;
		for (int i = 0; i < printers.length(); i++) {
			JSONObject p = printers.getJSONObject(i);
			// A template shows up as a printer whose uid is its uuid, whose connection is ttb and
			// whose name is the template name; the |= keeps the flag true once any entry matches.
			listed |= ttb.uuid.equals(p.getString("uid")) && "ttb".equals(p.getString("connection"))
					&& ttb.name.equals(p.getString("name"));
		}
		assertTrue(listed, printers.toString());

		JSONObject def = new JSONObject(http("GET", "/default", null, null, 200));
		if ("ttb".equals(def.getString("connection"))) { // no driver printer here: the first template
			assertEquals(T2bTemplate.dao.first().uuid, def.getString("uid"));
		}

		// An unknown path gives 404, and the helper then reads the error stream.
		http("GET", "/no/such/file.txt", null, null, 404);
	}

	@Test
	void writePrintsOnTemplatePrinterAndReportsErrors() throws Exception {
		JSONObject ok = write("ttb", ttb.uuid, "^XA^FDweb^FS^XZ");
		assertTrue(ok.getBoolean("result"), ok.toString());
		// The template prints to its .prn file, so the data sent through /write is read back byte
		// for byte.
		assertEquals("^XA^FDweb^FS^XZ", TestSupport.read(new File(dir, "ttb.prn")));

		JSONObject noPrinter = write("ttb", "no-such-uid", "x");
		assertFalse(noPrinter.getBoolean("result"));
		assertEquals("Specified printer could not be found.", noPrinter.getString("message"));

		// An unsupported connection kind fails with a message that names it.
		JSONObject noConnection = write("serial", "x", "x");
		assertFalse(noConnection.getBoolean("result"));
		assertTrue(noConnection.getString("message").contains("serial"), noConnection.toString());
	}

	@Test
	void writeAnswersNonAsciiMessageInUtf8() throws Exception {
		// The ñ survives only if the server encodes its reply in UTF-8, which is how the http
		// helper decodes the body.
		assertEquals("señal connection not support", write("señal", "x", "x").getString("message"));
	}

	@Test
	void convertTurnsImageIntoZplAndPrintsIt() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A new RGB image is filled with zeros, so this is an all-black 16 by 8 picture.
		ImageIO.write(new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB), "png", png);
		JSONObject json = new JSONObject().put("options", new JSONObject().put("action", "print"))
				.put("device", new JSONObject().put("connection", "ttb").put("uid", ttb.uuid));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Multipart body with boundary XyZ: a json part carrying the options and device, then a
		// blob part holding the PNG bytes, then the closing --XyZ-- line.
		body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"json\"\r\n\r\n" + json + "\r\n"
				+ "--XyZ\r\nContent-Disposition: form-data; name=\"blob\"; filename=\"a.png\"\r\nContent-Type: image/png\r\n\r\n")
				.getBytes(StandardCharsets.UTF_8));
		body.write(png.toByteArray());
		body.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
		JSONObject res = new JSONObject(http("POST", "/convert", "multipart/form-data; boundary=XyZ", body.toByteArray(), 200));
		assertEquals(16, res.getInt("width"));
		assertEquals(8, res.getInt("height"));
		String zpl = res.getString("data");
		// The ^GFA numbers follow from the size: 16 pixels at one bit each make 2 bytes per row,
		// and 8 rows make 16 bytes in total.
		assertTrue(zpl.startsWith("^XA") && zpl.contains("^GFA,16,16,2,"), zpl);
		// With the print action, the returned ZPL is also written to the template's printer file.
		assertEquals(zpl, TestSupport.read(new File(dir, "ttb.prn")));
	}

	@Test
	void rawBytesArePrintedOnEveryLanShareTemplate() throws Exception {
		T2bTemplate a = TestSupport.fileTemplate("lan a", new File(dir, "lan-a.prn"), null);
		T2bTemplate b = TestSupport.fileTemplate("lan b", new File(dir, "lan-b.prn"), null);
		a.isLanShare = b.isLanShare = true;
		T2bTemplate.dao.save(a);
		T2bTemplate.dao.save(b);
		// A plain TCP connection to the same port that sends no HTTP request, only label bytes,
		// which are taken as a raw print job.
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.getOutputStream().write("^XA^FDlan^FS^XZ".getBytes(StandardCharsets.US_ASCII));
			// shutdownOutput marks the end of the data while the socket stays open during the wait
			// below.
			s.shutdownOutput();
			// Polls up to 100 times, 100 ms apart, about 10 seconds, until lan-b.prn holds the 15
			// bytes of the job; lan-a is only checked afterwards.
			for (int i = 0; i < 100 && new File(dir, "lan-b.prn").length() < 15; i++) {
				Thread.sleep(100);
			}
		} finally {
			// The two extra templates are deleted even when the write or the wait fails, so later
			// tests see only ttb.
			T2bTemplate.dao.delete(a.uuid);
			T2bTemplate.dao.delete(b.uuid);
		}
		assertEquals("^XA^FDlan^FS^XZ", TestSupport.read(new File(dir, "lan-a.prn")));
		assertEquals("^XA^FDlan^FS^XZ", TestSupport.read(new File(dir, "lan-b.prn")));
		// ttb has no LAN share, so the raw job must not reach its file.
		assertFalse(TestSupport.read(new File(dir, "ttb.prn")).contains("lan"), "printed on a template without LAN share");
	}
}
