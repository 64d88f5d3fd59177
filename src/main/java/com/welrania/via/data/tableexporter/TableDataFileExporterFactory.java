/*
 * Creates exporters for one file format from a file name and a column count, and describes that
 * format.
 */
package com.welrania.via.data.tableexporter;

public interface TableDataFileExporterFactory
{
	public TableDataFileExporter createTableExporter(String fileName, int numCols);
	public String getFileFormatDescription();
	public String getFileExtension();
}
