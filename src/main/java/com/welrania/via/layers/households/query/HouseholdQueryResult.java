/*
 * Holds the outcome of a household query, either one household or a list, and shows it both on the
 * map and in a settings panel. display draws each household as an orange ring at its layer
 * coordinate, reprojected when the painter has a target transformation. For a list, the settings
 * panel builds a table whose rows follow the list order. Mouse movement over that table writes the
 * row index into highlightRow, which the next display call reads to draw that household in red on
 * top, so the table listener and the drawing share that one field.
 */
package com.welrania.via.layers.households.query;

import com.welrania.mistam.households.Household;
import com.welrania.utils.data.coords.Coord;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.utils.swing.tables.ButtonCellRenderer;
import com.welrania.utils.swing.tables.CopyPasteEnabler;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.layers.households.HouseholdsLayer;
import com.welrania.via.queries.QueryButton;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.QueryResultSettingsPanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.locationtech.jts.geom.Coordinate;

import processing.core.PApplet;

public class HouseholdQueryResult implements QueryResult {

	private final ViaModel model;
	Household household;
	final List<Household> households;
	final HouseholdsLayer layer;
	/**
	 * Index into households of the table row under the mouse, or -1 for none; TableMouseListener
	 * writes it and display reads it.
	 */
	int highlightRow = -1;

	/**
	 * Scratch target for reprojection; each drawHousehold call overwrites it, so its values hold
	 * only until the next call.
	 */
	private final Coordinate coordinate = new Coordinate(0,0);

	/**
	 * Single-household form: households stays null, so createSettingsPanel, getName and
	 * getQueryObject take their single-household branches.
	 */
	public HouseholdQueryResult(ViaModel model, Household household,
			HouseholdsLayer layer) {
		this.model = model;
		this.household = household;
		this.households = null;
		this.layer = layer;
	}

	public HouseholdQueryResult(ViaModel model,
			List<Household> households, HouseholdsLayer layer) {
		this.model = model;
		this.household = null;
		this.households = households;
		// Sorts the caller's list in place by household id, so table rows and the highlight index
		// both follow id order; e.g. ids 7, 3, 5 become rows 0, 1, 2 holding 3, 5, 7.
		this.households.sort((o1,o2)->o1.getId().compareTo(o2.getId()));
		this.layer = layer;
	}

	@Override
	public void remove() {
		// nothing to do
	}

	@SuppressWarnings("serial")
	private QueryResultSettingsPanel createMultiNodeQueryResultPanel() {

		QueryResultSettingsPanel panel = new QueryResultSettingsPanel();
		panel.setLayout(new GridBagLayout());

		// Column 3 holds a QueryButton; ResultsTableModel makes only that column editable, which
		// lets its cell editor receive clicks.
		final ResultsTableModel tableModel = new ResultsTableModel(this.households.size(), 4);
		final JTable table = new JTable(tableModel);
		table.getColumnModel().getColumn(0).setHeaderValue("Household");
		table.getColumnModel().getColumn(0).setWidth(150);
		table.getColumnModel().getColumn(1).setHeaderValue("X");
		table.getColumnModel().getColumn(1).setWidth(150);
		table.getColumnModel().getColumn(2).setHeaderValue("Y");
		table.getColumnModel().getColumn(2).setWidth(150);
		table.getColumnModel().getColumn(3).setHeaderValue("");
		ButtonCellRenderer bcr = new ButtonCellRenderer();
		table.getColumnModel().getColumn(3).setCellRenderer(bcr);
		table.getColumnModel().getColumn(3).setCellEditor(bcr);
		table.getColumnModel().getColumn(3).setResizable(false);
		table.getColumnModel().getColumn(3).setPreferredWidth(30);
		table.getColumnModel().getColumn(3).setMaxWidth(30);

		CopyPasteEnabler.enable(table, true, false);

		// getComponentPopupMenu returns null when no menu is installed on the table, and then Node
		// Details is not offered.
		JPopupMenu popupMenu = table.getComponentPopupMenu();
		if (popupMenu != null) {
			popupMenu.add(new AbstractAction("Node Details") {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The selected row is used directly as an index into households, which matches
					// because rows are filled in list order below.
					int row = table.getSelectedRow();
					if(row < 0) {
						return;
					}
					Household household = HouseholdQueryResult.this.households.get(row);
					if(household != null) {
						QueryResult res = new HouseholdQueryResult(
								HouseholdQueryResult.this.model, household, HouseholdQueryResult.this.layer);
						HouseholdQueryResult.this.model.queryResults().addQueryResult(res);
					}
				}
			});
		}

		// row advances with the iteration so that row i shows households.get(i), the mapping that
		// both display and the popup action rely on.
		int row = 0;
		for(Household household : this.households) {
			Coord coord = this.layer.getHouseholdCoord(household);
			table.setValueAt(household.getId(),row, 0);
			table.setValueAt(coord.getX(),row, 1);
			table.setValueAt(coord.getY(),row, 2);

			QueryButton qb = new QueryButton(this.model.getQueryManager(), new QueryObject[] {new HouseholdObject(null,household,this.layer)});
			table.setValueAt(qb,row, 3);
			++row;
		}
		TableMouseListener mouseListener = new TableMouseListener(table);
		table.addMouseListener(mouseListener);
		table.addMouseMotionListener(mouseListener);
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setPreferredSize(new Dimension(250, 150));

