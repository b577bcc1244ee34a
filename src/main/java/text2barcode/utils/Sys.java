/*
 * Operating-system helpers: running external commands, creating and hiding directories, finding a
 * local network address and interface, formatting hardware addresses, and opening URLs, files and
 * the trash through the desktop. Command execution runs through terminal, which system wraps to
 * turn an exit code into 1 or -1. Interface lookups start from networkInterfaces, which filters
 * the system's interfaces by name and MTU before ip and ifaceAny pick the first one with a
 * site-local address.
 */
package text2barcode.utils;

import com.sun.jna.platform.FileUtils;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringJoiner;

import juno.util.Collect;
import juno.util.Util;

import org.apache.commons.lang3.SystemUtils;

import text2barcode.components.SudoAskPswDialog;

final public class Sys {

    private Sys() {
    }

    /**
     * Runs the arguments as a process with Runtime.exec(String[]), which uses no shell, so pipes,
     * globbing and quoting do not apply. Each argument, such as a File, is converted to a string
     * first. The space-joined debug line is only for display and loses argument boundaries.
     */
    static public Process terminal(Object... args) throws IOException {
        String[] sargs = Collect.toArrayString(args);
        if (Log.isDebug()) {
            StringJoiner joiner = new StringJoiner(" ");
            for (String arg : sargs) {
                joiner.add(arg);
            }
            Log.d("Sys.terminal: %s", joiner.toString());
        }
        Runtime runtime = Runtime.getRuntime();
        return runtime.exec(sargs);
    }

    /**
     * Blocks until the process exits and maps exit code 0 to 1 and anything else to -1; an
     * exception while starting or waiting also gives -1. For example, system("attrib", "+H", f)
     * returns 1 only if attrib exits with 0.
     */
    static public int system(Object... args) {
        try {
            return terminal(args).waitFor() == 0 ? 1 : -1;
        } catch (Exception e) {
            Log.e(e);
            return -1;
        }
    }

    /**
     * Returns true only if this call created the directory; a null path or one that already exists
     * gives false.
     */
    static public boolean mkdirs(final File path) {
        if (path == null) {
            return false;
        }
        if (path.exists()) {
            return false;
        }
        if (path.mkdirs()) {
            Log.d("Sys.mkdir: '%s'", path);
            return true;
        }
        // When a plain mkdirs fails on Unix, mkdir -p is run through SudoAskPswDialog.system. If
        // that succeeds, ownership of the path is handed to the current user with chown -R, and
        // the result of that chown is not checked.
        if (SystemUtils.IS_OS_UNIX) {
            SudoAskPswDialog.Result result = SudoAskPswDialog.system("mkdir", "-p", path);
            if (result.resultOk) {
                unix_chown(path.toString());
            }
            return result.resultOk;
        }
        return false;
    }

    static public boolean unix_chown(String path) {
        Log.d("Sys.unix_chown: '%s'", path);
        // The current login name comes from the user.name system property.
        SudoAskPswDialog.Result result = SudoAskPswDialog.system("chown", "-R", System.getProperty("user.name"), path);
        return result.resultOk;
    }

    /**
     * Sets or clears the hidden flag with chflags on macOS or attrib on Windows; on other systems
     * this does nothing. The command result is ignored, and the same file is returned so calls can
     * be chained.
     */
    static public File hidden(File file, boolean hidden) {
        if (SystemUtils.IS_OS_MAC) {
            system("chflags", hidden ? "hidden" : "nohidden", file);
        }
        if (SystemUtils.IS_OS_WINDOWS) {
            system("attrib", hidden ? "+H" : "-H", file);
        }
        return file;
    }

    /**
     * Joins the bytes as uppercase two-digit hex separated by colons. For example, {0x0A, (byte)
     * 0xFF} gives "0A:FF", because %X prints a negative byte as unsigned. An empty array gives "",
     * and null gives null.
     */
    static public String fMacAddr(byte[] macBytes) {
        if (macBytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : macBytes) {
            sb.append(String.format("%02X:", b));
        }
        // Removes the trailing colon; the guard avoids deleting from an empty builder.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    static public String fMacAddr(NetworkInterface iface) throws Exception {
        return fMacAddr(iface.getHardwareAddress());
    }

    static public String fMacAddr(InetAddress addr) throws Exception {
        return fMacAddr(NetworkInterface.getByInetAddress(addr));
    }

    /**
     * Prints the interface details to stdout, but only in debug mode and only for a non-null
     * interface.
     */
    static public void d(String tag, NetworkInterface iface) throws Exception {
        if (Log.isDebug() && iface != null) {
            System.out.printf("%s# index: %s\nname: %s\nmac: %s\nip: %s\ndesc: %s\nup: %s\nvirtual: %s\npointToPoint: %s\n\n",
                    tag,
                    iface.getIndex(),
                    iface.getName(),
                    fMacAddr(iface),
                    ip(iface),
                    iface.getDisplayName(),
                    iface.isUp(),
                    iface.isVirtual(),
                    iface.isPointToPoint()
            );
        }
    }

    static public String ip(InetAddress addr) {
        return addr.getHostAddress();
    }

    /**
     * Returns the first address that is not loopback and is site-local, meaning a private range
     * such as 192.168.x.x; if there is none, it returns null.
     */
    static public String ip(NetworkInterface iface) {
        Enumeration<InetAddress> addrs = iface.getInetAddresses();
        while (addrs.hasMoreElements()) {
            InetAddress addr = addrs.nextElement();
            if (!addr.isLoopbackAddress()) {
                if (addr.isSiteLocalAddress()) {
                    return ip(addr);
                }
            }
        }
        return null;
    }

