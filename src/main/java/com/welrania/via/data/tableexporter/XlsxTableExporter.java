/*
 * Builds an Excel XML workbook (XSSF) in memory with Apache POI on a single sheet, then saves it
 * to the file in close. rowIdx tracks the next row index, and every title, remark, data row and
 * skip advances it. Nothing touches the file system before close, so path errors appear there.
 */
package com.welrania.via.data.tableexporter;

import com.welrania.utils.data.DoubleUtils;

import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class XlsxTableExporter implements TableDataFileExporter {

    /*
     * Data model
     */
    private final String filename;
    private final Workbook wb;
    private final Sheet sheet;
    /**
     * Starts at zero. The row count reached is the number of writing calls made, skips included.
     */
    private int rowIdx = 0;

    /*
     * Creation
     */
    public XlsxTableExporter(String filename) {
        this.filename = filename;
        this.wb = new XSSFWorkbook();
        this.sheet = wb.createSheet();
    }

    /*
     * Data input
     */
    public void writeTitle(String title) {
        Row row = sheet.createRow(rowIdx);
        rowIdx++;
        row.createCell(0).setCellValue(title);
    }

    public void writeRemark(String remark) {
        Row row = sheet.createRow(rowIdx);
        rowIdx++;
        row.createCell(0).setCellValue(remark);
    }

    public void skipRow() {
        // A skipped row is never created, so the sheet has a gap at that index instead of an empty
        // row.
        rowIdx++;
    }

    @Override
    public void writeRow(Object[] values) {
        Row row = sheet.createRow(rowIdx);
        rowIdx++;
        // Strings are tested first and become text cells. DoubleUtils-compatible values become
        // numbers, Booleans become boolean cells, and other non-null objects use toString. A null
        // value leaves cell i uncreated without shifting the columns after it.
        for (int i = 0; i < values.length; i++) {
            if (values[i] instanceof String) {
                row.createCell(i).setCellValue((String) values[i]);
            } else if (DoubleUtils.isDoubleCompatible(values[i])) {
                row.createCell(i).setCellValue(DoubleUtils.asDouble(values[i]));
            } else if (values[i] instanceof Boolean) {
                row.createCell(i).setCellValue(((Boolean) values[i]).booleanValue());
            } else if (values[i] != null) {
                row.createCell(i).setCellValue(values[i].toString());
            }
        }
    }

    @Override
    public void close() throws IOException {
        // The stream is closed by try-with-resources even when writing the workbook fails.
        try (FileOutputStream fileOut = new FileOutputStream(filename)) {
            wb.write(fileOut);
        }
    }

}
