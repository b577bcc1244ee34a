/*
 * Client for the portal service. It looks up the caller's location by IP and uses the country and
 * region ISO codes to fetch advertising banners and the store list for that country. Each public
 * no-argument method chains two requests inside an AsyncTask and awaits the location first. The
 * location reply is cached on disk for a day. Tokens are handled as in the other API clients: a
 * JWTManager keeps the token in a file and calls auth when needed, and an AuthTokenInterceptor
 * attaches it.
 */
package text2barcode.api;

import httpcli.FormBody;
import httpcli.HttpCli;
import httpcli.HttpRequest;
import httpcli.RequestBody;
import httpcli.auth.AuthTokenInterceptor;
import httpcli.auth.JWT;
import httpcli.auth.JWTManager;
import httpcli.storage.CacheInterceptor;

import java.io.File;
import java.util.Calendar;

import juno.concurrent.Async;
import juno.concurrent.AsyncTask;

import org.json.JSONObject;

import text2barcode.utils.Archivo;

public class PortalApi implements JWT.OnAuth {
	
	private static final PortalApi INSTANCE = new PortalApi();
	
	final HttpCli cli;
	
	private PortalApi() {
		File tokenStorage = Archivo.file(Archivo.userDataDir, "sessionStorage", "PortalApi.jwt");
		JWTManager jwtManager = new JWTManager(tokenStorage, this);
		this.cli = new HttpCli()
				.setInterceptor(new AuthTokenInterceptor(jwtManager))
				.setDebug(false);
	}
	
	public static PortalApi get() {
		return INSTANCE;
	}

	public static String baseUrl(String path) {
		String server = System.getProperty("text2barcode.portalUrl", "https://portal-back.app-vendor.example/");
		return server + path;
	}
	
	@Override
	public JWT auth() throws Exception {
		// Formar petición de token
		final FormBody body = new FormBody()
				.add("email", "no-reply@app-vendor.example")
				.add("password", "YOUR_PASSWORD")
				;
		final HttpRequest request = new HttpRequest("POST", baseUrl("auth/login"), body);
		request.setDebug(false);
		
		final JSONObject response = request.execute(JSONObject.class);
		// The token is read from the "token" field here, not "access_token"; a missing field does
		// not throw at this point.
		final String access_token = response.optString("token");
		
		return new JWT(access_token);
	}

	private Async<JSONObject> advertisedByLocation(String countryIso, String regionIso) {
		JSONObject data = new JSONObject();
		data.put("countryIso", countryIso);
		data.put("regionIso", regionIso);
		
		// The location filter goes out as a JSON body, not as form fields.
		RequestBody reqBody = RequestBody.create("application/json", data.toString());
		HttpRequest request = new HttpRequest("POST", baseUrl("marketings/banners"), reqBody);		
		return cli.async(request, JSONObject.class);
	}
	
	public Async<JSONObject> advertisedByLocation() {
		// Both requests run inside one task. getString throws JSONException if the location reply
		// lacks countryIso or regionIso, so the banner request is then never sent.
		return new AsyncTask(() -> {
			JSONObject ipLocation = ipLocation().await();
			String countryIso = ipLocation.getString("countryIso");
			String regionIso = ipLocation.getString("regionIso");
			return advertisedByLocation(countryIso, regionIso).await();
		});
	}

	private Async<JSONObject> stores(String countryIso) {
		// countryIso is appended to the path without URL encoding.
		HttpRequest request = new HttpRequest("GET", baseUrl("stores/get/" + countryIso));
		return cli.async(request, JSONObject.class);
	}
		
	public Async<JSONObject> stores() {
		return new AsyncTask(() -> {
			JSONObject ipLocation = ipLocation().await();
			return stores(ipLocation.getString("countryIso")).await();
		});
	}
	
	public Async<JSONObject> ipLocation() {
		HttpRequest request = new HttpRequest("GET", baseUrl("api/location"));
		request.setDebug(false);
		File dirStorage = Archivo.dir(Archivo.userDataDir, "cache", "HttpCli");
		Calendar nextExpireAt = Calendar.getInstance();
		// Expiry is computed afresh on every call as the current moment plus one calendar day.
		nextExpireAt.add(Calendar.DATE, 1); // Manejar cache por 1 día
		// The cache interceptor is attached to this Async only, so other requests made through cli
		// are not cached.
		return cli.async(request, JSONObject.class).setInterceptor(
				new CacheInterceptor(dirStorage, nextExpireAt));
	}
	
	
	public static void main(String[] args) throws Exception {
		PortalApi api = PortalApi.get();
		// Calls the private stores overload directly with a fixed country code, which skips the
		// location lookup; toString(1) indents the output by one space.
		JSONObject resut = api.stores("MX").await();
		System.out.println(resut.toString(1));
	}
}
