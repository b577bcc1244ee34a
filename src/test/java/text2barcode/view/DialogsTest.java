/*
 * Drives the application's dialogs on the Swing event thread through SwingTestSupport. A dialog is
 * built with edtGet and shown with later or laterGet so that its modal call does not block the
 * test, found with window, then filled in and clicked through fields reached by name inside edt.
 * The class holds the MainFrame instance and a copy of the saved web print settings file, taken
 * before any test and written back after all of them. Results are checked through the DAOs, the
 * settings file, HTTP requests to the web print server and a loopback socket acting as an IP
 * printer.
 */
package text2barcode.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static text2barcode.view.SwingTestSupport.close;
import static text2barcode.view.SwingTestSupport.edt;
import static text2barcode.view.SwingTestSupport.edtGet;
import static text2barcode.view.SwingTestSupport.field;
import static text2barcode.view.SwingTestSupport.later;
import static text2barcode.view.SwingTestSupport.laterGet;
import static text2barcode.view.SwingTestSupport.waitFor;
import static text2barcode.view.SwingTestSupport.window;

import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import text2barcode.TestSupport;
import text2barcode.components.Toast;
import text2barcode.model.T2bBuyConsumable;
import text2barcode.model.T2bFormat;
import text2barcode.model.T2bTemplate;
import text2barcode.utils.Archivo;

/** Jobs 7 (formats), 11 (web print settings), 16 (Tools) and 20 (stores). */
class DialogsTest {

	/**
	 * The settings file the web print dialog saves to; the web print test reads it back as JSON.
	 */
	static final File REGEDIT = Archivo.file(Archivo.appDataDir, "data", "regedit_obj.json");
	static byte[] regedit;
	static MainFrame frame;

	@BeforeAll
	static void setUp() throws Exception {
		// null records that no file existed, so teardown deletes the one the tests created instead
		// of writing old bytes.
		regedit = REGEDIT.exists() ? Files.readAllBytes(REGEDIT.toPath()) : null;
		frame = edtGet(MainFrame::getInstance);
	}

	/** Puts back the web print settings job 11 saved: later runs read them. */
	@AfterAll
	static void tearDown() throws Exception {
		if (regedit == null) {
			Files.deleteIfExists(REGEDIT.toPath());
		} else {
			Files.write(REGEDIT.toPath(), regedit);
		}
	}

	/**
	 * Selects on the event thread; if several entries share the name the last one stays selected,
	 * and with no match the selection is left as it was.
	 */
	static void select(JList<T2bFormat> list, String name) throws Exception {
		edt(() -> {
			for (int i = 0; i < list.getModel().getSize(); i++) {
				if (name.equals(list.getModel().getElementAt(i).name)) {
					list.setSelectedIndex(i);
				}
			}
		});
	}

