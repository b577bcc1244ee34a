/*
 * Singleton that decides whether the application is activated. It compares the decrypted key
 * stored in `AppPref` with a reference key given through `setKey`, and checks the stored major
 * version and the expiry. `activate` writes license data only when the device id encrypts to a key
 * matching the reference. `deactivate` clears the key, and `canTry` falls back to the trial state
 * in `Prueba` when activation fails. `setKey` must be called first, or no key check can pass.
 */
package text2barcode.utils;

import java.util.Date;

import juno.util.Convert;
import juno.util.Dates;
import juno.util.Util;

import text2barcode.config.Conf;
import text2barcode.lib.Lang;
import text2barcode.storage.AppPref;
import text2barcode.storage.Prueba;

public class KeyGen {

  private static final KeyGen INSTANCIA = new KeyGen();

  private final Cifrar cifrar;
  /**
   * Encrypted form of the value passed to `setKey`; it stays null until then.
   */
  private String encryptedKey;

  private KeyGen() {
    this.cifrar = new Cifrar();
  }

  public static KeyGen get() {
    return INSTANCIA;
  }

  public void setKey(String key) throws Exception {
    Log.d("KeyGen.setKey: " + key);
    this.encryptedKey = key(key);
  }

  /**
   * Keeps only the digits before the first dot: "2.5.1" -> "2" -> 2. Empty input, or a prefix
   * `Convert` cannot parse, gives -1.
   */
  private static int nversion(String version) {
    if (Util.isEmpty(version)) {
      return -1;
    }
    StringBuilder sb = new StringBuilder();
    for (char c : version.toCharArray()) {
      if (c == '.') {
        break;
      }
      sb.append(c);
    }
    return Convert.toInt(sb, -1);
  }

  /**
   * Checks run in order (version, expiry, key) and return the first failure message; null means
   * activated. An empty stored version gives -1 and therefore fails the version check.
   */
  public String errors() {
    final AppPref appPref = AppPref.get();
    int rversion = nversion(appPref.versionAct);
    int tversion = nversion(Conf.APP_VERSION);
    if (rversion != tversion) {
      return "The '" + tversion + "' version is not compatible with the '" + rversion + "'";
    }
    if (!appPref.vigente()) {
      return "The software has expired";
    }
    if (!isEncryptedKey(appPref.key)) {
      return Lang.get("codigo_incorrecto");
    }
    return null;
  }

  public boolean isActiveKey() {
    return errors() == null;
  }

  public boolean canTry() {
    if (isActiveKey()) {
      return true;
    }
    try {
      final Prueba prueba = Prueba.get();
      return prueba.puedeProbar();
    } catch (Exception e) {
      Log.e(e);
      return false;
    }
  }

  public boolean isEncryptedKey(String encrypted) {
    if (Util.isEmpty(encrypted)) {
      return false;
    }
    if (Util.isEmpty(this.encryptedKey)) {
      return false;
    }
    try {
      // Plaintexts are compared, not ciphertexts. A decryption failure on either value is caught
      // and yields false.
      final String key1 = this.cifrar.descifraString(this.encryptedKey);
      final String key2 = this.cifrar.descifraString(encrypted);
      return key1.equals(key2);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return false;
  }

  public String key(String deviceId) throws Exception {
    return cifrar.cifraString(deviceId);
  }

  /**
   * The new values are set on `appPref` before `errors()` runs, so the check sees them; saving
   * happens only if `errors()` returns null.
   */
  public void activate(String license, String email, int activaciones, Date expireAt) throws Exception {
    Log.d("AppPref.activate");
    final AppPref appPref = AppPref.get();
    final String encryptedDeviceId = key(appPref.deviceId);
    // Passes only when the device id equals the plaintext previously given to `setKey`.
    if (this.isEncryptedKey(encryptedDeviceId)) {
      appPref.versionAct = Conf.APP_VERSION;
      appPref.fecha_inicio = Dates.calendarWithoutTime().getTimeInMillis();
      appPref.fecha_fin = expireAt.getTime();
      appPref.license = license.trim();
      appPref.emailCli = email.trim();
      appPref.activaciones = activaciones;
      appPref.key = encryptedDeviceId;
      final String errors = errors();
      if (errors != null) {
        throw new Exception(errors);
      }
      appPref.guardarOrFail();
    } else {
      throw new Exception("The device id is incorrect");
    }
  }

  public void deactivate() throws Exception {
    final AppPref appPref = AppPref.get();
    // An empty key makes `isEncryptedKey` false, so `errors()` then reports the incorrect-code
    // message.
    appPref.key = "";
    appPref.guardarOrFail();
  }

}
