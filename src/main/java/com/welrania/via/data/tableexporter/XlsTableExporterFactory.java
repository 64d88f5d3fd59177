package com.welrania.via.data.tableexporter;

/**
 * Creates Excel 97 binary exporters with the "xls" extension; maxColumnCount is not passed on.
 */
public class XlsTableExporterFactory implements TableDataFileExporterFactory {
	
	/*
	 * Creation
	 */
	@Override
	public TableDataFileExporter createTableExporter(String filename, int maxColumnCount) {
		return new XlsTableExporter(filename);
	}

	/*
	 * Data access
	 */
	@Override
	public String getFileFormatDescription() {
		return "Microsoft Excel 97 - 2004";
	}

	@Override
	public String getFileExtension() {
		return "xls";
	}

}
