/*
 * Swing panel that edits the settings of one EmissionsLayer: time resolution, volume
 * multiplicator, emission type and which network layer the emissions are drawn on. Each control
 * gets a listener that writes the user's choice straight into the layer. The package-private
 * setters go the other way and move the controls to match a given layer state. The panel registers
 * with the model's registry as a LayerChangeListener, so the network chooser is rebuilt from the
 * model's current network layers on every layer change. The constructor builds both layouts first
 * and calls setupComponents last, so all fields are created before any listener can fire.
 */
package com.welrania.via.extensions.emissions.layer;

import com.welrania.utils.swing.textfields.DecimalField;
import com.welrania.utils.swing.textfields.DecimalField.ValueChangedListener;
import com.welrania.via.ViaModel;
import com.welrania.via.data.LayerChangeEvent;
import com.welrania.via.data.LayerChangeListener;
import com.welrania.via.data.TimeBinSize;
import com.welrania.via.gui.DataLoadPanel;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.layers.network.NetworkLayerImpl;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.UIManager;

import org.jdesktop.swingx.JXLabel;

class SettingsPanel extends JPanel implements LayerChangeListener {
	private static final long serialVersionUID = 1L;

	/**
	 * Hidden right after creation; its load button, wired in setupComponents, triggers loading of
	 * the layer's events dataset.
	 */
	final DataLoadPanel dataLoadPanel;

	private final JComboBox<String> timeBinSelector;

	private final JPanel networkPanel;
	private final JComboBox networkChooser;

	private final ViaModel model;
	final JXLabel infoLabel;
	
	private final DecimalField textMultiplicator;
	
	private JComboBox<String> emissionTypesChooser;

