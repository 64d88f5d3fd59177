/*
 * Shows the result of a link query, either one link or a sorted list of links, by drawing them
 * over the map and offering a settings panel. In single mode it also exposes the link and its two
 * end nodes as query objects. In list mode it shows a read-only table, and display draws the link
 * under the pointer in red. It registers as a layer change listener when built, drops itself from
 * the model's results once its network layer is removed, and unregisters in remove().
 */
package com.welrania.via.queries.networkEditor.select;

import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.colors.ColorChooserMenu;
import com.welrania.utils.swing.tables.CopyPasteEnabler;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaResource;
import com.welrania.via.data.LayerChangeEvent;
import com.welrania.via.data.LayerChangeListener;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.network.EditableLink;
import com.welrania.via.layers.network.Link;
import com.welrania.via.layers.network.NetworkLayerImpl;
import com.welrania.via.layers.network.NetworkUtils;
import com.welrania.via.queries.IdQueryObject;
import com.welrania.via.queries.QueryHandler;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.QueryResultSettingsPanel;
import com.welrania.via.queries.WithStyles;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import processing.core.PApplet;

public class LinkQueryResult implements QueryResult, LayerChangeListener, WithStyles {

	final ViaModel model;
	/**
	 * Each constructor sets one of selectedLink and selectedLinks and leaves the other null; most
	 * methods branch on selectedLink to pick the mode.
	 */
	EditableLink selectedLink;

	private final QueryHandler queryHandler;
	private final List<EditableLink> selectedLinks;
	final NetworkLayerImpl networkLayer;

	/**
	 * Index into selectedLinks of the table row under the pointer, written by TableMouseListener
	 * and read by display; with -1 no list position matches, because the draw counter starts at 0.
	 */
	private int highlightRow = -1;
	boolean showDirection = true;
	/**
	 * Packed colour passed to Processing's stroke(int) for every link except the highlighted one;
	 * the colour menu and loadStyle change it.
	 */
	int color = 0xFFFF8000;

	LinkQueryResult(final EditableLink selectedLink, final QueryHandler queryHandler,
			final NetworkLayerImpl networkLayer, final ViaModel model) {
		this.selectedLink = selectedLink;
		selectedLinks = null;
		this.queryHandler = queryHandler;
		this.networkLayer = networkLayer;
		this.model = model;
		this.model.registry().register(this, LayerChangeListener.class);
	}

	LinkQueryResult(final List<EditableLink> selectedLinks, final QueryHandler queryHandler,
			final NetworkLayerImpl networkLayer, final ViaModel model) {
		this.selectedLink = null;
		this.selectedLinks = selectedLinks;
		// List.sort reorders the caller's list in place by id, so the drawing order and the table
		// rows follow the same order and a row index equals a list position.
		this.selectedLinks.sort((o1, o2) -> o1.getId().compareTo(o2.getId()));
		this.queryHandler = queryHandler;
		this.networkLayer = networkLayer;
		this.model = model;
		this.model.registry().register(this, LayerChangeListener.class);
	}

	@Override
	public void remove() {
		// Undoes the registration made in the constructor, so this result stops receiving layer
		// change events.
		model.registry().remove(this);
	}

	@Override
	public void display(final ViaDrawer drawer, final float time) {
		PApplet p = drawer.getPGraphics();

		// Dividing by the zoom level keeps the width on screen steady: at zoom 2 the stroke is 1.5
		// map units, which scales back to 3.
		p.strokeWeight(3f / drawer.getPainter().getZoomLevel());
		p.noFill();
		p.stroke(color);

		Link specialLink = null;
		int cnt = 0;
		float offset = NetworkUtils.getAdjustedOffset(networkLayer.getOffset(), model.isWgs84());

		if (selectedLinks != null)
			for (final Link link : selectedLinks) {
				// cnt tracks list positions, matching table rows; the highlighted link is held
				// back here so it can be drawn after all the others.
				if (cnt == highlightRow)
					specialLink = link;
				else if (showDirection)
					link.displayWithDirection(drawer, networkLayer.getCircleSize(), offset);
				else
					link.display(drawer, networkLayer.getCircleSize(), offset);
				cnt++;
			}

		if (selectedLink != null)
			if (showDirection)
				selectedLink.displayWithDirection(drawer, networkLayer.getCircleSize(), offset);
			else
				selectedLink.display(drawer, networkLayer.getCircleSize(), offset);

		// The highlighted link is drawn last and in red so it sits on top; the stroke stays red
		// until the next display call sets color again.
		if (specialLink != null) {
			p.stroke(255, 0, 0);
			if (showDirection)
				specialLink.displayWithDirection(drawer, networkLayer.getCircleSize(), offset);
			else
				specialLink.display(drawer, networkLayer.getCircleSize(), offset);
		}

	}

	@Override
	public QueryResultSettingsPanel createSettingsPanel() {
		// A non-null single link selects the compact panel; otherwise the table panel is built
		// from selectedLinks.
		if (selectedLink != null)
			return new SingleLinkQueryResultPanel(this, queryHandler, model);
		return createMultiLinkQueryResultPanel();
	}

