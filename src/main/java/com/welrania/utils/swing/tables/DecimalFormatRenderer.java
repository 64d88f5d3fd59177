package com.welrania.utils.swing.tables;

import java.text.DecimalFormat;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows numbers right-aligned, with thousands separators and at most three decimals; other
 * values are shown as their text.
 */
public class DecimalFormatRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 1L;

	/**
	 * E.g. 1234567.8 shows as 1,234,567.8 and 0.12345 as 0.123; the separators come from the
	 * default locale.
	 */
	private final DecimalFormat format = new DecimalFormat("#,##0.###");

	public DecimalFormatRenderer() {
		setHorizontalAlignment(SwingConstants.RIGHT);
	}

	@Override
	protected void setValue(Object value) {
		if (value instanceof Number) {
			double d = ((Number) value).doubleValue();
			// NaN and infinities show as Double.toString gives them, "NaN" and "Infinity".
			setText(Double.isNaN(d) || Double.isInfinite(d) ? Double.toString(d) : this.format.format(value));
		} else {
			setText(value == null ? "" : value.toString());
		}
	}
}
