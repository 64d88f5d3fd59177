/*
 * Creates HTML exporters and gives the label "Web Page" with the "html" extension. HTML is the
 * only exporter here that uses maxColumnCount.
 */
package com.welrania.via.data.tableexporter;

public class HtmlTableExporterFactory implements TableDataFileExporterFactory {

	/*
	 * Creation
	 */
	@Override
	public TableDataFileExporter createTableExporter(String filename, int maxColumnCount) {
		return new HtmlTableExporter(filename, maxColumnCount);
	}

	/*
	 * Data access
	 */
	@Override
	public String getFileFormatDescription() {
		return "Web Page";
	}

	@Override
	public String getFileExtension() {
		return "html";
	}

}
