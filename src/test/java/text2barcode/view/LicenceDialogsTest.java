/*
 * Drives the licence parts of the MainFrame singleton: the About dialog's activate and trial
 * buttons, the Try Pro dialog, and the advert that a spent free print quota puts in front of a
 * print. Modal dialogs are opened with later() or laterGet(), found with window() and answered
 * with answer() from the test thread. Both tests share the server process and frame set up once,
 * and change global state such as Conf limits and the print counter.
 */
package text2barcode.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static text2barcode.view.SwingTestSupport.answer;
import static text2barcode.view.SwingTestSupport.close;
import static text2barcode.view.SwingTestSupport.edt;
import static text2barcode.view.SwingTestSupport.edtGet;
import static text2barcode.view.SwingTestSupport.field;
import static text2barcode.view.SwingTestSupport.later;
import static text2barcode.view.SwingTestSupport.laterGet;
import static text2barcode.view.SwingTestSupport.mouse;
import static text2barcode.view.SwingTestSupport.waitFor;
import static text2barcode.view.SwingTestSupport.window;

import java.awt.event.MouseEvent;
import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import text2barcode.TestSupport;
import text2barcode.config.Conf;
import text2barcode.model.T2bTemplate;
import text2barcode.storage.AppPref;
import text2barcode.storage.Prueba;
import text2barcode.utils.KeyGen;
import text2barcode.utils.printer.PrintRequest;

/** Jobs 17 (licence and trial against the stand-in payments server, which refuses) and 18 (free quota advert). */
class LicenceDialogsTest {

	/**
	 * Started once before all tests and destroyed after them, so both tests use the same process.
	 */
	static Process server;
	static MainFrame frame;

	@BeforeAll
	static void setUp() throws Exception {
		server = TestSupport.startServer(null);
		// Taken on the EDT; the test later reaches the frame's controls through their private
		// field names.
		frame = edtGet(MainFrame::getInstance);
		// SysInfo is loaded here with its password prompts cancelled, so the About dialog of job
		// 17 does not stop on that prompt.
		SwingTestSupport.sysInfoWithoutSudo(); // About reads it
	}

	@AfterAll
	static void tearDown() {
		server.destroy();
	}

	@Test
	void job17_aboutShowsFree_activateAndTryRefused() throws Exception {
		// The menu click runs with later() because About is modal, and a waiting edt() call would
		// not return until it closed.
		later(() -> ((JMenuItem) field(frame, "menuItemAbout")).doClick());
		AboutDialog about = window(AboutDialog.class);
		JLabel status = field(about, "txtStatusLicense");
		assertEquals("FREE", edtGet(status::getText));
		// This block goes through edt(), which waits for the click handler to return; answer()
		// then takes the refusal pane from the test thread.
		edt(() -> {
			((JTextField) field(about, "txtLicense")).setText("T2B-0000-0000");
			((JTextField) field(about, "txtEmail")).setText("buyer@example.com");
			((JButton) field(about, "btnActivar")).doClick();
		});
		assertTrue(answer(JOptionPane.OK_OPTION).startsWith("Licence refused"));
		later(() -> ((JButton) field(about, "btnPrueba")).doClick());
		assertTrue(answer(JOptionPane.OK_OPTION).startsWith("Trial refused"));
		assertEquals("FREE", edtGet(status::getText));
		// After both refusals nothing is kept: no trial can start and no key is stored.
		assertFalse(KeyGen.get().canTry());
		assertTrue(AppPref.get().key.isEmpty());
		close(about);

		TryProVersionDialog tryPro = edtGet(() -> new TryProVersionDialog(frame, true));
		// showDialog blocks while the modal dialog is open, so it runs through laterGet(); its
		// Boolean result is read from the future once Close is pressed.
		CompletableFuture<Boolean> shown = laterGet(() -> tryPro.showDialog(frame));
		window(TryProVersionDialog.class);
		later(() -> ((JButton) field(tryPro, "btnTry")).doClick());
		assertTrue(answer(JOptionPane.OK_OPTION).startsWith("Trial refused"));
		edt(() -> ((JButton) field(tryPro, "btnClose")).doClick());
		// Closing after a refused trial gives false.
		assertFalse(shown.get(20, TimeUnit.SECONDS));
		assertFalse(KeyGen.get().canTry());
	}

	@Test
	void job18_spentFreeQuotaShowsTheAdvertThenPrints() throws Exception {
		File printer = new File(TestSupport.dir("advert"), "out.prn");
		T2bTemplate t = TestSupport.fileTemplate("Ad", printer, null);
		// Setting the limit to the current count means the next print exceeds it, so the advert
		// comes up.
		Conf.setPrintLimitForFreeVersion(Prueba.get().count); // the quota is spent
		// Two seconds of countdown keep the wait in waitFor short.
		Conf.setSecsWaitingHideAds(2);
		// The print runs on a pool thread because it does not return until the advert is gone; the
		// checked exception is wrapped so the future completes exceptionally and get() rethrows
		// it.
		CompletableFuture<Object> print = CompletableFuture.supplyAsync(() -> {
			try {
				new PrintRequest(t).printRaw("^XA^FDafter the ad^XZ");
				return null;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		AdvertisingDialog ad = window(AdvertisingDialog.class);
		JLabel hide = field(ad, "btnHide");
		assertFalse(edtGet(hide::isVisible)); // the countdown runs first
		assertTrue(edtGet(() -> ((JLabel) field(ad, "lblCount")).isVisible()));
		// Nothing is written while the advert is up.
		assertFalse(printer.exists());

		waitFor("the hide button", hide::isVisible);
		// The hide control is a label, so it is driven by a mouse press rather than doClick.
		edt(() -> mouse(hide, MouseEvent.MOUSE_PRESSED, 1, 1));
		// Waits up to 20 seconds for the print to finish writing the file.
		print.get(20, TimeUnit.SECONDS);
		assertTrue(TestSupport.read(printer).contains("^FDafter the ad"));
		assertEquals(1, Prueba.get().count); // a new quota starts
	}
}
