/*
 * Collects the host's board or hardware product, manufacturer, version and serial number by
 * running a platform command and parsing its text output, held in one lazily created shared
 * instance. load picks the Windows, Mac or Linux path from the OS flags; each path fills the
 * public fields, which stay null when a key is missing or loading fails. On Windows the serial
 * comes from getDeviceIdForWin, which reuses a value saved in files.
 */
package text2barcode.utils;

import java.io.File;
import java.util.List;

import juno.util.Strings;

import org.apache.commons.lang3.SystemUtils;

import text2barcode.components.SudoAskPswDialog;

public class SysInfo {
    public String product;
    public String manufacturer;
    public String serialnumber;
    public String version;

    private static SysInfo instance;

    /**
     * A load failure is only logged, so the instance still exists with whatever fields were set
     * before the failure.
     */
    private SysInfo() {
        try {
            load();
        } catch (Exception ex) {
            Log.e(ex);
        }
    }

    /**
     * Creates the instance on the first call; later calls return the same object without querying
     * the hardware again.
     */
    public static SysInfo get() {
        if (instance == null) {
            instance = new SysInfo();
        }
        return instance;
    }

    /**
     * Splits the text by the system line separator.
     *
     * @param lines
     * @return
     */
    public static List<String> splitAsLines(String lines) {
        return Strings.splitNonRegex(lines, System.getProperty("line.separator"), false);
    }

    /**
     * Runs a command in the terminal and returns its output.
     *
     * @return the output of the command.
     */
    public static String terminalAsStr(Object... args) throws Exception {
        Process p = Sys.terminal(args);
        return Utils.readLines(p);
    }

    public static List<String> terminalAsList(Object... args) throws Exception {
        String lines = terminalAsStr(args);
        return splitAsLines(lines);
    }

    /**
     * Runs wmic with the given type and name and reads the third output line, trimmed; fewer than
     * three lines yields an empty string instead of an exception.
     */
    public static String wmic(String type, String name) throws Exception {
        List<String> split = terminalAsList("wmic", type, "get", name);
        // el valor viene despues de la cabecera de wmic
        return 2 < split.size() ? split.get(2).trim() : "";
    }

    public void loadWin() throws Exception {
        Log.d("SysInfo.loadWin");

        product = wmic("baseboard", "product");
        manufacturer = wmic("baseboard", "manufacturer");
        version = wmic("baseboard", "version");
        serialnumber = getDeviceIdForWin();
    }

    /**
     * Length 4 or less fails, so "1234" is invalid while "12345" passes; the remaining checks
     * compare exactly and case-sensitively.
     */
    public static boolean is_valid_sn_win(String sn) {
        if (Strings.isEmpty(sn) || sn.length() <= 4) {
            return false;
        }
        if (sn.equals("00000000")) {
            return false;
        }
        if (sn.equals("NONE")) {
            return false;
        }
        if (sn.contains("DEFAULTSTRING")) {
            return false;
        }
        return true;
    }

    /**
     * Lookup order matters: a saved real serial in the sn file wins, then a saved generated id in
     * the d file, and only then is wmic queried, so the id stays stable across runs. Any failure
     * surfaces as one Exception with a fixed message.
     */
    private synchronized String getDeviceIdForWin() throws Exception {
        try {
            File godWin = Archivo.file(Archivo.secretDir(Archivo.appData()), "sn");
            File fakeWin = Archivo.file(Archivo.secretDir(Archivo.appData()), "d");

            if (godWin.exists()) {
                Log.d("SysInfo.getDeviceIdForWin: %s", godWin);
                return Cifrar.descifrar(Archivo.read(godWin), null);
            }
            if (fakeWin.exists()) {
                Log.d("SysInfo.getDeviceIdForWin: %s", fakeWin);
                return Cifrar.descifrar(Archivo.read(fakeWin), null);
            }

            //Devuelve el serial number y salimos de aqui.
            String sn = wmic("baseboard", "serialnumber");
            if (is_valid_sn_win(sn)) {
                // Saves the valid serial so the next call returns it from the sn file without
                // running wmic.
                Archivo.write(godWin, Cifrar.cifrar(sn, null));
                return sn;
            }

            //si no es valido el serial number. lo generamos a partir de la hora actual, y lo guardamos para su reutilizacion.
            String uuid = "W-" + Long.toHexString(System.currentTimeMillis());
            // Example: at 1700000000000 ms the hex is 18bcfe56800, giving W-18BCFE56800.
            uuid = uuid.toUpperCase();
            // Saved to the d file so this time-based id is reused instead of regenerated.
            Archivo.write(fakeWin, Cifrar.cifrar(uuid, null));
            return uuid;
        } catch (Exception e) {
            throw new Exception("failed to generate device id");
        }
    }

