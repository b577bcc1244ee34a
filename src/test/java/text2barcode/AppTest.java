/*
 * Drives the application's start-up as App's run on the Swing thread, then its stop, and then the
 * tray menu's actions. A local HTTP server process is started first for the start-up's network
 * calls. setUp saves exactly one file-printer template, sets first-open preferences and a free
 * web-print port in AppPref's memory, and builds App through its private constructor. The tests
 * share the static server, app and port, and they must run in order: test 2 reuses the MainFrame
 * and Dock singletons that test 1's run created.
 */
package text2barcode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static text2barcode.view.SwingTestSupport.close;
import static text2barcode.view.SwingTestSupport.edt;
import static text2barcode.view.SwingTestSupport.edtGet;
import static text2barcode.view.SwingTestSupport.field;
import static text2barcode.view.SwingTestSupport.find;
import static text2barcode.view.SwingTestSupport.waitFor;
import static text2barcode.view.SwingTestSupport.window;

import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import text2barcode.components.Dock;
import text2barcode.model.T2bTemplate;
import text2barcode.storage.AppPref;
import text2barcode.utils.json.Pref;
import text2barcode.view.MainFrame;
import text2barcode.view.TryProVersionDialog;
import text2barcode.view.WelcomeDialog;

/** Jobs 1 (start and stop), 2 (tray menu) and 21 (Welcome on first open): App.run as BaseApp.init calls it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AppTest {

	/**
	 * Server process started in setUp and destroyed in tearDown; TestSupport drains its output on
	 * a daemon thread.
	 */
	static Process server;
	static App app;
	static int port;

	@BeforeAll
	static void setUp() throws Exception {
		// Must come first: startServer sets the URL system properties that the api classes read
		// when they load.
		server = TestSupport.startServer(null); // AdvertisingTask runs at start
		// Leaves the store with the single template "Card A", which job1 then looks for in both
		// the frame's list and the /available reply.
		T2bTemplate.dao.deleteAll();
		T2bTemplate.dao.save(TestSupport.fileTemplate("Card A", new File(TestSupport.dir("app"), "out.prn"), null));
		// Both flags true, committed to the user file, make run open TryProVersionDialog and then
		// WelcomeDialog.
		Pref pref = Pref.user(); // a first open
		pref.put("openTryProVersionDialog", true);
		pref.put("welcomeRememberWhenOpening", true);
		pref.commit();
		port = TestSupport.freePort();
		AppPref.get().webAutoRun = true;
		AppPref.get().webPrintPort = port; // in memory: the real 9100 may be taken
		// App's constructor is not public, so it is opened by reflection to get an instance to run
		// and stop.
		Constructor<App> c = App.class.getDeclaredConstructor();
		c.setAccessible(true);
		app = c.newInstance();
	}

	@AfterAll
	static void tearDown() {
		server.destroy();
	}

	/**
	 * Plain GET on loopback at the web-print port; send throws IOException when nothing listens
	 * there, which job1 relies on both while waiting and after stop.
	 */
	static String get(String path) throws Exception {
		HttpRequest r = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build();
		return HttpClient.newHttpClient().send(r, HttpResponse.BodyHandlers.ofString()).body();
	}

	/** App.start (device id through sudo dmidecode, settings saved) is left out: tests run without sudo. */
	@Test
	@Order(1)
	void job1_runShowsTheTemplatesAndWebPrint_stopEndsWebPrint() throws Exception {
		// Queues run on the event thread and returns at once, so the test thread then waits for
		// each window to appear.
		SwingUtilities.invokeLater(app); // what BaseApp.init does after start()

		// The licence dialog comes before Welcome, so it has to be closed before Welcome can be
		// found.
		TryProVersionDialog tryPro = window(TryProVersionDialog.class); // first open without licence
		edt(() -> ((JButton) field(tryPro, "btnClose")).doClick());
		WelcomeDialog welcome = window(WelcomeDialog.class);
		edt(() -> ((JCheckBox) field(welcome, "chckRememberWhenOpening")).setSelected(false));
		close(welcome);
		// A new Pref read from the file proves the dialogs committed their choices to disk; the
		// default of true makes a false result mean a stored false.
		Pref saved = new Pref(Pref.user().file); // read back from disk
		assertFalse(saved.getBool("openTryProVersionDialog", true));
		assertFalse(saved.getBool("welcomeRememberWhenOpening", true));

		MainFrame frame = MainFrame.getInstance();
		assertTrue(edtGet(frame::isShowing));
		JPanel list = field(frame, "listPanel");
		assertNotNull(edtGet(() -> find(list, JLabel.class, l -> "Card A".equals(l.getText()))));
		// Polled because web print starts asynchronously; null on a refused connection tells
		// waitFor to try again.
		String available = waitFor("web print", () -> {
			try {
				return get("/available");
			} catch (IOException e) {
				return null;
			}
		});
		assertTrue(available.contains("Card A"), available);

		// After stop the port refuses connections, so the same GET must now throw.
		app.stop(); // the shutdown hook's work on Exit
		assertThrows(IOException.class, () -> get("/available"));
	}

	/**
	 * Calls each listener on the event thread with an ACTION_PERFORMED event that carries the
	 * item's command, as a click in the tray menu would.
	 */
	static void fire(MenuItem item) throws Exception {
		edt(() -> {
			for (ActionListener l : item.getActionListeners()) {
				l.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getActionCommand()));
			}
		});
	}

	/** Plain Xvfb has no SystemTray: the menu's items are fired as the tray would (Exit would end the JVM). */
	@Test
	@Order(2)
	void job2_trayMenuHidesShowsStartsAndStops() throws Exception {
		MainFrame frame = MainFrame.getInstance();
		Dock dock = Dock.get();
		fire(dock.iHide);
		assertFalse(edtGet(frame::isVisible));
		fire(dock.iShow);
		assertTrue(edtGet(frame::isVisible));

		// The first fire is expected to start the services, relabel the item "Stop" and enable the
		// frame's Stop button; the second reverses all three.
		fire(dock.iStartOrStop);
		assertTrue(frame.services.isRun());
		assertEquals("Stop", dock.iStartOrStop.getLabel());
		assertTrue(edtGet(() -> ((JButton) field(frame, "btnStop")).isEnabled()));
		fire(dock.iStartOrStop);
		assertFalse(frame.services.isRun());
		assertEquals("Start", dock.iStartOrStop.getLabel());
	}
}