	/**
	 * The layer is captured by the anonymous listeners created here and in setupComponents, so the
	 * panel stays bound to that single layer.
	 */
	public SettingsPanel(final EmissionsLayer layer, ViaModel model) {
		this.model = model;
		// Init Components
		this.dataLoadPanel = new DataLoadPanel();
		this.dataLoadPanel.hidePanel();

		JLabel lblTimeResolution = new JLabel("Time Resolution:");
		lblTimeResolution.setToolTipText(
				"Size of the time windows for which traffic volumes are differentiated.");
		
		timeBinSelector = new JComboBox<String>();
		// The item order matters: setupComponents and setTimeBinSize both translate between these
		// indices and TimeBinSize constants, so reordering or inserting labels must change both
		// switches.
		timeBinSelector.setModel(new DefaultComboBoxModel<String>(new String[] { "15 min", "20 min", "30 min", "60 min", "all" }));
		
		networkPanel = new JPanel();
		
		infoLabel = new JXLabel();
		infoLabel.setLineWrap(true);
		infoLabel.setText("Emissions can now be chosen as width or color attribute "
				+ "in the network display settings.");
		infoLabel.setFont(UIManager.getFont("ToolTip.font"));
		
		JLabel lblMultiplicator = new JLabel("Multiplicator:");
		lblMultiplicator.setToolTipText(
				"Factor to multiplicate the link volumes, mostly useful for "
						+ "scaling sample-simulations up to full values.");
	
		textMultiplicator = new DecimalField(1.0,6);
		// Every accepted value change of the field is passed unchanged to the layer as its
		// multiplicator.
		textMultiplicator.addValueChangedListener(new ValueChangedListener() {
			
			@Override
			public void valueChanged(double oldValue, double newValue) {
				layer.setMultiplicator(newValue);				
			}
		});
		
		this.emissionTypesChooser = new JComboBox<String>();

		GroupLayout groupLayout = new GroupLayout(this);
		// Horizontally everything sits in one left-aligned column; inside it, the two labels form
		// one sub-column and the multiplicator and time selector form a second sub-column beside
		// them.
		groupLayout.setHorizontalGroup(
				groupLayout
						.createParallelGroup(Alignment.LEADING)
						.addGroup(
								groupLayout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												groupLayout
														.createParallelGroup(Alignment.LEADING)
														.addComponent(networkPanel, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
														.addComponent(this.dataLoadPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
														.addComponent(this.infoLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
														.addComponent(this.emissionTypesChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
														.addGroup(
																groupLayout.createSequentialGroup()
																	.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
																		.addComponent(lblTimeResolution)
																		.addComponent(lblMultiplicator))
																	.addPreferredGap(ComponentPlacement.RELATED)
																	.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
																		.addComponent(this.textMultiplicator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
																		.addComponent(this.timeBinSelector, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
																	.addPreferredGap(ComponentPlacement.RELATED)))
										.addContainerGap()));
		// Vertical order from top to bottom: network row, time resolution row, multiplicator row,
		// emission type chooser, data load panel, info text.
		groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
						.addContainerGap()
						.addComponent(networkPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
								.addComponent(lblTimeResolution)
								.addComponent(this.timeBinSelector, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
								.addComponent(lblMultiplicator)
								.addComponent(this.textMultiplicator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))						
						.addComponent(this.emissionTypesChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(this.dataLoadPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(this.infoLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addContainerGap()));
		
		JLabel lblNetwork = new JLabel("Network:");
		
		networkChooser = new JComboBox();
		GroupLayout gl_networkPanel = new GroupLayout(networkPanel);
		// The chooser fills the remaining width next to its label, with a preferred width of 100
		// and no upper bound.
		gl_networkPanel.setHorizontalGroup(
			gl_networkPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_networkPanel.createSequentialGroup()
					.addComponent(lblNetwork)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(networkChooser, 0, 100, Short.MAX_VALUE))
		);
		gl_networkPanel.setVerticalGroup(
			gl_networkPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_networkPanel.createSequentialGroup()
					.addGroup(gl_networkPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblNetwork)
						.addComponent(networkChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
		);
		networkPanel.setLayout(gl_networkPanel);

		this.setLayout(groupLayout);
		setupComponents(layer, timeBinSelector);
	}

	/**
	 * Listeners are attached before the initial selections are made, so those selections are
	 * already pushed into the layer.
	 */
	private void setupComponents(final EmissionsLayer layer, final JComboBox<String> timeBinSelector) {
		// After this registration, layerChanged is called on model layer changes and keeps the
		// network list current.
		model.registry().register(this, LayerChangeListener.class);

		this.dataLoadPanel.addLoadActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				layer.eventsDataset.load();
			}
		});

		this.timeBinSelector.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Index 0 to 4 matches the labels "15 min" to "all"; any other index, such as -1
				// with no selection, changes nothing but still requests a redraw.
				switch (timeBinSelector.getSelectedIndex()) {
				case 0:
					layer.setTimebinSize(TimeBinSize.MINUTES_15);
					break;
				case 1:
					layer.setTimebinSize(TimeBinSize.MINUTES_20);
					break;
				case 2:
					layer.setTimebinSize(TimeBinSize.MINUTES_30);
					break;
				case 3:
					layer.setTimebinSize(TimeBinSize.MINUTES_60);
					break;
				case 4:
					layer.setTimebinSize(TimeBinSize.ALL);
					break;
				}
				// Runs after every selection, so the map is redrawn with the new bin size.
				model.requestRedraw();
			}
		});

		// setSelectedIndex fires the action listener above, so the layer starts with 30-minute
		// bins.
		this.timeBinSelector.setSelectedIndex(2);

		
		// These items are added before the listener below exists, so selecting the first item
		// automatically does not call the layer.
		emissionTypesChooser.addItem("Cold + Warm Emissions");
		emissionTypesChooser.addItem("Cold Emissions Only");
		emissionTypesChooser.addItem("Warm Emissions Only");

		// Indices 0, 1 and 2 follow the item order above; any other index leaves the layer's
		// emission type unchanged.
		emissionTypesChooser.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int index = emissionTypesChooser.getSelectedIndex();
				if(index==0){
					layer.setEmissionType(EmissionsLayer.EmissionType.COLD_AND_WARM);					
				}
				if(index==1){
					layer.setEmissionType(EmissionsLayer.EmissionType.COLD_ONLY);
				}
				if(index==2){
					layer.setEmissionType(EmissionsLayer.EmissionType.WARM_ONLY);
				}
			}
		});
		
		networkChooser.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object o = networkChooser.getSelectedItem();
				// Ignores the "No NetworkLayer available" text entry, which is a plain String and
				// not a wrapper.
				if (o instanceof NetworkLayerWrapper) {
					layer.setNetworkLayer(((NetworkLayerWrapper) o).layer);
				}
			}
		});

		// The listener above is already attached, so when the first wrapper is added and becomes
		// selected, that layer is handed to the layer setter.
		updateNetworkChooser();
	}

	/**
	 * Maps a bin size back to the selector index; setting the index fires the selector's listener,
	 * which writes the size back to the layer and requests a redraw.
	 */
	void setTimeBinSize(final TimeBinSize binSize) {
		switch (binSize) {
		case MINUTES_15:
			this.timeBinSelector.setSelectedIndex(0);
			break;
		case MINUTES_20:
			this.timeBinSelector.setSelectedIndex(1);
			break;
		case MINUTES_30:
			this.timeBinSelector.setSelectedIndex(2);
			break;
		case MINUTES_60:
			this.timeBinSelector.setSelectedIndex(3);
			break;
		}
	}
	
	/**
	 * Selecting the index fires the chooser's listener, which stores the same type in the layer
	 * again.
	 */
	void setEmissionType(final EmissionsLayer.EmissionType emissionType){
		switch (emissionType) {
		case COLD_AND_WARM:
			this.emissionTypesChooser.setSelectedIndex(0);
			break;
		case COLD_ONLY:
			this.emissionTypesChooser.setSelectedIndex(1);
			break;
		case WARM_ONLY:
			this.emissionTypesChooser.setSelectedIndex(2);
			break;
		}
	}
	
	/**
	 * Shows the factor in the field as Double.toString text; for example, 2.5 is shown as "2.5".
	 */
	public void setMultiplicator(double factor){
		this.textMultiplicator.setText(Double.toString(factor));
	}
	

	@Override
	public void layerChanged(LayerChangeEvent event) {
		updateNetworkChooser();
	}

	/**
	 * Rebuilds the chooser only when the model's network layers differ from the current entries,
	 * so an unchanged list keeps the user's selection.
	 */
	private void updateNetworkChooser() {
		List<NetworkLayerImpl> netLayers = model.getAllLayers(NetworkLayerImpl.class);
		// Entries are compared by count first, then by position and object identity; the same
		// layers in a different order count as different.
		boolean isDifferent = netLayers.size() != this.networkChooser.getItemCount();
		if (!isDifferent) {
			for (int i = 0; i < this.networkChooser.getItemCount(); i++) {
				Object o = this.networkChooser.getItemAt(i);
				if (o instanceof NetworkLayerWrapper) {
					// Example: the model has [A, B] and the chooser shows [A, C]; index 1 differs,
					// so the chooser is rebuilt as [A, B].
					if (netLayers.get(i) != ((NetworkLayerWrapper)o).layer) {
						isDifferent = true;
					}
				} else {
					// placeholder entry left over from an empty list
					isDifferent = true;
				}
			}
		}
		
		// removeAllItems clears the selection, and adding the first wrapper selects it again,
		// which tells the layer which network to use.
		if (isDifferent) {
			this.networkChooser.removeAllItems();
			for (NetworkLayer l : model.getAllLayers(NetworkLayerImpl.class)) {
				this.networkChooser.addItem(new NetworkLayerWrapper(l));
			}
		}
		
		// Enabled first so that a chooser disabled by an earlier empty state becomes usable again
		// once layers exist.
		this.networkChooser.setEnabled(true);
		// With no layers, a text entry and a disabled chooser stay visible to tell the user why
		// nothing can be chosen.
		if (this.networkChooser.getItemCount() == 0) {
			this.networkChooser.addItem("No NetworkLayer available");
			this.networkChooser.setEnabled(false);
			networkPanel.setVisible(true);
		} else if (this.networkChooser.getItemCount() == 1) {
			// With only one layer there is nothing to choose, so the whole network row is hidden;
			// that layer stays selected.
			networkPanel.setVisible(false);
		} else {
			networkPanel.setVisible(true);
		}
	}
	
	/**
	 * Holds the layer for identity comparisons and selection callbacks; its toString supplies the
	 * text the combo box shows.
	 */
	static class NetworkLayerWrapper {
		NetworkLayer layer;
		public NetworkLayerWrapper(NetworkLayer layer) {
			this.layer = layer;
		}

		public String toString() {
			return layer.getName();
		}
	}
}
