/*
 * Stand-in for the maker's httpcli library (not served by any registry): httpcli.auth.AuthTokenInterceptor.
 * Written from the callers in src/main/java. Sends "Authorization: Bearer <token>"; when the server
 * answers 401, logs in again once and repeats the request.
 */
package httpcli.auth;

import httpcli.HttpRequest;
import httpcli.Interceptor;
import httpcli.ResponseBody;

public class AuthTokenInterceptor implements Interceptor {

    private final JWTManager manager;

    public AuthTokenInterceptor(JWTManager manager) {
        this.manager = manager;
    }

    @Override
    public ResponseBody intercept(HttpRequest request, Chain next) throws Exception {
        JWT jwt = manager.getToken();
        request.headers().set("Authorization", "Bearer " + jwt.token);
        ResponseBody res = next.proceed(request);
        if (res.code == 401) {
            res.close();
            jwt = manager.refresh(jwt);
            request.headers().set("Authorization", "Bearer " + jwt.token);
            res = next.proceed(request);
        }
        return res;
    }
}
