/*
 * Modal dialog for editing the breakpoint keys of a numeric-to-float mapping, with a histogram of
 * the attribute's values shown alongside. The constructor copies the caller's keys into a private
 * working mapping and starts a background thread. That thread sums value weights and passes them
 * to the histogram on the event thread. The table and the working mapping are kept in step both
 * ways: updateTable rewrites the rows from the mapping, and the table listener rebuilds the
 * mapping from the rows. The Create button replaces both the mapping and the histogram markers
 * with linear, quantile or logarithmic class boundaries, and getMapping hands back the result only
 * after OK.
 */
package com.welrania.via.gui.setupdialog.editors.floatnumber;

import com.welrania.utils.swing.EscapeDialog;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.utils.swing.tables.DecimalFormatRenderer;
import com.welrania.utils.swing.tables.JTablePlus;
import com.welrania.via.data.attributes.NumericValueEnumerator;
import com.welrania.via.gui.setupdialog.editors.color.Histogram;
import com.welrania.via.gui.setupdialog.editors.color.HistogramComponent;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping.Entry;

import it.unimi.dsi.fastutil.doubles.Double2DoubleMap;
import it.unimi.dsi.fastutil.doubles.Double2DoubleOpenHashMap;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ListIterator;
import java.util.Optional;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import org.jdesktop.swingx.JXBusyLabel;

public final class NumericFloatMappingValuesDialog extends EscapeDialog
{
	private static final long serialVersionUID = 1L;
	/**
	 * updateTable raises this flag while it rewrites the rows. tableToColorRamp then ignores the
	 * row events that rewrite causes; without the flag, clearing the rows would empty floatMapping
	 * while updateTable is still iterating over it.
	 */
	private volatile boolean isUpdating = false;
	/**
	 * Only handleOk sets this, and getMapping returns null unless it is set.
	 */
	private boolean isOk = false;
	private JTable table;
	/**
	 * Working copy edited by the table and the Create button; the constructor only reads from the
	 * caller's mapping.
	 */
	private final NumericFloatMapping floatMapping;
	private final HistogramComponent histoPanel;
	private JTextField txtMin;
	private JTextField txtMax;
	private JCheckBox chckbxCustomBoundaryValues;
	private JLabel lblMin;
	private JLabel lblMax;
	private JSpinner classesCount;
	private JComboBox methodChooser;
	private JXBusyLabel busyIndicator;
	private JButton btnCreate;
	/**
	 * Marker positions drawn on the histogram; every entry uses the same fixed color and is
	 * rebuilt whenever Create replaces the boundaries.
	 */
	private final NumericColorMapping histogramColors = new NumericColorMapping();

	/**
	 * Create the dialog.
	 */
	public NumericFloatMappingValuesDialog(final Dialog parent, final NumericFloatMapping mapping, final NumericValueEnumerator enumerator)
	{
		super(parent, true);
		floatMapping = new NumericFloatMapping();
		// Cleared so that only the keys copied below are present, whatever entries a new mapping
		// starts with.
		floatMapping.removeAllMappings();
		// Only the keys are carried over; each gets the value 1, so the caller's float values are
		// not kept.
		for (final Entry e : mapping.getEntries())
			floatMapping.addMapping(e.key, 1f);

		final JButton btnOk = new JButton("OK");
		final JButton btnCancel = new JButton("Cancel");
		busyIndicator = new JXBusyLabel(new Dimension(16, 16));
		// A single placeholder marker at 0 until Create fills in real boundaries.
		histogramColors.addColor(0d, 0xff000000);
		histoPanel = new HistogramComponent(histogramColors);

		// One editable Double column; its rows are filled from floatMapping by updateTable in
		// setupComponents.
		final CustomTableModel model = new CustomTableModel(0, 1).columnClasses(Double.class).editableColumns(true).columnNames("Value");
		table = new JTablePlus(model).setSelectAllForEdit(true);

		// Loading runs in parallel with building the dialog, and its results arrive later through
		// invokeLater. A Create pressed before loading finishes works on whatever the histogram
		// holds at that moment.
		new Thread(new MyLoader(histoPanel, enumerator, busyIndicator), "NumericValueIterator").start();

		final JScrollPane scrollPane = new JScrollPane();

		final JPanel classifyPanel = new JPanel();
		classifyPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Classify", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		final GroupLayout groupLayout = new GroupLayout(getContentPane());
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(busyIndicator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED, 495, Short.MAX_VALUE)
							.addComponent(btnCancel)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(btnOk))
						.addGroup(groupLayout.createSequentialGroup()
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(histoPanel, GroupLayout.DEFAULT_SIZE, 472, Short.MAX_VALUE)
								.addComponent(classifyPanel, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 472, Short.MAX_VALUE))
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(scrollPane, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(histoPanel, GroupLayout.DEFAULT_SIZE, 249, Short.MAX_VALUE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(classifyPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 355, Short.MAX_VALUE))
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(btnOk)
						.addComponent(btnCancel)
						.addComponent(busyIndicator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addContainerGap())
		);

