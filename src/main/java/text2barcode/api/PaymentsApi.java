/*
 * Client for the licence endpoints of the payments service. activate, deactivate and getDemo each
 * post a form and return an Async that yields the JSON reply. All three go through one HttpCli.
 * Its AuthTokenInterceptor takes tokens from a JWTManager, which keeps them in a file under the
 * user data directory and calls auth here when it needs a new one.
 */
package text2barcode.api;

import httpcli.FormBody;
import httpcli.Headers;
import httpcli.HttpCli;
import httpcli.HttpRequest;
import httpcli.auth.AuthTokenInterceptor;
import httpcli.auth.JWT;
import httpcli.auth.JWTManager;

import java.io.File;
import java.util.Date;

import juno.concurrent.Async;
import juno.util.Dates;

import org.json.JSONObject;

import text2barcode.config.Conf;
import text2barcode.storage.AppPref;
import text2barcode.utils.Archivo;

public class PaymentsApi implements JWT.OnAuth {

    /**
     * Created eagerly, so the token file and client are fixed when the class loads.
     */
    private static final PaymentsApi INSTANCE = new PaymentsApi();

    final HttpCli cli;

    private PaymentsApi() {
        File tokenStorage = Archivo.file(Archivo.userDataDir, "sessionStorage", "PaymentsApi.jwt");
        JWTManager jwtManager = new JWTManager(tokenStorage, this);
        this.cli = new HttpCli().setInterceptor(new AuthTokenInterceptor(jwtManager)).setDebug(false);
    }

    public static PaymentsApi get() {
        return INSTANCE;
    }

    /**
     * The text2barcode.paymentsUrl system property can replace the base URL. The path is appended
     * as is, so the base must end with a slash for "api/activar" to form a valid path.
     */
    public static String url(String path) {
        String server = System.getProperty("text2barcode.paymentsUrl", "https://payments.app-vendor.example/");
        return server + path;
    }

    @Override
    public JWT auth() throws Exception {
        // Formar petición de token
        final FormBody body = new FormBody().add("email", "no-reply@app-vendor.example").add("password", "YOUR_PASSWORD");
        // Runs on a bare HttpRequest rather than cli, so the login call does not pass through the
        // token interceptor that depends on it.
        final HttpRequest request = new HttpRequest("POST", url("api/auth/login"), body);
        request.setDebug(false);
        final JSONObject json = request.execute(JSONObject.class);
        // optString does not throw when access_token is missing, so a failed login still produces
        // a JWT here.
        final String access_token = json.optString("access_token");
        return new JWT(access_token);
    }

    public Async<JSONObject> activate(String licencia, String correo, boolean promociones) {
        // deviceId comes from preferences saved at startup. licencia and correo are trimmed, so a
        // null value for either throws before any request. promociones goes out as 1 or 0.
        FormBody body = new FormBody().add("mac", AppPref.get().deviceId)
                .add("version", Conf.APP_VERSION).add("licencia", licencia.trim())
                .add("software_id", Conf.APP_ID).add("correo", correo.trim())
                .add("promociones", promociones ? 1 : 0);
        HttpRequest request = new HttpRequest("POST", url("api/activar"), body);
        // Accept asks the server to answer in JSON, which the JSONObject conversion below expects.
        request.setHeaders(Headers.of("Accept", "application/json", "X-Requested-With", "XMLHttpRequest"));
        return cli.async(request, JSONObject.class);
    }

    public Async<JSONObject> deactivate(String licencia) {
        FormBody body = new FormBody().add("licencia", licencia.trim());
        HttpRequest request = new HttpRequest("POST", url("api/desactivar"), body);
        request.setHeaders(Headers.of("Accept", "application/json", "X-Requested-With", "XMLHttpRequest"));
        return cli.async(request, JSONObject.class);
    }

    /**
     * fechaVigencia is sent as a four-digit year, month and day joined by dashes, under the field
     * name fecha.
     */
    public Async<JSONObject> getDemo(Date fechaVigencia) {
        FormBody body = new FormBody()
                .add("mac_address", AppPref.get().deviceId)
                .add("software_id", Conf.APP_ID)
                .add("version", Conf.APP_VERSION)
                .add("fecha", Dates.format("yyyy-MM-dd", fechaVigencia));
        HttpRequest request = new HttpRequest("POST", url("api/validar-demo"), body);
        request.setHeaders(Headers.of("Accept", "application/json", "X-Requested-With", "XMLHttpRequest"));
        return cli.async(request, JSONObject.class);
    }
}