    public void loadMac() throws Exception {
        Log.d("SysInfo.loadMac");

        List<String> split = terminalAsList("system_profiler", "SPHardwareDataType");
        for (String string : split) {
            String sTrim = string.trim();
            if (Strings.isEmpty(sTrim)) {
                continue;
            }
            // The value is the text between the first and second colon, so "Model Name: MacBook
            // Pro" sets product to "MacBook Pro".
            String[] args = sTrim.split(":");
            if (args.length < 2) {
                continue;
            }

            String key = args[0];
            String val = args[1];

            // Model Identifier goes into manufacturer; version is not set on this path.
            if (key.equalsIgnoreCase("Model Name")) {
                product = Strings.trim(val);
            }
            if (key.equalsIgnoreCase("Model Identifier")) {
                manufacturer = Strings.trim(val);
            }
            if (key.equalsIgnoreCase("Serial Number (system)")) {
                serialnumber = Strings.trim(val);
            }
        }
    }

    public void loadLinux() throws Exception {
        Log.d("SysInfo.loadLinux");

        // Output text comes from the dialog result's lines field rather than from terminalAsList.
        SudoAskPswDialog.Result r = SudoAskPswDialog.system("dmidecode", "-t", "system");
        List<String> split = splitAsLines(r.lines);
        for (String string : split) {
            String sTrim = string.trim();
            if (Strings.isEmpty(sTrim)) {
                continue;
            }
            String[] args = sTrim.split(":");
            if (args.length < 2) {
                continue;
            }

            String key = args[0];
            String val = args[1];

            // Each matching line overwrites the field, so a repeated key keeps its last value.
            if (key.equalsIgnoreCase("Product Name")) {
                product = Strings.trim(val);
            }
            if (key.equalsIgnoreCase("Manufacturer")) {
                manufacturer = Strings.trim(val);
            }
            if (key.equalsIgnoreCase("Serial Number")) {
                serialnumber = Strings.trim(val);
            }
            if (key.equalsIgnoreCase("Version")) {
                version = Strings.trim(val);
            }
        }
    }

    public void load() throws Exception {
        // Only the first matching OS flag runs; on any other OS every field stays null.
        if (SystemUtils.IS_OS_WINDOWS) {
            loadWin();
        } else if (SystemUtils.IS_OS_MAC) {
            loadMac();
        } else if (SystemUtils.IS_OS_LINUX) {
            loadLinux();
        } else {
            Log.d("SysInfo is not load");
        }
    }

    /**
     * Example: "Dell Inc." and "OptiPlex" give "Dell Inc.-OptiPlex"; a product without a
     * manufacturer is ignored in favour of the OS name, and an unrecognised OS gives an empty
     * string.
     */
    public String deviceName() {
        StringBuilder sb = new StringBuilder();
        if (Strings.isNotEmpty(manufacturer)) {
            sb.append(manufacturer);
            if (Strings.isNotEmpty(product)) {
                sb.append('-').append(product);
            }
        } else {
            if (SystemUtils.IS_OS_WINDOWS) {
                sb.append("Windows");
            } else if (SystemUtils.IS_OS_MAC) {
                sb.append("Mac");
            } else if (SystemUtils.IS_OS_LINUX) {
                sb.append("Linux");
            }
        }
        return sb.toString();
    }

    /**
     * Unset fields print as null, e.g. "[null][null][null]".
     */
    public String label() {
        return "[" + manufacturer + "][" + product + "][" + serialnumber + "]";
    }

    @Override
    public String toString() {
        return "SysInfo{" + "product=" + product + ", manufacturer=" + manufacturer + ", serialnumber=" + serialnumber + ", version=" + version + '}';
    }

    /**
     * Builds a separate instance instead of calling get, prints it, then queries the device id
     * directly.
     */
    public static void main(String[] args) throws Exception {
        SysInfo info = new SysInfo();
        System.out.println(info);
        System.out.println(info.getDeviceIdForWin());
    }
}
