/*
 * Base for stored models: each instance gets a random UUID string as its JSON key, and dao() hands
 * out one shared JsonDao per model class, created on first request.
 */
package text2barcode.db;

import java.util.HashMap;
import java.util.UUID;

import org.codehaus.jackson.annotate.JsonProperty;

public class JsonModel {

    private static final HashMap<Class, Object> DAOS = new HashMap<>();

    @JsonProperty
    public String uuid = UUID.randomUUID().toString();

    @SuppressWarnings("unchecked")
    public static <V extends JsonModel> JsonDao<V> dao(Class<V> classOf) {
        JsonDao<V> dao = (JsonDao<V>) DAOS.get(classOf);
        if (dao == null) {
            dao = new JsonDao<>(classOf);
            DAOS.put(classOf, dao);
        }
        return dao;
    }

}
