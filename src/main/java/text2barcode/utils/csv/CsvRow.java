/*
 * Pairs a row's cell values with column names by position, so a cell can be read by index or by
 * name, or the row exported as ordered pairs or a map. The lists are held by reference, and the
 * no-argument form leaves both null.
 */
package text2barcode.utils.csv;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import juno.util.Collect;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class CsvRow {

    List<String> headers;
    List<String> values;

    public CsvRow(List<String> headers, List<String> values) {
        this.headers = headers;
        this.values = values;
    }

    public CsvRow() {
        this(null, null);
    }

    public String getValue(int index) {
        if (index >= 0 && index < values.size()) {
            return values.get(index);
        } else {
            throw new RuntimeException("Value " + index + " not found in CSV");
        }
    }

    public String getValue(String key) {
        int index = headers.indexOf(key);
        // A name absent from headers gives null, but a name whose position lies past the end of
        // values still throws from getValue(int).
        return index == -1 ? null : getValue(index);
    }

    public String getHeader(int index) {
        if (index >= 0 && index < headers.size()) {
            return headers.get(index);
        } else {
            throw new RuntimeException("Column " + index + " not found in CSV");
        }
    }

    public List<String> getHeaders() {
        return headers;
    }

    public List<String> getValues() {
        return values;
    }

    public int getValuesCount() {
        return values.size();
    }

    public List<Map.Entry<String, String>> toListEntry() {
        List<Map.Entry<String, String>> result = new ArrayList<>();
        // Loops over values, not headers, so each value needs a header at the same index or
        // getHeader throws; surplus headers are ignored.
        for (int i=0; i<getValuesCount(); i++) {
            result.add(new ImmutablePair<>(getHeader(i), getValue(i)));
        }
        return result;
    }

    public Map<String, String> toMap() {
        Map<String, String> result = new LinkedHashMap<>();
        // With repeated header names the later value replaces the earlier one, keeping the first
        // key's position.
        for (int i=0; i<getValuesCount(); i++) {
            result.put(getHeader(i), getValue(i));
        }
        return result;
    }

    @Override
    public CsvRow clone() {
        // The copy shares the same two lists rather than copying them.
        return new CsvRow(headers, values);
    }

    public String join(String separator) {
        return Collect.join(values, separator);
    }

    @Override
    public String toString() {
        return join(",");
    }
}
