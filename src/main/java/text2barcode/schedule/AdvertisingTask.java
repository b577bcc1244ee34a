/*
 * Timer job that, when no active key is present, refreshes the local advertising cache and then
 * fetches the free-version limits. The portal reply is written to current-ads.json and compared
 * with cache-ads.json. When the two differ, or no cache exists yet, the stored Advertising records
 * and banner images are replaced and the reply is copied over the cache. Each step has its own try
 * block, so a portal failure does not stop the limits update.
 */
package text2barcode.schedule;

import httpcli.HttpRequest;
import httpcli.convert.FileResponseBodyConvert;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import juno.io.Files;

import org.json.JSONArray;
import org.json.JSONObject;

import text2barcode.api.PortalApi;
import text2barcode.config.Conf;
import text2barcode.model.Advertising;
import text2barcode.utils.Archivo;
import text2barcode.utils.KeyGen;
import text2barcode.utils.Log;

public class AdvertisingTask extends TimerTask {

	/**
	 * Every path derives from Conf.PATH_ADVERTISING: a banners subfolder plus two JSON files, one
	 * for the latest reply and one for the last applied reply.
	 */
	private static final String ADS_DIR = Archivo.fPath(Conf.PATH_ADVERTISING);
	private static final String BANNER_DIR = Archivo.fPath(ADS_DIR, "banners");
	private static final String CURRENT_ADS = Archivo.fPath(ADS_DIR, "current-ads.json");
	private static final String CACHE_ADS = Archivo.fPath(ADS_DIR, "cache-ads.json");
	
	@Override
	public void run() {

		// dector l icencia, si es la licencia free 
		// entonces consultar publicidad
		if (KeyGen.get().isActiveKey()) {
			return;
		}
		
		try {
			validAdvertisingCache();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// Actualizar limites freemium 
		try {
			// Missing keys fall back to 5 prints, 3 templates and 10 seconds. If the request
			// fails, no setter runs, so the earlier Conf values stay in place.
			HttpRequest request = new HttpRequest("GET", System.getProperty("text2barcode.freeUrl", "https://vendor.example/free.json"));
			JSONObject json = request.execute(JSONObject.class);
			Conf.setPrintLimitForFreeVersion(json.optInt("printLimit", 5));
			Conf.setTemplatesLimitForFreeVersion(json.optInt("templatesLimit", 3));
			Conf.setSecsWaitingHideAds( json.optInt("secsWaitingHideAds", 10) );
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private  void validAdvertisingCache() throws Exception {
		Log.d("AdvertisingService.validAdvertisingCache");
		
		// cache-ads.json
		File cacheFile = Archivo.file(CACHE_ADS);
		
		// actualizar ads
		JSONObject currentAds = advertisedByLocation();

		// Guardar ads actual
		// current-ads.json
		File currentAdsFile = Archivo.file(CURRENT_ADS);
		// The file written here is the one compared with the cache just below.
		Archivo.write(currentAdsFile, currentAds.toString(1));
		
		// Actualizar la cache
		if (!cacheFile.exists()) {
			updateAdvertisingCache(currentAds, currentAdsFile);
		} else if (Archivo.compareByByte(currentAdsFile, cacheFile) != -1l) {
			updateAdvertisingCache(currentAds, currentAdsFile);
		}
	}

	public JSONObject advertisedByLocation() throws Exception {
		Log.d("AdvertisingService.advertisedByLocation");

		PortalApi portalApi = PortalApi.get();
		JSONObject result = portalApi.advertisedByLocation().await();

		// A reply with status "error" becomes an exception carrying its message, so
		// validAdvertisingCache stops before writing any file.
		if ("error".equals(result.optString("status"))) {
			throw new Exception(result.optString("message"));
		}

		return result;
	}

	/**
	 * Old records are read before deleteAll so wasShown carries over for banner names that
	 * reappear. Each message entry without Markpayment and Freemium is skipped. Links and banners
	 * are paired by index, so links needs at least as many items as banners or getString throws. A
	 * banner whose download returns null is still saved, with no bannerPath. The cache copy
	 * happens last, so the cache only matches a reply whose records were saved.
	 */
	private void updateAdvertisingCache(JSONObject currentAds, File currentAdsFile) throws Exception {
		Log.d("AdvertisingService.updateAdvertisingCache");

		// Datos anteriores de la publicidad
		List<Advertising> oldRecords = Advertising.dao.all();
		
		// borrar registros de tabla
		// borrar imagenes del directorio
		Advertising.dao.deleteAll();
		// Removes the old images so banners the portal no longer lists do not linger.
		clearBanners();

		List<Advertising> newRecords = new ArrayList<Advertising>();

		JSONArray message = currentAds.optJSONArray("message");
		String baseUrl = currentAds.optString("url");

		for (int a = 0; a < message.length(); a++) {

			JSONObject ads = message.optJSONObject(a);
			if (ads == null)
				continue;
			JSONObject markpayment = ads.optJSONObject("Markpayment");
			if (markpayment == null)
				continue;
			JSONObject freemium = markpayment.optJSONObject("Freemium");
			if (freemium == null)
				continue;

			JSONArray links = freemium.getJSONArray("link");
			JSONArray banners = freemium.getJSONArray("banners");

			for (int b = 0; b < banners.length(); b++) {
				Advertising advertising = new Advertising();
				advertising.pageUrl = links.getString(b);
				advertising.email = freemium.optString("email");
				advertising.phone = freemium.optString("phone");
				advertising.whatsapp = freemium.optString("whatsapp");
				advertising.bannerName = banners.optString(b);
				advertising.wasShown = Advertising.wasShown(advertising.bannerName, oldRecords);
				
				File banner = dowloadBanner(baseUrl, advertising.bannerName); 
				if(banner != null) {
					advertising.bannerPath = banner.toString();
				}

				newRecords.add(advertising);
			}
		}

		Advertising.dao.save(newRecords);
		
		File cacheFile = Archivo.file(CACHE_ADS);
		Files.copy(currentAdsFile, cacheFile);
	}
	
	/**
	 * Deletes the files listed in the banner folder.
	 */
	static void clearBanners() {
		File dir = Archivo.dir(BANNER_DIR);
		Archivo.borrar(dir.listFiles());
	}

	/**
	 * Resolves name against the canonical banner folder and returns null if the result is the
	 * folder itself or lies outside it. For example, "../x.png" lands in the advertising folder
	 * and is refused. Otherwise the file is fetched from baseUrl plus name and stored under that
	 * name.
	 */
	static File dowloadBanner(String baseUrl, String name) throws Exception {
		Log.d("AdvertisingService.dowloadBanner url:%s name:%s", baseUrl,name);
		
		File bannerDir = new File(BANNER_DIR).getCanonicalFile();
		File target = new File(bannerDir, name).getCanonicalFile();
		if (target.equals(bannerDir) || !target.toPath().startsWith(bannerDir.toPath())) {
			return null;
		}
		
		HttpRequest request = new HttpRequest("GET", baseUrl+name);
		
		FileResponseBodyConvert convert = new FileResponseBodyConvert()
			.setDir(BANNER_DIR)
			.setName(name);
		
		return request.execute(convert);
	}
	
	/**
	 * Prints the raw portal reply so the endpoint can be checked by hand.
	 */
	public static void main(String[] args) throws Exception {

		PortalApi portalApi = PortalApi.get();
		JSONObject result = portalApi.advertisedByLocation().await();
		System.out.println(result.toString(1));
	}

}
