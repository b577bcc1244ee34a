/*
 * Reads a UTF-8 CSV file as rows and prints each row through a PrintRequest built from one
 * template. rows parses with the default CSV format and can take the first record as headers.
 * printCsv turns each header and value pair into a "%header%" replacement, then sends one or more
 * format codes per row as separate jobs. A printer or format found in any cell is kept across
 * rows, so later rows without one reuse the last one seen.
 */
package text2barcode.utils.csv;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import juno.util.Collect;
import juno.util.Strings;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;

import text2barcode.model.T2bFormat;
import text2barcode.model.T2bReplacement;
import text2barcode.model.T2bTemplate;
import text2barcode.utils.Log;
import text2barcode.utils.printer.PrintRequest;

import tprinter.connection.PrinterSocket;

public class Csv {
    /**
     * Decodes the file as UTF-8; the caller owns the returned reader and must close it.
     */
    public static Reader reader(File src) throws IOException {
        return new InputStreamReader(new FileInputStream(src), "UTF-8");
    }

    public static Iterable<CsvRow> rows(Reader src, boolean firtsRecordAsHeader) throws IOException {
        CSVFormat.Builder builder = CSVFormat.DEFAULT.builder();
        if (firtsRecordAsHeader) {
            // setHeader with no names reads the names from the first record, and skipping that
            // record keeps the header line from also coming back as a data row.
            builder.setHeader().setSkipHeaderRecord(true);
        }
        CSVFormat format = builder.build();
        CSVParser csvParser = format.parse(src);
        return new CsvRowIterator(csvParser);
    }

    public static void printCsv(T2bTemplate template, File file ) throws Exception{
        Log.d("Csv.printCsv '%s'", file);
        T2bFormat staticFormat = T2bFormat.findByUid(template.formatUid);
        T2bFormat filenamaFormat = T2bFormat.findByFileName(file);
        String column = Strings.subStr(template.formatUid, "%", "%");
        T2bFormat cellFormat = null;
        PrinterSocket cellPrinter = null;
        try (Reader reader = reader(file)) {
            for (CsvRow row : rows(reader, template.firstRecordAsHeader)) {
                PrintRequest pr = new PrintRequest(template);

                // Stops at the shorter of the values and headers, so a short or long row never
                // indexes past either list; e.g. 3 headers and 2 values give i = 0 and 1 only.
                for (int i=0; i<row.getValuesCount() && i<row.getHeaders().size(); i++) {
                    String name = row.getHeader(i);
                    String value = row.getValue(i);
                    pr.replacements.add(new T2bReplacement("%" + name + "%", value));
                }
                // The cells are joined with line breaks so printer and format markers are found
                // whichever cell holds them.
                String cellLF = row.join("\n");

                // printer en csv-cell, guardar siempre el ultimo encontrado
                List<PrinterSocket> printers = new ArrayList<>();
                T2bReplacement.extractPrinters(cellLF, printers);
                PrinterSocket lastPrinter = Collect.last(printers);
                if (lastPrinter != null) {
                    cellPrinter = lastPrinter;
                }

                // format en csv-cell, guardar siempre el ultimo encontrado
                List<T2bFormat> formats = new ArrayList<>();
                T2bReplacement.extractFormats(cellLF, formats);
                T2bFormat lastFormat = Collect.last(formats);
                if (lastFormat != null) {
                    cellFormat = lastFormat;
                }

                if (cellPrinter != null) {
                    pr.printers.add(cellPrinter);
                }
                // Each printRaw below is a separate job using the same replacements: the format
                // found by uid, or else the format named by this row's value in the column taken
                // from formatUid, then the cell format, then the file-name format.
                if (staticFormat != null) {
                    pr.printRaw(staticFormat.code);
                } else {
                    String value = row.getValue(column);
                    T2bFormat dynamicFormat = T2bFormat.findByName(value);
                    if (dynamicFormat != null) {
                        pr.printRaw(dynamicFormat.code);
                    }
                }
                if (cellFormat != null) {
                    pr.printRaw(cellFormat.code);
                }
                if (filenamaFormat != null) {
                    pr.printRaw(filenamaFormat.code);
                }
            }
        }

    }
}
