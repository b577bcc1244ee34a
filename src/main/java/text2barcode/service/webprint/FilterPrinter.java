/*
 * Picks which installed printer drivers are shown, using a comma-separated list of name prefixes
 * from the webFilterPrinter preference. Prefixes are trimmed and lower-cased, then compared with
 * lower-cased printer ids. With no prefixes, apply() accepts any non-empty id. In that case
 * getPrinters() lists only drivers with a known manufacturer that does not start with "Microsoft".
 */
package text2barcode.service.webprint;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import juno.util.Strings;

import text2barcode.storage.AppPref;

import tprinter.connection.desktop.DriverPrinter;

public class FilterPrinter {

    final String[] filters;

    public FilterPrinter(String[] filters) {
        this.filters = filters;
    }

    public FilterPrinter() {
        this(getFilters());
    }

    public static String[] getFilters() {
        String filter = AppPref.get().webFilterPrinter.toLowerCase();
        if (Strings.isEmpty(filter)) {
            return new String[0];
        }
        // Pattern.quote makes the comma literal. " A, ,b" becomes ["a", "", "b"] after trimming,
        // and the empty entry is skipped when matching.
        String[] filters = filter.split(Pattern.quote(","));
        for (int i = 0; i < filters.length; i++) {
            filters[i] = filters[i].trim().toLowerCase();
        }
        return filters;
    }

    public boolean apply(String printerId) {
        if (Strings.isEmpty(printerId)) {
            return false;
        }
        if (filters.length > 0) {
            String name = printerId.toLowerCase();
            for (String filter : filters) {
                // This is a prefix match: the filter "zebra" accepts "Zebra ZD420" but not "My
                // Zebra".
                if (!filter.isEmpty() && name.startsWith(filter)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public boolean apply(DriverPrinter printer) {
        return apply(printer.printerId);
    }

    private static DriverPrinter[] getPrintersSort() {
        return DriverPrinter.printers();
    }

    public static List<DriverPrinter> getPrinters() {
        List<DriverPrinter> r = new ArrayList<>();
        DriverPrinter[] dps = getPrintersSort();
        // The preference is read again on each call, because this static method has no instance
        // filters.
        String[] filters = getFilters();
        for (DriverPrinter dp : dps) {
            if (filters.length > 0) {
                String name = dp.printerId.toLowerCase();
                for (String filter : filters) {
                    if (!filter.isEmpty() && name.startsWith(filter)) {
                        r.add(dp);
                        break;
                    }
                }
            } else {
                String manufacturer = dp.getPrinterManufacturer();
                if (manufacturer != null && !manufacturer.startsWith("Microsoft")) {
                    r.add(dp);
                }
            }
        }
        return r;
    }

    /**
     * Prints each listed driver followed by a separator line, so the current filter can be checked
     * from the command line.
     */
    public static void main(String[] args) throws Exception {
        List<DriverPrinter> printers = getPrinters();
        for (DriverPrinter printer : printers) {
            System.out.println(printer);
            System.out.println("--");
        }
    }
}
