/*
 * Builds HTTP GET calls that return JSON geolocation data, either from a fixed host or from
 * ip-api.com for a caller-given query, through one shared instance. Callers get back an HttpCall;
 * main runs one with await and prints the JSON indented two spaces.
 */
package text2barcode.api;

import httpcli.HttpCall;
import httpcli.HttpRequest;

import java.util.Arrays;
import java.util.List;

import juno.util.Collect;

import org.json.JSONObject;

public class GeoIpApi {

    /**
     * Created eagerly; the class keeps no other fields, so one instance serves every caller.
     */
    private static final GeoIpApi INSTANCE = new GeoIpApi();

    public static GeoIpApi getInstance() {
        return INSTANCE;
    }

    public HttpCall<JSONObject> ipLocation() {
        HttpRequest req = new HttpRequest("GET", "http://203.0.113.10:81/api/location");
        return req.newCall(JSONObject.class);
    }

    /**
     * client: http://ip-api.com/json/
     */
    public HttpCall<JSONObject> ipApiJson(String q) {
        List<String> fields = Arrays.asList(
                "query",
                "status",
                "message",
                "countryCode",
                "country",
                "city",
                "region",
                "regionName");
        // The fields are joined with commas, so the URL ends in
        // ?fields=query,status,message,countryCode,country,city,region,regionName; q goes into the
        // path as given, with no encoding.
        String order = q + "?fields=" + Collect.join(fields, ",");
        String baseUrl = "http://ip-api.com/json/" + order;
        HttpRequest req = new HttpRequest("GET", baseUrl);
        return req.newCall(JSONObject.class);
    }

    public static void main(String[] args) throws Exception {
        GeoIpApi api = getInstance();
        JSONObject json = api.ipLocation().await();
        System.out.println(json.toString(2));
    }
}
