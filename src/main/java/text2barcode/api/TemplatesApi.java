/*
 * Downloads the template archive from the templates service into the user temp directory and
 * yields the saved File through an Async. Requests go through an HttpCli whose token interceptor
 * uses a JWTManager backed by a file under the user data directory. When a token is needed, the
 * JWTManager calls auth here, which logs in with a form post.
 */
package text2barcode.api;

import httpcli.FormBody;
import httpcli.HttpCli;
import httpcli.HttpRequest;
import httpcli.auth.AuthTokenInterceptor;
import httpcli.auth.JWT;
import httpcli.auth.JWTManager;
import httpcli.convert.FileResponseBodyConvert;

import java.io.File;

import juno.concurrent.Async;

import org.json.JSONObject;

import text2barcode.utils.Archivo;

public class TemplatesApi implements JWT.OnAuth {

    private static final TemplatesApi INSTANCE = new TemplatesApi();

    final HttpCli cli;

    private TemplatesApi() {
        File tokenStorage = Archivo.file(Archivo.userDataDir, "sessionStorage", "TemplatesApi.jwt");
        JWTManager jwtManager = new JWTManager(tokenStorage, this);
        this.cli = new HttpCli().setInterceptor(new AuthTokenInterceptor(jwtManager)).setDebug(false);
    }

    public static TemplatesApi get() {
        return INSTANCE;
    }

    public static String baseUrl(String path) {
        // The text2barcode.templatesUrl system property can replace the base; the path is appended
        // unchanged.
        String server = System.getProperty("text2barcode.templatesUrl", "https://templatesback.app-vendor.example/");
        return server + path;
    }

    @Override
    public JWT auth() throws Exception {
        // Formar petición de token
        final FormBody body = new FormBody()
                .add("email", "templates@app-vendor.example")
                .add("password", "YOUR_PASSWORD")
                ;
        final HttpRequest request = new HttpRequest("POST", baseUrl("users/login"), body);
        request.setDebug(false);

        final JSONObject json = request.execute(JSONObject.class);
        // optString does not throw when "token" is missing, so the login reply is not checked
        // here.
        final String token = json.optString("token");
        return new JWT(token);
    }

    public Async<File> downloadzip() {
        // The space in the path segment is already percent-encoded as %20.
        HttpRequest request = new HttpRequest("GET", baseUrl("templates/download/Text2%20Barcode"));
        // Only the target directory is set; the converter picks the file name.
        FileResponseBodyConvert convert = new FileResponseBodyConvert().setDir(Archivo.userTmpDir);
        return cli.async(request, convert);
    }
}
