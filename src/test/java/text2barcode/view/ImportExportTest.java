/*
 * Exercises template export, import from a file and import from the web library through their
 * dialogs on the Swing thread, with a server process running for the whole class and the template
 * table emptied before each test. save stores a file template with one replacement; export ticks
 * rows by clicking their cells, presses export and answers the file chooser, returning the path
 * with the .ttb the dialog appends. choose waits for a chooser to be showing before it approves a
 * file.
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
import static text2barcode.view.SwingTestSupport.laterGet;
import static text2barcode.view.SwingTestSupport.later;
import static text2barcode.view.SwingTestSupport.mouse;
import static text2barcode.view.SwingTestSupport.waitFor;
import static text2barcode.view.SwingTestSupport.window;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import text2barcode.TestSupport;
import text2barcode.model.T2bReplacement;
import text2barcode.model.T2bTemplate;

/** Jobs 13 (export .ttb), 14 (import a .ttb) and 15 (import from the web library, the stand-in server's). */
class ImportExportTest {

	static Process server;
	static MainFrame frame;
	static File dir;

	@BeforeAll
	static void setUp() throws Exception {
		server = TestSupport.startServer(null);
		frame = edtGet(MainFrame::getInstance);
		dir = TestSupport.dir("import-export");
		SwingTestSupport.sysInfoWithoutSudo(); // About reads it
	}

	@AfterAll
	static void tearDown() {
		server.destroy();
	}

	@BeforeEach
	void clean() throws Exception {
		// Starting from an empty table keeps counts and exported lists down to each test's own
		// templates.
		T2bTemplate.dao.deleteAll();
	}

	static T2bTemplate save(String name) throws Exception {
		T2bTemplate t = TestSupport.fileTemplate(name, new File(dir, name + ".prn"), null);
		t.replacements.add(new T2bReplacement("{year}", "2024"));
		T2bTemplate.dao.save(t);
		return t;
	}

	/** Picks the file in the dialog's open chooser. */
	static void choose(JFileChooser chooser, File file) throws Exception {
		// The chooser opens after the click that leads to it, so it is polled for before a file is
		// picked.
		waitFor("the file chooser", chooser::isShowing);
		edt(() -> {
			chooser.setSelectedFiles(new File[] {file});
			chooser.approveSelection();
		});
	}

	/** Exports through ExportTemplateDialog, checking the named templates (all when none named). */
	static File export(String file, String... names) throws Exception {
		ExportTemplateDialog d = edtGet(() -> new ExportTemplateDialog(frame, true));
		CompletableFuture<Boolean> shown = laterGet(() -> d.showDialog(frame));
		window(ExportTemplateDialog.class);
		// Waits until the list has loaded every stored template before any row is clicked.
		waitFor("the templates", () -> d.listModel.getSize() == T2bTemplate.dao.count());
		edt(() -> {
			JList<?> list = field(d, "listView");
			for (int i = 0; i < d.listModel.getSize(); i++) {
				// With no names given, every row is clicked.
				if (names.length == 0 || List.of(names).contains(d.listModel.get(i).name)) {
					Rectangle r = list.getCellBounds(i, i);
					// Rows are ticked by a click 5 pixels inside the cell's top-left corner, so
					// the change goes through the list's mouse listeners.
					mouse(list, MouseEvent.MOUSE_CLICKED, r.x + 5, r.y + 5);
				}
			}
		});
		// Clicked through later so the test thread is free to answer the chooser that opens.
		later(() -> ((JButton) field(d, "btnExport")).doClick());
		choose(d.chooser, new File(dir, file)); // the dialog adds .ttb
		assertTrue(shown.get(20, TimeUnit.SECONDS));
		return new File(dir, file + ".ttb");
	}

	@Test
	void job13_exportWritesTheCheckedTemplates() throws Exception {
		T2bTemplate a = save("Export A");
		save("Export B");
		later(() -> ((JMenuItem) field(frame, "menuItemSettingsExport")).doClick());
		close(window(AboutDialog.class)); // the menu's licence gate: no licence or trial here

		// The exported file is a JSON array with one object per checked template.
		JSONArray json = new JSONArray(Files.readString(export("job13", "Export A").toPath()));
		assertEquals(1, json.length());
		assertEquals(a.uuid, json.getJSONObject(0).getString("uuid"));
		assertEquals("Export A", json.getJSONObject(0).getString("name"));
		// The printer path is stored under the lower-case key printerpath.
		assertEquals(a.printerPath, json.getJSONObject(0).getString("printerpath"));
	}

	@Test
	void job14_importReadsBackAnExportedFile_freeLimitRefusesMore() throws Exception {
		T2bTemplate a = save("Import A");
		save("Import B");
		// No names are given, so both templates are exported.
		File ttb = export("job14");
		// Emptied again so that the import has to recreate the templates from the file.
		T2bTemplate.dao.deleteAll();

		ImportTemplateDialog d = edtGet(() -> new ImportTemplateDialog(frame, true));
		CompletableFuture<Boolean> shown = laterGet(() -> d.showDialog(frame));
		choose(d.chooser, ttb); // opened with the dialog
		waitFor("the templates", () -> d.listModel.getSize() == 2);
		edt(() -> {
			d.checkAll.doClick();
			d.btnImport.doClick();
		});
		assertTrue(shown.get(20, TimeUnit.SECONDS));
		T2bTemplate back = T2bTemplate.dao.find(a.uuid);
		assertEquals("Import A", back.name);
		assertEquals(a.printerPath, back.printerPath);
		assertEquals("2024", back.replacements.get(0).replace);
		// Only the two imported templates exist, with their uuids, paths and replacements kept.
		assertEquals(2, T2bTemplate.dao.count());

		save("Import C"); // the free version keeps 3 templates
		ImportTemplateDialog again = edtGet(() -> new ImportTemplateDialog(frame, true));
		laterGet(() -> again.showDialog(frame));
		choose(again.chooser, ttb);
		waitFor("the templates", () -> again.listModel.getSize() == 2);
		// Run through later so the test thread stays free to answer the message the refused import
		// shows.
		later(() -> {
			again.checkAll.doClick();
			again.btnImport.doClick();
		});
		// Pressing OK on the message must give a non-empty result, and the count stays at 3 with
		// nothing imported.
		assertFalse(answer(JOptionPane.OK_OPTION).isEmpty());
		assertEquals(3, T2bTemplate.dao.count());
		close(again);
	}

	@Test
	void job15_webImportSavesTheLibraryTemplates() throws Exception {
		// done completes once the menu click's handler returns, after the whole web import has
		// run.
		CompletableFuture<Object> done = later(() -> ((JMenuItem) field(frame, "menuItemSettingsImportWeb")).doClick());
		ImportTemplateWebDialog d = window(ImportTemplateWebDialog.class);
		// Waits until the library's two templates are listed.
		waitFor("the library", () -> d.listModel.getSize() == 2); // stubs/server/data/templates
		later(() -> {
			d.checkAll.doClick();
			d.btnImport.doClick();
		});
		answer(JOptionPane.OK_OPTION); // then MainFrame asks for a default printer (none without CUPS)
		done.get(20, TimeUnit.SECONDS);
		assertEquals(2, d.importedTemplates().size());
		// Names are sorted so the comparison does not depend on the order the DAO returns.
		List<String> names = T2bTemplate.dao.all().stream().map(t -> t.name).sorted().toList();
		assertEquals(List.of("Stand-in ZPL 4x6 (file printer)", "Stand-in receipt 58mm (file printer)"), names);
	}
}
