/*
 * Keeps one shared Jackson ObjectMapper, created on the first get() call, that sees only public
 * fields and skips unknown JSON properties. Helpers map a class to a table name and to a file
 * under the user data db folder, and read or write lists and single values. A missing or
 * zero-length file reads as an empty list or null instead of failing, so a table that was never
 * written behaves as empty.
 */
package text2barcode.db;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonTypeName;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectReader;
import org.codehaus.jackson.type.TypeReference;
import org.json.JSONArray;
import org.json.JSONObject;

import text2barcode.utils.Archivo;

/**
 * The Jackson serializer of the JSON "tables" (JsonDao) and settings (Pref, AppPref):
 * public fields (or @JsonProperty ones), unknown properties ignored.
 */
public final class Jsons {

    private static Jsons INSTANCE;

    public final ObjectMapper mapper = new ObjectMapper();

    private Jsons() {
        // Files that carry extra properties still load, and those properties are dropped.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // All getters, setters and creators are hidden first, then public fields are turned back
        // on, so only public fields and annotated members are serialized.
        mapper.setVisibility(JsonMethod.ALL, Visibility.NONE);
        mapper.setVisibility(JsonMethod.FIELD, Visibility.PUBLIC_ONLY);
    }

    /**
     * Synchronized so that two threads calling this for the first time cannot build two mappers.
     */
    public static synchronized Jsons get() {
        if (INSTANCE == null) {
            INSTANCE = new Jsons();
        }
        return INSTANCE;
    }

    /**
     * Name of the table of a class: its @JsonTypeName, else its simple name.
     */
    public static String name(Class<?> classOf) {
        JsonTypeName type = classOf.getAnnotation(JsonTypeName.class);
        // An empty annotation value also falls back to the simple name; e.g. Advertising is named
        // "advertising" by its annotation.
        return type != null && !type.value().isEmpty() ? type.value() : classOf.getSimpleName();
    }

    /**
     * File of a table: [user data]/db/name.
     */
    public File file(String name) {
        return Archivo.file(Archivo.userDataDir, "db", name);
    }

    private static boolean isEmpty(File file) {
        return !file.exists() || file.length() == 0;
    }

    public <T> List<T> readList(File file, Class<T> classOf) throws IOException {
        if (isEmpty(file)) {
            return new ArrayList<>();
        }
        List<T> list = mapper.readValue(file, mapper.getTypeFactory().constructCollectionType(ArrayList.class, classOf));
        // Covers a file whose whole content is JSON null, which Jackson maps to a null list.
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * @return the value, or null when the file does not exist or is empty
     */
    public <T> T readValue(File file, Class<T> classOf) throws IOException {
        return isEmpty(file) ? null : mapper.readValue(file, classOf);
    }

    public <T> T readValue(File file, TypeReference<T> type) throws IOException {
        return isEmpty(file) ? null : mapper.<T>readValue(file, type);
    }

    public void writeValue(File file, Object value) throws IOException {
        mapper.writeValue(Archivo.file(file), value);
    }

    public ObjectReader reader(Class<?> classOf) {
        return mapper.reader(classOf);
    }

    public static Map<String, Object> toMap(JSONObject json) {
        return json == null ? null : json.toMap();
    }

    public static List<Object> toList(JSONArray json) {
        return json == null ? null : json.toList();
    }

    @SafeVarargs
    public static <T> List<T> asList(T... items) {
        // Copied into an ArrayList so the result can grow, unlike the fixed-size view that
        // Arrays.asList returns.
        return new ArrayList<>(Arrays.asList(items));
    }

}
