/*
 * Runs against a server process that is started before the test and destroyed after it. It checks
 * that a fresh install has no active key, no trial on offer and zero days left, with only a start
 * time recorded.
 */
package text2barcode.utils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import text2barcode.TestSupport;
import text2barcode.storage.Prueba;

class KeyGenTest {

	static Process server;

	@BeforeAll
	static void start() throws Exception {
		server = TestSupport.startServer(null);
	}

	@AfterAll
	static void stop() {
		server.destroy();
	}

	@Test
	void freshInstallIsFreeAndARefusedTrialKeepsItFree() throws Exception {
		KeyGen keyGen = KeyGen.get();
		Prueba prueba = Prueba.get();
		assertFalse(keyGen.isActiveKey());
		assertFalse(keyGen.canTry());
		assertEquals(0, Prueba.diasRestantes());
		assertEquals(0, prueba.fecha_fin, "no trial end on a fresh install");
		assertTrue(prueba.fecha_inicio > 0 && prueba.fecha_inicio <= System.currentTimeMillis());

		// probar must throw a "Trial refused" error; the asserts after it check that neither the
		// in-memory Prueba nor the saved one was switched on.
		Exception e = assertThrows(Exception.class, prueba::probar);
		assertTrue(e.getMessage().startsWith("Trial refused"), e.getMessage());
		assertFalse(prueba.active_demo);
		assertEquals(0, prueba.fecha_fin);
		assertFalse(Prueba.dao.first().active_demo);
		assertFalse(keyGen.canTry());
		assertEquals(0, Prueba.diasRestantes());
	}
}
