/*
 * Holds application-wide constants: the title and identifiers, two status colors, and per-user
 * folders built under the user data directory. It also holds three mutable limits of the free
 * version, read and written through static accessors. The limits are volatile, so a value set by
 * one thread is seen by the others.
 */
package text2barcode.config;

import java.awt.Color;

import text2barcode.utils.Archivo;

/**
 * Constants of the application. The static init only builds strings:
 * Log reads this class while loading.
 */
public final class Conf {

    public static final String APP_TITLE = "Text2 Barcode";
    public static final String APP_VERSION = "3.0.0";
    public static final String APP_ID = "text2barcode";
    public static final String URL_TUTORIAL = "https://docs-site.example/text2barcode/docs/index.html";

    public static final Color PRO_COLOR = new Color(0, 153, 51);
    public static final Color FREE_COLOR = new Color(204, 0, 0);

    /**
     * Each path is computed once, when the class loads, from Archivo.userDataDir, and stays fixed
     * as a final string from then on.
     */
    public static final String PATH_LOG_DEBUG = Archivo.fPath(Archivo.userDataDir, "logs");
    public static final String PATH_QUEUE = Archivo.fPath(Archivo.userDataDir, "queue");
    public static final String PATH_ADVERTISING = Archivo.fPath(Archivo.userDataDir, "advertising");
    public static final String PATH_FORMATS = Archivo.fPath(Archivo.userDataDir, "formats");

    // free version limits, refreshed by AdvertisingTask from free.json
    private static volatile int printLimitForFreeVersion = 5;
    private static volatile int templatesLimitForFreeVersion = 3;
    private static volatile int secsWaitingHideAds = 10;

    private Conf() {
    }

    public static int getPrintLimitForFreeVersion() {
        return printLimitForFreeVersion;
    }

    /**
     * There is no range check: any int, including zero or a negative value, is stored as given.
     */
    public static void setPrintLimitForFreeVersion(int value) {
        printLimitForFreeVersion = value;
    }

    public static int getTemplatesLimitForFreeVersion() {
        return templatesLimitForFreeVersion;
    }

    public static void setTemplatesLimitForFreeVersion(int value) {
        templatesLimitForFreeVersion = value;
    }

    public static int getSecsWaitingHideAds() {
        return secsWaitingHideAds;
    }

    public static void setSecsWaitingHideAds(int value) {
        secsWaitingHideAds = value;
    }

}
