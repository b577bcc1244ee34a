/*
 * Keeps a local copy of location-targeted advertising. Every five minutes a background loop finds
 * the machine's country and region, which are cached for a day in "IPLocation" preferences. It
 * then fetches matching ads from the portal API and writes them to current-ads.json. If no cache
 * file exists, or compareByByte of the two files returns anything but -1, the stored
 * T2bAdvertising records and banner files are rebuilt and cache-ads.json is replaced.
 */
package text2barcode.service.portal;

import httpcli.HttpRequest;
import httpcli.adapter.RespBodyFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import juno.io.Files;
import juno.util.Dates;

import org.json.JSONArray;
import org.json.JSONObject;

import text2barcode.api.GeoIpApi;
import text2barcode.api.PortalApi;
import text2barcode.config.Conf;
import text2barcode.model.T2bAdvertising;
import text2barcode.utils.Archivo;
import text2barcode.utils.Log;
import text2barcode.utils.json.Pref;
import text2barcode.utils.thread.ThreadCore;

public class AdvertisingService extends ThreadCore 
{
	private static final AdvertisingService INSTANCE = new AdvertisingService();
	
	private static final String ADS_DIR = Archivo.fPath(Conf.PATH_ADVERTISING);
	private static final String BANNER_DIR = Archivo.fPath(ADS_DIR, "banners");
	private static final String CURRENT_ADS = Archivo.fPath(ADS_DIR, "current-ads.json");
	private static final String CACHE_ADS = Archivo.fPath(ADS_DIR, "cache-ads.json");
	
	private AdvertisingService() {
		
	}

	public static AdvertisingService getInstance() {
		return INSTANCE;
	}

	@Override
	public String getName() {
		return "AdvertisingService";
	}

