/*
 * Creates CSV exporters and gives the label and "csv" extension for that format.
 */
package com.welrania.via.data.tableexporter;

public class CsvTableExporterFactory implements TableDataFileExporterFactory {

	/*
	 * Creation
	 */
	@Override
	public TableDataFileExporter createTableExporter(String filename, int maxColumnCount) {
		// maxColumnCount is not used, since CSV records carry their own width.
		return new CsvTableExporter(filename);
	}

	/*
	 * Data access
	 */
	@Override
	public String getFileFormatDescription() {
		return "Comma separated values, CSV";
	}

	@Override
	public String getFileExtension() {
		return "csv";
	}

}
