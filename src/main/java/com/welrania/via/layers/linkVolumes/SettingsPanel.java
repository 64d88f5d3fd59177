/*
 * Builds the Swing settings panel for the link volumes layer: a network chooser, a time resolution
 * combo box, a multiplicator field and a data table button, laid out with GroupLayout. Edits in
 * the multiplicator field and choices in the network chooser go straight into the LinkVolumesLayer
 * passed to the constructor. The panel registers itself with the model's registry as a
 * LayerChangeListener, so each layer change rebuilds the network chooser from the model's current
 * NetworkLayerImpl layers. The owning layer can push state back in through setTimeBinSize and
 * setFactor.
 */
package com.welrania.via.layers.linkVolumes;

import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.textfields.DecimalField;
import com.welrania.utils.swing.textfields.DecimalField.ValueChangedListener;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaResource;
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
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.UIManager;

import org.jdesktop.swingx.JXLabel;

class SettingsPanel extends JPanel implements LayerChangeListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Combo box entry holding a network layer. The default combo box renderer shows its toString,
	 * so the chooser lists layers by name while the action listener still gets the layer object
	 * back.
	 */
	static class NetworkLayerWrapper {
		NetworkLayer layer;

		public NetworkLayerWrapper(final NetworkLayer layer) {
			this.layer = layer;
		}

		@Override
		public String toString() {
			return this.layer.getName();
		}
	}

	final DataLoadPanel dataLoadPanel;

	/**
	 * Item order matters here, because setTimeBinSize selects by index into the five labels set in
	 * the constructor.
	 */
	private final JComboBox timeBinSelector;
	private final JPanel networkPanel;
	private final JComboBox networkChooser;

	private final ViaModel model;

	final JXLabel infoLabel;
	private final DecimalField textMultiplicator;

	/**
	 * The raw JComboBox and DefaultComboBoxModel types used below are what the unchecked
	 * suppression covers.
	 */
	@SuppressWarnings("unchecked")
	public SettingsPanel(final LinkVolumesLayer layer, final ViaModel model) {
		this.model = model;

		this.dataLoadPanel = new DataLoadPanel();
		// The data load panel takes part in the layout but starts hidden.
		this.dataLoadPanel.hidePanel();

		final JLabel lblTimeResolution = new JLabel("Time Resolution:");
		lblTimeResolution.setToolTipText("Size of the time windows for which traffic volumes are differentiated.");

		this.timeBinSelector = new JComboBox();
		this.timeBinSelector.setModel(new DefaultComboBoxModel(new String[] { "15 min", "20 min", "30 min", "60 min", "all" }));

		this.networkPanel = new JPanel();

		this.infoLabel = new JXLabel();
		this.infoLabel.setLineWrap(true);
		this.infoLabel.setText("\"Link volumes\" can now be chosen as width or color attribute in the network display settings.");
		this.infoLabel.setFont(UIManager.getFont("ToolTip.font"));

		final JLabel lblMultiplicator = new JLabel("Multiplicator:");
		lblMultiplicator.setToolTipText("Factor to multiplicate the link volumes, mostly useful for scaling sample-simulations up to full values.");
		// Starts at a factor of 1.0, which leaves volumes unscaled.
		this.textMultiplicator = new DecimalField(1.0, 6);
		this.textMultiplicator.addValueChangedListener(new ValueChangedListener() {
			@Override
			public void valueChanged(final double oldValue, final double newValue) {
				// Each accepted change goes to the layer at once; the old value is not used.
				layer.setFactor(newValue);
			}
		});

		final JButton btnDataTable = new JIconButton(ViaResource.getIcon("images/tableButtonIcon.png"));
		btnDataTable.setToolTipText("Show data table");

		// The outer layout is one column of rows. The network panel is on top, then the time
		// resolution and multiplicator rows, whose labels and fields share aligned columns. The
		// data table button is pushed to the right end of the time resolution row, and the data
		// load panel and info text follow below.
		final GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(this.networkPanel, GroupLayout.DEFAULT_SIZE, 323, Short.MAX_VALUE)
						.addComponent(this.dataLoadPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(this.infoLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addGroup(groupLayout.createSequentialGroup()
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(lblTimeResolution)
								.addComponent(lblMultiplicator))
							.addPreferredGap(ComponentPlacement.RELATED)
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(this.textMultiplicator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(this.timeBinSelector, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
							.addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.addComponent(btnDataTable)))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(this.networkPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblTimeResolution)
						.addComponent(this.timeBinSelector, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(btnDataTable))
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblMultiplicator)
						.addComponent(this.textMultiplicator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(this.dataLoadPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(this.infoLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addContainerGap())
		);

		final JLabel lblNetwork = new JLabel("Network:");

		this.networkChooser = new JComboBox();

		// Inner layout for the network row: the label at its preferred width and the chooser
		// taking the remaining space, with a preferred width of 100 pixels.
		final GroupLayout gl_networkPanel = new GroupLayout(this.networkPanel);
		gl_networkPanel.setHorizontalGroup(
			gl_networkPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_networkPanel.createSequentialGroup()
					.addComponent(lblNetwork)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(this.networkChooser, 0, 100, Short.MAX_VALUE))
		);
		gl_networkPanel.setVerticalGroup(
			gl_networkPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_networkPanel.createSequentialGroup()
					.addGroup(gl_networkPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblNetwork)
						.addComponent(this.networkChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
		);
		this.networkPanel.setLayout(gl_networkPanel);
		setLayout(groupLayout);

		// Runs after both layouts are set, so the first fill of the chooser works on fully built
		// components.
		setupComponents(layer, this.timeBinSelector);
	}

	private void setupComponents(final LinkVolumesLayer layer, final JComboBox timeBinSelector) {
		// From here on, layerChanged is called on this panel for layer changes in the model.
		this.model.registry().register(this, LayerChangeListener.class);

		// network
		this.networkChooser.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Clearing the items or showing the placeholder string gives a null or String
				// selection; the instanceof check keeps those from reaching the layer.
				final Object o = SettingsPanel.this.networkChooser.getSelectedItem();
				if (o instanceof NetworkLayerWrapper) {
					layer.setNetworkLayer(((NetworkLayerWrapper) o).layer);
				}
			}
		});
		// The listener is attached before the first fill. When the first wrapper is added to the
		// empty chooser and becomes selected, that network is therefore already passed to the
		// layer.
		updateNetworkChooser();
	}

	void setTimeBinSize(final TimeBinSize binSize) {
		// Maps each bin size to its label index, for example MINUTES_30 to index 2, "30 min". Any
		// other constant leaves the current selection unchanged.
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
		default:
			break;
		}
	}

	public void setFactor(final double factor) {
		// Shows the factor as Double.toString prints it, for example 2.5 as "2.5" and 1 as "1.0".
		this.textMultiplicator.setText(Double.toString(factor));
	}

	@Override
	public void layerChanged(final LayerChangeEvent event) {
		updateNetworkChooser();
	}

	/**
	 * Rebuilds the chooser only when its entries no longer match the model's network layers one to
	 * one, so an unchanged list keeps the user's selection. It then sets visibility from the
	 * resulting item count.
	 */
	private void updateNetworkChooser() {
		final List<NetworkLayerImpl> netLayers = this.model.getAllLayers(NetworkLayerImpl.class);
		// A count mismatch alone forces a rebuild. With equal counts, each entry is compared by
		// identity and position, so the same layers in a new order also count as different, and so
		// does a leftover placeholder string.
		boolean isDifferent = netLayers.size() != this.networkChooser.getItemCount();
		if (!isDifferent) {
			// check if one of the old layer object in the chooser is not
			// anymore in the viamodel
			for (int i = 0; i < this.networkChooser.getItemCount(); i++) {
				final Object o = this.networkChooser.getItemAt(i);
				if (!(o instanceof NetworkLayerWrapper) || netLayers.get(i) != ((NetworkLayerWrapper) o).layer) {
					isDifferent = true;
				}
			}
		}
		if (isDifferent) {
			// A rebuild clears the chooser, then wraps each network layer from the model in model
			// order.
			this.networkChooser.removeAllItems();
			for (final NetworkLayer l : this.model.getAllLayers(NetworkLayerImpl.class)) {
				this.networkChooser.addItem(new NetworkLayerWrapper(l));
			}
		}
		// only choose network if there is more than one.
		this.networkChooser.setEnabled(true);
		// With no network layers, a disabled placeholder entry is shown. With exactly one, the row
		// is hidden because that single layer is the selection. With two or more, the row is
		// shown; for example, loading a second network moves the count from 1 to 2, rebuilds the
		// chooser and shows the row.
		if (this.networkChooser.getItemCount() == 0) {
			this.networkChooser.addItem("No NetworkLayer available");
			this.networkChooser.setEnabled(false);
			this.networkPanel.setVisible(true);
		} else if (this.networkChooser.getItemCount() == 1) {
			this.networkPanel.setVisible(false);
		} else {
			this.networkPanel.setVisible(true);
		}
	}
}