	/** Formats live in AppPref.folderForFormats (the machine-wide settings): the test only touches its own. */
	@Test
	void job7_formatsNewEditDelete() throws Exception {
		// nanoTime keeps the name unique, so findByName below finds only this test's format.
		String name = "Shipping " + System.nanoTime();
		int before = T2bFormat.dao.all().size();
		FormatListDialog d = edtGet(() -> new FormatListDialog(frame, true));
		// laterGet runs the modal showDialog without waiting; shown completes when the dialog
		// closes.
		CompletableFuture<Boolean> shown = laterGet(() -> d.showDialog(frame));
		window(FormatListDialog.class);
		DefaultListModel<T2bFormat> model = field(d, "listModel");
		JList<T2bFormat> list = field(d, "listView");

		later(() -> ((JButton) field(d, "btnNew")).doClick());
		FormatDialog f = window(FormatDialog.class);
		edt(() -> {
			((JTextField) field(f, "txtName")).setText("");
			((JButton) field(f, "btnSave")).doClick(); // a name is required
			// With an empty name the save is refused and the dialog stays open.
			assertTrue(f.isShowing());
			((JTextField) field(f, "txtName")).setText(name);
			((JTextArea) field(f, "txtCode")).setText("^XA^FD%name%^XZ");
			((JButton) field(f, "btnSave")).doClick();
		});
		// Saving happens after the click returns, so the test polls until the list has grown by
		// one.
		waitFor("the new format", () -> model.size() == before + 1);
		T2bFormat saved = T2bFormat.findByName(name);
		assertEquals("^XA^FD%name%^XZ", saved.code);

		select(list, name);
		later(() -> ((JButton) field(d, "btnEdit")).doClick());
		FormatDialog e = window(FormatDialog.class);
		edt(() -> {
			assertEquals(name, ((JTextField) field(e, "txtName")).getText());
			((JTextArea) field(e, "txtCode")).setText("^XA^FD%name% %city%^XZ");
			((JButton) field(e, "btnSave")).doClick();
		});
		// Waits for the edit dialog to close before reading the format back from the DAO.
		waitFor("the edited format", () -> !e.isShowing());
		assertEquals(before + 1, T2bFormat.dao.all().size());
		assertEquals("^XA^FD%name% %city%^XZ", T2bFormat.dao.find(saved.uuid).code);

		select(list, name);
		later(() -> ((JButton) field(d, "btnEdit")).doClick());
		FormatDialog del = window(FormatDialog.class);
		// Deleting is done from the edit dialog, not from the list dialog.
		edt(() -> ((JButton) field(del, "btnDelete")).doClick());
		waitFor("the format gone", () -> model.size() == before);
		assertEquals(null, T2bFormat.dao.find(saved.uuid));
		edt(() -> ((JButton) field(d, "btnClose")).doClick());
		assertTrue(shown.get(20, TimeUnit.SECONDS));
	}

	/** The toast a missing field shows (ErrorProvider) is built on the Swing thread, not on its dispatcher thread. */
	@Test
	void job7_errorToastIsBuiltOnTheSwingThread() throws Exception {
		Toast toast = edtGet(() -> Toast.makeToast(frame, "required", 100, Toast.Style.ERROR));
		// Completed by the listener with whether the component was added on the event thread.
		CompletableFuture<Boolean> onEdt = new CompletableFuture<>();
		((JDialog) field(toast, "mToast")).getContentPane().addContainerListener(new ContainerAdapter() {
			@Override
			public void componentAdded(ContainerEvent e) {
				onEdt.complete(SwingUtilities.isEventDispatchThread());
			}
		});
		// show is called from the test thread, so a true result means the toast's content was
		// still added on the event thread.
		toast.show();
		assertTrue(onEdt.get(20, TimeUnit.SECONDS));
	}

	static String available(int port) throws Exception {
		HttpRequest r = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/available")).build();
		// Uses a new client for each call; when nothing listens on the port, send throws an
		// IOException.
		return HttpClient.newHttpClient().send(r, HttpResponse.BodyHandlers.ofString()).body();
	}

	static void saveWebPrint(boolean autoRun, int port) throws Exception {
		WebPrintConfigDialog d = edtGet(() -> new WebPrintConfigDialog(frame));
		CompletableFuture<Boolean> shown = laterGet(() -> d.showDialog(frame));
		window(WebPrintConfigDialog.class);
		edt(() -> {
			((JCheckBox) field(d, "chckAutoRun")).setSelected(autoRun);
			((JCheckBox) field(d, "chckEnabledTemplates")).setSelected(true);
			// Only the spinner's editor text changes, not its value, so the saved port shows that
			// the typed text is taken on save.
			JSpinner spPort = field(d, "spPort");
			((JSpinner.DefaultEditor) spPort.getEditor()).getTextField().setText(String.valueOf(port)); // typed
			((JButton) field(d, "btnSave")).doClick();
		});
		assertTrue(shown.get(20, TimeUnit.SECONDS));
	}

