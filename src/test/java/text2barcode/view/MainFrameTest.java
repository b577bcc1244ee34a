/*
 * Exercises the template list of the MainFrame singleton: adding, editing and deleting templates
 * through TemplateDialog, the free-version template limit, printing a file handed to a card, and
 * one default printer for every template. Each test starts from an empty template store and a
 * limit of three, then checks both the saved T2bTemplate records and the cards that updateUI
 * rebuilds. Controls are reached by their private field names, and modal windows are opened with
 * later() so the test thread can then find and answer them.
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
import static text2barcode.view.SwingTestSupport.mouse;
import static text2barcode.view.SwingTestSupport.pane;
import static text2barcode.view.SwingTestSupport.waitFor;
import static text2barcode.view.SwingTestSupport.window;

import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import text2barcode.TestSupport;
import text2barcode.config.Conf;
import text2barcode.model.T2bTemplate;

/** MainFrame's template cards: jobs 3 (create, edit, delete; free limit), 8 (file dropped on a card), 12 (default printer). */
class MainFrameTest {

	/**
	 * Shared by all tests; since it is a singleton, its cards carry over unless clean() rebuilds
	 * them.
	 */
	static MainFrame frame;
	/**
	 * Every output file of these tests is written here.
	 */
	static File dir;

	@BeforeAll
	static void setUp() throws Exception {
		frame = edtGet(MainFrame::getInstance);
		dir = TestSupport.dir("mainframe");
	}

	@BeforeEach
	void clean() throws Exception {
		// Every test starts with no templates and a limit of three; updateUI then rebuilds the
		// cards from the emptied store, so cards() sees none.
		T2bTemplate.dao.deleteAll();
		Conf.setTemplatesLimitForFreeVersion(3);
		edt(frame::updateUI);
	}

	static List<TemplateListItem> cards() throws Exception {
		JPanel list = field(frame, "listPanel");
		// The cast assumes every child of listPanel is a TemplateListItem; the children are read
		// on the EDT.
		return edtGet(() -> Arrays.stream(list.getComponents()).map(c -> (TemplateListItem) c).toList());
	}

	/** Opens the card's TemplateDialog as a click on it does. */
	static TemplateDialog clickCard(TemplateListItem card) throws Exception {
		// later() is needed because the press opens a modal dialog, which would keep a waiting
		// call from returning.
		later(() -> mouse(card, MouseEvent.MOUSE_PRESSED, 5, 5));
		return window(TemplateDialog.class);
	}

	@Test
	void job3_createEditDeleteTemplate() throws Exception {
		String out = new File(dir, "job3.prn").getPath();
		later(() -> ((JButton) field(frame, "btnAdd")).doClick());
		TemplateDialog d = window(TemplateDialog.class);
		// Choosing the file radio button makes the template print to the path in txtFile; the
		// asserts below check that it is stored as printer type 3.
		edt(() -> {
			((JTextField) field(d, "txtName")).setText("Shipping");
			((JRadioButton) field(d, "rbtnFile")).doClick();
			((JTextField) field(d, "txtFile")).setText(out);
			((JButton) field(d, "btnSave")).doClick();
		});
		// The card is polled for rather than read at once, giving the frame time to rebuild its
		// list.
		waitFor("the list", () -> cards().size() == 1);
		T2bTemplate saved = T2bTemplate.dao.all().get(0);
		assertEquals("Shipping", saved.name);
		assertEquals(3, saved.printerType);
		assertEquals(out, saved.printerPath);

		TemplateDialog edit = clickCard(cards().get(0));
		edt(() -> {
			JTextField name = field(edit, "txtName");
			assertEquals("Shipping", name.getText());
			name.setText("Shipping 4x6");
			((JButton) field(edit, "btnSave")).doClick();
		});
		// The title is read from the first card again because the list is rebuilt after the save.
		waitFor("the card", () -> "Shipping 4x6".equals(((JLabel) field(cards().get(0), "lblTitle")).getText()));
		List<T2bTemplate> all = T2bTemplate.dao.all();
		assertEquals(1, all.size());
		// One record with the same uuid means the edit replaced the template instead of adding
		// another, and it kept the printer path it was not asked to change.
		assertEquals(saved.uuid, all.get(0).uuid);
		assertEquals(out, all.get(0).printerPath);

		TemplateDialog delete = clickCard(cards().get(0));
		later(() -> ((JButton) field(delete, "btnDelete")).doClick());
		// The confirmation message names the template; YES lets the delete go ahead.
		assertTrue(answer(JOptionPane.YES_OPTION).contains("Shipping 4x6"));
		waitFor("the empty list", () -> cards().isEmpty());
		assertTrue(T2bTemplate.dao.all().isEmpty());
	}

