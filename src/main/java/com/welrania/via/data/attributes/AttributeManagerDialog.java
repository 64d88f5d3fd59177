/*
 * A modal dialog lists the attributes an AttributeHandler supplies in a two-column table: each
 * attribute's name, and a delete button if it can be removed. The constructor builds the layout
 * and the table, then setupComponents wires the buttons and calls prepare, which refills the rows
 * from handler.getAttributeProviders(). The load button runs an AttributeLoader through an inner
 * handler. That handler forwards every call to the outer handler, toggles the busy indicator and
 * appends each loaded attribute as a row. A removal needs the user's confirmation and the
 * handler's consent before the attribute and its row are dropped.
 */
package com.welrania.via.data.attributes;

import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.tables.ButtonCellRenderer;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.via.ViaModel;
import com.welrania.via.data.attributeLoader.AttributeHandler;
import com.welrania.via.data.attributeLoader.AttributeLoader;
import com.welrania.via.gui.icons.DefaultViaIcons;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;

import org.jdesktop.swingx.JXBusyLabel;

public class AttributeManagerDialog extends JDialog
{
	private static final long serialVersionUID = 1L;

	private final JTable attrTable;
	private final JButton btnLoad;
	private final JButton btnOk;
	private final ViaModel model;
	/**
	 * Supplies the title and the attribute list, and decides whether a confirmed removal may go
	 * ahead.
	 */
	private final AttributeHandler handler;

	/**
	 * Both loading indicators start hidden and are shown only between startLoading and stopLoading
	 * of the delegating handler.
	 */
	private final JLabel lblLoading;
	private final JXBusyLabel lblBusy;


