/*
 * Wraps a commons-csv parser so each record comes out as a CsvRow whose header list is fixed on
 * the first read. One CsvRow object is refilled on every next(), so a row kept across calls
 * changes unless cloned first.
 */
package text2barcode.utils.csv;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Bifurcar el primer registro como header (en caso que first=true)
 * Iterator de CsvRow
 */
public class CsvRowIterator implements Iterable<CsvRow>, Iterator<CsvRow> {

    final CSVParser csvParser;
    final Iterator<CSVRecord> csvRecords;
    final CsvRow current = new CsvRow();
    final boolean withHeaders;
    List<String> headers;

    public CsvRowIterator(CSVParser csvParser) {
        this.csvParser = csvParser;
        csvRecords = csvParser.iterator();
        // The parser reports a null header map when no header was configured.
        withHeaders = csvParser.getHeaderMap() != null;
    }

    @Override
    public boolean hasNext() {
        return csvRecords.hasNext();
    }

    @Override
    public CsvRow next() {
        CSVRecord csvRecord = csvRecords.next();
        List<String> values = csvRecord.toList();

        // Header names are built once from the first record; without a header, a first row of
        // three cells gives "0", "1", "2".
        if (headers == null) {
            headers = new ArrayList<>();
            if (withHeaders) {
                headers.addAll(csvParser.getHeaderNames());
            } else {
                // sin header, las columnas se nombran por su indice
                for (int i=0; i<values.size(); i++) {
                    headers.add(Integer.toString(i));
                }
            }
        }

        current.headers = headers;
        current.values = values;
        return current;
    }

    @Override
    public Iterator<CsvRow> iterator() {
        // Returns itself, so the records can be walked only once.
        return this;
    }
}
