/*
 * Stand-in for the maker's httpcli library (not served by any registry): httpcli.RequestBody.
 * Written from the callers in src/main/java. The bytes sent with a request and their Content-Type.
 */
package httpcli;

import java.nio.charset.StandardCharsets;

public abstract class RequestBody {

    public abstract String contentType();

    public abstract byte[] bytes();

    /** A body of the UTF-8 bytes of {@code content}. */
    public static RequestBody create(String contentType, String content) {
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        return new RequestBody() {
            @Override
            public String contentType() {
                return contentType;
            }

            @Override
            public byte[] bytes() {
                return data;
            }
        };
    }
}
