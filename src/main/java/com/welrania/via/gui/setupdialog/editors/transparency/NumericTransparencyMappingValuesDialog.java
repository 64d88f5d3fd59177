/*
 * Edits a working copy of a value-to-transparency mapping in a modal dialog, shown beside a
 * histogram of the attribute's values. A background loader sums the weight of each value and
 * passes the result to the histogram on the event thread, adding a NaN row when the data has NaN.
 * The table, the working mapping and the histogram view are kept in step: table edits rebuild the
 * mapping, while Create, the template chooser and the loader rewrite the mapping and then refill
 * the table under the isUpdating guard. The caller shows the dialog and then reads getMapping,
 * which is null unless OK was pressed.
 */
package com.welrania.via.gui.setupdialog.editors.transparency;

import com.welrania.utils.swing.EscapeDialog;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.utils.swing.tables.DecimalFormatRenderer;
import com.welrania.utils.swing.tables.JTablePlus;
import com.welrania.via.ViaResource;
import com.welrania.via.data.attributes.NumericValueEnumerator;
import com.welrania.via.gui.setupdialog.editors.color.Histogram;
import com.welrania.via.gui.setupdialog.editors.color.HistogramComponent;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

import it.unimi.dsi.fastutil.doubles.Double2DoubleMap;
import it.unimi.dsi.fastutil.doubles.Double2DoubleOpenHashMap;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdesktop.swingx.JXBusyLabel;

public final class NumericTransparencyMappingValuesDialog extends EscapeDialog {

	private static final long serialVersionUID = 1L;

	private static final Logger log = LogManager.getLogger(NumericTransparencyMappingValuesDialog.class);

	/**
	 * True while updateTable refills the table, so the model events it fires do not make
	 * tableToColorRamp rebuild the mapping from a half-filled table.
	 */
	private volatile boolean isUpdating = false;

	/**
	 * Set only by handleOk; getMapping hands out the edited mapping only when it is true.
	 */
	private boolean isOk = false;

	private JTable table;

	/**
	 * Working mapping that every edit rewrites; the constructor fills it from the mapping passed
	 * in.
	 */
	private final NumericFloatMapping mapping = new NumericFloatMapping();

	private final HistogramComponent histoPanel;

	private JTextField txtMin;

	private JTextField txtMax;

	private JCheckBox chckbxCustomBoundaryValues;

	private JLabel lblMin;

	private JLabel lblMax;

	private JSpinner classesCount;

	private JComboBox<String> methodChooser;

	private JComboBox colorsChooser;

	private JCheckBox chckbxInterpolateColors;

	private JButton btnCreate;

	/**
	 * Black entries given to the histogram component; Create rebuilds it with one entry per new
	 * boundary.
	 */
	private NumericColorMapping colorMapping;

