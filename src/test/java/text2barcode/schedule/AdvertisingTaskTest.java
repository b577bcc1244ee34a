/*
 * Runs AdvertisingTask against a local server process that serves a copy of the stock data with a
 * free.json of known limits. It checks the free-version limits in Conf, the banners cached on disk
 * with their records, and the order in which banners are shown. The copy lets the test rewrite
 * banners.json mid-test without touching stubs/server/data.
 */
package text2barcode.schedule;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import text2barcode.TestSupport;
import text2barcode.config.Conf;
import text2barcode.model.Advertising;

class AdvertisingTaskTest {

	static Process server;
	static File data;

	@BeforeAll
	static void start() throws Exception {
		data = TestSupport.dir("server-data");
		FileUtils.copyDirectory(new File("stubs/server/data"), data);
		// Three distinct values, so each Conf getter is pinned to its own JSON field.
		Files.writeString(data.toPath().resolve("free.json"), "{\"printLimit\": 7, \"templatesLimit\": 4, \"secsWaitingHideAds\": 2}");
		server = TestSupport.startServer(data.getPath());
		// Cleared so the count of 2 comes only from this run.
		Advertising.dao.deleteAll();
	}

	@AfterAll
	static void stop() {
		server.destroy();
	}

	@Test
	void runSetsFreeLimitsCachesBannersAndRotatesThem() throws Exception {
		new AdvertisingTask().run();
		assertEquals(7, Conf.getPrintLimitForFreeVersion());
		assertEquals(4, Conf.getTemplatesLimitForFreeVersion());
		assertEquals(2, Conf.getSecsWaitingHideAds());

		List<Advertising> ads = Advertising.dao.all();
		assertEquals(2, ads.size());
		for (int i = 0; i < 2; i++) {
			Advertising ad = ads.get(i);
			assertEquals("banner-" + (i + 1) + ".png", ad.bannerName);
			assertEquals("ads@app-vendor.example", ad.email);
			// Each cached banner must lie under Conf.PATH_ADVERTISING and match the server's file
			// byte for byte.
			Path cached = new File(ad.bannerPath).toPath();
			assertTrue(cached.startsWith(new File(Conf.PATH_ADVERTISING).toPath()), ad.bannerPath);
			assertArrayEquals(Files.readAllBytes(data.toPath().resolve("banners/" + ad.bannerName)), Files.readAllBytes(cached));
		}

		// nextAdvertising returns the first banner not yet shown; once both are shown a new round
		// starts, so the third call gives banner-1 again and leaves banner-2 unshown.
		assertEquals("banner-1.png", Advertising.nextAdvertising().bannerName);
		assertEquals("banner-2.png", Advertising.nextAdvertising().bannerName);
		assertEquals("banner-1.png", Advertising.nextAdvertising().bannerName, "new round");

		// changed ads: records rebuilt, a banner already shown stays shown
		Path banners = data.toPath().resolve("banners.json");
		// Only the email changes; after the rebuild banner-1 keeps its shown flag from round two,
		// so banner-2 comes next.
		Files.writeString(banners, Files.readString(banners).replace("ads@app-vendor.example", "new@app-vendor.example"));
		new AdvertisingTask().run();
		ads = Advertising.dao.all();
		assertEquals("new@app-vendor.example", ads.get(0).email);
		assertTrue(ads.get(0).wasShown);
		assertFalse(ads.get(1).wasShown);
		assertEquals("banner-2.png", Advertising.nextAdvertising().bannerName);
	}
}
