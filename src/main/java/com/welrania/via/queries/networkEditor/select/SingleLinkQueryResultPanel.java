/*
 * Shows one selected link as a small form. A table lists the link's id and from/to node ids, then
 * one row per link attribute of the layer with its value at the current model time. Below the
 * table are a button that opens the opposite-direction link, a direction checkbox and a colour
 * picker. The checkbox and picker write straight into the shared LinkQueryResult fields
 * showDirection and color and then request a redraw. The inverse button adds a new LinkQueryResult
 * to the model's query results.
 */
package com.welrania.via.queries.networkEditor.select;

import com.welrania.utils.data.Id;
import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.colors.ColorChooserMenu;
import com.welrania.utils.swing.tables.ButtonCellRenderer;
import com.welrania.utils.swing.tables.CopyPasteEnabler;
import com.welrania.utils.swing.tables.ToolTipCellRenderer;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaResource;
import com.welrania.via.layers.network.EditableLink;
import com.welrania.via.layers.network.Link;
import com.welrania.via.layers.network.NetworkLinkObject;
import com.welrania.via.layers.network.linkattributes.DiscreteLinkAttribute;
import com.welrania.via.layers.network.linkattributes.LinkAttribute;
import com.welrania.via.layers.network.linkattributes.NumericLinkAttribute;
import com.welrania.via.queries.QueryButton;
import com.welrania.via.queries.QueryHandler;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryResultSettingsPanel;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.table.DefaultTableModel;

/**
 * The Settings Panel for a LinkQueryResult
 * 
 * 
 */
public class SingleLinkQueryResultPanel extends QueryResultSettingsPanel {

	private static final long serialVersionUID = 1L;
	/**
	 * Holds the three fixed rows plus one row per link attribute; it is filled once in the
	 * constructor.
	 */
	private JTable table;
	
