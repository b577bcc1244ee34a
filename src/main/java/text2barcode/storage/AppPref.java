/*
 * Keeps the application's licence and web-printing settings in a single object that is lazily
 * loaded from a JSON file and written back on demand. Only fields marked with JsonProperty are
 * read or written, because every form of Jackson auto-detection is switched off. get returns the
 * shared copy, guardar or guardarOrFail persists it, and vigente checks the stored validity dates
 * and records the current use time.
 */
package text2barcode.storage;

import java.io.File;
import java.util.Calendar;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;

import text2barcode.config.Conf;
import text2barcode.db.Jsons;
import text2barcode.utils.Archivo;
import text2barcode.utils.SwingUtil;

@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        creatorVisibility = JsonAutoDetect.Visibility.NONE
)
public final class AppPref {

    /**
     * The one JSON file that read loads and guardarOrFail overwrites, placed under
     * Archivo.appDataDir.
     */
    private static final File FILE = Archivo.file(Archivo.appDataDir, "data", "regedit_obj.json");

    private static AppPref INSTANCE1;

    @JsonProperty("date_a")
    public long fecha_inicio = 0;

    @JsonProperty("date_b")
    public long fecha_fin = 0;

    @JsonProperty("date_c")
    public long fecha_uso = 0;

    @JsonProperty
    public String versionAct;

    @JsonProperty("codAct")
    public String license = "";

    @JsonProperty
    public String emailCli = "";

    @JsonProperty
    public String key = "";

    @JsonProperty
    public String deviceId = null;

    @JsonProperty
    public int activaciones = -1;

    @JsonProperty
    public boolean webAutoRun = true;
    
    @JsonProperty
    public int webPrintPort = 9100;
    
    @JsonProperty
    public boolean webEnabledTemplates = true;
    @JsonProperty
    public boolean webIsHardwareAcceleration = true;
    
    @JsonProperty
    public String webFilterPrinter = "";
    
    @JsonProperty
    public String folderForFormats = Conf.PATH_FORMATS;

    private AppPref() {
    }

    /**
     * Synchronized so that concurrent first calls create a single instance; later calls return the
     * cached object, including any changes not yet saved.
     */
    public static synchronized AppPref get() {
        if (INSTANCE1 == null) {
            INSTANCE1 = read();
        }
        return INSTANCE1;
    }

    private static AppPref read() {
        Jsons serial = Jsons.get();
        try {
            AppPref regedit = serial.readValue(FILE, AppPref.class);
            if (regedit == null) {
                return new AppPref();
            }
            return regedit;
        } catch (Exception e) {
            return new AppPref();
        }
    }

    public void guardarOrFail() throws Exception {
        try {
            Jsons serial = Jsons.get();
            serial.writeValue(FILE, this);
        } catch (Exception e) {
            // Every write failure is replaced by this fixed message, so the original exception is
            // not passed on.
            throw new Exception("The data could not be saved to the registry. \n"
                    + "You do not have the necessary permissions. "
                    + "\n\nRun the following commands: "
                    + "\n\t\tsudo mkdir \"/usr/local/var/Text2 Barcode\" "
                    + "\n\t\tsudo chmod 755 \"/usr/local/var/Text2 Barcode\" ");
        }
    }

    /**
     * Shows a failure in a Swing error dialog instead of throwing, so callers carry on with the
     * in-memory values.
     */
    public void guardar() {
        try {
            guardarOrFail();
        } catch (Exception e) {
            SwingUtil.showError(null, e);
        }
    }

    /**
     * Returns false when the stored last-use time is later than now, which means the clock has
     * gone back, or when now is past fecha_fin. With the default fecha_fin of 0 it always returns
     * false.
     */
    public boolean vigente() {
        Calendar today = Calendar.getInstance();
        long todayMillis = today.getTimeInMillis();
        if( fecha_uso > todayMillis ){
            return false;
        }
        if( todayMillis > fecha_fin ){
            return false;
        }
        // Saves whenever the millisecond value differs from the stored one, so a valid check
        // normally writes the file.
        if( fecha_uso != todayMillis ){
            fecha_uso = todayMillis;
            guardar();
        }
        return true;
    }

}