	NumericTransparencyMappingValuesDialog( final Dialog parent, NumericFloatMapping mapping, NumericValueEnumerator enumerator )
	{
		super(parent, true);
		setIconImages(ViaResource.getWindowIcons());
		// Empties the working mapping so it holds only what copy puts in.
		this.mapping.removeAllMappings();
		NumericFloatMapping.copy(mapping, this.mapping);

		JButton btnOk = new JButton("OK");

		JButton btnCancel = new JButton("Cancel");
		
		JXBusyLabel busyIndicator = new JXBusyLabel(new Dimension(16, 16));

		colorMapping = new NumericColorMapping();
		// A single black entry at 0 until Create sets real boundaries.
		colorMapping.addColor(0, 0xff000000);

		histoPanel = new HistogramComponent(colorMapping);

		// Both columns hold Doubles and can be edited: column 0 is the value and column 1 the
		// transparency.
		CustomTableModel model = new CustomTableModel(0, 2)
            .columnClasses( new Class<?>[] {Double.class,  Double.class})
				.editableColumns( new boolean[] {true,  true})
       		.columnNames(new String[] {"Value", "Transparency"});
		table = new JTablePlus(model).setSelectAllForEdit(true);

		// Value collection runs on its own thread so the dialog can open at once; the busy label
		// is shown while it runs.
		new Thread(new MyLoader(histoPanel, enumerator, busyIndicator), "NumericValueIterator").start();

		JScrollPane scrollPane = new JScrollPane();

		JPanel classifyPanel = new JPanel();
		classifyPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Classify", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));

		JPanel colorsPanel = new JPanel();
		colorsPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Transparencies", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		GroupLayout groupLayout = new GroupLayout(getContentPane());
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(busyIndicator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED, 399, Short.MAX_VALUE)
							.addComponent(btnCancel)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(btnOk))
						.addGroup(groupLayout.createSequentialGroup()
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(histoPanel, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
								.addComponent(classifyPanel, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 472, Short.MAX_VALUE)
							)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
								.addComponent(colorsPanel, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
							)
						)
					)
					.addContainerGap()
			)
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 249, Short.MAX_VALUE)
						.addComponent(histoPanel, GroupLayout.DEFAULT_SIZE, 249, Short.MAX_VALUE)
					)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING, false)
						.addComponent(colorsPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(classifyPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(btnOk)
						.addComponent(btnCancel)
						.addComponent(busyIndicator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addContainerGap()
			)
		);

		colorsChooser = new JComboBox();

		// The checkbox starts from the interpolation flag of the copied mapping.
		chckbxInterpolateColors = new JCheckBox("Interpolate", this.mapping.isInterpolating());

		GroupLayout gl_colorsPanel = new GroupLayout(colorsPanel);
		gl_colorsPanel.setHorizontalGroup(
			gl_colorsPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_colorsPanel.createSequentialGroup()
					.addContainerGap()
					.addGroup(gl_colorsPanel.createParallelGroup(Alignment.LEADING)
						.addComponent(chckbxInterpolateColors)
						.addComponent(colorsChooser, Alignment.TRAILING, 0, 125, Short.MAX_VALUE)
					)
					.addContainerGap()
			)
		);
		gl_colorsPanel.setVerticalGroup(
			gl_colorsPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_colorsPanel.createSequentialGroup()
					.addContainerGap()
					.addComponent(colorsChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(chckbxInterpolateColors)
					.addContainerGap()
			)
		);
		colorsPanel.setLayout(gl_colorsPanel);
		methodChooser = new JComboBox<String>();
		methodChooser.addItem("Linear");
		methodChooser.addItem("Quantiles");
		methodChooser.addItem("Logarithmic");

		JLabel lblNumberOfClasses = new JLabel("Number of classes:");

		// Default of 5 classes in a range of 1 to 20; Create builds classes + 1 boundaries, so
		// between 2 and 21 rows.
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
		GroupLayout classifyLayout = new GroupLayout(classifyPanel);
		classifyLayout.setHorizontalGroup(
			classifyLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(classifyLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(classifyLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(classifyLayout.createSequentialGroup()
							.addComponent(methodChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.UNRELATED)
							.addComponent(lblNumberOfClasses)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(classesCount, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED, 41, Short.MAX_VALUE)
							.addComponent(btnCreate)
						)
						.addGroup(classifyLayout.createSequentialGroup()
							.addComponent(chckbxCustomBoundaryValues)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(lblMin)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(txtMin, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(lblMax)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(txtMax, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						)
					)
					.addContainerGap()
			)
		);
		classifyLayout.setVerticalGroup(
			classifyLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(classifyLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(classifyLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(methodChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblNumberOfClasses)
						.addComponent(classesCount, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(btnCreate)
					)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(classifyLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblMin)
						.addComponent(txtMin, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblMax)
						.addComponent(txtMax, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(chckbxCustomBoundaryValues)
					)
					.addContainerGap()
			)
		);
		classifyPanel.setLayout(classifyLayout);

		SwingUtils.enableOutsideClickDeselection(table);

		table.getColumnModel().getColumn(0).setHeaderValue("Value");
		table.getColumnModel().getColumn(1).setHeaderValue("Transparency");
		table.getColumnModel().getColumn(0).setCellRenderer(new DecimalFormatRenderer());
		table.getColumnModel().getColumn(1).setCellRenderer(new TransparencyCellRenderer());
		table.getColumnModel().getColumn(1).setCellEditor(new TransparencyCellEditor());

		scrollPane.setViewportView(table);
		getContentPane().setLayout(groupLayout);

		this.setOkButton(btnOk);
		this.setCancelButton(btnCancel);
		// Listeners and chooser items are added only after the layout is built; this call also
		// fills the table from the copied mapping.
		setupComponents();
		pack();
	}

	private void setupComponents()
	{
		chckbxCustomBoundaryValues.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				lblMin.setEnabled(chckbxCustomBoundaryValues.isSelected());
				lblMax.setEnabled(chckbxCustomBoundaryValues.isSelected());
				txtMin.setEnabled(chckbxCustomBoundaryValues.isSelected());
				txtMax.setEnabled(chckbxCustomBoundaryValues.isSelected());
			}
		});
		chckbxInterpolateColors.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				// Only the flag changes; the repaint shows the result on the histogram.
				mapping.setInterpolating(chckbxInterpolateColors.isSelected());
				histoPanel.repaint();
			}
		});
		btnCreate.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent arg0 )
			{
				int classes = (int) classesCount.getValue();
				int method = methodChooser.getSelectedIndex();
				// One more boundary than classes: for example, 5 classes give 6 values.
				double[] newValues = new double[classes + 1];
				Histogram histogram = histoPanel.getHistogram();
				double min = histogram.getMinimum();
				double max = histogram.getMaximum();
				// Custom bounds replace the histogram minimum and maximum one at a time; text that
				// does not parse leaves that histogram bound in place.
				if (chckbxCustomBoundaryValues.isSelected())
				{
					try
					{
						min = Double.parseDouble(txtMin.getText());
					}
          catch (NumberFormatException unused)
          {
						// Ignore
          }
					try
					{
						max = Double.parseDouble(txtMax.getText());
					}
          catch (NumberFormatException unused)
          {
						// Ignore
          }
				}
				switch (method)
				{
					// Index 0 (Linear) lands here and uses equal steps: min 0, max 10 and 5
					// classes give 0, 2, 4, 6, 8, 10.
					default:
						double steps = (max - min) / classes;
						for (int i = 0; i <= classes; i++)
						{
							newValues[i] = min + steps * i;
						}
						break;
					case 1:
					{
						// Quantiles put boundaries at equal shares of the total weight instead of
						// at equal value steps.
						Double2DoubleMap weightedValues = histogram.getWeightedValues();
						if (weightedValues != null) // If it has data
						{
							// The data is already iterated to a Map and therefore should be easy
							List<double[]> validEntries = new ArrayList<>();
							double finalMin = min;
							double finalMax = max;
							// Only values within [min, max] take part; if none do, the boundaries
							// keep their zero defaults.
							weightedValues.forEach((value, weight) -> {
								if (value >= finalMin && value <= finalMax)
								{
									validEntries.add(new double[] { value, weight });
								}
							});

							// Sorting by value makes the cumulative weight grow along the value
							// axis.
							validEntries.sort((o1, o2) -> Double.compare(o1[0], o2[0]));

							double[] sumWeight = new double[] {0};
							validEntries.forEach(o -> {
								sumWeight[0] += o[1];
							});
							double steps2 = sumWeight[0] / classes;

							int nextStepIndex = 0;
							// A boundary goes to the first entry whose preceding cumulative weight
							// reaches k * total / classes. With values 1, 2, 3, 4 of weight 1 each
							// and 2 classes, the step is 2: boundary 0 is 1, boundary 1 is 3
							// (weight before it is 2), and the fill loop below sets boundary 2 to
							// 4.
							double nextWeight = nextStepIndex * steps2;
							double weight = 0;
							for (double[] de : validEntries)
							{
								// The first entry always becomes boundary 0, because both weight
								// and nextWeight start at 0.
								if (weight >= nextWeight)
								{
									newValues[nextStepIndex] = de[0];
									nextStepIndex++;
									nextWeight = nextStepIndex * steps2;
									// Stops once every slot is filled, so the index never runs
									// past the array end.
									if (nextStepIndex == newValues.length)
										break;
								}
								weight += de[1];
							}
							// The last boundary (and any the weights did not reach) is the largest
							// entry, as without weights.
							for (int i = nextStepIndex; i < newValues.length && !validEntries.isEmpty(); i++)
								newValues[i] = validEntries.get(validEntries.size() - 1)[0];
						}
						else
						{

							// Without weights, boundaries are picked by index from the histogram's
							// values array.
							double[] values = histogram.getValues();
							int minIdx = 0;
							int maxIdx = values.length - 1;
							// The first index at or above min and the last index at or below max
							// bound the range; when no entry matches, the defaults 0 and length -
							// 1 stay.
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
							// Indices are spread evenly and rounded up: with minIdx 0, maxIdx 10
							// and 4 classes the step is 2.5, which gives indices 0, 3, 5, 8, 10.
							double steps2 = (double) (maxIdx - minIdx) / (double) classes;
							for (int i = 0; i <= classes; i++)
							{
								newValues[i] = values[minIdx + (int) Math.ceil(i * steps2)];
							}
						}
						break;
					}
					case 2:
						double lowerBound = min;
						// The logarithm needs a positive lower bound, so any min below 0.00001 is
						// clamped to it.
						if (lowerBound < 0.00001)
            {
              lowerBound = 0.00001;
            }
						double upperBound = max;
						double classCount = classes;
						double logStep = Math.log(upperBound / lowerBound) / classCount;
						// ratio is e^logStep, so ratio^exponent equals lowerBound and each value
						// is lowerBound * ratio^i, up to float rounding from the casts. Bounds 1
						// and 1000 with 3 classes give 1, 10, 100, 1000.
						double ratio = (float) Math.pow(upperBound / lowerBound, 1.0 / classCount);
						double exponent = (float) (Math.log(lowerBound) / logStep);
						for (int i = 0; i <= classes; i++)
						{
							newValues[i] = Math.pow(ratio, exponent + i);
						}
						break;
				}

				float[] newTransparencies = new float[classes + 1];
				for (int i = 0; i <= classes; i++)
				{
					// Samples the current transparency curve at the new boundaries, so its shape
					// carries over to the new classes before any template is applied.
					newTransparencies[i] = mapping.getValue(newValues[i]);
				}
				Optional<Float> nanTransparency = Optional.empty();
				// The NaN entry is not a boundary, so its transparency is saved here and restored
				// after the rebuild.
				ListIterator<NumericFloatMapping.Entry> iter = mapping.getEntries().listIterator();
				while (iter.hasNext()) {
					NumericFloatMapping.Entry entry = iter.next();
					if (Double.isNaN(entry.key))
					{
						nanTransparency = Optional.of(entry.value);
						break;
					}
				}
				mapping.removeAllMappings();
				colorMapping.removeAllEntries();
				for (int i = 0; i <= classes; i++)
				{
					mapping.addMapping(newValues[i], newTransparencies[i]);
					colorMapping.addColor(newValues[i], 0xff000000);
				}
				if (nanTransparency.isPresent())
        {
          mapping.addMapping(Double.NaN, nanTransparency.get());
        }
				// When a template is selected, this overwrites the sampled transparencies.
				reassignColors();
				histoPanel.repaint();
				updateTable();
			}
		});
		// The table is filled before the listener is attached, so the first rows do not trigger
		// tableToColorRamp.
		updateTable();
		table.getModel().addTableModelListener(new TableModelListener()
		{
			@Override
			public void tableChanged( TableModelEvent e )
			{
				// Rebuilds the mapping from every row; during updateTable this returns at once.
				tableToColorRamp();
				// Only cell edits name column 1; the row inserts and deletes from updateTable
				// carry no single column, and edits to the Value column keep the chosen template.
				if (e.getColumn() == 1)
        {
          // A transparency edited by hand no longer follows a template, so the chooser switches to
          // Custom.
          colorsChooser.setSelectedIndex(0);
        }
				histoPanel.repaint();
			}
		});
		// Templates span keys 0 to 1; reassignColors stretches them over the current rows by
		// position.
		NumericFloatMapping default1 = new NumericFloatMapping();
		default1.addMapping(0.0, 100.0f);
		default1.addMapping(1.0, 0.0f);
		NumericFloatMapping default2 = new NumericFloatMapping();
		default2.addMapping(0.0, 0.0f);
		default2.addMapping(1.0, 100.0f);
		NumericFloatMapping default3 = new NumericFloatMapping();
		default3.addMapping(0.0, 100.0f);
		default3.addMapping(0.5, 0.0f);
		default3.addMapping(1.0, 100.0f);
		NumericFloatMapping default4 = new NumericFloatMapping();
		default4.addMapping(0.0, 0.0f);
		default4.addMapping(0.5, 100.0f);
		default4.addMapping(1.0, 0.0f);
		colorsChooser.setRenderer(new NumericFloatMappingCellRenderer(0x609F9C));
		// Index 0 is the String Custom and every later item is a mapping, which reassignColors
		// relies on when it casts for indices above 0.
		colorsChooser.addItem("Custom");
		colorsChooser.addItem(default1);
		colorsChooser.addItem(default2);
		colorsChooser.addItem(default3);
		colorsChooser.addItem(default4);
		colorsChooser.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent arg0 )
			{
				// Applies the chosen template first, then refills the table from the result.
				reassignColors();
				updateTable();
				histoPanel.repaint();
			}
		});
	}

	private void reassignColors()
  {
		if (colorsChooser.getSelectedIndex() > 0)
		{
			NumericFloatMapping template = (NumericFloatMapping) colorsChooser.getSelectedItem();
			double templateMin = template.getMinValue();
			double templateMax = template.getMaxValue();
			Optional<Float> nanTransparency = Optional.empty();
			// The copy keeps the entries readable while the mapping itself is cleared and
			// refilled.
			List<NumericFloatMapping.Entry> entries = new ArrayList<>(mapping.getEntries());
			ListIterator<NumericFloatMapping.Entry> iter = entries.listIterator();
			while (iter.hasNext()) {
				NumericFloatMapping.Entry e = iter.next();
				// The NaN entry is taken out so it is not counted as a step.
				if (Double.isNaN(e.key))
				{
					iter.remove();
					nanTransparency = Optional.of(e.value);
				}
			}
			int steps = entries.size();
			// Rows get evenly spaced template keys by position, not by value: 3 rows on a 0 to 1
			// template sample 0, 0.5 and 1, so default3 gives 100, 0, 100.
			double stepSize = (templateMax - templateMin) / (steps - 1);
			mapping.removeAllMappings();
			for (int i = 0; i < steps; i++)
			{
				NumericFloatMapping.Entry e = entries.get(i);
				float transparency = template.getValue(templateMin + i * stepSize);
				mapping.addMapping(e.key, transparency);
			}
			// NaN is added back only when the data has NaN, keeping its earlier transparency or
			// else 50.
			if (histoPanel.getHistogram().containsNaN())
      {
        mapping.addMapping(Double.NaN, nanTransparency.orElse(50f));
      }
		}
		else // Custom
    {
      // Custom keeps the rows as they are and only adds a missing NaN row.
      addNaNIfNeeded();
    }
  }

	/**
	 * Collects every value and its weight from the enumerator into one map, then hands the map to
	 * the histogram on the event thread.
	 */
	private class MyLoader implements Runnable
  {

		private final HistogramComponent histogram;

		private final NumericValueEnumerator enumerator;
		
		private final JXBusyLabel busyIndicator;

		public MyLoader( final HistogramComponent histogram, final NumericValueEnumerator enumerator, final JXBusyLabel busyIndicator )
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
			Double2DoubleMap values = new Double2DoubleOpenHashMap();
			try
			{
				enumerator.listValues((value, weight) -> {
          // Repeated values add up their weights: 2.0 reported with weights 1 and 3 ends up as 4.
          values.merge(value, weight, (oldValue, value1) -> oldValue + value1);
					return true;
				});
			}
      catch (Exception e)
      {
        // Errors are logged, and whatever was collected up to that point still goes to the
        // histogram.
        log.error("Exception while collecting values.", e);
			}
			busyIndicator.setVisible(false);
			busyIndicator.setBusy(false);
			// setValues has to run before addNaNIfNeeded, which reads containsNaN from the
			// histogram that was just filled.
			SwingUtilities.invokeLater(() -> {
				histogram.setValues(values);
				addNaNIfNeeded();
			});
		}
	}

	/**
	 * Adds NaN mapped to 50 only when the histogram has NaN and the mapping has no NaN key yet, so
	 * repeated calls add at most one such row.
	 */
	private void addNaNIfNeeded()
  {
		if (histoPanel.getHistogram().containsNaN())
		{
			boolean needsNaN = true;
			for (NumericFloatMapping.Entry e : mapping.getEntries())
			{
				if (Double.isNaN(e.key))
        {
          needsNaN = false;
          break;
        }
			}
			if (needsNaN)
      {
        mapping.addMapping(Double.NaN, 50f);
        updateTable();
      }
		}
  }

	/**
	 * Replaces the mapping with the table rows; a Value cell may be a Double, a Float or a String
	 * that gets parsed, and rows with any other type are skipped.
	 */
	private void tableToColorRamp()
  {
		if (isUpdating)
    {
      return;
    }

		mapping.removeAllMappings();
		int rowCount = table.getRowCount();
		for (int i = 0; i < rowCount; i++)
		{
			Object value = table.getValueAt(i, 0);
			float transparency = ((Number) table.getValueAt(i, 1)).floatValue();
			if (value instanceof Double)
      {
        mapping.addMapping((Double) value, transparency);
      }
      else if (value instanceof Float)
      {
        mapping.addMapping(((Float) value).doubleValue(), transparency);
      }
      else if (value instanceof String)
      {
        mapping.addMapping(Double.parseDouble((String) value), transparency);
      }
		}
	}

	/**
	 * Clears the model and adds one row per mapping entry; isUpdating stays true the whole time,
	 * so the row events do not reach tableToColorRamp, which would otherwise clear the mapping
	 * while this loop reads it.
	 */
	private synchronized void updateTable()
  {
		isUpdating = true;
		DefaultTableModel model = (DefaultTableModel) table.getModel();
		
		model.setRowCount(0);
		for (NumericFloatMapping.Entry e : mapping.getEntries())
		{
			model.addRow(new Object[] { e.key, e.value });
		}
		isUpdating = false;
	}

	@Override
	public void handleOk()
	{
		// Only this path sets isOk, so closing with Cancel makes getMapping return null.
		isOk = true;
		setVisible(false);
	}

	@Override
	public void handleCancel()
	{
		setVisible(false);
	}

	public NumericFloatMapping getMapping()
	{
		// Returns the working mapping itself, not a copy, or null when the dialog was closed
		// without OK.
		return isOk ? mapping : null;
	}

}
