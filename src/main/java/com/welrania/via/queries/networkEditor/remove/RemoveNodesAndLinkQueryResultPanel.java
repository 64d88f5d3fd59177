/*
 * Builds the settings panel for a remove-query result: a table of the selected nodes (id, X, Y)
 * above a table of the selected links (id, from node, to node). The links section also has a
 * direction checkbox and a colour popup. These write straight into the shared result's
 * showDirection and linkColor fields and then ask the model to redraw, so the next display of the
 * result uses them. Both tables are filled once, when the panel is built.
 */
package com.welrania.via.queries.networkEditor.remove;

import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.colors.ColorChooserMenu;
import com.welrania.utils.swing.tables.CopyPasteEnabler;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaResource;
import com.welrania.via.data.network.Node;
import com.welrania.via.layers.network.Link;
import com.welrania.via.queries.QueryResultSettingsPanel;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.table.DefaultTableModel;

/**
 * Settings panel created when you do the "Remove Nodes and Link" query
 * (or similar).
 */
public class RemoveNodesAndLinkQueryResultPanel extends QueryResultSettingsPanel {
	private static final long serialVersionUID = 1L;

	// ------------------------------------------------------------------------
	// Table model for result rows
	// ------------------------------------------------------------------------

	private static class ResultsTableModel extends DefaultTableModel {
		private static final long serialVersionUID = 1L;

		/**
		 * Creates numRows by numCols empty cells; the panel builders size the rows to the list
		 * length and fill every cell afterwards.
		 */
		public ResultsTableModel(int numRows, int numCols) {
			super(numRows, numCols);
		}

		/**
		 * This table model is used to display the results. It is not designed to edit
		 * the table values.
		 */
		@Override
		public boolean isCellEditable(int row, int column) {
			// Keeps every cell read-only, so a double-click never opens an editor on an id or
			// coordinate.
			return false;
		}

		/**
		 * All columns are treated as String columns.
		 */
		@Override
		public Class<?> getColumnClass(int c) {
			return String.class;
		}
	}

	// ================================================================================

	private final RemoveNodesAndLinksQueryResult queryResult;
	/**
	 * Used only to request a redraw after the user changes a display setting.
	 */
	private final ViaModel model;

