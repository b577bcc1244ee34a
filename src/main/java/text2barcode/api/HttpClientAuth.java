/*
 * Sends HTTP requests with an Authorization header taken from a callback, caching the value after
 * the first successful fetch. Responses with a status other than 200 become IOExceptions.
 */
package text2barcode.api;

import httpcli.HttpRequest;
import httpcli.HttpUrlStack;
import httpcli.ResponseBody;

import java.io.IOException;

public class HttpClientAuth extends HttpUrlStack {

    public interface OnAuth {

        /**
         * @return value for the [Authorization] header, like: 'Bearer 3jf7jjf..djf'
         */
        String auth() throws Exception;
    }

    /**
     * Null means the next request calls onAuth; setToken(null) forces a fresh fetch.
     */
    public String token;

    public final OnAuth onAuth;

    public HttpClientAuth(OnAuth onAuth) {
        this.onAuth = onAuth;
    }

    @Override
    public ResponseBody execute(HttpRequest request) throws IOException {
        preExecute(request);
        ResponseBody respBody = super.execute(request);

        // Any status other than 200, including other 2xx codes, is treated as failure.
        if (respBody.code != 200) {
            throw new IOException("Server error " + respBody.code + "\n" + respBody.string());
        }

        return respBody;
    }

    public void preExecute(HttpRequest request) throws IOException {
        try {
            String authorization = getToken();
            request.addHeader("Authorization", authorization);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Synchronized so concurrent first requests run onAuth only once.
     */
    public synchronized String getToken() throws Exception {
        if (token == null) {
            token = onAuth.auth();
        }
        return token;
    }

    public synchronized void setToken(String token) {
        this.token = token;
    }

}