    /**
     * Returns the site-local address of the first interface from networkInterfaces that is up, not
     * virtual, and has no "VirtualBox" in its display name. Otherwise it falls back to the local
     * host's address; any exception gives null.
     */
    static public String ip() {
        Log.d("Sys.ip");
        try {
            List<NetworkInterface> ifaces = Sys.networkInterfaces();
            for (NetworkInterface iface : ifaces) {
                if (!iface.getDisplayName().contains("VirtualBox") && !iface.isVirtual() && iface.isUp()) {
                    String ip = ip(iface);
                    if (ip != null) {
                        d("", iface);
                        return ip;
                    }
                }
            }
            return ip(InetAddress.getLocalHost());
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * An empty name returns null without a lookup; getByName also returns null when no interface
     * has that name.
     */
    static public NetworkInterface iface(String name) throws Exception {
        // The name of this network interface, such as 'eth0', 'wlan0', 'lo', etc.
        Log.d("Sys.iface name:'%s'", name);
        return Util.isNotEmpty(name) ? NetworkInterface.getByName(name) : null;
    }

    /**
     * Skips interfaces whose display name contains "Virtual" or that are virtual, and returns the
     * first remaining one with a site-local address; if none qualifies, it falls back to
     * defaultIface. Unlike ip(), this does not check whether the interface is up.
     */
    static public NetworkInterface ifaceAny() throws Exception {
        Log.d("Sys.ifaceAny");
        List<NetworkInterface> ifaces = Sys.networkInterfaces();
        for (NetworkInterface iface : ifaces) {
            String desc = iface.getDisplayName();
            if (desc.contains("Virtual") || iface.isVirtual()) {
                continue;
            }
            String ip = ip(iface);
            if (ip != null) {
                if (SystemUtils.IS_OS_WINDOWS) {
                    return iface;
                } else {
                    return iface;
                }
            }
        }
        return defaultIface();
    }

    /**
     * The interface bound to the local host's address; this can be null when no interface has that
     * address.
     */
    static public NetworkInterface defaultIface() throws Exception {
        NetworkInterface iface = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
        d("Sys.defaultIface\n", iface);
        return iface;
    }

    /**
     * Keeps interfaces whose name contains "eth", "wlan" or "en" (for example eth0, wlan0 or en0)
     * and skips any that report a negative MTU.
     */
    static public ArrayList<NetworkInterface> networkInterfaces() throws Exception {
        ArrayList<NetworkInterface> r = new ArrayList<>();
        Enumeration<NetworkInterface> enume = NetworkInterface.getNetworkInterfaces();
        while (enume.hasMoreElements()) {
            NetworkInterface iface = enume.nextElement();
            if (iface.getMTU() < 0) { // info useless
                continue;
            }
            String name = iface.getName();
            if (name.contains("eth") || name.contains("wlan") || name.contains("en")) {
                r.add(iface);
            }
        }
        return r;
    }

    /**
     * Runs ifconfig for the interface and returns everything after the last "ether " in the
     * output, uppercased, or null if that marker is absent.
     */
    static private String unix_getmacaddr(String iface) throws Exception {
        Log.d("Sys.unix_mac iface:'%s'", iface);
        Process p = terminal("ifconfig", iface, "ether");
        String line = Utils.readLines(p);
        int len = line.length();
        int i = line.lastIndexOf("ether ");
        if (i == -1) {
            return null;
        }
        // 6 is the length of "ether ", so the substring starts right after the marker.
        return line.substring(6 + i, len).toUpperCase();
    }

    /**
     * Wraps any failure, including a malformed URI, in an unchecked RuntimeException that keeps
     * the original message and cause.
     */
    static public void openUrlException(String url) {
        Log.d("Sys.openUrlException: '%s'", url);
        Desktop enlace = Desktop.getDesktop();
        try {
            enlace.browse(new URI(url));
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Same as openUrlException, except that a failure only prints its message to stderr.
     */
    static public void openUrl(String url) {
        try {
            openUrlException(url);
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }

    /**
     * Opens the file with the desktop's associated application; failures are rethrown unchecked
     * with their cause.
     */
    static public void openFileException(File file) {
        Log.d("Sys.openFileException: '%s'", file);
        Desktop enlace = Desktop.getDesktop();
        try {
            enlace.open(file);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    static public void openFile(File file) {
        try {
            openFileException(file);
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }

    /**
     * Moves the file to the trash through JNA when a trash is available and returns false on
     * IOException; without a trash, the file is deleted permanently.
     */
    static public boolean moveToTrash(File file) {
        Log.d("Sys.moveToTrash: '%s'", file);
        FileUtils fileUtils = FileUtils.getInstance();
        if (fileUtils.hasTrash()) {
            try {
                fileUtils.moveToTrash(new File[]{file});
                return true;
            } catch (IOException ioe) {
                return false;
            }
        }
        return file.delete(); // no trash (Linux: JNA looks only for ~/.Trash)
    }

    /**
     * Windows is checked first, then macOS, then Linux; any other system gives "unknown".
     */
    static public String platform() {
        if (SystemUtils.IS_OS_WINDOWS) {
            return "windows";
        }
        if (SystemUtils.IS_OS_MAC) {
            return "macos";
        }
        if (SystemUtils.IS_OS_LINUX) {
            return "linux";
        }
        return "unknown";
    }

}