	public RemoveNodesAndLinkQueryResultPanel(RemoveNodesAndLinksQueryResult queryResult, ViaModel model) {
		this.queryResult = queryResult;
		this.model = model;

		JPanel nodesPanel = createNodesResultPanel();
		JPanel linksPanel = createLinksResultPanel();

		// A height stays 0 when its list is empty, and the vertical group fixes each panel at
		// exactly that height (min = preferred = max). For example, one selected node and no links
		// gives a 100-pixel node table and a links section collapsed to nothing.
		int nodesHeight = 0;
		int linksHeight = 0;

		if (!queryResult.selectedNodes.isEmpty()) {
			nodesHeight = 100;
		}
		if (!queryResult.selectedLinks.isEmpty()) {
			linksHeight = 120;
		}

		GroupLayout groupLayout = new GroupLayout(this);
		// Both panels share one column that starts at 150 pixels wide and can stretch without
		// limit between the container gaps.
		groupLayout.setHorizontalGroup(
				groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
						.addGroup(groupLayout.createSequentialGroup()
								.addContainerGap().addGroup(groupLayout
										.createParallelGroup(GroupLayout.Alignment.LEADING)
										.addComponent(nodesPanel, GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE)
										.addComponent(linksPanel, GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE))
								.addContainerGap()));
		groupLayout.setVerticalGroup(
				groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(groupLayout.createSequentialGroup()
						.addContainerGap().addComponent(nodesPanel, GroupLayout.PREFERRED_SIZE, nodesHeight, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(linksPanel, GroupLayout.PREFERRED_SIZE, linksHeight, GroupLayout.PREFERRED_SIZE)
						.addContainerGap()));
		setLayout(groupLayout);

		ColorChooserMenu cmFg = new ColorChooserMenu("Foreground", ColorChooserMenu.Default63ColorPalette.INSTANCE, true, false, true);
		cmFg.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
			}
		});
	}

	// ========================================================================

	private JPanel createNodesResultPanel() {
		JPanel nodesPanel = new JPanel();
		nodesPanel.setLayout(new GridBagLayout());

		// One row per selected node and three columns, so the loop below fills each cell exactly
		// once.
		final ResultsTableModel tableModel = new ResultsTableModel(queryResult.selectedNodes.size(), 3);
		JTable resultsTable = new JTable(tableModel);
		resultsTable.getColumnModel().getColumn(0).setHeaderValue("Node");
		resultsTable.getColumnModel().getColumn(0).setWidth(150);
		resultsTable.getColumnModel().getColumn(1).setHeaderValue("X");
		resultsTable.getColumnModel().getColumn(1).setWidth(150);
		resultsTable.getColumnModel().getColumn(2).setHeaderValue("Y");
		resultsTable.getColumnModel().getColumn(2).setWidth(150);

		CopyPasteEnabler.enable(resultsTable, true, false);

		// Rows follow the iteration order of selectedNodes; row counts up from 0 alongside the
		// loop.
		int row = 0;
		for (Node node : queryResult.selectedNodes) {
			resultsTable.setValueAt(node.getId(), row, 0);
			resultsTable.setValueAt(node.getX(), row, 1);
			resultsTable.setValueAt(node.getY(), row, 2);
			row++;
		}
		JScrollPane nodesScrollPane = new JScrollPane(resultsTable);
		// The preferred height here does not decide the final size; the outer vertical group fixes
		// it at 100 or 0.
		nodesScrollPane.setPreferredSize(new Dimension(250, 150));
		GridBagConstraints c = new GridBagConstraints();
		// Filling both ways with weight 1 lets the scroll pane take all of the panel's space.
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.weighty = 1.0;
		nodesPanel.add(nodesScrollPane, c);

		return nodesPanel;
	}

	private JPanel createLinksResultPanel() {
		JPanel nodesPanel = new JPanel();
		nodesPanel.setLayout(new GridBagLayout());

		// Sized like the node table: one row per selected link, filled in list order below.
		final ResultsTableModel tableModel = new ResultsTableModel(queryResult.selectedLinks.size(), 3);
		JTable resultsTable = new JTable(tableModel);
		resultsTable.getColumnModel().getColumn(0).setHeaderValue("Link");
		resultsTable.getColumnModel().getColumn(0).setWidth(150);
		resultsTable.getColumnModel().getColumn(1).setHeaderValue("From Node");
		resultsTable.getColumnModel().getColumn(1).setWidth(150);
		resultsTable.getColumnModel().getColumn(2).setHeaderValue("To Node");
		resultsTable.getColumnModel().getColumn(2).setWidth(150);

		CopyPasteEnabler.enable(resultsTable, true, false);

		int row = 0;
		for (Link link : queryResult.selectedLinks) {
			resultsTable.setValueAt(link.getId(), row, 0);
			resultsTable.setValueAt(link.getFromNodeId(), row, 1);
			resultsTable.setValueAt(link.getToNodeId(), row, 2);
			row++;
		}
		JScrollPane nodesScrollPane = new JScrollPane(resultsTable);
		nodesScrollPane.setPreferredSize(new Dimension(250, 150));
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.weighty = 1.0;
		// Spans both grid columns so the table sits above the checkbox (column 0) and the colour
		// button (column 1) in the row below.
		c.gridwidth = 2;
		nodesPanel.add(nodesScrollPane, c);

		// Starts from the result's current showDirection, so the box matches what is already
		// drawn.
		final JCheckBox chckShowArrow = new JCheckBox("Show Direction", queryResult.showDirection);
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 1;
		nodesPanel.add(chckShowArrow, c);
		chckShowArrow.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// The result reads showDirection on each display, so the change shows once the
				// redraw runs.
				queryResult.showDirection = chckShowArrow.isSelected();
				model.requestRedraw();
			}
		});

		final JIconButton btnColor = new JIconButton(ViaResource.getIcon("images/chooseColorPopup_24.png"));
		c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 1;
		c.anchor = GridBagConstraints.EAST;
		nodesPanel.add(btnColor, c);
		final ColorChooserMenu cmFg = new ColorChooserMenu("Foreground", ColorChooserMenu.Default63ColorPalette.INSTANCE, true, false,
				true);
		// Preselects the current link colour, which the result stores as an int.
		cmFg.setColor(ColorUtils.int2color(queryResult.linkColor));
		cmFg.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ColorChooserMenu m = ((ColorChooserMenu) e.getSource());
				// Converts the chosen colour back to the int form that the result passes to
				// g.stroke when drawing links.
				queryResult.linkColor = ColorUtils.color2int(m.getColor());
				model.requestRedraw();
			}
		});
		// Clicking the button toggles the popup: a visible popup is hidden, otherwise it opens.
		btnColor.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (cmFg.getPopupMenu().isVisible()) {
					cmFg.getPopupMenu().setVisible(false);
				} else {
					// Shows the popup at (-1, 22) relative to the button.
					cmFg.getPopupMenu().show(btnColor, -1, 22);
				}
			}
		});

		return nodesPanel;
	}

}
