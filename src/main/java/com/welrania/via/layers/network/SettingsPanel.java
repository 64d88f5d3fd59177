/*
 * Builds the network layer's control strip, whose sliders and checkbox write straight into the
 * layer's displaySettingsData and then ask the layer to redraw. It also holds three query buttons
 * registered with the model's registry, a gear button that opens NetworkSetupDialog, and an editor
 * panel that is shown only for editable layers. Offset changes go through the nested Offsetter,
 * which applies them on a background thread and merges fast slider moves into as few passes as it
 * can. updateGui copies layer values back into the controls, and dispose must be called to
 * unregister the three query buttons and dispose the editor panel.
 */
package com.welrania.via.layers.network;

import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.colors.ColorButton;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaResource;
import com.welrania.via.gui.QueryMouseButton;
import com.welrania.via.gui.SmallToolbarButtonUI;
import com.welrania.via.gui.icons.DefaultViaIcons;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.queries.DefaultQueryMouseHandler;
import com.welrania.via.queries.DefaultQueryMouseHandler.DragMode;
import com.welrania.via.queries.network.NetworkQuery;
import com.welrania.via.queries.network.routing.NetworkRouterQuery;
import com.welrania.via.queries.spider.SelectLinkAnalysisQuery;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The GUI controls for the network overlay
 */
class SettingsPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private final NetworkLayerImpl layer;
	
	final JSlider widthSlider;
	final JSlider offsetSlider;
	/**
	 * One instance serves every offset slider event, so its running flag can merge events that
	 * arrive while a pass is still working.
	 */
	private final Offsetter offsetter;
	private final JButton btnSetup;
	private final QueryMouseButton queryButton;
	private final QueryMouseButton spiderQueryButton;
	private final QueryMouseButton networkQueryButton;
	final JCheckBox chckbxDisplayNodes;
	final JSlider nodeSizeSlider;
	
	/**
	 * Holds an EditorSettingsPanel for editable layers, otherwise a plain hidden JPanel, so the
	 * layout always has a component in this row; dispose checks which kind it holds.
	 */
	JPanel editorPanel;

	public SettingsPanel(NetworkLayerImpl layer) {
		this.layer = layer;
		ViaModel model = layer.getModel();
		// The range is 0 to 100 and starts at the stored linkSizeFactor; each change event during
		// a drag stores the new value and asks for a redraw.
		widthSlider = new JSlider(0, 100, this.layer.displaySettingsData.linkSizeFactor);
		widthSlider.setName("Link width");
		widthSlider.setOpaque(false);
		widthSlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				int val = ((JSlider)e.getSource()).getValue();
				layer.displaySettingsData.linkSizeFactor = val;
				layer.requestRedraw();
			}
		});

		JIconButton btnQuery = new JIconButton(ViaResource.getIcon("images/query_24.png"));
		btnQuery.setToolTipText("Identify nodes and links by clicking on them");
		btnQuery.setUI(new SmallToolbarButtonUI());
		btnQuery.setBorder(new EmptyBorder(2, 2, 2, 2));
		NetworkQuery queryHandler = new NetworkQuery(model, this.layer);
		DefaultQueryMouseHandler qml = new DefaultQueryMouseHandler(model, queryHandler);
		// Dragging is allowed for identification, turned off for select link analysis, and set to
		// LINE mode for the router query.
		qml.setAllowDrag(true);
		queryButton = new QueryMouseButton(qml, btnQuery);
		// Registration lasts until dispose removes it; a panel dropped without dispose leaves its
		// three buttons registered.
		model.registry().register(queryButton);

		JIconButton btnSpiderQuery = new JIconButton(ViaResource.getIcon(SettingsPanel.class, "images/slaquery_24.png"));
		btnSpiderQuery.setToolTipText("Select Link Analysis");
		btnSpiderQuery.setUI(new SmallToolbarButtonUI());
		btnSpiderQuery.setBorder(new EmptyBorder(2, 2, 2, 2));
		SelectLinkAnalysisQuery spiderQueryHandler = new SelectLinkAnalysisQuery(model, this.layer);
		DefaultQueryMouseHandler spiderQml = new DefaultQueryMouseHandler(model, spiderQueryHandler);
		spiderQml.setAllowDrag(false);
		spiderQueryButton = new QueryMouseButton(spiderQml, btnSpiderQuery);
		model.registry().register(spiderQueryButton);

		JIconButton btnRouterQuery = new JIconButton(ViaResource.getIcon(SettingsPanel.class, "images/router_24.png"));
		btnRouterQuery.setToolTipText("Find routes on the network");
		btnRouterQuery.setUI(new SmallToolbarButtonUI());
		btnRouterQuery.setBorder(new EmptyBorder(2, 2, 2, 2));
		NetworkRouterQuery routerQueryHandler = new NetworkRouterQuery(model, this.layer);
		DefaultQueryMouseHandler routerQml = new DefaultQueryMouseHandler(model, routerQueryHandler);
		routerQml.setAllowDrag(true);
		routerQml.setDragMode(DragMode.LINE);
		networkQueryButton = new QueryMouseButton(routerQml, btnRouterQuery);
		model.registry().register(networkQueryButton);

		JLabel lblSize = new JLabel("Width:");

		btnSetup = new JIconButton(DefaultViaIcons.GEAR_24);
		// The value returned by showDialog is disposed as soon as that call returns.
		btnSetup.addActionListener(e -> new NetworkSetupDialog(layer).showDialog().dispose());

		offsetter = new Offsetter(layer);
		// The range is -100 to 100, and a major tick spacing of 100 puts ticks at -100, 0 and 100.
		offsetSlider = new JSlider(-100, 100, this.layer.displaySettingsData.getOffset());
		offsetSlider.setName("Lane offset");
		offsetSlider.setPaintTicks(true);
		offsetSlider.setMajorTickSpacing(100);
		// The offset is not set here; every value goes through the offsetter, so layer.setOffset
		// runs on a worker thread and not on the event thread.
		offsetSlider.addChangeListener(e -> offsetter.setOffset(offsetSlider.getValue()));
		offsetSlider.setOpaque(false);

		JLabel lblOffset = new JLabel("Offset:");
		setOpaque(false);

		chckbxDisplayNodes = new JCheckBox("Nodes", layer.displaySettingsData.showNodes);
		chckbxDisplayNodes.setOpaque(false);

		nodeSizeSlider = new JSlider(0, 30, layer.displaySettingsData.nodeSizeFactor);
		// The button starts with the fixed node colour, even when the colour group currently uses
		// another type.
		ColorButton btnNodeColor = new ColorButton("Node Color", this.layer.displaySettingsData.nodeColorGroup.colorFixed, true); 
		// The size slider and the colour button are enabled only while nodes are shown, and the
		// checkbox listener keeps them in step.
		nodeSizeSlider.setEnabled(layer.displaySettingsData.showNodes);
		btnNodeColor.setEnabled(layer.displaySettingsData.showNodes);
		nodeSizeSlider.setOpaque(false);

		chckbxDisplayNodes.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				SettingsPanel.this.layer.displaySettingsData.showNodes = chckbxDisplayNodes.isSelected();
				nodeSizeSlider.setEnabled(chckbxDisplayNodes.isSelected());
				btnNodeColor.setEnabled(chckbxDisplayNodes.isSelected());
				// The legend is updated before the redraw because node display affects what it
				// shows.
				SettingsPanel.this.layer.updateLegend();
				SettingsPanel.this.layer.requestRedraw();
			}
		});

		nodeSizeSlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				SettingsPanel.this.layer.displaySettingsData.nodeSizeFactor = nodeSizeSlider.getValue();
				SettingsPanel.this.layer.updateLegend();
				SettingsPanel.this.layer.requestRedraw();
			}
		});

		btnNodeColor.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Choosing a colour switches the group to FIXED, so the picked colour applies even
				// if nodes were coloured another way before.
				SettingsPanel.this.layer.displaySettingsData.nodeColorGroup.type = SelectorGroup.PropertyType.FIXED;
				SettingsPanel.this.layer.displaySettingsData.nodeColorGroup.colorFixed = btnNodeColor.getColor();
				SettingsPanel.this.layer.updateLegend();
				SettingsPanel.this.layer.requestRedraw();			}
		});

		// Starts as a placeholder; for an editable layer it is replaced before the layout below
		// captures it.
		editorPanel = new JPanel();
		if (this.layer.isEditable) {
			editorPanel = new EditorSettingsPanel(this.layer);
		} else {
			editorPanel.setVisible(false);
		}

		// The layout has four rows (width, offset with the query buttons, nodes, editor), aligned
		// on their trailing edge; the sliders take the spare width up to Short.MAX_VALUE.
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
					.addGroup(groupLayout.createSequentialGroup()
						.addComponent(lblSize)
						.addComponent(widthSlider, GroupLayout.DEFAULT_SIZE, 80, Short.MAX_VALUE)
						.addComponent(btnSetup, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE))
					.addGroup(groupLayout.createSequentialGroup()
						.addComponent(lblOffset)
						.addComponent(offsetSlider, GroupLayout.DEFAULT_SIZE, 60, Short.MAX_VALUE)
						.addComponent(btnRouterQuery, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(btnSpiderQuery, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(btnQuery, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addGroup(groupLayout.createSequentialGroup()
						.addComponent(chckbxDisplayNodes)
						.addComponent(nodeSizeSlider, GroupLayout.DEFAULT_SIZE, 60, Short.MAX_VALUE)
						.addComponent(btnNodeColor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addGroup(groupLayout.createSequentialGroup()
						.addComponent(editorPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))));
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGroup(groupLayout.createParallelGroup(Alignment.CENTER)
						.addComponent(btnSetup, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblSize)
						.addComponent(widthSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addGroup(groupLayout.createParallelGroup(Alignment.CENTER)
						.addComponent(lblOffset)
						.addComponent(offsetSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(btnRouterQuery, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(btnSpiderQuery, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(btnQuery, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addGroup(groupLayout.createParallelGroup(Alignment.CENTER)
						.addComponent(chckbxDisplayNodes)
						.addComponent(nodeSizeSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(btnNodeColor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addGroup(groupLayout.createParallelGroup(Alignment.CENTER)
						.addComponent(editorPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addContainerGap()));
		setLayout(groupLayout);
	}

	/**
	 * Undoes the registrations made in the constructor; the editor panel is disposed only when it
	 * is a real EditorSettingsPanel.
	 */
	void dispose() {
		layer.getModel().registry().remove(queryButton);
		layer.getModel().registry().remove(spiderQueryButton);
		layer.getModel().registry().remove(networkQueryButton);
		if (editorPanel instanceof EditorSettingsPanel) {
			((EditorSettingsPanel)editorPanel).dispose();
		}
	}

	/**
	 * Applies offsets on a worker thread, with at most one worker running at a time; values that
	 * come in while it works only overwrite value, and the worker picks them up before it stops.
	 */
	private static class Offsetter {
		private final NetworkLayerImpl layer;
		/**
		 * The latest requested offset; it is written on the caller's thread and read by the
		 * worker, hence volatile.
		 */
		private volatile int value = 0;
		private final Object lock = new Object();
		/**
		 * True while a worker exists; it is read and written only under lock.
		 */
		private boolean running = false;

		public Offsetter(NetworkLayerImpl layer) {
			this.layer = layer;
		}

		/**
		 * Stores the value first, and starts a thread only if no worker is running, so that a
		 * running worker sees the new value when it checks.
		 */
		public void setOffset(final int offset) {
			this.value = offset;
			boolean startThread = false;
			synchronized (lock) {
				if (!running) {
					startThread = true;
					running = true;
				}
			}

			if (startThread) {
				new Thread(new Runnable() {
					@Override public void run() {
						// The busy count is raised once per worker run and lowered after the final
						// redraw.
						layer.getGuiDelegate().incBusyness();
						boolean again = true;
						while (again) {
							// Kept so that the check under the lock can tell whether setOffset
							// stored a newer value during this pass.
							int offset = value;
							layer.setOffset(value);
							synchronized (lock) {
								// Clearing running under the lock pairs with the check in
								// setOffset, so a value written after this check starts a new
								// thread; this one decides on the value it cleared.
								running = (offset != value);
								// Example: moves to 10, 20 and 30 in quick succession start one
								// worker; after a pass with offset 10 it sees value 30, loops
								// again, and stops once offset equals value.
								again = running;
							}
						}
						// There is one redraw per worker run, not one per pass.
						layer.requestRedraw();
						layer.getGuiDelegate().decBusyness();
					}
				}).start();
			}
		}
	}

	/**
	 * JSlider.setValue and JCheckBox.setSelected fire their listeners when the value changes, so
	 * these calls store the values again and send the offset through the offsetter.
	 */
	void updateGui() {
		// This reads layer.getOffset(), whereas the constructor starts from
		// displaySettingsData.getOffset().
		offsetSlider.setValue(layer.getOffset());
		widthSlider.setValue(layer.displaySettingsData.linkSizeFactor);
		chckbxDisplayNodes.setSelected(layer.displaySettingsData.showNodes);
		nodeSizeSlider.setValue(layer.displaySettingsData.nodeSizeFactor);
	}
}