		methodChooser = new JComboBox();
		methodChooser.addItem("Linear");
		methodChooser.addItem("Quantiles");
		methodChooser.addItem("Logarithmic");

		final JLabel lblNumberOfClasses = new JLabel("Number of classes:");
		// The lower bound of 1 keeps classes above zero, so the step divisions in Create never
		// divide by zero.
		classesCount = new JSpinner(new SpinnerNumberModel(5, 1, 20, 1));
		
		btnCreate = new JButton("Create");
		
		chckbxCustomBoundaryValues = new JCheckBox("Custom boundary values");
		
		lblMin = new JLabel("min:");
		lblMin.setEnabled(false);
		
		txtMin = new JTextField();
		txtMin.setEnabled(false);
		txtMin.setColumns(5);
		
		lblMax = new JLabel("max:");
		lblMax.setEnabled(false);
		
		txtMax = new JTextField();
		txtMax.setEnabled(false);
		txtMax.setColumns(5);
		final GroupLayout gl_classifyPanel = new GroupLayout(classifyPanel);
		gl_classifyPanel.setHorizontalGroup(
			gl_classifyPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_classifyPanel.createSequentialGroup()
					.addContainerGap()
					.addGroup(gl_classifyPanel.createParallelGroup(Alignment.LEADING)
						.addGroup(gl_classifyPanel.createSequentialGroup()
							.addComponent(methodChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.UNRELATED)
							.addComponent(lblNumberOfClasses)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(classesCount, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED, 41, Short.MAX_VALUE)
							.addComponent(btnCreate))
						.addGroup(gl_classifyPanel.createSequentialGroup()
							.addComponent(chckbxCustomBoundaryValues)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(lblMin)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(txtMin, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(lblMax)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(txtMax, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
					.addContainerGap())
		);
		gl_classifyPanel.setVerticalGroup(
			gl_classifyPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_classifyPanel.createSequentialGroup()
					.addContainerGap()
					.addGroup(gl_classifyPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(methodChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblNumberOfClasses)
						.addComponent(classesCount, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(btnCreate))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_classifyPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblMin)
						.addComponent(txtMin, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblMax)
						.addComponent(txtMax, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(chckbxCustomBoundaryValues))
					.addContainerGap())
		);
		classifyPanel.setLayout(gl_classifyPanel);

		SwingUtils.enableOutsideClickDeselection(table);
		table.getColumnModel().getColumn(0).setHeaderValue("Value");
		table.getColumnModel().getColumn(0).setCellRenderer(new DecimalFormatRenderer());
		scrollPane.setViewportView(table);

		getContentPane().setLayout(groupLayout);

		setOkButton(btnOk);
		setCancelButton(btnCancel);
		// Must follow the creation of the table and the classify controls, because it attaches
		// listeners to them and fills the table.
		setupComponents();
		pack();
	}

	private void setupComponents()
	{
		chckbxCustomBoundaryValues.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				lblMin.setEnabled(chckbxCustomBoundaryValues.isSelected());
				lblMax.setEnabled(chckbxCustomBoundaryValues.isSelected());
				txtMin.setEnabled(chckbxCustomBoundaryValues.isSelected());
				txtMax.setEnabled(chckbxCustomBoundaryValues.isSelected());
			}
		});

		btnCreate.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				// Boundaries of the chosen number of intervals, so there is one more value than
				// classes; for example, 5 classes give 6 values.
				final int classes = (Integer) classesCount.getValue();
				final int method = methodChooser.getSelectedIndex();
				final double[] newValues = new double[classes + 1];

				final Histogram histogram = histoPanel.getHistogram();
				// The histogram's extremes are the defaults. With the checkbox set, each text
				// field overrides its bound independently, and unparsable text keeps the histogram
				// value.
				double min = histogram.getMinimum();
				double max = histogram.getMaximum();

				if (chckbxCustomBoundaryValues.isSelected())
				{
					try
					{
						min = Double.parseDouble(txtMin.getText());
					}
					catch (final NumberFormatException e1)
					{
						// Ignore
					}

					try
					{
						max = Double.parseDouble(txtMax.getText());
					}
					catch (final NumberFormatException e1)
					{
						// Ignore
					}
				}

				// The index follows the order in which items were added to methodChooser: 1 is
				// Quantiles, 2 is Logarithmic, and anything else falls through to Linear.
				switch (method)
				{
					case 1: // Quantiles
					{
						// The two searches treat this array as ascending. minIdx is the first
						// value at or above min, and maxIdx is the last value at or below max.
						// When no value qualifies, they keep 0 and the last index.
						final double[] values = histogram.getValues();
						// With no values, Create does nothing and the mapping stays unchanged.
						if (values.length == 0)
							return;
						int minIdx = 0;
						int maxIdx = values.length - 1;
						for (int i = 0; i < values.length; ++i)
						{
							if (values[i] >= min)
							{
								minIdx = i;
								break;
							}
						}
						for (int i = values.length - 1; i >= 0; --i)
						{
							if (values[i] <= max)
							{
								maxIdx = i;
								break;
							}
						}

						// Boundaries are spaced by position in the values array rather than by
						// value. With minIdx 0, maxIdx 10 and 4 classes, steps is 2.5 and the
						// indices are ceil of 0, 2.5, 5, 7.5 and 10, which gives 0, 3, 5, 8 and
						// 10.
						final double steps = (double) (maxIdx - minIdx) / (double) classes;

						for (int i = 0; i <= classes; ++i)
						{
							newValues[i] = values[minIdx + (int) Math.ceil(i * steps)];
						}
						break;
					}
					case 2: // Logarithmic
					{
						// The logarithm is undefined at zero and below, so the lower bound is
						// raised to a small positive value.
						final double a = min < 0.00001 ? 0.00001 : min;
						final double b = max;
						final double c = classes;

						// d is the log-width of one class, and x equals e to the power d, the
						// ratio between neighbouring boundaries. y is ln(a)/d, so x^(y+i) equals
						// a·x^i. For example, a=1, b=1000 and 3 classes give x=10, y=0 and
						// boundaries 1, 10, 100, 1000. The float casts round x and y, so the
						// endpoints can drift slightly.
						final double d = Math.log(b / a) / c;
						final double x = (float) Math.pow(b / a, 1d / c);
						final double y = (float) (Math.log(a) / d);

						for (int i = 0; i <= classes; ++i)
						{
							newValues[i] = Math.pow(x, y + i);
						}
						break;
					}

					default: // Linear
					{
						// Equal-width classes: min 0, max 10 and 5 classes give 0, 2, 4, 6, 8, 10.
						final double steps = (max - min) / (double) classes;
						for (int i = 0; i <= classes; ++i)
						{
							newValues[i] = min + steps * i;
						}
						break;
					}
				}

				// Every rebuilt entry gets the value 1, so the float value of an existing NaN
				// entry is saved here and restored after the rebuild.
				Optional<Float> nanFloat = Optional.empty();
				ListIterator<Entry> iter = floatMapping.getEntries().listIterator();
				while (iter.hasNext())
				{
					final Entry entry = iter.next();
					if (Double.isNaN(entry.key))
					{
						nanFloat = Optional.of(entry.value);
						break;
					}
				}

				// Mapping and markers are rebuilt from the same array, which keeps the histogram
				// markers aligned with the table.
				floatMapping.removeAllMappings();
				histogramColors.removeAllEntries();
				for (int i = 0; i <= classes; ++i)
				{
					floatMapping.addMapping(newValues[i], 1f);
					histogramColors.addColor(newValues[i], 0xff000000);
				}

				if (nanFloat.isPresent())
					floatMapping.addMapping(Double.NaN, nanFloat.get().floatValue());

				// This adds a NaN entry only when none was restored above and the histogram
				// contains NaN.
				addNaNIfNeeded();

				histoPanel.repaint();
				updateTable();
			}
		});

		updateTable();

		// Any cell edit or row change rebuilds the whole mapping from the table; events caused by
		// updateTable are skipped through isUpdating.
		table.getModel().addTableModelListener(new TableModelListener()
		{
			@Override
			public void tableChanged(final TableModelEvent e)
			{
				tableToColorRamp();
				histoPanel.repaint();
			}
		});
	}

	/**
	 * Every row becomes a key with the value 1, including a NaN row, so the 0.1 given by
	 * addNaNIfNeeded does not survive an edit. String cells are parsed, and rows holding other
	 * types, such as null, are skipped.
	 */
	private void tableToColorRamp()
	{
		if (isUpdating)
			return;

		floatMapping.removeAllMappings();
		final int rowCount = table.getRowCount();

		for (int i = 0; i < rowCount; ++i)
		{
			final Object value = table.getValueAt(i, 0);
			if (value instanceof Double)
			{
				floatMapping.addMapping((Double) value, 1f);
			}
			else if (value instanceof Float)
				floatMapping.addMapping(((Float) value).doubleValue(), 1f);
			else if (value instanceof String)
				floatMapping.addMapping(Double.parseDouble((String) value), 1f);
		}
	}

	/**
	 * Rows are written in the order of floatMapping's entries, and the flag brackets the whole
	 * rewrite so the model listener ignores it.
	 */
	private synchronized void updateTable()
	{
		isUpdating = true;
		final DefaultTableModel model = (DefaultTableModel) table.getModel();
		model.setRowCount(0);
		for (final Entry e : floatMapping.getEntries())
		{
			model.addRow(new Object[] { e.key });
		}
		isUpdating = false;
	}

	@Override
	public void handleOk()
	{
		// The flag is set before hiding, so a caller that resumes after the modal dialog closes
		// sees the result through getMapping.
		isOk = true;
		setVisible(false);
	}

	@Override
	public void handleCancel()
	{
		setVisible(false);
	}

	/**
	 * Runs on its own thread, so enumerating the values does not block the dialog.
	 */
	private class MyLoader implements Runnable
	{
		private final HistogramComponent histogram;
		private final NumericValueEnumerator enumerator;
		private final JXBusyLabel busyIndicator;

		public MyLoader(final HistogramComponent histogram, final NumericValueEnumerator enumerator, final JXBusyLabel busyIndicator)
		{
			this.histogram = histogram;
			this.enumerator = enumerator;
			this.busyIndicator = busyIndicator;
		}

		@Override
		public void run()
		{
			busyIndicator.setBusy(true);
			busyIndicator.setVisible(true);

			final Double2DoubleMap values = new Double2DoubleOpenHashMap();

			enumerator.listValues((double value, double weight) -> {
				// Repeated values are collapsed into one key with their weights summed; for
				// example, value 3 reported with weights 1 and 2 becomes 3 with weight 3.
				values.merge(value, weight, (a, b) -> a + b);
				return true;
			});

			busyIndicator.setVisible(false);
			busyIndicator.setBusy(false);
			// Handing over the values and checking for NaN happen on the event thread, because
			// both touch Swing components and floatMapping.
			SwingUtilities.invokeLater(() -> {
				histogram.setValues(values);
				addNaNIfNeeded();
			});
		}
	}

	/**
	 * Adds a NaN key with the value 0.1 when the histogram has NaN values and the mapping has no
	 * NaN key yet. The table is refreshed only when a key was added. It is called after loading
	 * and after each Create.
	 */
	private void addNaNIfNeeded()
	{
		if (histoPanel.getHistogram().containsNaN())
		{
			boolean needsNaN = true;
			for (final Entry e : floatMapping.getEntries())
				if (Double.isNaN(e.key))
				{
					needsNaN = false;
					break;
				}
			if (needsNaN)
			{
				floatMapping.addMapping(Double.NaN, 0.1f);
				updateTable();
			}
		}
	}

	/**
	 * Returns the working copy after OK, and null after Cancel or Escape or while the dialog is
	 * still open.
	 */
	public NumericFloatMapping getMapping()
	{
		if (isOk)
			return floatMapping;
		else
			return null;
	}
}
