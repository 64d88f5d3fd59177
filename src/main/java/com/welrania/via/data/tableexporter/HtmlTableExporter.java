/*
 * Writes table data as an HTML page. The constructor writes only the opening html tag. The first
 * call to any writing method, or to close, writes the head, the style block and the opening body
 * once. The first data row opens a single table, and close ends that table, then the body and the
 * page. Rows alternate between plain and class "odd" through a shared flag that both data rows and
 * spacer rows toggle.
 */
package com.welrania.via.data.tableexporter;

import com.welrania.utils.UncheckedIOException;
import com.welrania.utils.data.IOUtils;

import java.io.BufferedWriter;
import java.io.IOException;

public class HtmlTableExporter implements TableDataFileExporter {

    /*
     * region Data model
     */
    private final int maxColumnCount;
    private final BufferedWriter writer;
    /**
     * Becomes true once the head and the opening body are written, so writeHeaderIfNeeded writes
     * them at most once.
     */
    private boolean contentWritten = false;
    /**
     * Set by the first writeRow and never reset, so later rows and spacer rows all go into the
     * same table.
     */
    private boolean tableOpened = false;
    /**
     * Starts true, and getRowClass flips it before reading it, so the first row gets class "odd".
     * The flag runs true to false and returns "odd", then false to true and returns "".
     */
    private boolean isEven = true;

    /*
     * endregion
     */

    /*
     * region Creation
     */
    public HtmlTableExporter(String filename, int maxColumnCount) {
        // Used only as the colspan of spacer rows written inside the table.
        this.maxColumnCount = maxColumnCount;
        try {
            writer = IOUtils.getBufferedWriter(filename);
            writer.write("<html>" + IOUtils.NATIVE_NEWLINE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /*
     * endregion
     */

    /*
     * region Data input
     */
    public void writeTitle(String title) throws IOException {
        // The title goes into the page's title element only if writeTitle is the first writing
        // call; later titles produce just an h1.
        writeHeaderIfNeeded(title);
        writer.write("<h1>" + title + "</h1>" + IOUtils.NATIVE_NEWLINE);
    }

    public void writeRemark(String remark) throws IOException {
        writeHeaderIfNeeded(null);
        writer.write("<p>" + remark + "</p>" + IOUtils.NATIVE_NEWLINE);
    }

    public void skipRow() throws IOException {
        writeHeaderIfNeeded(null); // Ensure that the header has been written
        if (tableOpened) {
            // A spacer row spans maxColumnCount columns (3 gives colspan="3") and takes its own
            // stripe, so the shading of the next row flips.
            writer.write("<tr" + getRowClass() + "><td colspan=\"" + maxColumnCount + "\"></tr>" + IOUtils.NATIVE_NEWLINE);
        } else {
            // Before any data row there is no table yet, so an empty paragraph stands in for the
            // blank row.
            writer.write("<p></p>" + IOUtils.NATIVE_NEWLINE);
        }
    }

    @Override
    public void writeRow(Object[] values) throws IOException {
        writeHeaderIfNeeded(null); // Ensure that the header has been written
        // The table is opened lazily, so titles and remarks written before the first row stay
        // outside it.
        if (!tableOpened) {
            writer.write("<table>" + IOUtils.NATIVE_NEWLINE);
            tableOpened = true;
        }

        writer.write("<tr" + getRowClass() + ">" + IOUtils.NATIVE_NEWLINE);
        for (Object o : values) {
            writer.write("\t<td>" + ((o == null) ? "" : o.toString()) + "</td>" + IOUtils.NATIVE_NEWLINE);
        }
        writer.write("</tr>" + IOUtils.NATIVE_NEWLINE);
    }

    @Override
    public void close() throws IOException {
        // Closing an exporter that never wrote anything still writes the head and body, so the
        // page is complete.
        writeHeaderIfNeeded(null); // Ensure that the header has been written
        if (tableOpened) {
            writer.write("</table>" + IOUtils.NATIVE_NEWLINE);
        }
        writer.write("</body>");
        writer.write("</html>");
        writer.close();
    }

    /*
     * endregion
     * 
     * region Implementation details
     */
    private String getRowClass() {
        // Flips the flag first and then decides, so consecutive calls alternate between "odd" and
        // no class.
        isEven = !isEven;
        if (isEven) {
            return "";
        } else {
            return " class=\"odd\"";
        }
    }

    private void writeHeaderIfNeeded(String title) throws IOException {
        if (!contentWritten) {
            writer.write("<head>" + IOUtils.NATIVE_NEWLINE);
            writer.write("<meta content=\"text/html;charset=UTF-8\" http-equiv=\"Content-Type\" />" + IOUtils.NATIVE_NEWLINE);
            // When the first call is not writeTitle, null is passed here and no title element is
            // written.
            if (title != null) {
                writer.write("<title>" + title + "</title>" + IOUtils.NATIVE_NEWLINE);
            }
            writer.write("<style media=\"screen\" type=\"text/css\">");
            writer.write("body, table {");
            writer.write(" font-family: Arial,Sans-Serif;");
            writer.write(" font-size:90%;");
            writer.write("}");
            writer.write("table, tr, td {");
            writer.write(" margin:0;");
            writer.write(" padding:0.1em 0.5em;");
            writer.write(" border-bottom:1px solid white;");
            writer.write(" border-top:1px solid white;");
            writer.write(" border-collapse:collapse;");
            writer.write("}");
            writer.write("td { min-width:4em; }");
            writer.write("tr { background:#eee; }");
            writer.write("tr.odd { background:#ddd; }");
            writer.write("tr:hover{ background:#fff; }");
            writer.write("</style>");
            writer.write("</head>" + IOUtils.NATIVE_NEWLINE);
            writer.write("<body>" + IOUtils.NATIVE_NEWLINE);
            contentWritten = true;
        }
    }

    /*
     * endregion
     */
    
}
