/*
 * Builds a three-column Swing table and exports it to CSV and to XLSX through
 * CoreScriptUtils.exportData, the call a script uses. It then reads both files back and checks the
 * header, the text, number and null cells, and that an extension with no exporter writes a message
 * to the script's output. Everything the ScriptContext writes is collected in a StringBuilder, so
 * the test can assert both silence after the good exports and the exact message after the bad one.
 */
package com.welrania.via.data.tableexporter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.welrania.utils.data.csv.CsvReader;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.scripting.CoreScriptUtils;
import com.welrania.via.scripting.ScriptContext;
import com.welrania.via.scripting.UncheckedWriter;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class TableExportTest {

	@Test
	void tableIsExportedAsCsvAndXlsxThroughTheRegisteredExporters(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		StringBuilder out = new StringBuilder();
		// Whatever the export code reports to the script is appended to out.
		ScriptContext context = new ScriptContext(s.model, new UncheckedWriter() {
			@Override
			public void write(String string) {
				out.append(string);
			}
		}, null, null);
		// Zero initial rows, so the table holds only the two rows added below; the column names
		// become the header record.
		DefaultTableModel model = new DefaultTableModel(new Object[] { "link", "volume", "note" }, 0);
		// The note holds a comma and embedded quotes, which the CSV must quote and escape so that
		// the reader gives back the exact text.
		model.addRow(new Object[] { "a", 12.5, "busy, \"very\"" });
		// The volume is an Integer rather than a Double, and the note is null; this yields "3" and
		// "" in the CSV, and a numeric 3.0 and no cell at all in the XLSX.
		model.addRow(new Object[] { "b", 3, null });
		JTable table = new JTable(model);

		// as a script exports a table: the registered factory picked by the file extension
		Path csv = dir.resolve("table.csv");
		Path xlsx = dir.resolve("table.xlsx");
		CoreScriptUtils.exportData(context, table, "csv", csv.toString());
		CoreScriptUtils.exportData(context, table, "xlsx", xlsx.toString());
		// Empty output means neither export reported a problem.
		assertEquals("", out.toString());

		try (CsvReader reader = new CsvReader(csv.toString())) {
			assertArrayEquals(new String[] { "link", "volume", "note" }, reader.readRecord());
			assertArrayEquals(new String[] { "a", "12.5", "busy, \"very\"" }, reader.readRecord());
			assertArrayEquals(new String[] { "b", "3", "" }, reader.readRecord());
			// Exactly the header and two records are written.
			assertNull(reader.readRecord());
		}

		try (InputStream in = new FileInputStream(xlsx.toFile()); Workbook wb = new XSSFWorkbook(in)) {
			Sheet sheet = wb.getSheetAt(0);
			// getLastRowNum is zero-based, so 2 means header row 0 plus data rows 1 and 2.
			assertEquals(2, sheet.getLastRowNum());
			assertEquals("volume", sheet.getRow(0).getCell(1).getStringCellValue());
			Row a = sheet.getRow(1);
			assertEquals("a", a.getCell(0).getStringCellValue());
			// numbers become number cells, texts stay texts
			assertEquals(CellType.NUMERIC, a.getCell(1).getCellType());
			assertEquals(12.5, a.getCell(1).getNumericCellValue());
			assertEquals("busy, \"very\"", a.getCell(2).getStringCellValue());
			Row b = sheet.getRow(2);
			assertEquals(3.0, b.getCell(1).getNumericCellValue());
			// A null value writes no cell, so the row has no cell at index 2.
			assertNull(b.getCell(2));
		}

		// a format no exporter is registered for is reported to the script
		CoreScriptUtils.exportData(context, table, "ods", dir.resolve("table.ods").toString());
		// Because the output was empty before this call, the trimmed output is this one message
		// alone, without any line ending.
		assertEquals("unsupported data format: ods", out.toString().trim());
	}
}
