/*
 * Keeps key/value settings in a JSON object that is loaded from a file and written back on
 * request. Instances are cached per File in a static map, so callers asking for the same path
 * share one in-memory object and see each other's unsaved changes. Getters read the loaded object
 * and fall back to defaults. The put methods change it only in memory, and nothing reaches disk
 * until commit runs on the calling thread or apply runs it in the background.
 */
package text2barcode.storage;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import juno.concurrent.AsyncTask;
import juno.io.Files;

import org.json.JSONArray;
import org.json.JSONObject;

import text2barcode.utils.Archivo;

public class Pref {
    /**
     * Cache keyed by File, whose equality compares path names, so two different spellings of the
     * same location get separate instances.
     */
    private static final Map<File, Pref> INTANCES = new HashMap<>();
    
    public final File file;
    public final JSONObject vars;

    protected Pref(File file) {
        this.file = file;
        // The file is read once here; readVars called later returns a fresh object but does not
        // replace vars.
        this.vars = readVars(file);
    }    
    
    public static Pref get(File file ){
        Pref pref = INTANCES.get(file);
        if( pref==null ){
            pref = new Pref(file);
            INTANCES.put(file, pref);
        }
        return pref;
    }
    
    public static Pref root( ){
        return get( Archivo.file(Archivo.appDataDir, "pref", "app.json") );
    }

    public static Pref user( ){
        return get( Archivo.file(Archivo.userDataDir, "pref", "user.json") );
    }

    /**
     * Named preferences sit beside user.json in the user data directory, as the name plus ".json".
     */
    public static Pref get(String name){
        return get(  Archivo.file(Archivo.userDataDir, "pref", name+".json") );
    }
    
    public static Pref get(Class classOf){
        // Uses the simple name, so classes with the same simple name in different packages share
        // one file.
        return get( classOf.getSimpleName() );
    }
    
    public String getString(String name, String defVal){
        return vars.optString(name, defVal);
    }

    public String getString(String name){
        // org.json returns an empty string when the key is missing.
        return vars.optString(name);
    }
    
    public long getLong(String name, long defVal){
        return  vars.optLong(name, defVal);
    }    
    
    public int getInt(String name, int defVal){
        return  vars.optInt(name, defVal);
    }    

    public double getDouble(String name, double defVal){
        return  vars.optDouble(name, defVal);
    }    

    public boolean getBool(String name, boolean defVal){
        return vars.optBoolean(name, defVal);
    }    

    public boolean getBool(String name){
        // A missing value reads as false.
        return vars.optBoolean(name);
    }
    
    public JSONObject getJSONObject(String name, JSONObject defVal){
        // Falls back to defVal when the key is absent or holds something other than a JSON object.
        JSONObject val = vars.optJSONObject(name);
        if( val == null ){
            return defVal;
        }
        return val;
    }    
    
    public JSONObject getJSONObject(String name){
        return getJSONObject(name, null);
    }
    
    public JSONArray getJSONArray(String name, JSONArray defVal) {
        JSONArray val = vars.optJSONArray(name);
        if( val == null ){
            return defVal;
        }
        return val;
    }

    public JSONArray getJSONArray(String name) {
        return getJSONArray(name, null);
    }

    public synchronized void put(String name, Object val){
        vars.put(name, val);
    }
    
    public synchronized void put(String name, JSONObject val){
        vars.put(name, val);
    }  

    public synchronized void put(String name, JSONArray val){
        vars.put(name, val);
    }
    
    /**
     * A missing file, a read error or malformed JSON all yield an empty object, so every Pref
     * starts with a usable map.
     */
    public JSONObject readVars(File file){
        try {
            if(file.exists() ){
                String json = Files.readString(file);
                return  new JSONObject(json);
            }
            return new JSONObject();
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }
    
    public JSONObject readVars(){
        return readVars(file);
    }
    
    public synchronized boolean commit(File file){
        try {
            // Written with one-space indentation; a write failure returns false instead of
            // throwing.
            String json = vars.toString(1);
            Files.write(file, json);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    public boolean commit(){
        return commit(file);
    }
    
    public void apply(){
        // Runs commit on an AsyncTask so the caller does not wait for the disk; the boolean result
        // is ignored and only errors are printed.
        new AsyncTask(()->{
            return commit();
        }).then(result->{
            
        },error->{
            error.printStackTrace();
        });
    }
    
    
}
