/*
 * Writes tables as tab-separated plain text. Each title and remark is followed by an empty line.
 * skipRow writes one empty line, and data rows join their values with tabs and end with the
 * platform newline.
 */
package com.welrania.via.data.tableexporter;

import com.welrania.utils.UncheckedIOException;
import com.welrania.utils.data.IOUtils;

import java.io.BufferedWriter;
import java.io.IOException;

public class TxtTableExporter implements TableDataFileExporter {

    /*
     * Data model
     */
    private final BufferedWriter writer;

    /*
     * Creation
     */
    public TxtTableExporter(String filename) {
        try {
            writer = IOUtils.getBufferedWriter(filename);
        } catch (IOException e) {
            // The constructor cannot throw IOException, so an open failure is rethrown unchecked.
            throw new UncheckedIOException(e);
        }
    }

    /*
     * Data input
     */
    public void writeTitle(String title) throws IOException {
        // The two newlines end the title line and then leave one empty line below it.
        writer.write(title + IOUtils.NATIVE_NEWLINE + IOUtils.NATIVE_NEWLINE);
    }

    public void writeRemark(String remark) throws IOException {
        writer.write(remark + IOUtils.NATIVE_NEWLINE + IOUtils.NATIVE_NEWLINE);
    }

    public void skipRow() throws IOException {
        writer.write(IOUtils.NATIVE_NEWLINE);
    }

    @Override
    public void writeRow(Object[] values) throws IOException {
        // A tab is written before every value except the first, so {a, null, b} gives "a", two
        // tabs, "b"; a null value leaves an empty field but keeps its separator.
        boolean first = true;
        for (Object o : values) {
            if (!first) {
                writer.write("\t");
            }
            if (o != null) {
                writer.write(o.toString());
            }
            first = false;
        }
        writer.write(IOUtils.NATIVE_NEWLINE);
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }

}
