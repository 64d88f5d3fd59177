package com.welrania.via.utils;

/**
 * Guesses the layout of a table from its first rows: whether the first row holds column names,
 * and which columns hold numbers (or times, see {@link DataUtils#parseTimeOrDouble(String)}).
 */
public class TableDataFormatGuesser {

	private final boolean firstLineContainingHeader;
	private final String[] columnNames;
	private final boolean[] numericColumns;

	private TableDataFormatGuesser(final boolean firstLineContainingHeader, final String[] columnNames, final boolean[] numericColumns) {
		this.firstLineContainingHeader = firstLineContainingHeader;
		this.columnNames = columnNames;
		this.numericColumns = numericColumns;
	}

	/**
	 * The first row counts as a header when none of its cells is empty or a number. A column is
	 * numeric when every non-empty cell below the header is a number and there is at least one;
	 * rows may be shorter than others. Without a header the columns are called "Column 1",
	 * "Column 2" and so on.
	 *
	 * @param rows the first rows of the table (null rows are skipped)
	 */
	public static TableDataFormatGuesser guess(final String[][] rows) {
		int columnCount = 0;
		for (final String[] row : rows) {
			if (row != null) {
				columnCount = Math.max(columnCount, row.length);
			}
		}

		// An empty table or a null first row gives an empty header candidate.
		final String[] first = rows.length > 0 && rows[0] != null ? rows[0] : new String[0];
		// A first row without cells is never a header.
		boolean header = first.length > 0;
		for (final String cell : first) {
			if (cell == null || cell.trim().isEmpty() || isNumber(cell)) {
				header = false;
				break;
			}
		}

		final String[] names = new String[columnCount];
		for (int i = 0; i < columnCount; i++) {
			// Header names are trimmed; no header cell is null when header is true. Columns past
			// the end of a short header row get generated names. Example: header "a","b" with a
			// 3-cell row below gives a, b, Column 3.
			names[i] = header && i < first.length ? first[i].trim() : "Column " + (i + 1);
		}

		final boolean[] numeric = new boolean[columnCount];
		for (int c = 0; c < columnCount; c++) {
			boolean allNumbers = true;
			boolean any = false;
			// Having allNumbers in the loop condition stops scanning a column at its first
			// non-number.
			for (int r = header ? 1 : 0; r < rows.length && allNumbers; r++) {
				final String[] row = rows[r];
				// Missing, null and blank cells neither make nor break a numeric column.
				if (row == null || c >= row.length || row[c] == null || row[c].trim().isEmpty()) {
					continue;
				}
				any = true;
				allNumbers = isNumber(row[c]);
			}
			// A column with only blank cells, or with only its header, is not numeric.
			numeric[c] = any && allNumbers;
		}
		return new TableDataFormatGuesser(header, names, numeric);
	}

	/**
	 * Times count as numbers too, so a column of "08:30" values is numeric.
	 */
	private static boolean isNumber(final String cell) {
		try {
			DataUtils.parseTimeOrDouble(cell);
			return true;
		} catch (final NumberFormatException e) {
			return false;
		}
	}

	public boolean isFirstLineContainingHeader() {
		return firstLineContainingHeader;
	}

	/** The number of columns of the longest row. */
	public int getColumnCount() {
		return columnNames.length;
	}

	public String getColumnName(final int column) {
		return columnNames[column];
	}

	public boolean isColumnNumeric(final int column) {
		return numericColumns[column];
	}
}
