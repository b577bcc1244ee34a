/*
 * Collects print data into a queue file named by a random UUID and, when closed, sends its content
 * to each configured printer. ZPL content containing ^XZ is split into labels, and each label is
 * repeated by its ^PQ quantity. Every piece is written to its own file before it is printed.
 * Without a passing KeyGen check, each print counts against the free-version limit, which a dialog
 * can reset. The queue file's directory is handed to Archivo.borrar afterwards, whether or not
 * printing failed.
 */
package text2barcode.utils.printer.socket;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import juno.io.Files;
import juno.util.Convert;
import juno.util.Strings;

import text2barcode.config.Conf;
import text2barcode.storage.Prueba;
import text2barcode.utils.Archivo;
import text2barcode.utils.KeyGen;
import text2barcode.utils.Log;
import text2barcode.utils.printer.PrintUtils;
import text2barcode.view.AdvertisingDialog;
import text2barcode.view.MainFrame;

import tprinter.connection.FileSocket;
import tprinter.connection.PrinterSocket;

public class FreeSocket extends FileSocket {
	public final Pattern PQ_PATTERN = Pattern.compile("\\^PQ(\\d+)(?:,(\\d+))?(?:,(\\d+))?(?:,([Y|N]))?");
	public final List<PrinterSocket> printers;

	public FreeSocket(List<PrinterSocket> printers) {
		super(Archivo.file(Conf.PATH_QUEUE, UUID.randomUUID().toString().toUpperCase(), ".prn"));
		this.printers = printers;
	}

	public File getDir() {
		return getFile().getParentFile();
	}

	@Override
	public void close() {
		// The stream must be closed first so that everything written is in the file before
		// postClose reads it.
		super.close(); //close stream
		postClose();
	}

	private void postClose() {
		try {
			for(PrinterSocket printer : printers) {
				// The file is read inside the loop, so each printer gets the same full content.
				String content = Files.readString(getFile(), "ISO-8859-1"); // one char per byte, as written
				if(content.contains("^XZ")) {
					//for para ZPL
					List<String> segments = getZplSegments(content);
					Log.d("FreeSocket.segments count:%s", segments.size());
					for(String segment: segments) {
						writeAndPrint(segment, printer);
					}
				} else {
					writeAndPrint(content, printer);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a refused free-version print, is rethrown unchecked from
			// close.
			throw new RuntimeException(e.getMessage(), e);
		} finally {
			Archivo.borrar(getDir());
		}
	}

	private void writeAndPrint(String content, PrinterSocket printer) throws Exception {
		File dir = getDir();
		File f = Archivo.file(dir, System.nanoTime() + ".prn");
		f.deleteOnExit();
		Files.write(f, content, false, "ISO-8859-1");
		KeyGen keyGen = KeyGen.get();
		// When canTry is false, the print goes through the free-version counter.
		if(keyGen.canTry()) {
			PrintUtils.printFile(f, printer);
		} else {
			printFree(f, printer);
		}
	}

	private void printFree(File prn, PrinterSocket printer) throws Exception {
		Log.d("FreeSocket.printFree %s", prn);
		Prueba p = Prueba.get();
		if(p.count < Conf.getPrintLimitForFreeVersion()) {
			p.count++;
			Prueba.dao.save(p);
			PrintUtils.printFile(prn, printer);
		} else {
			if(showDialog()) {
				// Accepting the dialog restarts the count at 1, which counts this print.
				p.count = 1;
				Prueba.dao.save(p);
				PrintUtils.printFile(prn, printer);
			} else {
				throw new Exception("Limited free version");
			}
		}
	}

	private boolean showDialog() {
		Log.d("FreeSocket.showDialog");
		MainFrame mainFrame = MainFrame.getInstance();
		AdvertisingDialog dialog = new AdvertisingDialog(mainFrame, true);
		return dialog.showDialog(null);
	}

	private List<String> getZplSegments(String content) {
		ArrayList<String> r = new ArrayList<>();
		// Example: "^XA^FDa^PQ2^XZ^XA^FDb^XZ" yields the first label twice without its ^PQ2 and
		// the second label once; blank pieces such as trailing newlines are skipped.
		List<String> zlpSegments = Strings.splitNonRegex(content, "^XZ", true);
		for(String zplSegment: zlpSegments) {
			if(Strings.isBlank(zplSegment)) {
				continue;
			}

			int copys = 1; //default

			//ZPL Copy's command
			Matcher matcher = PQ_PATTERN.matcher(zplSegment);
			if(matcher.find()) {
				String cmd = matcher.group();
				// The pattern guarantees digits right after ^PQ, so args[0] is the quantity and
				// any later values are ignored; replaceAll then strips every ^PQ in the segment,
				// though only the first one sets the count.
				String[] args = cmd.replace("^PQ", "").split(",");
				copys = Convert.toInt(args[0], 1);
				zplSegment = matcher.replaceAll("");
			}

			for(int j = 0; j < copys; j++) {
				r.add(zplSegment);
			}
		}
		return r;
	}
}
