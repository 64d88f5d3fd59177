package com.welrania.via.data.tableexporter;

/**
 * Creates Excel XML workbook exporters with the "xlsx" extension; maxColumnCount is not used.
 */
public class XlsxTableExporterFactory implements TableDataFileExporterFactory {
	
	/*
	 * Creation
	 */
	@Override
	public TableDataFileExporter createTableExporter(String filename, int maxColumnCount) {
		return new XlsxTableExporter(filename);
	}

	/*
	 * Data access
	 */
	@Override
	public String getFileFormatDescription() {
		return "Microsoft Excel XML Workbook";
	}

	@Override
	public String getFileExtension() {
		return "xlsx";
	}

}
