package text2barcode.utils.printer;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import text2barcode.TestSupport;
import text2barcode.TestSupport.TcpPrinter;
import text2barcode.model.T2bFormat;
import text2barcode.model.T2bReplacement;
import text2barcode.model.T2bTemplate;
import text2barcode.utils.graphics.SingleImage;

import tprinter.connection.OutputStreamSocket;
import tprinter.connection.PrinterSocket;
import tprinter.escpos.ESCPos;
import tprinter.zpl.ZplResize;

class PrintRequestTest {

	@BeforeAll
	static void quota() {
		TestSupport.roomyFreeQuota();
	}

	private static T2bTemplate tcpTemplate(TcpPrinter p) {
		T2bTemplate t = new T2bTemplate();
		t.name = "tcp";
		t.printerType = 1;
		t.printerUid = p.address();
		return t;
	}

	@Test
	void storedTemplatePrintsRawToFileWithPrefixSuffixAndReplacements() throws Exception {
		File out = new File(TestSupport.dir("raw"), "printer.prn");
		T2bTemplate t = TestSupport.fileTemplate("raw", out, null);
		t.prefix = "^XA";
		t.suffix = "^XZ";
		t.replacements.add(new T2bReplacement("{name}", "Ana"));
		T2bTemplate.dao.save(t);
		T2bTemplate stored = T2bTemplate.dao.find(t.uuid);
		T2bTemplate.dao.delete(t.uuid);
		assertNotSame(t, stored);
		assertEquals(out.getAbsolutePath(), stored.printerPath);

		PrintRequest pr = new PrintRequest(stored);
		pr.replacements.add(new T2bReplacement("%id%", "7"));
		pr.printRaw("^FO10,10^FD{name} %id%^FS");
		assertEquals("^XA^FO10,10^FDAna 7^FS^XZ", TestSupport.read(out));
	}

	@Test
	void zplModeSendsLabelSetupAndDropsSizeCommands() throws Exception {
		try (TcpPrinter p = new TcpPrinter()) {
			T2bTemplate t = tcpTemplate(p);
			t.printerMode = 1;
			t.w = 50;
			t.h = 25;
			new PrintRequest(t).printRaw("^XA^PW800^LL400^FDx^FS^XZ");
			String all = String.join("", p.await(2));
			assertTrue(all.startsWith("^XA\n^PW399\n^LL199\n^MNY,23\n^PON\n^XZ"), all);
			assertTrue(all.contains("^XA^FDx^FS^XZ"), all);
			assertFalse(all.contains("^PW800") || all.contains("^LL400"), all);
		}
		T2bTemplate t = new T2bTemplate();
		t.isGap = false;
		assertEquals("^XA\n^PW10\n^MNN\n^POI\n^XZ\n\n", new PrintRequest(t).labelSetup(10, 0, true));
	}

	@Test
	void xDividerPrintsEachPartOnce() throws Exception {
		try (TcpPrinter p = new TcpPrinter()) {
			new PrintRequest(tcpTemplate(p)).printRaw("^XAone^XZxDivider^XAtwo^XZ");
			assertEquals(Arrays.asList("^XAone^XZ", "^XAtwo^XZ"), p.await(2));
		}
	}

	@Test
	void commandsInTextChoosePrinterAndResize() throws Exception {
		try (TcpPrinter p = new TcpPrinter()) {
			T2bTemplate t = new T2bTemplate(); // no printer of its own
			new PrintRequest(t).printRaw("xIp:\"" + p.address() + "\"\nxResize:203,406\n^XA^FO10,20^FDa^FS^XZ");
			assertEquals(Arrays.asList("^XA^FO20,40^FDa^FS^XZ"), p.await(1));
		}
		List<PrinterSocket> printers = new ArrayList<>();
		ZplResize resize = new ZplResize();
		assertEquals("^XA^XZ", T2bReplacement.extract("xFile:\"/tmp/a.prn\"\n^XA^XZ", printers, resize));
		assertEquals(1, printers.size());

		Exception e = assertThrows(Exception.class,
				() -> T2bReplacement.extractFormats("xFormat:\"no-such-format\"\n^XA^XZ", new ArrayList<T2bFormat>()));
		assertTrue(e.getMessage().contains("no-such-format"), e.getMessage());
	}

	@Test
	void escPosCommandsKeepTheirBytesAndQuotedCommas() throws Exception {
		String qr = "a".repeat(200); // QR data length byte 0xCB
		ByteArrayOutputStream esc = new ByteArrayOutputStream();
		new ESCPos(new OutputStreamSocket(esc)).init().printQR(qr, 50, 4, 49);
		PrintRequest pr = new PrintRequest(new T2bTemplate());
		assertEquals(new String(esc.toByteArray(), StandardCharsets.ISO_8859_1), pr.replaceAll("xQR:\"" + qr + "\""));
		assertTrue(pr.replaceAll("xTxt:,,,,,L,,,\"a, b\"").endsWith("\u001B-\u0000a, b"));
	}

	@Test
	void customTypeImagePrintsAsZplGraphic() throws Exception {
		ColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), true, false, Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
		BufferedImage img = new BufferedImage(cm, cm.createCompatibleWritableRaster(40, 20), false, null); // as read from a gray PNG with alpha
		assertEquals(BufferedImage.TYPE_CUSTOM, img.getType());
		try (TcpPrinter p = new TcpPrinter()) {
			new PrintRequest(tcpTemplate(p)).printImages(new SingleImage(img));
			assertTrue(String.join("", p.await(1)).contains("^GFA,"));
		}
	}
}
