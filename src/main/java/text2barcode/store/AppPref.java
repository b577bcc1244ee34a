/*
 * Holds application settings and activation data as one lazily created instance saved to a JSON
 * file under the app data directory. Jackson auto-detection is turned off, so only fields marked
 * @JsonProperty are read or written, some under short keys such as date_a. get() reads the file
 * once, and a missing or unreadable file gives defaults. guardar() writes the current state back,
 * and vigente() checks the stored date window against the current day, saving that day as the
 * last-use date.
 */
package text2barcode.store;

import java.io.File;
import java.util.Calendar;

import juno.util.Dates;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;

import text2barcode.utils.Archivo;
import text2barcode.utils.SwingUtil;
import text2barcode.db.Jsons;

@JsonAutoDetect(
    fieldVisibility = JsonAutoDetect.Visibility.NONE,
    setterVisibility = JsonAutoDetect.Visibility.NONE,
    getterVisibility = JsonAutoDetect.Visibility.NONE,
    isGetterVisibility = JsonAutoDetect.Visibility.NONE,
    creatorVisibility = JsonAutoDetect.Visibility.NONE
)
public final class AppPref {

  private final static File FILE = Archivo.file(Archivo.appDataDir, "data", "regedit_obj.json");
  /**
   * Set by the first get() call and never reset, so later edits to the file are not reread while
   * the program runs.
   */
  private static AppPref INSTANCE;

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
  
  private AppPref() {

  }

  public static synchronized AppPref get() {
    if (INSTANCE == null) {
      INSTANCE = read();
    }
    return INSTANCE;
  }

  private static AppPref read() {
    Jsons serial = Jsons.get();
    try {
      AppPref regedit = serial.readValue(FILE, AppPref.class);
      // A null result from Jackson is treated the same as a missing file, so callers never receive
      // null.
      return regedit == null ? new AppPref() : regedit;
    } catch (Exception e) {
    }
    // Any read failure is swallowed and defaults are returned; a corrupt file is then overwritten
    // on the next save.
    return new AppPref();
  }

  public void guardarOrFail() throws Exception {
    try {
      Jsons serial = Jsons.get();
      serial.writeValue(FILE, this);
    } catch (Exception e) {
      // The original exception is replaced by this fixed message, so its cause does not reach the
      // caller.
      throw new Exception("The data could not be saved to the registry. \n"
              + "You do not have the necessary permissions. \n\n"
              + "Run the following commands: \n"
              + "\t\tsudo mkdir \"/usr/local/var/Text2 Barcode\" \n"
              + "\t\tsudo chmod 755 \"/usr/local/var/Text2 Barcode\" "
      );
    }
  }

  public void guardar() {
    try {
      guardarOrFail();
    } catch (Exception e) {
      // Errors are shown in a dialog with no parent window and are not rethrown, so callers cannot
      // tell the save failed.
      SwingUtil.showError(null, e);
    }
  }

  public boolean vigente() {
    Calendar calendarActual = Dates.calendarWithoutTime();
    long mop = calendarActual.getTimeInMillis();
    // Valid only when fecha_uso <= today <= fecha_fin. With the default fecha_fin of 0, any real
    // day is after it, so fresh settings always return false.
    if (fecha_uso > mop || mop > fecha_fin) {
      return false;
    }
    // The date is written only when the day changes, so repeated checks on the same day do not
    // rewrite the file.
    if (fecha_uso != mop) {
      fecha_uso = mop;
      guardar();
    }
    return true;
  }

}