		GridBagConstraints c = new GridBagConstraints();
	    c.fill = GridBagConstraints.HORIZONTAL;
	    c.weightx = 1;
		panel.add(scrollPane, c);


		return panel;

	}

	@Override
	public void display(ViaDrawer drawer, float time) {
		PApplet g = drawer.getPGraphics();
		// With a target transformation, the painter switches to the target CRS here and
		// drawHousehold reprojects each coordinate through ct.
		boolean useTargetCrs = drawer.getPainter().getTargetTransformation() != null;
		CoordinateTransformation ct = null;
		if (useTargetCrs) {
			ct = drawer.getPainter().getTargetCoordinateTransformation();
			drawer.getPainter().applyTargetCrs();
		}
		// Dividing by the zoom level keeps stroke and ring size constant on screen; at zoom 2 the
		// ring is 3.5 map units wide with a 1.5 unit stroke.
		g.strokeWeight(3/drawer.getPainter().getZoomLevel());
		g.noFill();
		g.stroke(255, 128, 0);
		float width = 7 / drawer.getPainter().getZoomLevel();

		Household specialHousehold = null;

		// cnt counts list positions so the household at highlightRow is held back; with
		// highlightRow at -1 none matches and all are drawn orange.
		int cnt = 0;
		if(this.households != null) {
			for(Household household : this.households) {
				if(cnt == this.highlightRow) {
					specialHousehold = household;
				} else {
					drawHousehold(g, household, width, ct);
				}
				cnt++;
			}
		}

		if(this.household != null) {
			drawHousehold(g,this.household,width,ct);
		}

		// Drawn last and in red so the highlighted household sits above the orange rings.
		if(specialHousehold != null) {
			g.stroke(255, 0, 0);
			drawHousehold(g,specialHousehold,width,ct);
		}
	}

	/**
	 * Draws one circle of diameter width centred on the household's layer coordinate, reprojected
	 * through ct when ct is non-null.
	 */
	private void drawHousehold(PApplet g,Household hh, float width, CoordinateTransformation ct) {

		Coord coord = this.layer.getHouseholdCoord(hh);
		double x = coord.getX();
		double y = coord.getY();
		if(ct != null) {
			ct.reproject(x, y, this.coordinate);
			x = this.coordinate.x;
			y = this.coordinate.y;
		}

		g.ellipse((float)x, (float)y, width, width);
	}

	/**
	 * A single household gets its own panel; otherwise the table panel is built, which needs
	 * households to be non-null.
	 */
	public QueryResultSettingsPanel createSettingsPanel() {
		if(this.household != null) {
			return new SingleHouseholdQueryResultPanel(this.model,this);
		}
		return createMultiNodeQueryResultPanel();
	}

	@Override
	public String getName() {
		if(this.household != null) {
			return "Household " + this.household.getId().toString();
		}
		return "Households";
	}

	@Override
	public QueryObject getQueryObject() {
		if(this.household != null) {
			return new HouseholdObject(getName() ,this.household, this.layer);
		}
		return null;
	}

	@Override
	public LinkedHashMap<String, QueryObject> getResultObjects() {
		return null;
	}

	/**
	 * Table model in which column 3 alone is editable and typed as QueryButton; all other columns
	 * report String.
	 */
	private static class ResultsTableModel extends DefaultTableModel {
		private static final long serialVersionUID = 1L;

		public ResultsTableModel(int rowCount, int columnCount) {
			super(rowCount, columnCount);
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return column == 3;
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			return columnIndex == 3 ? QueryButton.class : String.class;
		}

	}

	/**
	 * Keeps highlightRow in step with the row under the pointer; lastrow lets mouseDragged fire a
	 * row repaint only when the row changes.
	 */
	private class TableMouseListener implements MouseListener,MouseMotionListener {
		private int lastrow = -1;
		private final JTable table;

		public TableMouseListener(final JTable table) {
			this.table = table;
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			// nothing to do here
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			// rowAtPoint gives -1 below the last row, so no repaint is fired and the highlight
			// clears.
			int r = this.table.rowAtPoint(e.getPoint());
			if(r != this.lastrow && r >= 0)	{
				((ResultsTableModel) table.getModel()).fireTableRowsUpdated(r, r);
			}
			this.lastrow = r;
			highlightRow = r;
		}

		@Override
		public void mouseEntered(MouseEvent e) {
			// nothing to do here
		}

		@Override
		public void mouseExited(MouseEvent e) {
			// Clears the highlight when the pointer leaves the table, so display draws every
			// household orange again.
			highlightRow = -1;
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			highlightRow = this.table.rowAtPoint(e.getPoint());
		}

		@Override
		public void mousePressed(MouseEvent e) {
		}

		@Override
		public void mouseReleased(MouseEvent e) {
		}


	}
}
