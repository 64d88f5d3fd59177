/*
 * Writes table output as CSV records through CsvWriter. Titles, remarks and skipped rows each
 * become a record with one field, and data rows get one field per value.
 */
package com.welrania.via.data.tableexporter;

import com.welrania.utils.UncheckedIOException;
import com.welrania.utils.data.csv.CsvWriter;

import java.io.IOException;

public class CsvTableExporter implements TableDataFileExporter {

    /*
     * Data model
     */
    private final CsvWriter writer;

    /*
     * Creation
     */
    public CsvTableExporter(String filename) {
        // The constructor cannot throw a checked exception, so a failure to open the file surfaces
        // as UncheckedIOException.
        try {
            writer = new CsvWriter(filename);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /*
     * Data input
     */
    public void writeTitle(String title) throws IOException {
        writer.writeRecord(new String[] { title });
    }

    public void writeRemark(String remark) throws IOException {
        writer.writeRecord(new String[] { remark });
    }

    public void skipRow() throws IOException {
        // A blank line is sent as a record with a single empty field.
        writer.writeRecord(new String[] { "" });
    }

    @Override
    public void writeRow(Object[] values) throws IOException {
        String[] strings = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            // Null becomes an empty field and anything else uses toString; for example {1, null,
            // "a"} is written as the fields "1", "" and "a".
            strings[i] = (values[i] == null) ? "" : values[i].toString();
        }
        writer.writeRecord(strings);
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }

}
