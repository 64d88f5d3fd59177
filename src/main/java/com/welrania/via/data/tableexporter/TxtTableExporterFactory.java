/*
 * Creates tab-separated text exporters with the "txt" extension; maxColumnCount is not used.
 */
package com.welrania.via.data.tableexporter;

public class TxtTableExporterFactory implements TableDataFileExporterFactory {
	
	/*
	 * Creation
	 */
	@Override
	public TableDataFileExporter createTableExporter(String filename, int maxColumnCount) {
		return new TxtTableExporter(filename);
	}

	/*
	 * Data access
	 */
	@Override
	public String getFileFormatDescription() {
		return "Tab separated values";
	}

	@Override
	public String getFileExtension() {
		return "txt";
	}

}