	public SingleLinkQueryResultPanel(final LinkQueryResult result, final QueryHandler queryHandler, final ViaModel model) {
		
		// The link is captured once, so this panel always describes the link that was selected
		// when it was built.
		final Link link = result.selectedLink;
		
		table = new JTable();
		table.setOpaque(false);
		
		table.setShowVerticalLines(false);
		table.setShowHorizontalLines(false);
		table.setShowGrid(false);
		table.setRowSelectionAllowed(false);
		
		CopyPasteEnabler.enable(table, true, false);

		// Only the "Link Id" row gets a QueryButton in the third column; the from/to rows leave
		// that cell null, so no button is drawn for them.
		table.setModel(new DefaultTableModel(
				new Object[][] {
					{"Link Id", link.getId(), new QueryButton(model.getQueryManager(), new QueryObject[]{new NetworkLinkObject(null, result.networkLayer, link)})},
					{"From Node Id", link.getFromNodeId(), null},
					{"To Node Id", link.getToNodeId(), null},
				},
				new String[] {
					"", "", ""
				}
			) {
				private static final long serialVersionUID = 1L;
				// getColumnClass indexes this array by column, so it must keep exactly one entry
				// per column header (three).
				Class<?>[] columnTypes = new Class[] {
					String.class, String.class, QueryButton.class
				};
				@Override
				public Class<?> getColumnClass(int columnIndex) {
					return columnTypes[columnIndex];
				}
				// Only the button column is editable, so a click there reaches the
				// ButtonCellRenderer editor and the button; name and value cells stay read-only.
				boolean[] columnEditables = new boolean[] {
					false, false, true
				};
				@Override
				public boolean isCellEditable(int row, int column) {
					return columnEditables[column];
				}
			});
		table.getColumnModel().getColumn(0).setResizable(false);
		table.getColumnModel().getColumn(0).setPreferredWidth(90);
		table.getColumnModel().getColumn(1).setResizable(false);
		table.getColumnModel().getColumn(1).setPreferredWidth(90);
		table.getColumnModel().getColumn(0).setCellRenderer(new ToolTipCellRenderer());
		
		// One instance serves as both renderer and editor of the button column.
		ButtonCellRenderer bcr = new ButtonCellRenderer();
		table.getColumnModel().getColumn(2).setCellRenderer(bcr);
		table.getColumnModel().getColumn(2).setCellEditor(bcr);
		table.getColumnModel().getColumn(2).setResizable(false);
		table.getColumnModel().getColumn(2).setPreferredWidth(30);
		table.getColumnModel().getColumn(2).setMaxWidth(30);

		// Attribute values are read once at this time, so the table shows a snapshot and is not
		// refreshed when the model time changes later.
		final float time = model.timeModel().getCurrentTime();
		
		// Each attribute row is appended after the three fixed rows with only name and value, so
		// its button cell stays empty. The value stays null for attributes that are neither
		// discrete nor numeric. If an attribute were both, the numeric value would win because it
		// is checked second.
		for(LinkAttribute attribute : result.networkLayer.getLinkAttributes()){
			final String name = attribute.getName();
			Object value = null;
			attribute.hasNewData(time);
			if(attribute instanceof DiscreteLinkAttribute){
				value = ((DiscreteLinkAttribute)attribute).getValue(link, time);
			}
			if(attribute instanceof NumericLinkAttribute){
				value = ((NumericLinkAttribute)attribute).getValue(link, time);
			}
			((DefaultTableModel)table.getModel()).addRow(new Object[]{name, value});
		}
		
		final JButton btnInverseDirection = new JButton("Inverse Direction");
		btnInverseDirection.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The ids are swapped, so a match is a link whose from-node is this link's
				// to-node: for a link A→B it looks for B→A.
				final Id from = result.selectedLink.getToNodeId();
				final Id to = result.selectedLink.getFromNodeId();
				// The first matching editor link opens as a new result, and the return leaves the
				// button enabled. The scan walks every link in the editor each time the button is
				// pressed.
				for(EditableLink link : result.networkLayer.getNetworkEditor().getLinks()) {
					if(from.equals(link.getFromNodeId()) && to.equals(link.getToNodeId())) {
						
						result.model.queryResults().addQueryResult(new LinkQueryResult(
								link, queryHandler, result.networkLayer, result.model));
						
						return;
					}
				}
				// Didn't find the inverse link in the network editor -- disable button
				btnInverseDirection.setEnabled(false);
			}
		});

		// The initial tick mirrors result.showDirection, so reopening the panel shows the current
		// setting.
		final JCheckBox chckbxShowdirection = new JCheckBox("ShowDirection", result.showDirection);
		
		final JButton btnColor = new JIconButton(ViaResource.getIcon("images/chooseColorPopup_24.png"));

		// Horizontally the inverse button, the table and the checkbox/colour row share one
		// stretchable column. Vertically the order is table, then inverse button, then the
		// checkbox and colour button side by side.
		final GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
						.addComponent(btnInverseDirection, GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE)
						.addComponent(table, GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(chckbxShowdirection)
							.addPreferredGap(ComponentPlacement.UNRELATED, 10, Short.MAX_VALUE)
							.addComponent(btnColor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(table, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(btnInverseDirection)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
						.addComponent(btnColor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(chckbxShowdirection))
					.addContainerGap())
		);
		
		setLayout(groupLayout);
		
		chckbxShowdirection.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The rendering code reads this shared field, so the redraw request makes the
				// change visible at once.
				result.showDirection = chckbxShowdirection.isSelected();
				result.model.requestRedraw();
			}
		});
		
		final ColorChooserMenu cmFg = new ColorChooserMenu("Foreground", 
				ColorChooserMenu.Default63ColorPalette.INSTANCE, true, false, true);
		// The menu starts at the result's stored int colour, converted to a Color.
		cmFg.setColor(ColorUtils.int2color(result.color));
		cmFg.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final ColorChooserMenu m = (ColorChooserMenu) e.getSource();
				// The chosen colour is stored back in int form, the same form that was read when
				// the menu was initialised.
				result.color = ColorUtils.color2int(m.getColor());
				result.model.requestRedraw();
			}
		});
		btnColor.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A click toggles the popup: a second click hides it, otherwise it opens just
				// below the button at offset (-1, 22).
				if(cmFg.getPopupMenu().isVisible())
					cmFg.getPopupMenu().setVisible(false);
				else cmFg.getPopupMenu().show(btnColor, -1, 22);
			}
		});
		
	}
	
}