	@Test
	void job11_webPrintSettingsSavedAndServerMoved() throws Exception {
		// Every template is deleted first, so Web A is the only one /available can list.
		T2bTemplate.dao.deleteAll();
		T2bTemplate.dao.save(TestSupport.fileTemplate("Web A", new File(TestSupport.dir("web"), "out.prn"), null));
		int port = TestSupport.freePort();
		saveWebPrint(true, port);
		JSONObject saved = new JSONObject(Files.readString(REGEDIT.toPath()));
		assertEquals(port, saved.getInt("webPrintPort"));
		assertTrue(saved.getBoolean("webAutoRun"));
		// With auto run on, the server answers on the newly saved port.
		assertTrue(available(port).contains("Web A"));

		saveWebPrint(false, port); // server off
		assertFalse(new JSONObject(Files.readString(REGEDIT.toPath())).getBoolean("webAutoRun"));
		// With auto run off, nothing answers on that port any more.
		assertThrows(IOException.class, () -> available(port));
	}

	@Test
	void job16_toolsSendsTextWithSpecialCommandsToAnIpPrinter() throws Exception {
		TestSupport.roomyFreeQuota();
		// Port 0 with a backlog of 1 on the loopback address; the one accept below reads until the
		// dialog closes its connection.
		try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// supplyAsync takes a supplier that cannot throw checked exceptions, so the
			// IOException is wrapped.
			CompletableFuture<String> got = CompletableFuture.supplyAsync(() -> {
				try (Socket s = printer.accept()) {
					return new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			});
			String ip = "127.0.0.1:" + printer.getLocalPort();
			ToolsDialog d = edtGet(() -> new ToolsDialog(frame));
			later(() -> d.showDialog(frame));
			window(ToolsDialog.class);
			edt(() -> {
				((JRadioButton) field(d, "rbtnIp")).setSelected(true);
				((JTextField) field(d, "txtIp")).setText(ip);
				((JTextArea) field(d, "txtData")).setText("HELLO\nxCut:");
				((JButton) field(d, "btnSendToPrinter")).doClick();
			});
			String sent = got.get(20, TimeUnit.SECONDS);
			assertTrue(sent.contains("HELLO"), sent);
			assertTrue(sent.contains("\u001dV"), sent); // ESC/POS cut (GS V)
			// The xCut command is replaced by its bytes and is not sent as text.
			assertFalse(sent.contains("xCut"), sent);
			close(d);

			ToolsDialog again = edtGet(() -> new ToolsDialog(frame)); // the state is kept in a Pref
			later(() -> again.showDialog(frame));
			window(ToolsDialog.class);
			edt(() -> {
				// The new dialog shows the IP choice, the address and the text from the previous
				// use.
				assertTrue(((JRadioButton) field(again, "rbtnIp")).isSelected());
				assertEquals(ip, ((JTextField) field(again, "txtIp")).getText());
				assertEquals("HELLO\nxCut:", ((JTextArea) field(again, "txtData")).getText());
			});
			close(again);
		}
	}

	/** Not shown: its cells load the stores' logos from their coded outside addresses; a click opens a browser. */
	@Test
	void job20_storesListed() throws Exception {
		// The dialog is built but not shown; its window listeners get a hand-made opened event on
		// the event thread, after which the list model must hold stores.
		BuyConsumableDialog d = edtGet(() -> new BuyConsumableDialog(frame, true));
		edt(() -> {
			for (WindowListener l : d.getWindowListeners()) {
				l.windowOpened(new WindowEvent(d, WindowEvent.WINDOW_OPENED));
			}
		});
		DefaultListModel<?> stores = field(d, "listModel");
		assertFalse(stores.isEmpty());
		for (Object o : stores.toArray()) {
			// Each store's page link must use https.
			assertTrue(((T2bBuyConsumable) o).pageUrl.startsWith("https://"));
		}
	}
}
