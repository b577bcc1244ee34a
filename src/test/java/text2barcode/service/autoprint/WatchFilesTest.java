/*
 * Tests WatchFiles, which reacts to files appearing in each template's watched folder. It prints
 * the file to the template's printer, then renames it to .dat or deletes it; when printing or that
 * post-step fails, it renames the file to .faild. Most tests call fileEvent directly with the
 * template, so no watcher thread runs. One test starts the service to check real folder watching,
 * and one calls run on an already interrupted thread. Printers are file printers (printerType 3),
 * whose output TestSupport.read returns and deletes. The free print quota is widened first, so
 * prints do not open the advertising dialog.
 */
package text2barcode.service.autoprint;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pdflabelcut.model.PdfTemplate;
import text2barcode.TestSupport;
import text2barcode.model.T2bTemplate;

class WatchFilesTest {

	/**
	 * Holds no templates; it is used only for fileEvent, which takes its template on each call.
	 */
	private final WatchFiles watch = new WatchFiles(new ArrayList<>());

	@BeforeAll
	static void quota() {
		TestSupport.roomyFreeQuota();
	}

	private static File write(File dir, String name, String text) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/**
	 * Each A6 page gets a filled 100×100 square, so rendered pages are not blank.
	 */
	private static File pdf(File dir, int pages) throws Exception {
		File f = new File(dir, "doc.pdf");
		try (PDDocument doc = new PDDocument()) {
			for (int i = 0; i < pages; i++) {
				PDPage page = new PDPage(PDRectangle.A6);
				doc.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					cs.addRect(20, 20, 100, 100);
					cs.fill();
				}
			}
			doc.save(f);
		}
		return f;
	}

	private void event(File f, T2bTemplate t) {
		watch.fileEvent(f, t);
	}

	@Test
	void watchedFolderPrintsTextFileAndRenamesItDat() throws Exception {
		File in = TestSupport.dir("watch");
		File out = new File(TestSupport.dir("printer"), "p.prn");
		WatchFiles service = new WatchFiles(new ArrayList<>(Arrays.asList(TestSupport.fileTemplate("w", out, in))));
		// Written before start, so the service must also handle a file that is already in the
		// folder.
		write(in, "a.txt", "^XA^FDhello^FS^XZ");
		service.start();
		try {
			// Polls at most 100 × 100 ms = 10 s for the rename that marks the print as done.
			for (int i = 0; i < 100 && !new File(in, "a.dat").exists(); i++) {
				Thread.sleep(100);
			}
		} finally {
			// In finally, so the watcher thread stops even when the wait or an assertion fails.
			service.stop();
		}
		assertEquals("^XA^FDhello^FS^XZ", TestSupport.read(out));
		assertTrue(new File(in, "a.dat").exists());
		assertFalse(new File(in, "a.txt").exists());
	}

	@Test
	void stoppedServicePrintsNoMore() throws Exception {
		File in = TestSupport.dir("stop");
		File out = new File(TestSupport.dir("printer"), "p.prn");
		write(in, "b.txt", "late");
		// run executes on this thread and sees the interrupt flag already set, so it must return
		// without printing b.txt.
		Thread.currentThread().interrupt(); // what stop() does to the service's thread
		new WatchFiles(new ArrayList<>(Arrays.asList(TestSupport.fileTemplate("s", out, in)))).run();
		assertFalse(out.exists(), "printed after stop");
	}

	@Test
	void filtersDeleteAndFailure() throws Exception {
		File in = TestSupport.dir("label-folder");
		File out = new File(TestSupport.dir("printer"), "p.prn");
		T2bTemplate t = TestSupport.fileTemplate("f", out, in);
		// Filters as asserted: the csv fails the extension filter and other.txt fails the name
		// filter, while my-label.txt passes even though "LABEL" differs in case.
		t.lookFileExt = "txt";
		t.isLookFileName = true;
		t.lookFileName = "LABEL";
		File csv = write(in, "my-label.csv", "x");
		File other = write(in, "other.txt", "other");
		File label = write(in, "my-label.txt", "label");
		event(csv, t);
		event(other, t);
		event(label, t);
		assertTrue(csv.exists() && other.exists(), "filtered files stay");
		assertEquals("label", TestSupport.read(out));
		assertTrue(new File(in, "my-label.dat").exists());

		t.isLookFileName = false;
		// Deleting replaces the rename, so neither other.txt nor other.dat remains.
		t.postProccesingFieAction = T2bTemplate.PROCCESING_FILE_DELETE;
		event(other, t);
		assertEquals("other", TestSupport.read(out));
		assertFalse(other.exists(), "deleted after print");
		assertFalse(new File(in, "other.dat").exists());

		// The printer file's directory does not exist, so the print fails and bad.txt is renamed
		// to bad.txt.faild.
		t.printerPath = new File(in, "no-such-dir/p.prn").getPath();
		File bad = write(in, "bad.txt", "bad");
		event(bad, t);
		assertFalse(bad.exists());
		assertTrue(new File(in, "bad.txt.faild").exists());
	}

	@Test
	void printedFileWhosePostActionFailsIsNotPrintedAgain() throws Exception {
		File in = TestSupport.dir("post-fail");
		File out = new File(TestSupport.dir("printer"), "p.prn");
		// The print succeeds but the post-step throws; the file must still become .faild, so the
		// folder will not offer it for printing again.
		WatchFiles failing = new WatchFiles(new ArrayList<>()) {
			@Override
			public void postFileAction(File file, T2bTemplate template) throws Exception {
				throw new Exception("Could not delete '" + file + "' file"); // e.g. no right to delete
			}
		};
		File a = write(in, "a.txt", "once");
		failing.fileEvent(a, TestSupport.fileTemplate("pf", out, in));
		assertEquals("once", TestSupport.read(out));
		assertFalse(a.exists(), "left to be printed again");
		assertTrue(new File(in, "a.txt.faild").exists());
	}

	@Test
	void zipIsUnpackedWhenItHoldsAFileOfTheTemplate() throws Exception {
		File in = TestSupport.dir("zip");
		// The printer file sits in the watched folder itself, and no extension filter is set.
		T2bTemplate t = TestSupport.fileTemplate("z", new File(in, "p.prn"), in);
		File zip = new File(in, "pack.zip");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
			z.putNextEntry(new ZipEntry("in.txt"));
			z.write("inner".getBytes());
			z.putNextEntry(new ZipEntry("junk.bin"));
			z.write("junk".getBytes());
			// The subfolder must be created from the entry's path, since the zip has no folder
			// entry.
			z.putNextEntry(new ZipEntry("sub/deep.txt")); // no entry of its own for the folder
			z.write("deep".getBytes());
		}
		File other = new File(in, "other.zip");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(other))) {
			z.putNextEntry(new ZipEntry("only.bin"));
			z.write("bin".getBytes());
		}
		event(zip, t);
		event(other, t);
		assertEquals("inner", TestSupport.read(new File(in, "in.txt")));
		assertEquals("deep", TestSupport.read(new File(in, "sub/deep.txt")));
		assertFalse(new File(in, "junk.bin").exists(), "residue of the zip removed");
		assertTrue(new File(in, "pack.dat").exists());
		assertTrue(other.exists(), "zip without a file of the template stays");
		assertFalse(new File(in, "only.bin").exists());
	}

	@Test
	void imageAndPdfArePrintedAsZplGraphics() throws Exception {
		File in = TestSupport.dir("img");
		File out = new File(in, "p.prn");
		T2bTemplate t = TestSupport.fileTemplate("img", out, in);
		// Comma-separated list; both the png and the pdf must pass.
		t.lookFileExt = "png,pdf";
		BufferedImage img = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 40, 20);
		g.dispose();
		File png = new File(in, "pic.png");
		ImageIO.write(img, "png", png);
		event(png, t);
		String zpl = TestSupport.read(out);
		// A 40×20 white image must come out as one ZPL label: ^XA, a field origin, an ASCII
		// graphic field (^GFA) and ^XZ.
		assertTrue(zpl.startsWith("^XA^FO") && zpl.contains("^GFA,") && zpl.endsWith("^XZ"), zpl);
		assertTrue(new File(in, "pic.dat").exists());

		event(pdf(in, 1), t);
		zpl = TestSupport.read(out);
		// The PDF is rendered to a graphic, not sent raw, so no %PDF header appears in the output.
		assertTrue(zpl.startsWith("^XA^FO") && zpl.contains("^GFA,") && !zpl.contains("%PDF"), zpl.substring(0, 20));
		assertTrue(new File(in, "doc.dat").exists());
	}

	@Test
	void pdfIsCutByThePdfTemplateTheTemplateNames() throws Exception {
		File in = TestSupport.dir("cut");
		File out = new File(in, "p.prn");
		PdfTemplate pt = new PdfTemplate();
		pt.name = "two labels";
		pt.regions.add(new PdfTemplate.Region(10, 10, 100, 60));
		pt.regions.add(new PdfTemplate.Region(10, 100, 100, 60));
		PdfTemplate.dao.save(pt);
		// The template's name, "name : uid", ties it to the saved PdfTemplate; 2 PDF pages × 2
		// regions give the 4 pages expected, each 100 wide like its region, and nothing is
		// printed.
		T2bTemplate t = TestSupport.fileTemplate(pt.name + " : " + pt.uid, out, in);
		t.lookFileExt = "pdf";
		event(pdf(in, 2), t);
		File labels = new File(in, "labels/doc-labels.pdf");
		assertTrue(labels.exists());
		try (PDDocument doc = PDDocument.load(labels)) {
			assertEquals(4, doc.getNumberOfPages());
			assertEquals(100, doc.getPage(0).getMediaBox().getWidth(), 0.01);
		}
		assertFalse(out.exists(), "cut, not printed");
		assertTrue(new File(in, "doc.dat").exists());
	}
}
