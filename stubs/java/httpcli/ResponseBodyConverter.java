/*
 * Stand-in for the maker's httpcli library (not served by any registry): httpcli.ResponseBodyConverter.
 * Written from the callers in src/main/java. Turns a response into the result of a request.
 */
package httpcli;

public interface ResponseBodyConverter<T> {

    T convert(HttpRequest request, ResponseBody response) throws Exception;
}