	public AttributeManagerDialog(Frame owner, ViaModel model, AttributeHandler handler)
	{
		super(owner);

		this.model = model;
		this.handler = handler;

		setModal(true);
		setTitle(handler.getTitle());

		btnOk = new JButton("OK");
		btnLoad = new JButton("Load Attributes" + "\u2026");
		JScrollPane scrollPane = new JScrollPane();
		lblBusy = new JXBusyLabel(new Dimension(16, 16));
		lblLoading = new JLabel("loading" + "\u2026");
		lblBusy.setVisible(false);
		lblLoading.setVisible(false);

		GroupLayout groupLayout = new GroupLayout(getContentPane());
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)
						.addComponent(btnOk, Alignment.TRAILING)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(btnLoad)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(lblBusy)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(lblLoading)))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 196, Short.MAX_VALUE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.CENTER)
						.addComponent(btnLoad)
						.addComponent(lblBusy)
						.addComponent(lblLoading))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(btnOk)
					.addContainerGap())
		);
		// Column 0 holds the read-only name. Column 1 must be editable, because JTable passes
		// clicks only to the editor of an editable cell, and that editor is the button renderer.
		attrTable = new JTable(new CustomTableModel(0, 2).columnNames(new String[] { "Attribute", "" }).editableColumns(
			new boolean[] { false, true }));
		attrTable.setFillsViewportHeight(true);

		ButtonCellRenderer btnRenderer = new ButtonCellRenderer();
		// The button column is capped at 32 pixels, so the name column takes the remaining width.
		attrTable.getColumnModel().getColumn(1).setMaxWidth(32);
		attrTable.getColumnModel().getColumn(1).setCellEditor(btnRenderer);
		attrTable.getColumnModel().getColumn(1).setCellRenderer(btnRenderer);
		scrollPane.setViewportView(attrTable);
		getContentPane().setLayout(groupLayout);

		setupComponents();
	}


	private void setupComponents()
	{
		btnOk.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				setVisible(false);
			}
		});
		// Pressing Enter anywhere in the dialog triggers OK, which only hides the dialog.
		getRootPane().setDefaultButton(btnOk);

		btnLoad.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The loader gets the delegating wrapper rather than the handler itself, so
				// loading progress and newly loaded rows also show up in this dialog.
				new AttributeLoader(model, new DelegatingAttributeHandler()).perform();
			}
		});

		SwingUtils.enableOutsideClickDeselection(attrTable);

		// The dialog is packed while the table is still empty, so its initial size comes from the
		// layout defaults (scroll pane 438 by 196) rather than the row count.
		pack();

		prepare();
	}


	public void prepare()
	{
		@SuppressWarnings("unchecked")
		CustomTableModel model = ((CustomTableModel)attrTable.getModel());
		// Clearing first means that calling prepare again rebuilds the rows instead of duplicating
		// them.
		model.setRowCount(0);

		for (final Attribute p : handler.getAttributeProviders())
		{
			addAttributeProvider(p);
		}
	}


	private void addAttributeProvider(final Attribute p)
	{
		@SuppressWarnings("unchecked")
		CustomTableModel model = ((CustomTableModel)attrTable.getModel());

		// A non-removable attribute gets null in the button column, so its cell shows no button.
		JButton btnDelete = null;
		if (p.isRemovable())
		{
			btnDelete = new JIconButton(DefaultViaIcons.X_16);
			btnDelete.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// This ends the edit session that the button click started before the modal
					// confirmation opens, so the cell is not left in editing state.
					attrTable.getCellEditor().stopCellEditing();

					int option = JOptionPane.showConfirmDialog(AttributeManagerDialog.this,
						"Do you really want to remove the attribute" + " \"" + p.getName() + "\"?", "Remove Attribute",
						JOptionPane.OK_CANCEL_OPTION);
					// The && short-circuits: the handler is consulted only after the user presses
					// OK, and a false answer leaves both the attribute and its row untouched.
					if (option == JOptionPane.OK_OPTION && handler.handleAttributeRemoval(p))
					{
						p.remove();
						removeAttributeProvider(p);
					}
				}
			});
		}
		model.addRow(new Object[] { p.getName(), btnDelete });
	}


	/**
	 * The row is matched by name equality, so if two attributes share a name, only the first
	 * matching row is removed. Returning right after removeRow avoids iterating past the shrunken
	 * row count.
	 */
	private void removeAttributeProvider(Attribute p)
	{
		String attribute = p.getName();
		@SuppressWarnings("unchecked")
		CustomTableModel model = ((CustomTableModel)attrTable.getModel());
		int n = model.getRowCount();
		for (int i = 0; i < n; i++)
		{
			if (attribute.equals(model.getValueAt(i, 0)))
			{
				model.removeRow(i);
				return;
			}
		}
	}

	/**
	 * Wraps the dialog's handler so that the loader's callbacks also update this dialog's
	 * indicators and table.
	 */
	private class DelegatingAttributeHandler implements AttributeHandler
	{

		@Override
		public String getTitle()
		{
			return handler.getTitle();
		}


		@Override
		public String getMainIdName()
		{
			return handler.getMainIdName();
		}


		@Override
		public void startLoading()
		{
			// Start and stop run in mirrored order: the outer handler is notified before the
			// indicators appear, and after they are hidden.
			handler.startLoading();
			lblBusy.setBusy(true);
			lblBusy.setVisible(true);
			lblLoading.setVisible(true);
		}


		@Override
		public void stopLoading()
		{
			lblLoading.setVisible(false);
			lblBusy.setVisible(false);
			lblBusy.setBusy(false);
			handler.stopLoading();
		}


		@Override
		public void handleLoadedAttribute(Attribute attributeProvider)
		{
			handler.handleLoadedAttribute(attributeProvider);
			// The row is appended only after the outer handler has processed the new attribute.
			addAttributeProvider(attributeProvider);
		}


		@Override
		public boolean handleAttributeRemoval(Attribute attributeProvider)
		{
			return handler.handleAttributeRemoval(attributeProvider);
		}


		@Override
		public Iterable<Attribute> getAttributeProviders()
		{
			return handler.getAttributeProviders();
		}
	}

}