	private QueryResultSettingsPanel createMultiLinkQueryResultPanel() {
		final QueryResultSettingsPanel panel = new QueryResultSettingsPanel();
		panel.setLayout(new GridBagLayout());

		// One row is created per link up front and filled below in list order; the model rejects
		// edits and reports every column as String.
		final ResultsTableModel tableModel = new ResultsTableModel(selectedLinks.size(), 3);
		final JTable table = new JTable(tableModel);
		table.getColumnModel().getColumn(0).setHeaderValue("Link");
		table.getColumnModel().getColumn(0).setWidth(150);
		table.getColumnModel().getColumn(1).setHeaderValue("From Node");
		table.getColumnModel().getColumn(1).setWidth(150);
		table.getColumnModel().getColumn(2).setHeaderValue("To Node");
		table.getColumnModel().getColumn(2).setWidth(150);
		CopyPasteEnabler.enable(table, true, false);

		int row = 0;
		// row advances through the list the same way cnt does in display, which is what lets
		// highlightRow pick the matching link.
		for (final Link link : selectedLinks) {
			table.setValueAt(link.getId(), row, 0);
			table.setValueAt(link.getFromNodeId(), row, 1);
			table.setValueAt(link.getToNodeId(), row, 2);
			row++;
		}

		final TableMouseListener mouseListener = new TableMouseListener(table);
		table.addMouseListener(mouseListener);
		table.addMouseMotionListener(mouseListener);

		final JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setPreferredSize(new Dimension(250, 150));
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		c.gridwidth = 2;
		panel.add(scrollPane, c);

		final JCheckBox chckShowArrow = new JCheckBox("Show Direction", showDirection);
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 1;
		panel.add(chckShowArrow, c);
		chckShowArrow.addActionListener(e -> {
			// display reads the flag, so a redraw is requested straight away to show the change.
			showDirection = chckShowArrow.isSelected();
			model.requestRedraw();
		});

		final JIconButton btnColor = new JIconButton(ViaResource.getIcon("images/chooseColorPopup_24.png"));
		c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 1;
		c.anchor = GridBagConstraints.EAST;
		panel.add(btnColor, c);
		final ColorChooserMenu cmFg = new ColorChooserMenu("Foreground", ColorChooserMenu.Default63ColorPalette.INSTANCE,
				true, false, true);
		cmFg.setColor(ColorUtils.int2color(color));
		cmFg.addActionListener(e -> {
			ColorChooserMenu m = (ColorChooserMenu) e.getSource();
			color = ColorUtils.color2int(m.getColor());
			model.requestRedraw();
		});
		btnColor.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent e) {
				// Clicking the button toggles the popup: it hides the popup if it is shown and
				// otherwise opens it 22 pixels below the button's top.
				if (cmFg.getPopupMenu().isVisible())
					cmFg.getPopupMenu().setVisible(false);
				else
					cmFg.getPopupMenu().show(btnColor, -1, 22);
			}
		});
		return panel;
	}

	private static class ResultsTableModel extends DefaultTableModel {
		private static final long serialVersionUID = 1L;

		ResultsTableModel(final int rowCount, final int columnCount) {
			super(rowCount, columnCount);
		}

		@Override
		public boolean isCellEditable(final int row, final int column) {
			return false;
		}

		@Override
		public Class<?> getColumnClass(final int columnIndex) {
			return String.class;
		}
	}

	@Override
	public String getName() {
		if (selectedLink != null)
			return "Link " + selectedLink.getId();
		return "Identified Link";
	}

	@Override
	public QueryObject getQueryObject() {
		if (selectedLink != null)
			return new LinkQueryObject("Link " + selectedLink.getId(), networkLayer, selectedLink, queryHandler);
		return null;
	}

	@Override
	public LinkedHashMap<String, QueryObject> getResultObjects() {
		if (selectedLink != null) {
			final LinkedHashMap<String, QueryObject> results = new LinkedHashMap<String, QueryObject>();
			results.put("From Node",
					new IdQueryObject("Node " + selectedLink.getFromNodeId().toString(), selectedLink.getFromNodeId()));
			results.put("To Node",
					new IdQueryObject("Node " + selectedLink.getToNodeId().toString(), selectedLink.getToNodeId()));
			return results;
		}
		return null;
	}

	@Override
	public void layerChanged(LayerChangeEvent event) {
		// Only removal of this result's own layer matters; the result then takes itself out of the
		// model so it no longer draws links from a removed layer.
		if (event.layerRemoved && event.layer == networkLayer)
			model.queryResults().removeQueryResult(this);
	}

	@Override
	public void saveStyle(Group style) {
		style.addParam("color", color);
		style.addParam("showDirection", showDirection);

	}

	@Override
	public void loadStyle(Group style) {
		// The current values are passed as the fallback, so a style that lacks a key keeps the
		// present setting.
		color = style.getIntParamValue("color", color);
		showDirection = style.getBooleanParamValue("showDirection", showDirection);
		model.requestRedraw();
	}

	private class TableMouseListener implements MouseListener, MouseMotionListener {
		private int lastrow = -1;
		private final JTable table;

		TableMouseListener(final JTable table) {
			this.table = table;
		}

		@Override
		public void mouseDragged(final MouseEvent e) {
			int r = table.rowAtPoint(e.getPoint());
			// Only a changed row within the table repaints it; r is -1 when the pointer is off the rows.
			if (r != lastrow && r >= 0)
				((ResultsTableModel) table.getModel()).fireTableRowsUpdated(r, r);
			lastrow = r;
			highlightRow = r;
		}

		@Override
		public void mouseMoved(final MouseEvent e) {
			// Plain moves only update the index; display picks it up on its next call.
			highlightRow = table.rowAtPoint(e.getPoint());
		}

		@Override
		public void mouseClicked(final MouseEvent e) {
		}

		@Override
		public void mouseEntered(final MouseEvent e) {
		}

		@Override
		public void mouseExited(final MouseEvent e) {
			// Leaving the table clears the highlight, so every link returns to the normal colour.
			highlightRow = -1;
		}

		@Override
		public void mousePressed(final MouseEvent e) {
		}

		@Override
		public void mouseReleased(final MouseEvent e) {
		}
	}

}
