/*
 * Stand-in for the maker's httpcli library (not served by any registry): httpcli.auth.JWTManager.
 * Written from the callers in src/main/java. Keeps one token, cached in a file. Lazy: nothing is read
 * and nobody logs in until a token is asked for; then OnAuth.auth() runs when the token is missing or
 * expired. Thread-safe.
 */
package httpcli.auth;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class JWTManager {

    private final File storage;
    private final JWT.OnAuth onAuth;
    private JWT jwt;
    private boolean loaded;

    public JWTManager(File storage, JWT.OnAuth onAuth) {
        this.storage = storage;
        this.onAuth = onAuth;
    }

    /** The current token, logging in first when there is none or it expired. */
    public synchronized JWT getToken() throws Exception {
        if (!loaded) {
            loaded = true;
            if (storage.isFile()) jwt = new JWT(new String(Files.readAllBytes(storage.toPath()), StandardCharsets.UTF_8));
        }
        if (jwt == null || jwt.isExpired()) {
            jwt = onAuth.auth();
            if (jwt == null) throw new IOException("No token received");
            save();
        }
        return jwt;
    }

    /** Called when {@code rejected} was refused by the server: logs in again unless another thread already did. */
    public synchronized JWT refresh(JWT rejected) throws Exception {
        if (jwt == rejected) {
            jwt = null;
            storage.delete();
        }
        return getToken();
    }

    private void save() throws IOException {
        if (jwt.token.isEmpty()) return;
        File dir = storage.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        Files.write(storage.toPath(), jwt.token.getBytes(StandardCharsets.UTF_8));
    }
}
