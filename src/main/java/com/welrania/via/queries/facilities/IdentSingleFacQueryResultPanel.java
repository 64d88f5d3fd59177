/*
 * Shows one facility's coordinates and activity options in a headerless, read-only two-column
 * table, with a charts button, a size slider and a color button below it. The constructor creates
 * the components and lays them out, then calls setupComponents, which needs those fields already
 * assigned to wire the listeners and fill the table. Slider and color changes are written to the
 * result at once, and the charts button opens the charts window for the result's query object.
 */
package com.welrania.via.queries.facilities;

import static javax.swing.GroupLayout.DEFAULT_SIZE;
import static javax.swing.GroupLayout.PREFERRED_SIZE;

import com.welrania.utils.data.Time;
import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.colors.ColorChooserMenu;
import com.welrania.utils.swing.tables.CopyPasteEnabler;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.utils.swing.tables.ToolTipCellRenderer;
import com.welrania.via.ViaResource;
import com.welrania.via.data.facilities.ActivityOption;
import com.welrania.via.queries.QueryResultSettingsPanel;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Panel showing the details of a single facility, with color and size controls and a charts button
 */
class IdentSingleFacQueryResultPanel extends QueryResultSettingsPanel {
	
	private static final long serialVersionUID = 1L;

	/**
	 * result supplies the shown facility and receives size and color changes; the other fields are
	 * set once in the constructor and used by setupComponents.
	 */
	private final IdentFacQueryResult result;
	private final JTable table;
	private final JButton btnColor, btnCharts;
	private final JSlider sizeSlider;
	
	public IdentSingleFacQueryResultPanel(IdentFacQueryResult result) {
		this.result = result;

		final JScrollPane scrollPane = new JScrollPane();
		this.btnColor = new JIconButton(ViaResource.getIcon("images/chooseColorPopup_24.png"));
		this.btnCharts = new JIconButton(ViaResource.getIcon("images/charts_24.png"));
		this.btnCharts.setToolTipText("Open Facility Charts Window");
		// The slider holds the size factor times ten over 0 to 30; a factor of 1.5 starts it at
		// 15, and 1.25 truncates to 12.
		this.sizeSlider = new JSlider(0, 30, (int) (result.getSizeFactor()*10));
		
		GroupLayout groupLayout = new GroupLayout(this);
		// Horizontally, the table fills the width; below it, a right-aligned row holds charts, the
		// slider (which grows) and color.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(scrollPane, DEFAULT_SIZE, 100, Short.MAX_VALUE)
						.addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
							.addComponent(btnCharts, DEFAULT_SIZE, DEFAULT_SIZE, PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(sizeSlider, DEFAULT_SIZE, 60, Short.MAX_VALUE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(this.btnColor, PREFERRED_SIZE, DEFAULT_SIZE, PREFERRED_SIZE)
							))
					.addContainerGap())
		);
		// Vertically, the table is fixed at 120 pixels high, followed by the row of controls at
		// their preferred heights.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(scrollPane, PREFERRED_SIZE, 120, PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(btnCharts, DEFAULT_SIZE, DEFAULT_SIZE, PREFERRED_SIZE)
						.addComponent(this.btnColor, PREFERRED_SIZE, DEFAULT_SIZE, PREFERRED_SIZE)
						.addComponent(sizeSlider, PREFERRED_SIZE, DEFAULT_SIZE, PREFERRED_SIZE))
					.addContainerGap())
		);
		
		// Starts with no rows and both columns non-editable; setupComponents adds every row.
		table = new JTable(new CustomTableModel(0, 2).editableColumns(new boolean[] { false, false }));
		table.setFillsViewportHeight(true);
		
		CopyPasteEnabler.enable(table, true, false);
		
		
		scrollPane.setViewportView(table);
		setLayout(groupLayout);
		
		setupComponents();
	}

	private void setupComponents() {
		sizeSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Inverse of the constructor's scaling: slider value 15 sets a size factor of
				// 1.5f.
				result.setSizeFactor(sizeSlider.getValue() / 10f);
			}
		});


		final ColorChooserMenu cm = new ColorChooserMenu("Facility Color", ColorChooserMenu.Default63ColorPalette.INSTANCE, true, false, true);
		cm.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ColorChooserMenu m = (ColorChooserMenu) e.getSource();
				result.setColor(ColorUtils.color2int(m.getColor()));
			}
		});

		btnColor.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// The menu color is reloaded from the result on every click, so it reflects
				// changes made elsewhere; unlike a toggle, each click shows the popup again.
				cm.setColor(ColorUtils.int2color(result.getColor()));
				cm.getPopupMenu().show(btnColor, -1, 30);
			}
		});
		
		btnCharts.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				FacilityObject fo = result.getQueryObject();
				fo.getFacilitiesLayer().getFacilityCharts().show(fo);
			}
		});
		
		// With the header removed, column 0 acts as the row label and column 1 as the value,
		// rendered by ToolTipCellRenderer.
		table.setTableHeader(null);
		table.getColumnModel().getColumn(1).setCellRenderer(new ToolTipCellRenderer());
		CustomTableModel model = (CustomTableModel) table.getModel();

		// The first two rows are the coordinates; the activity option rows follow.
		model.addRow(new Object[] { "x", result.selectedFacility.getX() });
		model.addRow(new Object[] { "y", result.selectedFacility.getY() });

		// Each option adds two rows: its type with its capacity, then an unlabeled row with its
		// opening times.
		for (ActivityOption option : result.selectedFacility.getActivityOptions()) {
			model.addRow(new Object[] { option.getType(), option.getCapacity() });
			StringBuilder opentime = new StringBuilder();
			float[] times = option.getOpeningClosingTimes();
			// times is read as (open, close) pairs; {a, b, c, d} becomes "a - b, c - d", each
			// written in HH_MM format.
			for (int i = 0; i < times.length; i += 2) {
				if (opentime.length() > 0) opentime.append(", ");
				opentime.append(Time.writeTime(times[i], Time.TimeFormat.HH_MM));
				opentime.append(" - ");
				opentime.append(Time.writeTime(times[i + 1], Time.TimeFormat.HH_MM));
			}
			// An option with an empty times array gets placeholder text instead of an empty cell.
			if (times.length == 0) opentime.append("No opening times defined");
			model.addRow(new Object[] { "", opentime.toString() });
		}
	}

}
