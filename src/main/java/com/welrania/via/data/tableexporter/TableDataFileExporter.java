/*
 * Writes a table to a file step by step: a title, remarks, blank rows and rows of cell values. It
 * is closed when done, and every write may throw IOException.
 */
package com.welrania.via.data.tableexporter;

import java.io.Closeable;
import java.io.IOException;

public interface TableDataFileExporter extends Closeable
{
	public void writeTitle   (String title) throws IOException;
	public void writeRemark  (String remark) throws IOException;
	public void skipRow      () throws IOException;
	public void writeRow     (Object contents[]) throws IOException;
}