	@Override
	public void run() {
		// Waiting on this releases the monitor during the five-minute pause, and a notify on the
		// instance wakes the loop early.
		synchronized (this) {
			while(isRun) {
				try {
					// A failed refresh is only printed, so the loop goes on and tries again on the
					// next cycle.
					validAdvertisingCache();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				try {
					wait(5 * 60_000);
				} catch (InterruptedException e) {}
			}
		}
	}
	
	
	private void validAdvertisingCache() throws Exception {
		Log.d("AdvertisingService.validAdvertisingCache");
		File cacheFile = Archivo.file(CACHE_ADS);
		JSONObject currentAds = advertisedByLocation();
		File currentAdsFile = Archivo.file(CURRENT_ADS);
		// The fresh fetch is always written before the comparison, so current-ads.json holds the
		// latest ads even when the cache is kept.
		Archivo.write(currentAdsFile, currentAds.toString(1));
		if(!cacheFile.exists()) {
			updateAdvertisingCache(currentAds, currentAdsFile);
			return;
		}
		if(Archivo.compareByByte(currentAdsFile, cacheFile) != -1) {
			updateAdvertisingCache(currentAds, currentAdsFile);
		}
	}
	
	public JSONObject ipLocation() throws Exception {
		Pref pref = new Pref("IPLocation");
		long now = System.currentTimeMillis();
		// The default of -1 makes the first call fetch, since any current time is greater.
		long expireAt = pref.getLong("expireAt", -1);
		if(now > expireAt) {
			GeoIpApi geoIpApi = GeoIpApi.getInstance();
			JSONObject ipLocation = geoIpApi.ipLocation().await();
			// Expiry is the date without its time plus one day, so a location fetched at any hour
			// is reused until that next-day boundary.
			Calendar newExpireAt = Dates.calendarWithoutTime();
			newExpireAt.add(Calendar.DATE, 1);
			pref.put("expireAt", newExpireAt.getTimeInMillis());
			pref.put("caching", ipLocation);
			pref.commit();
			return ipLocation;
		}
		return pref.getJSONObject("caching");
	}
	
	public JSONObject advertisedByLocation() throws Exception {
		Log.d("AdvertisingService.advertisedByLocation");
		JSONObject ipLocation = ipLocation();
		String countryIso = ipLocation.optString("countryIso");
		String regionIso = ipLocation.optString("regionIso");
		PortalApi portalApi = PortalApi.get();
		JSONObject result = portalApi.advertisedByLocation(countryIso, regionIso).await();
		// The portal reports errors in the body, and a status of "error" becomes an exception
		// carrying its message.
		if("error".equals(result.optString("status")))
			throw new Exception(result.optString("message"));
		return result;
	}
	
	
	private void updateAdvertisingCache(JSONObject currentAds, File currentAdsFile) throws Exception {
		Log.d("AdvertisingService.updateAdvertisingCache");
		// Old records are read before deletion so that each new record can carry over wasShown for
		// a banner name already seen.
		List<T2bAdvertising> oldRecords = T2bAdvertising.dao.all();
		T2bAdvertising.dao.deleteAll();
		clearBanners();
		List<T2bAdvertising> newRecords = new ArrayList<>();
		JSONArray message = currentAds.optJSONArray("message");
		String baseUrl = currentAds.optString("url");
		for(int i = 0; i < message.length(); i++) {
			JSONObject ads = message.optJSONObject(i);
			if(ads == null)
				continue;
			JSONObject markpayment = ads.optJSONObject("Markpayment");
			if(markpayment == null)
				continue;
			JSONObject freemium = markpayment.optJSONObject("Freemium");
			if(freemium == null)
				continue;
			// Links and banners are paired by index. A missing array, or fewer links than banners,
			// throws and aborts the rebuild.
			JSONArray links = freemium.getJSONArray("link");
			JSONArray banners = freemium.getJSONArray("banners");
			for(int j = 0; j < banners.length(); j++) {
				T2bAdvertising advertising = new T2bAdvertising();
				advertising.pageUrl = links.getString(j);
				advertising.email = freemium.optString("email");
				advertising.phone = freemium.optString("phone");
				advertising.whatsapp = freemium.optString("whatsapp");
				advertising.bannerName = banners.optString(j);
				advertising.wasShown = T2bAdvertising.wasShown(advertising.bannerName, oldRecords);
				File banner = dowloadBanner(baseUrl, advertising.bannerName);
				// A banner that was rejected leaves bannerPath unset, but the record is still
				// kept.
				if(banner != null)
					advertising.bannerPath = banner.toString();
				newRecords.add(advertising);
			}
		}
		T2bAdvertising.dao.save(newRecords);
		File cacheFile = Archivo.file(CACHE_ADS);
		// The cache is copied last, so a failure earlier leaves the old cache file in place.
		Files.copy(currentAdsFile, cacheFile);
	}
	
	static void clearBanners() {
		File dir = Archivo.dir(BANNER_DIR);
		Archivo.borrar(dir.listFiles());
	}
	
	static File dowloadBanner(String baseUrl, String name) throws Exception {
		Log.d("AdvertisingService.dowloadBanner url:%s name:%s", baseUrl, name);
		File bannerDir = new File(BANNER_DIR).getCanonicalFile();
		File target = new File(bannerDir, name).getCanonicalFile();
		// Names that resolve to the banner folder itself or to a path outside it, such as
		// "../x.png", return null without downloading.
		if(target.equals(bannerDir) || !target.toPath().startsWith(bannerDir.toPath()))
			return null;
		HttpRequest request = new HttpRequest("GET", baseUrl + name);
		RespBodyFile adpt = new RespBodyFile().setDir(BANNER_DIR).setName(name);
		return request.execute(adpt);
	}
	
	
	/**
	 * Manual check that prints the portal's ads for country "MX" and region "JAL".
	 */
	public static void main(String[] args) throws Exception {
		PortalApi portalApi = PortalApi.get();
		JSONObject result = portalApi.advertisedByLocation("MX", "JAL").await();
		System.out.println(result.toString(1));
	}
}
