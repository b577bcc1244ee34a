/*
 * Checks the free version's print count. With the limit set five above the current count, a job of
 * two ZPL labels, the first asking for three copies with ^PQ3, arrives as four separate sends and
 * raises the saved count by four; plain non-ZPL text then counts as one more. It ends by checking
 * that a temporary socket queues into a folder under the queue path and that the folder is gone
 * after close.
 */
package text2barcode.utils.printer.socket;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import text2barcode.TestSupport;
import text2barcode.TestSupport.TcpPrinter;
import text2barcode.config.Conf;
import text2barcode.model.T2bTemplate;
import text2barcode.storage.Prueba;
import text2barcode.utils.KeyGen;
import text2barcode.utils.printer.PrintRequest;
import text2barcode.utils.printer.PrintUtils;

class FreeSocketTest {

	@Test
	void freeVersionCountsEachLabelAndCopyAgainstTheQuota() throws Exception {
		assertFalse(KeyGen.get().canTry(), "a fresh install is FREE");
		int before = Prueba.get().count;
		Conf.setPrintLimitForFreeVersion(before + 5);
		try (TcpPrinter p = new TcpPrinter()) {
			T2bTemplate t = new T2bTemplate();
			t.printerType = 1;
			t.printerUid = p.address();
			new PrintRequest(t).printRaw("^XA^FDa^PQ3^FS^XZ\n^XA^FDb^FS^XZ\n");
			// The ^PQ3 is stripped and the label is sent three times, and the newline between the
			// labels stays at the front of the second one.
			assertEquals(Arrays.asList("^XA^FDa^FS^XZ", "^XA^FDa^FS^XZ", "^XA^FDa^FS^XZ", "\n^XA^FDb^FS^XZ"), p.await(4));
			assertEquals(before + 4, Prueba.get().count);
			assertEquals(before + 4, Prueba.dao.first().count, "count saved");

			new PrintRequest(t).printRaw("plain text, no ZPL: Env\u00edo");
			// await(5) returns all five messages received so far; index 4 is the plain text, with
			// the í unchanged.
			assertEquals("plain text, no ZPL: Env\u00edo", p.await(5).get(4), "each byte printed as it was");
			assertEquals(before + 5, Prueba.dao.first().count);
		}
		FreeSocket socket = (FreeSocket) PrintUtils.newTmpSocket(Collections.emptyList());
		File queue = socket.getDir();
		assertTrue(queue.getPath().startsWith(Conf.PATH_QUEUE));
		socket.open();
		socket.writeString("x");
		socket.close();
		assertFalse(queue.exists(), "queue folder removed after printing");
	}
}