	@Test
	void job3_freeVersionLimitOpensAboutInsteadOfNewTemplate() throws Exception {
		// Three templates are saved straight to the store, bypassing the dialog, to reach the
		// limit of three set in clean().
		for (int i = 0; i < 3; i++) {
			T2bTemplate.dao.save(TestSupport.fileTemplate("T" + i, new File(dir, "t.prn"), null));
		}
		edt(frame::updateUI);
		SwingTestSupport.sysInfoWithoutSudo(); // About reads it
		JButton add = field(frame, "btnAdd");
		// With the limit reached, Add opens About, showing the FREE status, instead of a new
		// template form.
		later(add::doClick);
		AboutDialog about = window(AboutDialog.class);
		assertEquals("FREE", edtGet(() -> ((JLabel) field(about, "txtStatusLicense")).getText()));
		close(about);

		// One more allowed template lets Add open TemplateDialog; closing it unsaved leaves the
		// count at 3.
		Conf.setTemplatesLimitForFreeVersion(4); // as free.json may set it
		later(add::doClick);
		close(window(TemplateDialog.class));
		assertEquals(3, T2bTemplate.dao.count());
	}

	@Test
	void job8_fileDroppedOnCardIsPrinted() throws Exception {
		File printer = new File(dir, "job8.prn");
		T2bTemplate.dao.save(TestSupport.fileTemplate("Drop", printer, null));
		edt(frame::updateUI);
		TestSupport.roomyFreeQuota();
		File label = new File(dir, "label.txt");
		Files.writeString(label.toPath(), "^XA^FDdropped^XZ");
		// setFile runs on the test thread and the output is read right after it, so the print is
		// done when it returns; the second assert argument shows the file's content on failure.
		cards().get(0).setFile(label); // what the drop runs in the background
		assertTrue(TestSupport.read(printer).contains("^FDdropped"), TestSupport.read(printer));

		File other = new File(dir, "label.csv"); // not one of the template's extensions (txt,prn)
		Files.writeString(other.toPath(), "^XA^FDother^XZ");
		cards().get(0).setFile(other);
		// The csv file is skipped, so nothing from it reaches the output.
		assertFalse(TestSupport.read(printer).contains("other"));

		File zip = new File(dir, "labels.zip"); // the text file in a folder that has no entry of its own
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
			// Only the file entry is written, with no entry for the labels folder.
			z.putNextEntry(new ZipEntry("labels/zipped.txt"));
			z.write("^XA^FDzipped^XZ".getBytes());
		}
		// The zipped txt is printed, so the card reads inside the archive.
		cards().get(0).setFile(zip);
		assertTrue(TestSupport.read(printer).contains("^FDzipped"), TestSupport.read(printer));
	}

	/** javax.print lists no printer without CUPS: then OK leaves every template's printer as it was. */
	@Test
	void job12_defaultPrinterForAllTemplates() throws Exception {
		File printer = new File(dir, "job12.prn");
		T2bTemplate.dao.save(TestSupport.fileTemplate("A", printer, null));
		T2bTemplate.dao.save(TestSupport.fileTemplate("B", printer, null));
		edt(frame::updateUI);
		// The menu item opens a modal option pane whose message is a printer combo; later() lets
		// pane() find it.
		CompletableFuture<Object> done = later(() -> ((JMenuItem) field(frame, "menuPrinterDefault")).doClick());
		JComboBox<?> combo = (JComboBox<?>) pane().getMessage();
		String[] names = Arrays.stream(PrintServiceLookup.lookupPrintServices(null, null)).map(PrintService::getName).toArray(String[]::new);
		// The combo must list exactly the print services javax.print reports.
		assertEquals(names.length, (int) edtGet(combo::getItemCount));
		// The last printer is chosen, or null when there is none; with no printers the combo has
		// nothing to select.
		String chosen = names.length == 0 ? null : names[names.length - 1];
		edt(() -> combo.setSelectedItem(chosen));
		answer(JOptionPane.OK_OPTION);
		// The future completes when the click handler returns, after the templates have been
		// updated.
		done.get(20, TimeUnit.SECONDS);
		for (T2bTemplate t : T2bTemplate.dao.all()) {
			// Example: with one listed printer named X, both templates become type 0 with printer
			// name X; with none, they stay type 3 and keep the job12.prn path.
			assertEquals(chosen == null ? 3 : 0, t.printerType);
			assertEquals(chosen == null ? printer.getPath() : chosen, t.printername());
		}
	}
}
