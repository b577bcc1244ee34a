/*
 * Holds a flat name-to-value map of settings, read from a JSON file in the constructor and written
 * back only by commit(). Typed getters fetch the raw value and convert it, so missing or
 * unconvertible entries fall back to defVal. JSONObject and JSONArray values are kept as plain
 * maps and lists, and Jackson objects as JSON strings, so the whole map can be serialized at once.
 * Two lazily created shared instances hold app-wide and per-user settings.
 */
package text2barcode.utils.json;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import juno.util.Convert;

import org.codehaus.jackson.type.TypeReference;
import org.json.JSONArray;
import org.json.JSONObject;

import text2barcode.db.Jsons;
import text2barcode.utils.Archivo;

public class Pref {

    public final Jsons serial;
    public final File file;

    /**
     * Shared by every getter and put; changes stay in memory until commit.
     */
    public final Map<String, Object> vars;

    public Pref(Jsons serial, File file) {
        this.serial = serial;
        this.file = file;
        vars = readMap(file);
    }

    public Pref(File file) {
        this(Jsons.get(), file);
    }

    public Pref(Jsons serial, String name) {
        // The path is built by Archivo.file from the user data directory, a "pref" folder and the
        // name plus ".json".
        this(serial, Archivo.file(Archivo.userDataDir, "pref", name + ".json"));
    }

    public Pref(String name) {
        this(Jsons.get(), name);
    }

    public Pref(Jsons serial, Class<?> classOf) {
        this(serial, Jsons.name(classOf));
    }

    public Pref(Class<?> classOf) {
        this(Jsons.get(), classOf);
    }

    // singletons
    private static Pref root;

    public static Pref root() {
        if (root == null) {
            // App-wide settings use app.json under the app data directory; user() uses user.json
            // under the user data directory.
            root = new Pref(Archivo.file(Archivo.appDataDir, "pref", "app.json"));
        }
        return root;
    }

    private static Pref user;

    public static Pref user() {
        if (user == null) {
            user = new Pref(Archivo.file(Archivo.userDataDir, "pref", "user.json"));
        }
        return user;
    }

    public Object get(String name) {
        return vars.get(name);
    }

    public String getString(String name, String defVal) {
        return Convert.toString(get(name), defVal);
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public long getLong(String name, long defVal) {
        return Convert.toLong(get(name), defVal);
    }

    public int getInt(String name, int defVal) {
        return Convert.toInt(get(name), defVal);
    }

    public float getFloat(String name, float defVal) {
        return Convert.toFloat(get(name), defVal);
    }

    public double getDouble(String name, double defVal) {
        return Convert.toDouble(get(name), defVal);
    }

    public boolean getBool(String name, boolean defVal) {
        // Goes through getString, so the conversion always works on the value's string form.
        return Convert.toBool(getString(name), defVal);
    }

    public boolean getBool(String name) {
        return Convert.toBool(getString(name), false);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getMap(String name, Map<String, Object> defVal) {
        final Object value = get(name);
        if (value == null) {
            return defVal;
        }
        try {
            // A value of another type throws ClassCastException here, which is caught and turns
            // into defVal; element types are not checked.
            return (Map<String, Object>) value;
        } catch (Exception e) {
            return defVal;
        }
    }

    public Map<String, Object> getMap(String name) {
        return getMap(name, null);
    }

    @SuppressWarnings("unchecked")
    public List<Object> getList(String name, List<Object> defVal) {
        final Object value = get(name);
        if (value == null) {
            return defVal;
        }
        try {
            return (List<Object>) value;
        } catch (Exception e) {
            return defVal;
        }
    }

    public List<Object> getList(String name) {
        return getList(name, null);
    }

    public JSONObject getJSONObject(String name, JSONObject defVal) {
        Map<String, Object> val = getMap(name);
        if (val == null) {
            return defVal;
        }
        // Wraps a stored map, so values saved with put(name, JSONObject) come back as a
        // JSONObject.
        return new JSONObject(val);
    }

    public JSONObject getJSONObject(String name) {
        return getJSONObject(name, null);
    }

    public JSONArray getJSONArray(String name, JSONArray defVal) {
        List<Object> val = getList(name);
        if (val == null) {
            return defVal;
        }
        return new JSONArray(val);
    }

    public JSONArray getJSONArray(String name) {
        return getJSONArray(name, null);
    }

    @SuppressWarnings("unchecked")
    public <V> V getJacksonObject(String name, Class<?> classOf) {
        String sJson = getString(name);
        // Expects the JSON text written by putJacksonObject; an absent or empty string, or text
        // that fails to parse, gives null.
        if (sJson == null || sJson.isEmpty()) {
            return  null;
        }
        try {
            return (V) serial.reader(classOf).readValue(sJson);
        } catch (Exception e) {
            return null;
        }
    }

    public void put(String name, Object val) {
        vars.put(name, val);
    }

    public void put(String name, JSONObject val) {
        // Kept as a Map so the vars map can be written out whole and read back by getMap or
        // getJSONObject.
        vars.put(name, Jsons.toMap(val));
    }

    public void put(String name, JSONArray val) {
        vars.put(name, Jsons.toList(val));
    }

    public boolean putJacksonObject(String name, Object value) {
        try {
            // Stored as a JSON string; if serialization fails, vars is unchanged and false is
            // returned.
            put(name, serial.mapper.writeValueAsString(value));
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public HashMap<String, Object> readMap(File file) {
        try {
            HashMap<String, Object> map = serial.readValue(file, new TypeReference<HashMap<String, Object>>() {
            });
            // Any read failure or null result gives an empty map, so vars is never null.
            return map == null ? new HashMap<>() : map;
        } catch (Exception e) {
            return new HashMap<>();
        }
    }

    /**
     * Reads the file into a new map; vars itself is not replaced.
     */
    public HashMap<String, Object> readMap() {
        return readMap(file);
    }

    public boolean commit(File file) {
        try {
            // Writes the full map; the overload lets a caller save to another file without
            // changing this.file.
            serial.writeValue(file, vars);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public boolean commit() {
        return commit(file);
    }

}
