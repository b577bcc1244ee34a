/*
 * Stand-in for the maker's httpcli library (not served by any registry): httpcli.auth.JWT.
 * Written from the callers in src/main/java. An encoded JSON Web Token; its expiry is read from the
 * "exp" claim of the base64url payload. An empty token is never valid; an unparsable one counts as
 * valid until the server answers 401.
 */
package httpcli.auth;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

public class JWT {

    /** Logs in and returns a new token. */
    public interface OnAuth {

        JWT auth() throws Exception;
    }

    public final String token;
    /** Expiry in epoch millis, 0 when unknown. */
    public final long expiresAt;

    public JWT(String token) {
        this.token = token == null ? "" : token.trim();
        this.expiresAt = readExp(this.token);
    }

    private static long readExp(String token) {
        try {
            String[] parts = token.split("\\.");
            if (parts.length < 2) return 0;
            String payload = parts[1].replace('+', '-').replace('/', '_').replace("=", "");
            JSONObject json = new JSONObject(new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8));
            return json.optLong("exp", 0) * 1000L;
        } catch (Exception e) {
            return 0;
        }
    }

    /** True when empty, or when "exp" is known and less than a minute away. */
    public boolean isExpired() {
        return token.isEmpty() || (expiresAt > 0 && System.currentTimeMillis() > expiresAt - 60000);
    }

    @Override
    public String toString() {
        return token;
    }
}
