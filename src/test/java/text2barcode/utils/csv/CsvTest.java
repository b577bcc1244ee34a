/*
 * Prints CSV files through a template whose printer is an in-test TCP listener, either by the file
 * watcher's event handler or by Csv.printCsv directly, and compares the labels the listener
 * receives. The format helper gives each saved format a name made unique by nanoTime and records
 * it, so the class teardown deletes every format it made. The template helper sets printer type 1
 * with the listener's address, a csv extension and compact record processing, and each test then
 * chooses how formatUid picks the format.
 */
package text2barcode.utils.csv;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import text2barcode.TestSupport;
import text2barcode.TestSupport.TcpPrinter;
import text2barcode.model.T2bFormat;
import text2barcode.model.T2bTemplate;
import text2barcode.service.autoprint.WatchFiles;

class CsvTest {

	private static final List<T2bFormat> formats = new ArrayList<>();

	@BeforeAll
	static void quota() {
		TestSupport.roomyFreeQuota();
	}

	@AfterAll
	static void clean() throws Exception {
		for (T2bFormat f : formats) {
			T2bFormat.dao.delete(f.uuid);
		}
	}

	private static T2bFormat format(String name, String code) throws Exception {
		T2bFormat f = new T2bFormat();
		f.name = name + System.nanoTime();
		f.code = code;
		T2bFormat.dao.save(f);
		formats.add(f);
		return f;
	}

	private static T2bTemplate template(TcpPrinter p, File dir) {
		T2bTemplate t = new T2bTemplate();
		t.name = "csv";
		t.printerType = 1;
		t.printerUid = p.address();
		t.path = dir.getPath();
		t.lookFileExt = "csv";
		t.recordProcessingOpt = T2bTemplate.PROCCESING_RECORD_COMPACT_MODE;
		return t;
	}

	private static File csv(File dir, String text) throws Exception {
		File f = new File(dir, "rows.csv");
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	void watchedCsvPrintsOneLabelPerRowThroughTheFormat() throws Exception {
		File dir = TestSupport.dir("csv");
		try (TcpPrinter p = new TcpPrinter()) {
			T2bTemplate t = template(p, dir);
			t.formatUid = format("ship", "^XA^FD%name% %code%^FS^XZ").uuid;
			// The first row is the header, so %name% and %code% take cells by column name; the
			// extra cell on Ana's row is ignored, and the quoted comma stays inside Bob's name.
			new WatchFiles(new ArrayList<>()).fileEvent(csv(dir, "name,code\nAna,1,more cells than the header\n\"Bob, Jr\",2\n"), t);
			assertEquals(Arrays.asList("^XA^FDAna 1^FS^XZ", "^XA^FDBob, Jr 2^FS^XZ"), p.await(2));
		}
		// After processing, a rows.dat file exists beside the csv.
		assertTrue(new File(dir, "rows.dat").exists());
	}

	@Test
	void formatChosenByColumnCellCommandOrNoHeader() throws Exception {
		File dir = TestSupport.dir("csv");
		T2bFormat a = format("a", "^XA^FDa%v%^FS^XZ");
		T2bFormat b = format("b", "^XA^FDb%v%^FS^XZ");
		try (TcpPrinter p = new TcpPrinter()) {
			T2bTemplate t = template(p, dir);
			// A formatUid of %fmt% picks each row's format by the name in its fmt column; the none
			// row matches no format and prints nothing.
			t.formatUid = "%fmt%";
			Csv.printCsv(t, csv(dir, "fmt,v\n" + a.name + ",1\n" + b.name + ",2\nnone,3\n"));
			assertEquals(Arrays.asList("^XA^FDa1^FS^XZ", "^XA^FDb2^FS^XZ"), p.await(2));
			assertEquals(2, p.received.size(), "a row naming no format prints nothing");

			p.received.clear();
			t.formatUid = null;
			// With no formatUid, a row's own cell can name a format with xFormat: row 1, before
			// any xFormat, prints nothing, while row 3 still uses format b.
			Csv.printCsv(t, csv(dir, "v,cmd\n1,\n2,xFormat:\"" + b.name + "\"\n3,\n"));
			assertEquals(Arrays.asList("^XA^FDb2^FS^XZ", "^XA^FDb3^FS^XZ"), p.await(2));

			p.received.clear();
			t.formatUid = format("n", "^XA^FD%0%-%1%^FS^XZ").uuid;
			// Without a header row, cells are referenced by index as %0% and %1%, and the first
			// row prints as data.
			t.firstRecordAsHeader = false;
			Csv.printCsv(t, csv(dir, "x,y\nz,w,more cells than the first row\n"));
			assertEquals(Arrays.asList("^XA^FDx-y^FS^XZ", "^XA^FDz-w^FS^XZ"), p.await(2));
		}
	}
}
